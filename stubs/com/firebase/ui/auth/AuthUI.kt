// Plain stand-in for the sign-in screen library: build() gives an Intent carrying the choices.
package com.firebase.ui.auth

import android.content.Intent

class AuthUI private constructor() {

    class IdpConfig private constructor(val providerId: String) {
        class EmailBuilder {
            fun build() = IdpConfig("password")
        }

        class GoogleBuilder {
            fun build() = IdpConfig("google.com")
        }
    }

    class SignInIntentBuilder {
        private val intent = Intent("com.firebase.ui.auth.SIGN_IN")
        fun enableAnonymousUsersAutoUpgrade() = apply { intent.putExtra("anonymousUpgrade", true) }
        fun setAvailableProviders(providers: List<IdpConfig>) =
            apply { intent.putExtra("providers", providers.map { it.providerId }.toTypedArray()) }
        fun setIsSmartLockEnabled(enabled: Boolean) = apply { intent.putExtra("smartLock", enabled) }
        fun setLogo(logo: Int) = apply { intent.putExtra("logo", logo) }
        fun setTheme(theme: Int) = apply { intent.putExtra("theme", theme) }
        fun setTosAndPrivacyPolicyUrls(tosUrl: String, privacyPolicyUrl: String) =
            apply { intent.putExtra("tosUrl", tosUrl).putExtra("privacyPolicyUrl", privacyPolicyUrl) }
        /**
         * This stub returns an implicit Intent with an action string and the choices as extras.
         * FirebaseUI's build() instead returns an intent that starts its own sign-in activity.
         */
        fun build() = intent
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    companion object {
        fun getInstance() = AuthUI()
    }
}
