// Plain stand-in for the mobile ads service, which can't be had here: the banner is a placeholder
// view and no request leaves the device.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    fun initialize(context: Context, appId: String) {}
}

class AdSize private constructor() {
    companion object {
        val SMART_BANNER = AdSize()
    }
}

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) = apply { extras[adapterClass] = networkExtras }
        fun build() = AdRequest(extras)
    }
}

open class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

/** Shows a grey placeholder banner; loadAd keeps the request it was given. */
class AdView(context: Context) : TextView(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var lastRequest: AdRequest? = null
        private set

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        height = (50 * resources.displayMetrics.density).toInt()
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
    }

    /**
     * Only keeps the request; unlike the real view, no ad loads and the listener never hears back.
     */
    fun loadAd(request: AdRequest) {
        lastRequest = request
    }
}
