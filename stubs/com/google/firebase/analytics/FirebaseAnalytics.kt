// Plain stand-in for the analytics service: nothing is recorded or sent.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    companion object {
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
