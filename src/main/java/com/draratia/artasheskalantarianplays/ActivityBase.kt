package com.draratia.artasheskalantarianplays

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

open class ActivityBase : AppCompatActivity() {
    /**
     * Shows a banner when showAdsOnList is true. Otherwise it removes every view from
     * adViewContainer and hides adViewLayout. Both views must exist in the layout that is
     * currently set.
     */
    protected fun startAds(adUnitId: String, showAdsOnList: Boolean, stringIdDefaultAd: Int) {
        val adViewContainer = findViewById<ViewGroup>(R.id.adViewContainer)
        val adViewLayout = findViewById<ViewGroup>(R.id.adViewLayout)
        if (showAdsOnList) {
            // Make sure the AdMob runtime is initialized before loading the banner
            val app = application as AudioApplication
            // Initialization has to come before loadAd below. It is a no-op after the first call.
            app.initializeAdmob()
            adViewLayout.visibility = View.VISIBLE
            val adView = AdView(this)

            // Fall back to the default ad unit id when none is given
            val adUnitIdStr = if (adUnitId.trim().isEmpty()) getString(stringIdDefaultAd) else adUnitId

            adView.adSize = AdSize.BANNER
            adView.adUnitId = adUnitIdStr
            // The new AdView replaces any banner that an earlier call added.
            adViewContainer.removeAllViews()
            adViewContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } else {
            adViewContainer.removeAllViews()
            adViewLayout.visibility = View.GONE
        }
    }
}
