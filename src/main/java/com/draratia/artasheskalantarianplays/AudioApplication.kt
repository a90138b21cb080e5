/*
 * Sets up process-wide services. MultiDex is installed as soon as the base context is attached,
 * and Picasso is configured in onCreate. FirebaseAnalytics is created on first access and then
 * reused. MobileAds is initialized by initializeAdmob, which ActivityBase calls before loading a
 * banner; once the flag is set, later calls do nothing.
 */
package com.draratia.artasheskalantarianplays

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.multidex.MultiDex
import com.draratia.artasheskalantarianplays.util.Helper
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics

class AudioApplication : Application() {
    private var mAdmobInitialized: Boolean = false
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * The getter holds the instance's lock, so the null check and the creation happen together and
     * all callers get the same instance.
     */
    @get:Synchronized
    val firebaseAnalytics: FirebaseAnalytics
        get() {
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
            }
            return mFirebaseAnalytics!!
        }

    override fun onCreate() {
        super.onCreate()
        Helper.setupPicassoInstance(applicationContext)
    }

    fun initializeAdmob() {
        if (!mAdmobInitialized) {
            val admobAppId = resources.getString(R.string.admob_ad_app_id)
            Log.i(LOG_TAG, "Initializing ads with admob app id:" + admobAppId)
            MobileAds.initialize(this)
            mAdmobInitialized = true
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    companion object {
        private const val LOG_TAG = "AudioApplication"
    }
}
