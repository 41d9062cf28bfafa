// Plain stand-in for the billing helper's types: product details (a() is the SKU), product type,
// purchase and purchase result.
package d.b.a.a.b

class a(private val sku: String) {
    fun a() = sku
}

enum class b { INAPP }

class c

enum class d { SUCCESS, ALREADY_OWNED, CANCELLED, CANCEL, UNKNOWN, ERROR, INVALID_PURCHASE, INVALID_SIGNATURE }
