/*
 * Drives MainActivity under Robolectric to check the bottom tabs, the stored no-ads flag and the
 * consent form, which chooses between personalised ads, non-personalised ads and the ad-free
 * purchase. The tests read the banner as the first child of adContainer and the flag from the
 * prefs file named CONST.BUNDLE_ID. ConsentForm.nextLoadError, ConsentInformation.reset and
 * d.b.a.a.a.a.nextResult are set before the steps that depend on them.
 */
package de.renvivan.trumpcountdown

import android.content.Context
import android.widget.LinearLayout
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentInformation
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Gives null while no ad view has been added to the container.
     */
    private fun MainActivity.banner() = findViewById<LinearLayout>(R.id.adContainer).getChildAt(0) as AdView?

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences(CONST.BUNDLE_ID, Context.MODE_PRIVATE)

    @Test
    fun opensOnTimerTabAndEachBottomItemShowsItsFragment() {
        val activity = startMain()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentInclude) is TimerFragment)
        assertTrue(activity.openTab(R.id.newsPage) is NewsFragment)
        assertTrue(activity.openTab(R.id.messagesPage) is MessagesFragment)
        assertTrue(activity.openTab(R.id.timerPage) is TimerFragment)
    }

    @Test
    fun consentChoiceDecidesTheBannerAndIsNotAskedAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val form = consentForm()!!
        assertEquals(3, form.listView.count)
        // Option 1 leads to a banner whose request carries npa set to "1", AdMob's flag for
        // non-personalised ads.
        chooseConsent(1)
        val banner = controller.get().banner()!!
        assertTrue(banner.isVisible())
        assertEquals("1", banner.lastRequest!!.networkExtras[AdMobAdapter::class.java]!!.getString("npa"))

        // With consent already chosen, a resume shows no new form, because the latest dialog is
        // still the first one. After a reset, the next resume hides the banner until a new choice
        // is made.
        controller.pause().resume()
        assertSame(form, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
        ConsentInformation.getInstance(controller.get()).reset()
        controller.pause().resume()
        assertFalse(banner.isVisible())
        // Option 0 gives a request without network extras, that is, personalised ads.
        chooseConsent(0)
        assertTrue(banner.isVisible())
        assertTrue(banner.lastRequest!!.networkExtras.isEmpty())
    }

    @Test
    fun consentFormThatFailsToLoadLeadsToNonPersonalizedAds() {
        // Set before setup, so the first form load fails. No banner exists until the next resume,
        // which then requests non-personalised ads.
        ConsentForm.nextLoadError = "offline"
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(controller.get().banner())
        controller.pause().resume()
        assertEquals("1", controller.get().banner()!!.lastRequest!!.networkExtras[AdMobAdapter::class.java]!!.getString("npa"))
    }

    @Test
    fun storedNoAdsFlagShowsNoBannerAndNoForm() {
        // The flag is stored under the SKU name in the prefs file named after the package.
        prefs().edit().putBoolean(CONST.NO_ADS_SKU, true).apply()
        val activity = startMain()
        assertNull(consentForm())
        assertNull(activity.banner())
    }

    @Test
    fun adFreeChoiceBuysOrAsksAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val form = consentForm()
        // Choosing option 2 without a successful purchase shows a new form and stores no flag.
        chooseConsent(2)
        assertNotSame(form, consentForm())
        assertFalse(prefs().getBoolean(CONST.NO_ADS_SKU, false))

        chooseConsent(0)
        val banner = controller.get().banner()!!
        ConsentInformation.getInstance(controller.get()).reset()
        controller.pause().resume()
        // Once the purchase is set to succeed, option 2 stores the flag and hides the existing
        // banner. Later resumes then show no form.
        d.b.a.a.a.a.nextResult = d.b.a.a.b.d.SUCCESS
        chooseConsent(2)
        assertTrue(prefs().getBoolean(CONST.NO_ADS_SKU, false))
        assertFalse(banner.isVisible())
        controller.pause().resume()
        assertNull(consentForm())
    }
}
