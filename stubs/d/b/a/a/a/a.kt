// Plain stand-in for the in-app billing helper: no store can be had here, so every purchase ends
// CANCELLED and nothing is owned; only a test's own call on nextResult lets the next one succeed.
// The public key is not checked.
package d.b.a.a.a

import android.app.Activity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import d.b.a.a.b.a as ProductDetails
import d.b.a.a.b.b as ProductType
import d.b.a.a.b.c as Purchase
import d.b.a.a.b.d as PurchaseResult

class a(activity: Activity, publicKey: String) {

    interface a {
        /** The store is connected. */
        fun d()

        /** A purchase flow ended. */
        fun D(purchaseResult: PurchaseResult, purchase: Purchase?)
    }

    private var listener: a? = null
    private var connected = false

    /** Takes the listener; the first call connects and reports it once. */
    fun g(listener: a) {
        this.listener = listener
        if (!connected) {
            connected = true
            listener.d()
        }
    }

    /** The details of the products asked for. */
    fun h(skus: List<String>, type: ProductType): Deferred<List<ProductDetails?>?> =
        CompletableDeferred(skus.map { ProductDetails(it) })

    /** The owned purchases: none. */
    fun m(type: ProductType): List<Purchase>? = emptyList()

    /** Runs the purchase of a product and reports its result to the listener. */
    fun l(activity: Activity, sku: String, type: ProductType) {
        val result = nextResult
        nextResult = PurchaseResult.CANCELLED
        listener?.D(result, if (result == PurchaseResult.SUCCESS) Purchase() else null)
    }

    companion object {
        var nextResult = PurchaseResult.CANCELLED
    }
}
