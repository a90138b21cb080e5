// Stand-in for the Google Mobile Ads SDK (an ad service): nothing is fetched or shown from any
// ad network.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {}
}
