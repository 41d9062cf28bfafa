/*
 * Downloads an RSS feed and shows its articles in a list, with a progress bar while loading and a
 * retry button on network failure. loadFeed resets the views and enqueues the request through the
 * Firebase Performance wrapper around OkHttp. A response goes to FeedParser, which reports back
 * through showArticles. showArticles posts a NewsListUpdater to the UI thread to install the
 * adapter. A failure shows the error image and retry button, and retry calls loadFeed again.
 */
package de.renvivan.trumpcountdown

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class NewsFragment : Fragment(), NewsCallback {

    /**
     * One client per fragment instance, reused by every retry.
     */
    private val client: OkHttpClient = OkHttpClient()

    private fun loadFeed(){

            // Resets to the loading state, so a retry first hides the error views shown by an
            // earlier failure.
            findViewOrNull<ProgressBar>(R.id.progressBar)!!.visibility = View.VISIBLE
            findViewOrNull<ImageView>(R.id.noConnectionImage)!!.visibility = View.GONE
            findViewOrNull<Button>(R.id.retryButton)!!.visibility = View.GONE
            val request = Request.Builder()
                    .url("https://www.politico.com/rss/donald-trump.xml")
                    .build()

            FirebasePerfOkHttpClient.enqueue(client.newCall(request), object: Callback{
                // Runs on an OkHttp background thread. Non-2xx responses also arrive here, and
                // their body is parsed like any other; string() reads the whole body and closes
                // it.
                override fun onResponse(call: Call, response: Response?) {
                    // A missing response or body gives a null string, which is passed to
                    // FeedParser unchanged.
                    // FeedParser reports its results through showArticles on this fragment.
                    FeedParser(response?.body()?.string(), this@NewsFragment).parse()
                }

                override fun onFailure(call: Call, e: IOException?) {
                    // With no attached activity the update is dropped. The view lookups are
                    // null-safe in case the view is gone.
                    activity?.runOnUiThread(Runnable {
                        findViewOrNull<ImageView>(R.id.noConnectionImage)?.visibility = View.VISIBLE
                        findViewOrNull<Button>(R.id.retryButton)?.visibility = View.VISIBLE
                        findViewOrNull<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    })

                }
            })

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Runs on every view creation, so returning to this fragment reloads the feed.
        this.loadFeed()

        findViewOrNull<Button>(R.id.retryButton)!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(button: View?) {
                loadFeed()
            }

        })

        findViewOrNull<Toolbar>(R.id.newsToolbar)!!.let { toolbar ->
            toolbar.setOnMenuItemClickListener { it ->
                when(it.itemId){
                    R.id.menu_settings -> {
                        val settingsIntent = Intent(context!!, SettingsActivity::class.java)
                        startActivity(settingsIntent)

                    }
                }

                // Every menu click is reported as handled, whatever its id.
                true
            }
        }
    }

    /**
     * Reached through FeedParser from the network callback, so the UI work is posted to the main
     * thread rather than done here.
     */
    override fun showArticles(result: ArrayList<NewsItem>) {

        // If context is not a MainActivity, or is null after detaching, the adapter is built and
        // then dropped.
        val adapter = NewsAdapter(result)

        (context as? MainActivity)?.let { activity -> activity.runOnUiThread(NewsListUpdater(activity, this, adapter)) }
    }

    // Null once the fragment's view is gone, so late callbacks do nothing
    private fun <T : View> findViewOrNull(id: Int): T? = view?.findViewById(id)
}
