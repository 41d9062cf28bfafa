/*
 * Checks the Messages tab against the Firebase Auth and Firestore test classes: sending as a
 * signed-in user, the list's date order and its limit of 60 rows, removal of the snapshot listener
 * when the tab is left, the send button's focus toggle on an empty field, and the login button.
 * Each test signs out afterwards, so the shared auth instance starts empty. storedMessages reads
 * the collection through a snapshot listener, and rows reads what the adapter binds.
 */
package de.renvivan.trumpcountdown

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MessagesFragmentTest {

    private val auth = FirebaseAuth.getInstance()

    @After
    fun signOut() = auth.signOut()

    /**
     * Returns what the listener set before addSnapshotListener returned. A listener that fires
     * only later leaves the result empty.
     */
    private fun storedMessages(): List<Message> {
        var messages = emptyList<Message>()
        FirebaseFirestore.getInstance().collection("messages").orderBy("date").addSnapshotListener(
            object : EventListener<QuerySnapshot> {
                override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                    messages = value!!.documents.map { it.toObject(Message::class.java)!! }
                }
            })
        return messages
    }

    /** The rows as the list shows them: name, age and text. */
    private fun rows(recycler: RecyclerView) = recycler.rows().map { row ->
        listOf(R.id.nameView, R.id.ageView, R.id.textView).map { row.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun signedInUserSendsAMessage() {
        auth.signIn(FirebaseUser("u1", "Alice", "alice@mail.example"))
        val view = startMain().openTab(R.id.messagesPage).requireView()
        val field = view.findViewById<EditText>(R.id.newMessageTextField)
        field.setText("Hello")
        view.findViewById<View>(R.id.sendMessageButton).performClick()
        idle()
        val stored = storedMessages().last()
        assertEquals(listOf("u1", "Alice", "Hello"), listOf(stored.autor, stored.name, stored.text))
        // The last row shows the display name, "now" for a message just sent, and the text. The
        // field is cleared afterwards.
        assertEquals(listOf("Alice", "now", "Hello"), rows(view.findViewById(R.id.messagesRecyclerView)).last())
        assertEquals("", field.text.toString())
    }

    @Test
    fun listShowsTheNewest60MessagesInDateOrder() {
        val view = startMain().openTab(R.id.messagesPage).requireView()
        val messages = FirebaseFirestore.getInstance().collection("messages")
        // The messages are added in reverse date order, so a correct order can only come from
        // ordering by date.
        for ((text, time) in listOf("later" to 2000L, "earlier" to 1000L)) {
            messages.add(Message().apply { this.text = text; date = Date(time) })
        }
        val texts = rows(view.findViewById(R.id.messagesRecyclerView)).map { it[2] }
        assertTrue(texts.indexOf("earlier") < texts.indexOf("later"))
        // Two earlier messages, sixty old ones and one newest make 63 in all. Only 60 rows show
        // and the newest is last, so the list keeps the newest messages.
        repeat(60) { messages.add(Message().apply { text = "old"; date = Date(it.toLong()) }) }
        messages.add(Message().apply { text = "newest"; date = Date() })
        val shown = rows(view.findViewById(R.id.messagesRecyclerView)).map { it[2] }
        assertEquals(listOf(60, "newest"), listOf(shown.size, shown.last()))
    }

    @Test
    fun leavingTheTabRemovesItsMessagesListener() {
        val activity = startMain()
        activity.openTab(R.id.messagesPage)
        // The store's listener list is read once and its size compared after leaving and reopening
        // the tab. An equal size means the old listener was removed when the new one was added.
        val listeners = FirebaseFirestore.getInstance().collection("messages").store.listeners
        val count = listeners.size
        activity.openTab(R.id.timerPage)
        activity.openTab(R.id.messagesPage)
        assertEquals(count, listeners.size)
    }

    @Test
    fun emptyFieldTogglesFocusInsteadOfSending() {
        val view = startMain().openTab(R.id.messagesPage).requireView()
        val field = view.findViewById<EditText>(R.id.newMessageTextField)
        val before = storedMessages().size
        val send = view.findViewById<View>(R.id.sendMessageButton)
        // With an empty field, the first tap focuses it, the second tap clears the focus, and
        // nothing is stored.
        send.performClick()
        assertTrue(field.hasFocus())
        send.performClick()
        assertFalse(field.hasFocus())
        assertEquals(before, storedMessages().size)
    }

    @Test
    fun loginButtonWorksOnlyWhileSignedOut() {
        val activity = startMain()
        val login = activity.openTab(R.id.messagesPage).requireView().findViewById<View>(R.id.loginButton)
        assertTrue(login.isClickable)
        login.performClick()
        assertEquals("com.firebase.ui.auth.SIGN_IN", shadowOf(activity).nextStartedActivity.action)
        // Signing in makes the login button unclickable while the view stays open.
        auth.signIn(FirebaseUser("u2", "Bob", null))
        assertFalse(login.isClickable)
    }
}
