// Stand-in for the Google Mobile Ads banner: an empty view that keeps the size and unit id it is
// given; loading shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    fun loadAd(request: AdRequest) {}
}
