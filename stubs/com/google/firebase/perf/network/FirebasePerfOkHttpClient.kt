// Plain stand-in for the performance monitor: the call goes on to OkHttp unmeasured.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Callback

object FirebasePerfOkHttpClient {
    fun enqueue(call: Call, callback: Callback) = call.enqueue(callback)
}
