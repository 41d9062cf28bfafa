/*
 * Runnable that, on the UI thread, installs a finished NewsAdapter into the news fragment's list
 * and hides the progress bar, error image and retry button. If the fragment has no view when it
 * runs, it does nothing.
 */
package de.renvivan.trumpcountdown

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class NewsListUpdater(private val activity: MainActivity,
                      private val fragment: NewsFragment,
                      private val adapter: NewsAdapter): Runnable {
    override fun run() {
        // The requireView calls below run only inside this branch, where the view was just found
        // non-null.
        fragment.view?.findViewById<RecyclerView>(R.id.newsRecyclerView)?.let{ recycler ->
            recycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            recycler.adapter = adapter
            fragment.requireView().findViewById<ImageView>(R.id.noConnectionImage)!!.visibility = View.GONE
            fragment.requireView().findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
            fragment.requireView().findViewById<Button>(R.id.retryButton)!!.visibility = View.GONE
        }
    }
}
