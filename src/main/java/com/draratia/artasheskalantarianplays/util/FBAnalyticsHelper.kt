/*
 * Logs analytics events to Firebase under three fixed event names, Error, Success and UIEvent.
 * Each event carries a category, an item id and, when given, an item name. All three methods build
 * the same parameter bundle and differ only in the event name passed to logEvent.
 */
package com.draratia.artasheskalantarianplays.util

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object FBAnalyticsHelper {
    @JvmStatic
    fun logError(tracker: FirebaseAnalytics, category: Categories, id: String?, name: String?) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category.toString())
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)
        // The name key is left out entirely when null, while a null id is still put into the
        // bundle.
        if (name != null) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        }
        tracker.logEvent("Error", bundle)
    }

    @JvmStatic
    fun logSuccess(tracker: FirebaseAnalytics, category: Categories, id: String?, name: String?) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category.toString())
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)
        if (name != null) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        }
        tracker.logEvent("Success", bundle)
    }

    @JvmStatic
    fun logUIAction(tracker: FirebaseAnalytics, category: Categories, id: String?, name: String?) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category.toString())
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)
        if (name != null) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        }
        tracker.logEvent("UIEvent", bundle)
    }


    /**
     * The constant's name becomes the category string through toString, so renaming a constant
     * changes the logged value.
     */
    enum class Categories {
        METADATA,
        PLAYBACK
    }
}
