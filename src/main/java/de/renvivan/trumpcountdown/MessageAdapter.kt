/*
 * Binds chat messages to rows of message_row. Each holder looks up its three TextViews once, and
 * onBindViewHolder fills them from the message at that position. The list can be replaced through
 * setMessages, and getItemCount follows whichever list is current.
 */
package de.renvivan.trumpcountdown

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Shows each message's author name, age and text. */
class MessageAdapter(private var messages: ArrayList<Message>) : RecyclerView.Adapter<MessageAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.nameView)
        val age: TextView = view.findViewById(R.id.ageView)
        val text: TextView = view.findViewById(R.id.textView)
    }

    /**
     * Only swaps the list and sends no change notification, so the caller must signal the change
     * before the rows update.
     */
    fun setMessages(list: ArrayList<Message>) {
        messages = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.message_row, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val message = messages[position]
        holder.name.text = message.name
        // A message without a date shows an empty age instead of a relative time.
        holder.age.text = message.date?.ago() ?: ""
        holder.text.text = message.text
    }

    override fun getItemCount() = messages.size
}
