/*
 * Binds news items to rows of news_row, filling the title and age and giving each row a click
 * listener that opens the item's link with an ACTION_VIEW intent. The item list is fixed when the
 * adapter is built.
 */
package de.renvivan.trumpcountdown

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Shows each article's title and age; tapping a row opens the article's link. */
class NewsAdapter(private val items: ArrayList<NewsItem>) : RecyclerView.Adapter<NewsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.titleView)
        val age: TextView = view.findViewById(R.id.ageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.news_row, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.age.text = item.date?.ago() ?: ""
        // The listener is set on every bind, so a recycled row drops the previous item's listener
        // and opens the link of the item it now shows.
        holder.itemView.setOnClickListener {
            it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.link)))
        }
    }

    override fun getItemCount() = items.size
}
