/*
 * Tests SettingsActivity opened the way the News toolbar's settings item opens it. It covers
 * account views that follow sign-in and sign-out, account deletion behind a confirmation, the link
 * and share intents, revoking consent and the remove-ads purchase. openSettings sets consent to
 * PERSONALIZED first, so MainActivity shows no form. tap clicks, runs the main looper and returns
 * the next started activity.
 */
package de.renvivan.trumpcountdown

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val auth = FirebaseAuth.getInstance()

    @After
    fun signOut() = auth.signOut()

    /** Opens Settings from the News toolbar's menu, as a user does. */
    private fun openSettings(): SettingsActivity {
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).consentStatus = ConsentStatus.PERSONALIZED
        val main = startMain()
        main.openTab(R.id.newsPage).requireView().findViewById<Toolbar>(R.id.newsToolbar).menu
            .performIdentifierAction(R.id.menu_settings, 0)
        val intent = shadowOf(main).nextStartedActivity
        // Settings is built from the captured intent, because Robolectric records started
        // activities instead of launching them.
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun SettingsActivity.shown(id: Int) = findViewById<View>(id).isVisible()

    private fun SettingsActivity.tap(id: Int): Intent? {
        findViewById<View>(id).performClick()
        idle()
        // Gives null when the click starts no activity.
        return shadowOf(this).nextStartedActivity
    }

    private fun SettingsActivity.signedInViews() =
        listOf(R.id.signOutButton, R.id.removeAccountButton, R.id.accountInfoView).map { shown(it) }

    @Test
    fun accountButtonsFollowSignInAndSignOut() {
        val settings = openSettings()
        assertTrue(settings.shown(R.id.createAccountButton))
        assertEquals(listOf(false, false, false), settings.signedInViews())
        assertEquals("com.firebase.ui.auth.SIGN_IN", settings.tap(R.id.createAccountButton)!!.action)

        // Signing in while Settings is open swaps the views at once. The initial view shows the
        // first letter of the display name.
        auth.signIn(FirebaseUser("u1", "alice", null))
        assertFalse(settings.shown(R.id.createAccountButton))
        assertEquals(listOf(true, true, true), settings.signedInViews())
        assertEquals("a", settings.findViewById<TextView>(R.id.nameInitialView).text)
        assertEquals("alice", settings.findViewById<TextView>(R.id.nameView).text)
        // Signing out clears the current user and brings back the create-account button.
        settings.tap(R.id.signOutButton)
        assertNull(auth.currentUser)
        assertTrue(settings.shown(R.id.createAccountButton))
    }

    @Test
    fun deleteAsksFirstThenDeletesTheAccount() {
        auth.signIn(FirebaseUser("u1", "Alice", null))
        val settings = openSettings()
        settings.tap(R.id.removeAccountButton)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure?", dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        // Confirming the dialog deletes the user, hides the signed-in views and shows a toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(auth.currentUser)
        assertEquals(listOf(false, false, false), settings.signedInViews())
        assertEquals("Account deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linkAndShareButtonsStartTheirIntents() {
        val settings = openSettings()
        assertEquals("https://social.example/app-page/", settings.tap(R.id.facebookButton)!!.dataString)
        assertEquals("https://store.example/apps/details?id=com.example.app", settings.tap(R.id.playStoreButton)!!.dataString)
        val share = settings.tap(R.id.shareButton)!!
        assertEquals("Share the app", share.getStringExtra(Intent.EXTRA_TITLE))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("I found this amazing app"))
    }

    @Test
    fun revokeConsentAsksAgain() {
        val settings = openSettings()
        assertNull(consentForm())
        // Revoking resets consent to UNKNOWN and shows a form with two options, not the three that
        // MainActivity's first form has.
        settings.tap(R.id.revokeConsentButton)
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(settings).consentStatus)
        assertEquals(2, consentForm()!!.listView.count)
        // When the form fails to load, revoking falls back to NON_PERSONALIZED.
        ConsentForm.nextLoadError = "offline"
        settings.tap(R.id.revokeConsentButton)
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(settings).consentStatus)
    }

    @Test
    fun closedSettingsNoLongerFollowSignIn() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // After destroy, signing in leaves the create-account button shown, so the closed activity
        // no longer reacts to auth changes.
        controller.pause().stop().destroy()
        auth.signIn(FirebaseUser("u1", "Alice", null))
        assertTrue(controller.get().shown(R.id.createAccountButton))
    }

    @Test
    fun removeAdsHidesTheAdButtonsOnlyWhenPaid() {
        val settings = openSettings()
        // Without a successful purchase, both ad buttons stay shown. After nextResult is set to
        // SUCCESS, the same tap hides both.
        settings.tap(R.id.removeAdsButton)
        assertTrue(settings.shown(R.id.removeAdsButton) && settings.shown(R.id.revokeConsentButton))
        d.b.a.a.a.a.nextResult = d.b.a.a.b.d.SUCCESS
        settings.tap(R.id.removeAdsButton)
        assertFalse(settings.shown(R.id.removeAdsButton) || settings.shown(R.id.revokeConsentButton))
    }
}
