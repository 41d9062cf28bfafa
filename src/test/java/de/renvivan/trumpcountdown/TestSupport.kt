package de.renvivan.trumpcountdown

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Runs only the main-looper tasks that are due now.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, for work that ends on another thread. */
fun waitFor(condition: () -> Boolean) {
    // Gives up after 20 s; each 20 ms sleep lets the other thread make progress.
    val end = System.nanoTime() + 20_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Taps a bottom item and returns the fragment it shows. */
fun MainActivity.openTab(itemId: Int): Fragment {
    findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = itemId
    idle()
    // Throws if no fragment is in the container.
    return supportFragmentManager.findFragmentById(R.id.fragmentInclude)!!
}

/** Each item of the list bound to a row of its adapter, as the list shows it. */
fun RecyclerView.rows(): List<View> = (0 until adapter!!.itemCount).map { position ->
    adapter!!.createViewHolder(this, 0).also { adapter!!.bindViewHolder(it, position) }.itemView
}

/**
 * Only VISIBLE counts; INVISIBLE and GONE both give false, and parents are not checked.
 */
fun View.isVisible() = visibility == View.VISIBLE

/** The consent form now on screen, or null. */
fun consentForm(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

/**
 * Taps the option at that index of the consent form, then runs the looper so the choice takes
 * effect; throws when no form is showing.
 */
fun chooseConsent(option: Int) {
    shadowOf(consentForm()!!).clickOnItem(option)
    idle()
}
