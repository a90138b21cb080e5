/*
 * Checks the model parsing with no screen involved. A play and a site header are read from JSON,
 * written back with their own converters and read again, and each field must match. Missing or odd
 * fields fall back to defaults, are dropped, or are refused. Helper's time, seekbar and string
 * conversions are tied to known numbers. The input comes from AppTestSupport's play and site
 * builders, so their keys are the ones the parsers must accept.
 */
package com.draratia.artasheskalantarianplays

import android.net.Uri
import com.draratia.artasheskalantarianplays.util.Helper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class DataTest : AppTestSupport() {
    /**
     * Runs only the header parse on a new AudioSiteData. It is passed to the AudioSiteHeaderData
     * helper below, which shows AudioSiteData is a subtype of it.
     */
    private fun header(json: JSONObject) = AudioSiteData().apply { parseAudioSiteHeader(json) }

    @Test
    fun playAndSiteHeaderSurviveTheJsonHandOver() {
        // notes is not set by play(), so it is added here to be covered by the round trip.
        val json = play("Hamlet", "http://plays.example/h.mp3", listOf("Act I" to "00:00:00", "Act II" to "00:20:30"),
            imageUrl = "http://plays.example/h.jpg").put("notes", "Recorded live")
        val parsed = AudioPlayInfo.parseAudioPlayFromJson(json)
        // Writes the parsed play out, turns it into text and back, and parses it again; chapters
        // are compared as name/location pairs.
        val again = AudioPlayInfo.parseAudioPlayFromJson(JSONObject(parsed.convertToJson().toString()))
        fun fields(p: AudioPlayInfo) = listOf(p.title, p.author, p.producer, p.cast, p.url, p.imageUrl, p.notes, p.year,
            p.chaptersList.map { it.name to it.location })
        assertEquals(listOf("Hamlet", "Author of Hamlet", "Producer of Hamlet", "Cast of Hamlet", "http://plays.example/h.mp3",
            "http://plays.example/h.jpg", "Recorded live", 1990, listOf("Act I" to "00:00:00", "Act II" to "00:20:30")), fields(parsed))
        assertEquals(fields(parsed), fields(again))

        // showAds is given in lower case and still comes back as AdLocation.BOTH.
        val site = header(site(showAds = "both"))
        val back = header(JSONObject(site.convertBasicFieldsToJson().toString()))
        fun fields(h: AudioSiteHeaderData) = listOf(h.title, h.description, h.version, h.language, h.adLocation)
        assertEquals(listOf("Plays", "Radio plays", 3, "English", AudioSiteHeaderData.AdLocation.BOTH), fields(back))
        assertEquals(fields(site), fields(back))
    }

    @Test
    fun parsingFillsDefaultsAndRefusesWhatItCannotRead() {
        // Defaults: no year gives -1 and no chapters an empty list. The text "null" as producer
        // gives null, while a JSON null cast and a missing author both give "".
        val bare = AudioPlayInfo.parseAudioPlayFromJson(JSONObject("""{"title": "T", "producer": "null", "cast": null}"""))
        assertEquals(listOf(-1, 0, null, "", ""), listOf(bare.year, bare.chaptersList.size, bare.producer, bare.cast, bare.author))
        val plain = header(JSONObject("""{"title": "Plays"}"""))
        assertEquals(AudioSiteHeaderData.AdLocation.NONE, plain.adLocation)
        assertEquals(-1, plain.version)
        // An unknown showAds value is not mapped to NONE; the header parse throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { header(JSONObject("""{"showAds": "TOP"}""")) }
        // Chapter entries that are not objects are skipped, and an object lacking chapterlocation
        // is still kept under its name.
        val odd = AudioPlayInfo.parseAudioPlayFromJson(JSONObject("""{"chapters": ["Act I", null, {"chaptername": "Act II"}]}"""))
        assertEquals(listOf("Act II"), odd.chaptersList.map { it.name })

        // The site parse returns null both when audioplays is absent and when its entries are not
        // play objects.
        assertNull(AudioSiteData.parseAudioSiteDataFromJson(JSONObject("""{"title": "Plays"}""")))
        assertNull(AudioSiteData.parseAudioSiteDataFromJson(JSONObject().put("audioplays", JSONArray().put("Hamlet"))))
        val data = AudioSiteData.parseAudioSiteDataFromJson(site(play("A", "http://p.example/a.mp3"), play("B", "http://p.example/b.mp3")))!!
        // Plays are matched by url: b.mp3 is the second play, so index 1; an unknown url gives -1.
        assertEquals(1, data.findPlayingAudioIndex(Uri.parse("http://p.example/b.mp3")))
        assertEquals(-1, data.findPlayingAudioIndex(Uri.parse("http://p.example/c.mp3")))
    }

    @Test
    fun helperConvertsTimesAndProgress() {
        // 3_723_000 ms is 1 h 2 min 3 s, giving "1:02:03". Under an hour the hour is left out and
        // minutes keep two digits, so 65_000 gives "01:05".
        assertEquals(listOf("1:02:03", "01:05", "00:00"), listOf(3_723_000L, 65_000L, 0L).map(Helper::milliSecondsToTimer))
        // 1 h 2 min 3.5 s is 3723.5 s, which is 3_723_500 ms.
        assertEquals(3_723_500, Helper.convertLocationStringToMs("01:02:03.5"))
        // 30_000 of 120_000 ms is a quarter and gives 250, so a whole play is 1000 units.
        // progressToTimer maps 250 back to 30_000.
        assertEquals(250, Helper.getProgressInSeekbarUnits(30_000, 120_000))
        assertEquals(30_000, Helper.progressToTimer(250, 120_000))
        val obj = JSONObject("""{"a": "x", "n": "null"}""")
        // A present key gives its value and a missing key gives the default. The text "null" gives
        // null, not the default.
        assertEquals(listOf("x", "d", null), listOf("a", "missing", "n").map { Helper.optString(obj, it, "d") })
    }
}
