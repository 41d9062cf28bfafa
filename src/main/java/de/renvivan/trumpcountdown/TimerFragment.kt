/*
 * Shows the time left until TERM_END_MILLIS, split into days, hours, minutes and seconds. The tick
 * runnable redraws and then reposts itself on the main looper every 1000 ms. onViewCreated starts
 * it and onDestroyView removes it, so ticking stops when the view goes.
 */
package de.renvivan.trumpcountdown

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * Counts down the days, hours, minutes and seconds to the end of the presidential term, refreshed
 * every second while the view exists.
 */
class TimerFragment : Fragment() {

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            showTimeLeft()
            // Reposting only after drawing keeps one pending tick at a time, which removeCallbacks
            // in onDestroyView then cancels.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_timer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first tick runs at once, so the fields are filled before the first second passes.
        tick.run()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacks(tick)
    }

    private fun showTimeLeft() {
        // Past the end every field shows zero.
        val seconds = maxOf(0L, TERM_END_MILLIS - System.currentTimeMillis()) / 1000
        // A tick that finds no view draws nothing, but run still reposts it.
        val root = view ?: return
        // Example: 183845 seconds left gives 2 days (183845 / 86400), 3 hours (183845 / 3600 = 51,
        // 51 % 24 = 3), 4 minutes (3064 % 60) and 5 seconds.
        root.findViewById<TextView>(R.id.daysView).text = "${seconds / 86400} days"
        root.findViewById<TextView>(R.id.hoursView).text = "${seconds / 3600 % 24} hours"
        root.findViewById<TextView>(R.id.minutesView).text = "${seconds / 60 % 60} minutes"
        root.findViewById<TextView>(R.id.secondsView).text = "${seconds % 60} seconds"
    }

    companion object {
        /** 20 January 2029, 12:00 in Washington (17:00 UTC). */
        const val TERM_END_MILLIS = 1863622800000L
    }
}
