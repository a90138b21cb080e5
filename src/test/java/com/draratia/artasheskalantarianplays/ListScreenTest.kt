package com.draratia.artasheskalantarianplays

import org.junit.Assert.assertEquals
import org.junit.Test

class ListScreenTest : AppTestSupport() {
    @Test
    fun startShowsEachPlayOfTheStoredList() {
        writePlayList(site(play("Hamlet", "http://plays.example/hamlet.mp3"), play("Macbeth", "http://plays.example/macbeth.mp3")).toString())
        val activity = launchList().get()
        idleUntil { rows(activity).size == 2 }
        assertEquals(listOf("Hamlet", "Macbeth"), rows(activity).map { it.text(R.id.playlist_item_title) })
    }
}
