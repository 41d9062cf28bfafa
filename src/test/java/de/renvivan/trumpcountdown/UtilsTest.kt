/*
 * Checks that Date.ago() names the largest whole unit. For example, 3 * 3600 + 30 seconds gives "3
 * hours ago", 8 days gives "1 week ago", and a negative or sub-minute age gives "now".
 */
package de.renvivan.trumpcountdown

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Date

class UtilsTest {

    private fun secondsAgo(seconds: Long) = Date(System.currentTimeMillis() - seconds * 1000).ago()

    @Test
    fun agoNamesTheLargestWholeUnit() {
        val day = 86_400L
        val cases = mapOf(
            -500L to "now", 30L to "now", 90L to "1 minute ago", 150L to "2 minutes ago",
            3_700L to "1 hour ago", 3 * 3_600L + 30 to "3 hours ago", day + 30 to "1 day ago",
            6 * day to "6 days ago", 8 * day to "1 week ago", 20 * day to "2 weeks ago",
            400 * day to "1 year ago", 1_460 * day to "3 years ago")
        // Comparing the whole maps reports every mismatch in a single failure.
        assertEquals(cases, cases.mapValues { secondsAgo(it.key) })
    }
}
