/*
 * Reads and writes the site-level header of the JSON feed: title, description, version, language,
 * ad placement and two ad unit ids. parseAudioSiteHeader gives each absent key a default: an empty
 * string for text, -1 for version and NONE for ads. convertBasicFieldsToJson writes back only a
 * subset and leaves out both ad unit ids. AdLocation turns the showAds string into the screens
 * that show a banner.
 */
package com.draratia.artasheskalantarianplays

import android.util.Log
import com.draratia.artasheskalantarianplays.util.Helper
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

open class AudioSiteHeaderData {

    /**
     * BOTH counts for both screens; NONE for neither.
     */
    enum class AdLocation {
        NONE, LIST, PLAYER, BOTH;

        fun showOnList(): Boolean = this == LIST || this == BOTH

        fun showOnPlayer(): Boolean = this == PLAYER || this == BOTH
    }

    var title: String? = null
        private set
    var version = 0
        private set
    var description: String? = null
        private set
    var language: String? = null
         private set
    var adLocation: AdLocation? = null
         private set
    var adUnitIdList: String? = null
        private set
    var adUnitIdPlayer: String? = null
        private set

    /**
     * Where the audio site wants the ad banner to be displayed, parsed from its name
     */
    private fun setAdLocation(showAds: String?) {
        // Uppercasing with Locale.ROOT lets "list" or "Both" match the enum names whatever the
        // device locale. An unmatched name makes valueOf throw IllegalArgumentException, and
        // nothing here catches it.
        val strValue = showAds!!.uppercase(Locale.ROOT)
        adLocation = AdLocation.valueOf(strValue)
        Log.i(LOG_TAG, "Add location is set to $adLocation")
    }

    fun convertBasicFieldsToJson(): JSONObject {
        val obj = JSONObject()
        obj.put(ASD_FIELDNAME_TITLE, title)
        obj.put(ASD_FIELDNAME_LANGUAGE, language)
        obj.put(ASD_FIELDNAME_VERSION, version)
        obj.put(ASD_FIELDNAME_DESCRIPTION, description)
        // toString gives the enum name, which setAdLocation accepts when this object is parsed
        // again.
        obj.put(ASD_FIELDNAME_SHOW_ADS, adLocation.toString())
        return obj
    }

    fun parseAudioSiteHeader(rootObj: JSONObject) {
        title = Helper.optString(rootObj, ASD_FIELDNAME_TITLE, "")
        description = Helper.optString(rootObj, ASD_FIELDNAME_DESCRIPTION, "")
        version = rootObj.optInt(ASD_FIELDNAME_VERSION, -1)
        language = Helper.optString(rootObj, ASD_FIELDNAME_LANGUAGE, "")
        setAdLocation(Helper.optString(rootObj, ASD_FIELDNAME_SHOW_ADS, AdLocation.NONE.toString()))
        adUnitIdList = Helper.optString(rootObj, ASD_FIELDNAME_AD_UNIT_LIST, "")
        adUnitIdPlayer = Helper.optString(rootObj, ASD_FIELDNAME_AD_UNIT_PLAYER, "")
    }

    companion object {

        private const val LOG_TAG = "AudioSiteHeaderData"

        private const val ASD_FIELDNAME_TITLE = "title"
        private const val ASD_FIELDNAME_DESCRIPTION = "description"
        private const val ASD_FIELDNAME_VERSION = "version"
        private const val ASD_FIELDNAME_LANGUAGE = "language"
        private const val ASD_FIELDNAME_SHOW_ADS = "showAds"
        private const val ASD_FIELDNAME_AD_UNIT_LIST = "adUnitIdList"
        private const val ASD_FIELDNAME_AD_UNIT_PLAYER = "adUnitIdPlayer"
    }
}
