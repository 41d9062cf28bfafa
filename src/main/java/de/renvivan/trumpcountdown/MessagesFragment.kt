/*
 * Shows a live message list stored in the Firestore "messages" collection, lets the user sign in
 * through FirebaseUI, and posts new messages from a text field. onViewCreated wires the toolbar,
 * login and send buttons, then registers a snapshot listener and an auth listener. The snapshot
 * listener rebuilds the adapter's whole list on each change and scrolls to the bottom. The auth
 * listener toggles the login button. Both registrations are kept in fields so onDestroyView can
 * remove them. scrollToLatest is called at several points, including once more after a one-second
 * delay.
 */
package de.renvivan.trumpcountdown

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.AuthUI.IdpConfig
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import java.util.Date

class MessagesFragment : Fragment() {

    /**
     * Set in onViewCreated for each new view and removed in onDestroyView; null until the first
     * view is created.
     */
    private var messagesListener: ListenerRegistration? = null
    private var authListener: FirebaseAuth.AuthStateListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_messages, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listeners hold this fragment; the next view adds its own.
        messagesListener?.remove()
        authListener?.let { FirebaseAuth.getInstance().removeAuthStateListener(it) }
    }

    override fun onResume() {
        super.onResume()
        // Returning to the foreground jumps the list back to the newest message.
        this.scrollToLatest()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?){
        super.onViewCreated(view, savedInstanceState)

        // The `!!` requires these views in fragment_messages; a missing id throws a
        // NullPointerException here.
        findViewOrNull<Toolbar>(R.id.messagesToolbar)!!.let{ toolbar ->
            toolbar.setOnMenuItemClickListener { it ->
                when(it.itemId){
                    R.id.menu_settings -> {

                        val settingsIntent = Intent(requireContext(), SettingsActivity::class.java)
                        startActivity(settingsIntent)

                    }
                }

                // Every menu click is reported as handled, including ids other than menu_settings,
                // which do nothing.
                return@setOnMenuItemClickListener true

            }
        }

        findViewOrNull<Button>(R.id.loginButton)!!.let { btn ->
            btn.setOnClickListener{
                val signInIntentBuilder =
                        AuthUI.getInstance()
                                .createSignInIntentBuilder()
                // Lets FirebaseUI link an anonymous current user to the new account rather than
                // replace it.
                signInIntentBuilder.enableAnonymousUsersAutoUpgrade()

                val providers = mutableListOf<IdpConfig>()
                providers.add(IdpConfig.EmailBuilder().build())
                providers.add(IdpConfig.GoogleBuilder().build())
                signInIntentBuilder.setAvailableProviders(providers)
                signInIntentBuilder.setIsSmartLockEnabled(false)

                signInIntentBuilder.setLogo(R.mipmap.ic_launcher)
                signInIntentBuilder.setTheme(R.style.AppTheme)
                signInIntentBuilder.setTosAndPrivacyPolicyUrls(AppConstants.instance.termsUrl, AppConstants.instance.privacyPolicyUrl)

                val signInIntent =
                        signInIntentBuilder
                                .build()

                // The auth state listener registered below reacts to the sign-in, so the login
                // button's state follows it.
                startActivityForResult(signInIntent, 100)


            }
        }

        findViewOrNull<FloatingActionButton>(R.id.sendMessageButton)!!.let { btn ->
            btn.setOnClickListener {

                val messageField = findViewOrNull<EditText>(R.id.newMessageTextField)!!
                // An empty field turns the button into a focus toggle. If the field is unfocused,
                // it is focused and the keyboard opened; otherwise focus is cleared.
                if(messageField.text.length > 0){
                    val db = FirebaseFirestore.getInstance()
                    val data = Message()
                    data.date = Date()
                    // With no signed-in user, autor is null and name falls back to "UNKNOWN".
                    data.autor = FirebaseAuth.getInstance().currentUser?.uid
                    data.name = FirebaseAuth.getInstance().currentUser?.displayName?:"UNKNOWN"
                    data.text = findViewOrNull<EditText>(R.id.newMessageTextField)!!.text.toString()

                    // Firestore generates the document id. The snapshot listener below delivers
                    // the new message back into the list, so nothing is added locally. The field
                    // is cleared only on success; on failure the typed text stays.
                    db.collection("messages")
                            .add(data)
                            .addOnSuccessListener(object: OnSuccessListener<DocumentReference>{
                                override fun onSuccess(reference: DocumentReference) {
                                    findViewOrNull<EditText>(R.id.newMessageTextField)?.forceClearFocus()
                                    findViewOrNull<EditText>(R.id.newMessageTextField)?.text?.clear()
                                }
                            })
                }else{
                    if(!findViewOrNull<EditText>(R.id.newMessageTextField)!!.hasFocus()) {
                        findViewOrNull<EditText>(R.id.newMessageTextField)!!.requestFocus()
                        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // Hides any keyboard on the field's window, then asks to show it for the
                        // field that was just focused.
                        imm.hideSoftInputFromWindow(findViewOrNull<EditText>(R.id.newMessageTextField)!!.getWindowToken(), 0)
                        imm.showSoftInput(findViewOrNull<EditText>(R.id.newMessageTextField), 0)
                    }else{
                        findViewOrNull<EditText>(R.id.newMessageTextField)!!.forceClearFocus()
                    }
                }
            }
        }



        findViewOrNull<RecyclerView>(R.id.messagesRecyclerView)!!.let { recycler ->
            recycler.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
            // Starts empty; the snapshot listener fills it.
            recycler.adapter = MessageAdapter(ArrayList<Message>())
            this.scrollToLatest();
        }
        val firestore = FirebaseFirestore.getInstance()
        // Sorted by date ascending and capped at the newest 60, so the newest message is at the
        // bottom, where scrollToLatest goes.
        messagesListener = firestore.collection("messages")
                .orderBy("date")
                .limitToLast(60)
                .addSnapshotListener(object: EventListener<QuerySnapshot>{
                    // A null snapshot, as when error is set, leaves the list unchanged. Each
                    // non-null snapshot replaces the whole list rather than applying per-document
                    // changes.
                    override fun onEvent(list: QuerySnapshot?, error: FirebaseFirestoreException?) {
                        list?.let{ snapshot ->
                            val messages = ArrayList<Message>()

                            for(item in snapshot.documents){
                                // The document id is not a stored field, so it is copied into ID
                                // by hand after mapping.
                                val msg = item.toObject(Message::class.java) as Message
                                msg.ID = item.id
                                messages.add(msg)
                            }

                            findViewOrNull<RecyclerView>(R.id.messagesRecyclerView)?.let{ recycler ->

                                recycler.adapter?.let{ adapter ->
                                    (adapter as? MessageAdapter)?.setMessages(messages)
                                    // Redraws every row, since the whole list was swapped.
                                    adapter.notifyDataSetChanged()

                                    scrollToLatest()
                                }



                            }

                        }

                    }

                })


        val mAuth = FirebaseAuth.getInstance()
        mAuth.addAuthStateListener(object: FirebaseAuth.AuthStateListener{
            override fun onAuthStateChanged(auth: FirebaseAuth) {
                // Clickable only while signed out. An anonymous user also makes currentUser
                // non-null, which disables the button.
                findViewOrNull<Button>(R.id.loginButton)?.isClickable = auth.currentUser == null
            }

        }.also { authListener = it })

        this.scrollToLatest()

        // The Handler is bound to the calling thread's looper, the main thread here. If the view
        // is gone by then, scrollToLatest does nothing.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                scrollToLatest()
            }
        }, 1000)
    }

    fun scrollToLatest(){
        // Scrolls by the full content height, which always reaches or passes the end, and
        // RecyclerView stops at its last item. Example: a range of 5000 px with 1200 px already
        // scrolled still lands on the bottom row.
        findViewOrNull<RecyclerView>(R.id.messagesRecyclerView)?.scrollBy(0, findViewOrNull<RecyclerView>(R.id.messagesRecyclerView)?.computeVerticalScrollRange() ?: 0);
    }

    // Null once the fragment's view is gone, so late callbacks do nothing
    private fun <T : View> findViewOrNull(id: Int): T? = view?.findViewById(id)


}
