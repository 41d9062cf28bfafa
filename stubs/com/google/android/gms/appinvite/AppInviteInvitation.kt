// Plain stand-in for the invites service: build() gives a share Intent with the invitation's texts.
package com.google.android.gms.appinvite

import android.content.Intent

class AppInviteInvitation private constructor() {
    class IntentBuilder(title: CharSequence) {
        private val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TITLE, title)
        fun setMessage(message: CharSequence) = apply { intent.putExtra(Intent.EXTRA_TEXT, message) }
        fun setCallToActionText(text: CharSequence) = apply { intent.putExtra("callToActionText", text) }
        fun build() = intent
    }
}
