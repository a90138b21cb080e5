/*
 * Holds one audio play's metadata and chapter list. The companion's parseAudioPlayFromJson builds
 * it from a JSON object, and convertToJson writes it back using the same key constants. Parsing
 * passes an empty string as the default to Helper.optString for each text field and uses -1 for a
 * missing year. It then fills chaptersList through parseChapterList and parseChapter in array
 * order. The setters are private, so fields change only through that parser. A missing or
 * non-array chapters value is logged and leaves an empty list instead of failing the whole play.
 */
package com.draratia.artasheskalantarianplays

import android.net.Uri
import com.draratia.artasheskalantarianplays.util.Helper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AudioPlayInfo {
    var title: String? = null
        private set
    var author: String? = null
        private set
    var producer: String? = null
        private set
    var cast: String? = null
        private set
    var url: String? = null
        private set
    var imageUrl: String? = null
        private set
    var notes: String? = null
        private set

    /**
     * Stays 0 on a bare instance, but the parser sets -1 when the key is absent, and DetailsDialog
     * hides the year for -1.
     */
    var year = 0
        private set
    var chaptersList = ArrayList<Chapter>()
        private set

    /**
     * JSONObject.put with a null value removes the key, so unset text fields are left out. Parsing
     * that output gives them the empty-string default.
     */
    fun convertToJson(): JSONObject {
        val obj = JSONObject()
        val chaptersJsonArray = JSONArray()
        for (chapter in chaptersList) {
            chaptersJsonArray.put(convertChapterToJson(chapter))
        }
        obj.put(FIELDNAME_CHAPTERS, chaptersJsonArray)
        obj.put(FIELDNAME_AUTHOR, author)
        obj.put(FIELDNAME_TITLE, title)
        obj.put(FIELDNAME_PRODUCER, producer)
        obj.put(FIELDNAME_URL, url)
        obj.put(FIELDNAME_IMAGE_URL, imageUrl)
        obj.put(FIELDNAME_YEAR, year)
        obj.put(FIELDNAME_CAST, cast)
        obj.put(FIELDNAME_NOTES, notes)
        return obj
    }

    private fun convertChapterToJson(chapter: Chapter): JSONObject {
        val chapterObj = JSONObject()
        chapterObj.put(FIELDNAME_CHAPTERNAME, chapter.name)
        chapterObj.put(FIELDNAME_CHAPTERLOCATION, chapter.location)
        return chapterObj
    }

    /**
     * Parsed from url on every access. AudioSiteData.findPlayingAudioIndex compares these values
     * against the playback Uri.
     */
    val uri: Uri
        get() = Uri.parse(url)

    companion object {
        private const val FIELDNAME_CHAPTERS = "chapters"
        private const val FIELDNAME_AUTHOR = "author"
        private const val FIELDNAME_TITLE = "title"
        private const val FIELDNAME_PRODUCER = "producer"
        private const val FIELDNAME_URL = "url"
        private const val FIELDNAME_IMAGE_URL = "imageUrl"
        private const val FIELDNAME_YEAR = "year"
        private const val FIELDNAME_CAST = "cast"
        private const val FIELDNAME_NOTES = "notes"
        private const val FIELDNAME_CHAPTERNAME = "chaptername"
        private const val FIELDNAME_CHAPTERLOCATION = "chapterlocation"
        @JvmStatic
        fun parseAudioPlayFromJson(obj: JSONObject): AudioPlayInfo {
            val audioPlayInfo = AudioPlayInfo()
            // The same FIELDNAME constants as convertToJson, so round-tripped plays keep their
            // fields.
            audioPlayInfo.title = Helper.optString(obj, FIELDNAME_TITLE, "")
            audioPlayInfo.author = Helper.optString(obj, FIELDNAME_AUTHOR, "")
            audioPlayInfo.producer = Helper.optString(obj, FIELDNAME_PRODUCER, "")
            audioPlayInfo.cast = Helper.optString(obj, FIELDNAME_CAST, "")
            audioPlayInfo.url = Helper.optString(obj, FIELDNAME_URL, "")
            audioPlayInfo.imageUrl = Helper.optString(obj, FIELDNAME_IMAGE_URL, "")
            audioPlayInfo.notes = Helper.optString(obj, FIELDNAME_NOTES, "")
            // optInt coerces numeric strings, so "1999" gives 1999, while a missing or non-numeric
            // value gives -1.
            audioPlayInfo.year = obj.optInt(FIELDNAME_YEAR, -1)
            // Replaced before parsing so a failed chapters read still leaves an empty, non-null
            // list.
            audioPlayInfo.chaptersList = ArrayList()
            try {
                val playChapterArray = obj.getJSONArray(FIELDNAME_CHAPTERS)
                parseChapterList(playChapterArray, audioPlayInfo.chaptersList)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return audioPlayInfo
        }

        private fun parseChapterList(playChapterListJSArray: JSONArray, chapterList: ArrayList<Chapter>) {
            for (i in 0 until playChapterListJSArray.length()) {
                var chapterObj: JSONObject? = null
                try {
                    chapterObj = playChapterListJSArray.getJSONObject(i)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // An entry that is not an object is skipped.
                if (chapterObj != null) parseChapter(chapterObj, chapterList)
            }
        }

        // Chapters are appended in array order, so the list keeps the JSON's order and a chapter's
        // list position matches the adapter's row index.
        private fun parseChapter(obj: JSONObject?, chapterList: ArrayList<Chapter>) {
            val chapter = Chapter()
            chapter.name = Helper.optString(obj!!, FIELDNAME_CHAPTERNAME, "")
            chapter.location = Helper.optString(obj, FIELDNAME_CHAPTERLOCATION, "")
            chapterList.add(chapter)
        }
    }
}
