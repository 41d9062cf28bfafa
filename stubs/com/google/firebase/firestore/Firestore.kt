// Working in-memory replacement for the Firestore database, whose server can't be had here: a
// collection keeps each added object's fields under a new id, queries really sort and keep the last
// ones, and snapshot listeners hear the current result at once and after every add, until removed.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Modifier
import java.util.UUID

interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class FirebaseFirestoreException : Exception()

class DocumentReference

fun interface ListenerRegistration {
    fun remove()
}

class DocumentSnapshot(val id: String, internal val data: Map<String, Any?>) {
    /** A new object of the class with the stored fields set. */
    fun <T> toObject(valueType: Class<T>): T? = valueType.getDeclaredConstructor().newInstance().also { obj ->
        data.forEach { (name, value) -> valueType.getDeclaredField(name).apply { isAccessible = true }.set(obj, value) }
    }
}

class QuerySnapshot(val documents: List<DocumentSnapshot>)

internal class Store {
    val documents = ArrayList<DocumentSnapshot>()
    val listeners = ArrayList<() -> Unit>()
}

open class Query internal constructor(internal val store: Store, private val field: String?, private val count: Long) {
    fun orderBy(field: String) = Query(store, field, count)

    fun limitToLast(limit: Long) = Query(store, field, limit)

    /**
     * Reports at once, inside this call; the real listener hears later.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val report = { listener.onEvent(QuerySnapshot(result()), null) }
        store.listeners += report
        report()
        return ListenerRegistration { store.listeners -= report }
    }

    private fun result(): List<DocumentSnapshot> {
        val sorted = field?.let { f -> store.documents.sortedWith(compareBy { it.data[f] as Comparable<*>? }) }
        return (sorted ?: store.documents).takeLast(count.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
    }
}

class CollectionReference internal constructor(store: Store) : Query(store, null, Long.MAX_VALUE) {
    fun add(data: Any): Task<DocumentReference> {
        val fields = data.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
            .associate { it.isAccessible = true; it.name to it.get(data) }
        val id = UUID.randomUUID().toString()
        store.documents += DocumentSnapshot(id, fields)
        store.listeners.toList().forEach { it() }
        return Tasks.forResult(DocumentReference())
    }
}

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, Store>()

    fun collection(name: String) = CollectionReference(collections.getOrPut(name) { Store() })

    companion object {
        private val instance = FirebaseFirestore()
        fun getInstance() = instance
    }
}
