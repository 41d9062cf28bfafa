package de.renvivan.trumpcountdown

import java.net.URL

/** The app's settings; CONST below names the same values for MainActivity. */
class AppConstants private constructor() {
    // No licence key is shipped: the billing helper gets this empty placeholder.
    val publicKey = ""
    val packageName = "de.renvivan.trumpcountdown"
    val noAdsSku = "remove_ads"
    val publisherId = "pub-0000000000000000"
    val termsUrl = "https://app.example/terms"
    val privacyPolicyUrl = "https://app.example/privacy"
    /**
     * A getter, so each read builds a new URL; the URL constructor throws MalformedURLException if
     * the string is not a valid URL.
     */
    val privacyPolicyUrlAsUrl get() = URL(privacyPolicyUrl)

    companion object {
        // The constructor is private, so this is the only instance, and CONST reads every value
        // from it.
        val instance = AppConstants()
    }
}

object CONST {
    val PUBLIC_KEY = AppConstants.instance.publicKey
    // The prefs file is named after the app's package.
    val BUNDLE_ID = AppConstants.instance.packageName
    val NO_ADS_SKU = AppConstants.instance.noAdsSku
    val PUBLISHER_ID = AppConstants.instance.publisherId
    val PRIVACY_POLICY_URL get() = AppConstants.instance.privacyPolicyUrlAsUrl
    const val ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000"
    const val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
}
