package com.draratia.artasheskalantarianplays

/**
 * One chapter of a play: its name and its start in the play as "HH:MM:SS".
 */
class Chapter {
    var name: String? = null
    var location: String? = null
}
