// Stand-in for Firebase Crashlytics, which needs the maker's Firebase project: log writes to logcat.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun log(message: String) {
        Log.w(LOG_TAG, message)
    }

    companion object {
        private const val LOG_TAG = "FirebaseCrashlytics"
        private val INSTANCE = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = INSTANCE
    }
}
