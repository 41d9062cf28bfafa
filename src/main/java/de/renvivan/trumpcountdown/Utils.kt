/*
 * Extension helpers that drop focus and hide the keyboard for a text field, turn a past Date into
 * a coarse relative-age phrase, and map a Boolean to VISIBLE or GONE.
 */
package de.renvivan.trumpcountdown

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import java.util.Date

fun EditText.forceClearFocus() {
    getGlobalVisibleRect(Rect())
    clearFocus()
    val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(this.windowToken, 0)
}

fun Date.ago(): String {
    // Both times are cut to whole seconds before subtracting. A future date gives a negative value
    // and falls through to "now".
    val ago = Date().time / 1000 - time / 1000
    // A year is counted as 365.25 days (31557600 seconds).
    if (ago >= 2 * 31557600) {
        // 800 days is 69120000 seconds, and integer division by 31557600 gives "2 years ago".
        return "${ago / 31557600} years ago"
    }
    if (ago >= 31557600) {
        return "1 year ago"
    }
    if (ago >= 2 * 60 * 60 * 24 * 7) {
        // 20 days is 1728000 seconds, and dividing by 604800 truncates to "2 weeks ago".
        return "${ago / (60 * 60 * 24 * 7)} weeks ago"
    }
    if (ago >= 60 * 60 * 24 * 7) {
        return "1 week ago"
    }
    if (ago >= 2 * 60 * 60 * 24) {
        return "${ago / (60 * 60 * 24)} days ago"
    }
    if (ago >= 60 * 60 * 24) {
        return "1 day ago"
    }
    if (ago >= 2 * 60 * 60) {
        return "${ago / (60 * 60)} hours ago"
    }
    if (ago >= 60 * 60) {
        return "1 hour ago"
    }
    if (ago >= 2 * 60) {
        return "${ago / (60)} minutes ago"
    }
    if (ago >= 60) {
        return "1 minute ago"
    }
    return "now"
}

fun Boolean.toVisibility(): Int {
    if (this) {
        return View.VISIBLE
    } else {
        // GONE, unlike INVISIBLE, frees the view's layout space.
        return View.GONE
    }
}
