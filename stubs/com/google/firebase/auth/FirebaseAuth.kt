// Plain stand-in for the sign-in service: nobody is signed in until a test's own call to signIn.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = ArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    /** The listener hears the current state at once and every change after it. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signIn(user: FirebaseUser) = changeUser(user)

    fun signOut() = changeUser(null)

    private fun changeUser(user: FirebaseUser?) {
        currentUser = user
        listeners.toList().forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()
        fun getInstance() = instance
    }
}

class FirebaseUser(val uid: String, val displayName: String?, val email: String?) {
    fun delete(): Task<Void> {
        // Only signs out this user if current; the real call deletes the account.
        FirebaseAuth.getInstance().let { if (it.currentUser === this) it.signOut() }
        return Tasks.forResult(null)
    }
}
