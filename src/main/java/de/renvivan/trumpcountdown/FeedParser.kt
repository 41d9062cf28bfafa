package de.renvivan.trumpcountdown

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Parses the items of an RSS document and reports them, in the feed's order, to the callback. A
 * missing or broken document reports what was read before the fault (often nothing).
 */
class FeedParser(private val body: String?, private val callback: NewsCallback) {

    /**
     * The callback is called exactly once per parse, even when reading fails part way.
     */
    fun parse() {
        val items = ArrayList<NewsItem>()
        try {
            if (body != null) readItems(body, items)
        } catch (e: Exception) {
            // The feed is not readable; the items read so far are shown.
        }
        callback.showArticles(items)
    }

    /**
     * Items are appended in document order, so a fault keeps the items that were completed before
     * it.
     */
    private fun readItems(text: String, items: ArrayList<NewsItem>) {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(text))
        var fields: MutableMap<String, String>? = null
        // fields is null outside an item, so the channel's own title and link are skipped.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            val name = parser.name
            if (parser.eventType == XmlPullParser.START_TAG) {
                // A repeated tag inside one item keeps its last value; nextText throws on a tag
                // with child elements, which parse catches.
                if (name == "item") fields = HashMap()
                else if (fields != null && name in FIELDS) fields[name] = parser.nextText().trim()
            } else if (parser.eventType == XmlPullParser.END_TAG && name == "item" && fields != null) {
                // A missing title or link gives "", and a missing or unreadable pubDate gives a
                // null date.
                items.add(NewsItem(fields["title"] ?: "", fields["link"] ?: "", parseDate(fields["pubDate"])))
                // Reset so that tags after this item's end are ignored until the next item starts.
                fields = null
            }
        }
    }

    private fun parseDate(text: String?): Date? = try {
        // Locale.US makes English day and month names parse whatever the device locale is.
        text?.let { SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(it) }
    } catch (e: ParseException) {
        null
    }

    private companion object {
        val FIELDS = setOf("title", "link", "pubDate")
    }
}
