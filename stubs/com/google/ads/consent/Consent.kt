// Plain stand-in for the ad consent service: no server says where the user is, the status lives in
// the app's prefs and the form is a plain dialog offering the options the builder asked for. The
// form loads at once; only a test's own call on nextLoadError makes the next load fail.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import java.net.URL

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(errorDescription: String)
}

open class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormError(reason: String?) {}
    open fun onConsentFormClosed(status: ConsentStatus?, userPrefersAdFree: Boolean?) {}
}

class ConsentInformation private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("consent", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString(STATUS, null) ?: ConsentStatus.UNKNOWN.name)
        set(value) = prefs.edit().putString(STATUS, value.name).apply()

    /**
     * Always true here; the real service sets this from the server's answer.
     */
    val isRequestLocationInEeaOrUnknown = true

    /**
     * Ignores the publisher ids and answers at once with the stored status, where the real call
     * asks a server.
     */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) =
        listener.onConsentInfoUpdated(consentStatus)

    fun reset() = prefs.edit().remove(STATUS).apply()

    companion object {
        private const val STATUS = "status"
        fun getInstance(context: Context) = ConsentInformation(context)
    }
}

class ConsentForm private constructor(private val builder: Builder) {

    class Builder(val context: Context, val privacyPolicyUrl: URL) {
        var listener: ConsentFormListener? = null
        val options = ArrayList<Pair<String, ConsentStatus?>>()
        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }
        fun withPersonalizedAdsOption() = apply { options += "Personalized ads" to ConsentStatus.PERSONALIZED }
        fun withNonPersonalizedAdsOption() = apply { options += "Non-personalized ads" to ConsentStatus.NON_PERSONALIZED }
        // The ad-free option stores no status: the user buys the app instead.
        fun withAdFreeOption() = apply { options += "Ad-free version" to null }
        fun build() = ConsentForm(this)
    }

    /** Loads, or fails with the error that a test's own call set for the next load. */
    fun load() {
        val error = nextLoadError
        nextLoadError = null
        if (error == null) builder.listener?.onConsentFormLoaded() else builder.listener?.onConsentFormError(error)
    }

    fun show() {
        val info = ConsentInformation.getInstance(builder.context)
        AlertDialog.Builder(builder.context)
            .setTitle("Ads and your data (${builder.privacyPolicyUrl.host})")
            .setCancelable(false)
            .setItems(builder.options.map { it.first }.toTypedArray()) { _, which ->
                val status = builder.options[which].second
                status?.let { info.consentStatus = it }
                builder.listener?.onConsentFormClosed(info.consentStatus, status == null)
            }
            .show()
    }

    companion object {
        var nextLoadError: String? = null
    }
}
