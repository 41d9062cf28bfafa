/*
 * Sets the system clock relative to TERM_END_MILLIS and reads the four timer fields from the
 * activity, which opens on the timer tab.
 */
package de.renvivan.trumpcountdown

import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The app's classes are instrumented here so that their clock is the test's. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["de.renvivan.trumpcountdown"])
class TimerFragmentTest {

    private fun MainActivity.shown() = listOf(R.id.daysView, R.id.hoursView, R.id.minutesView, R.id.secondsView)
        .joinToString(" ") { findViewById<TextView>(it).text }

    @Test
    fun showsTimeLeftAndTicksEverySecond() {
        // Starting P2DT3H4M5S before the end shows exactly those units. Idling the looper for one
        // second runs the next tick, which shows one second less.
        SystemClock.setCurrentTimeMillis(TimerFragment.TERM_END_MILLIS - Duration.parse("P2DT3H4M5S").toMillis())
        val activity = startMain()
        assertEquals("2 days 3 hours 4 minutes 5 seconds", activity.shown())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("2 days 3 hours 4 minutes 4 seconds", activity.shown())
    }

    @Test
    fun showsZeroPastTheEnd() {
        // Ninety seconds past the end is clamped to zero instead of showing negative values.
        SystemClock.setCurrentTimeMillis(TimerFragment.TERM_END_MILLIS + 90_000)
        assertEquals("0 days 0 hours 0 minutes 0 seconds", startMain().shown())
    }
}
