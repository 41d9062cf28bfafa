/*
 * Tests the News tab's loading, retry and list, and FeedParser directly. The rss sample has two
 * items: one with a pubDate, and one with a CDATA title and no pubDate, so its age is blank.
 * Collector records the titles passed to showArticles. One test checks that a failure delivered
 * after the activity is destroyed raises nothing.
 */
package de.renvivan.trumpcountdown

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsFragmentTest {

    private val rss = """<?xml version="1.0"?><rss version="2.0"><channel><title>Feed</title>
        <item><title>First</title><link>https://news.example/1</link><pubDate>Mon, 06 Jan 2020 10:00:00 +0000</pubDate></item>
        <item><title><![CDATA[Second]]></title><link>https://news.example/2</link></item>
        </channel></rss>"""

    private class Collector : NewsCallback {
        var titles: List<String>? = null
        override fun showArticles(result: ArrayList<NewsItem>) {
            titles = result.map { it.title }
        }
    }

    @Test
    fun failedLoadShowsRetryAndRetryLoadsAgain() {
        // The test expects the feed request to fail here, so the no-connection image and retry
        // button appear once the failure reaches the main looper.
        val view = startMain().openTab(R.id.newsPage).requireView()
        val image = view.findViewById<View>(R.id.noConnectionImage)
        val retry = view.findViewById<View>(R.id.retryButton)
        val progress = view.findViewById<View>(R.id.progressBar)
        waitFor { image.isVisible() }
        assertTrue(retry.isVisible())
        assertFalse(progress.isVisible())
        // A tap on retry shows the progress bar and hides the image and retry button at once, then
        // the test waits for the next failure.
        retry.performClick()
        assertTrue(progress.isVisible())
        assertFalse(image.isVisible() || retry.isVisible())
        waitFor { retry.isVisible() }
    }

    @Test
    fun failureArrivingAfterTheAppIsLeftIsIgnored() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.newsPage
        activity.supportFragmentManager.executePendingTransactions()
        // The refused request's failure is queued on the main thread while the app is left.
        Thread.sleep(1000)
        // Destroying before idle makes the queued failure run against a finished activity. The
        // test passes if that raises nothing.
        controller.pause().stop().destroy()
        idle()
    }

    @Test
    fun parsedFeedFillsTheListAndARowOpensItsLink() {
        val activity = startMain()
        val fragment = activity.openTab(R.id.newsPage) as NewsFragment
        // Parsing with the fragment as the callback fills its list directly, without the network.
        FeedParser(rss, fragment).parse()
        idle()
        assertFalse(fragment.requireView().findViewById<View>(R.id.progressBar).isVisible())
        val rows = fragment.requireView().findViewById<RecyclerView>(R.id.newsRecyclerView).rows()
        assertEquals(listOf("First", "Second"), rows.map { it.findViewById<TextView>(R.id.titleView).text.toString() })
        // The first item's pubDate lies years back, so its age ends in "years ago".
        assertTrue(rows[0].findViewById<TextView>(R.id.ageView).text.endsWith("years ago"))
        rows[1].performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://news.example/2", opened.dataString)
    }

    @Test
    fun missingOrBrokenBodyReportsWhatWasRead() {
        val collector = Collector()
        FeedParser(null, collector).parse()
        assertEquals(emptyList<String>(), collector.titles)
        // Cutting the text before the second item leaves the document unclosed. The parser fails
        // after the first item, and that item is still reported.
        FeedParser(rss.substringBefore("<item><title><![CDATA["), collector).parse()
        assertEquals(listOf("First"), collector.titles)
    }
}
