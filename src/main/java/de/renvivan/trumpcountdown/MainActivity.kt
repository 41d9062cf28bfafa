/*
 * Hosts a bottom-navigation screen that swaps between three fragments, plus a banner ad whose
 * display depends on an ad-free purchase flag and on ad consent. onResume reads that flag from
 * SharedPreferences. Without it, requestConsent fetches the consent status and then either loads a
 * personalized or non-personalized banner or shows a consent form. The form can lead to
 * launchPurchase, and the result callback D stores the flag and hides the banner on success, or
 * restarts the consent path otherwise.
 */
package de.renvivan.trumpcountdown

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), d.b.a.a.a.a.a {

    private lateinit var prefs: SharedPreferences
    private val billingHelper = d.b.a.a.a.a(this, CONST.PUBLIC_KEY)

    enum class Tab {
        TIMER,
        NEWS,
        MESSAGES
    }

    // ads
    private var bannerAd: AdView? = null
    /**
     * Kept as a field because the form is built in showConsentForm but shown later from its own
     * onConsentFormLoaded callback, which reaches it only through this reference.
     */
    private var consentForm: ConsentForm? = null

    // purchases
    private var purchase: d.b.a.a.b.a? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The same preferences file is read in onResume and loadAd and written in D; the boolean
        // stored under the key CONST.NO_ADS_SKU records the ad-free purchase.
        prefs = this.getSharedPreferences(CONST.BUNDLE_ID, Context.MODE_PRIVATE)

        billingHelper.g(this)

        // firebase
        FirebaseAnalytics.getInstance(this)
        // Initialize Firebase Auth
        FirebaseAuth.getInstance()

        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnNavigationItemSelectedListener(
                object : BottomNavigationView.OnNavigationItemSelectedListener
                {
                    override fun onNavigationItemSelected(item: MenuItem): Boolean {
                        // Flushes any replace committed by an earlier tap so the new one runs
                        // after it. Any item id not matched below falls back to TIMER, and
                        // returning true marks the item as selected.
                        supportFragmentManager.executePendingTransactions()
                        val tab = when (item.itemId)
                        {
                            R.id.messagesPage -> Tab.MESSAGES
                            R.id.newsPage -> Tab.NEWS
                            else -> Tab.TIMER
                        }
                        showFragment(tab)
                        return true
                    }
                }
            )

        // Runs on every onCreate, including recreation, so a fragment restored by the fragment
        // manager is still replaced by a new TimerFragment.
        showFragment(Tab.TIMER)
    }

    override fun onResume() {
        super.onResume()

        // This runs on each resume, so consent is checked again and the banner requested again
        // whenever the activity returns. With the flag set, loadAd only hides the banner.
        if (!prefs.getBoolean(CONST.NO_ADS_SKU, false)) {
            requestConsent()
        }
        else {
            loadAd(false)
        }
    }

    private fun requestConsent()
    {
        val consentInformation = ConsentInformation.getInstance(this@MainActivity)
        consentInformation.requestConsentInfoUpdate(arrayOf(CONST.PUBLISHER_ID), object
            : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // NON_PERSONALIZED adds the npa extra and UNKNOWN defers to the form; any other
                // value loads nothing. A failed update also loads nothing, so no banner appears
                // until a later resume succeeds.
                when (consentStatus) {
                    ConsentStatus.PERSONALIZED -> loadAd(false)
                    ConsentStatus.NON_PERSONALIZED -> loadAd(true)
                    ConsentStatus.UNKNOWN -> showConsentForm()
                    else -> Unit
                }
            }

            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                // User's consent status failed to update.
            }
        })
    }

    private fun showConsentForm()
    {
        // The banner stays hidden while the form is pending and becomes visible again only through
        // loadAd.
        bannerAd?.visibility = false.toVisibility()

        val builder = ConsentForm.Builder(this, CONST.PRIVACY_POLICY_URL)
        builder.withListener(object : ConsentFormListener() {
            override fun onConsentFormLoaded() {
                super.onConsentFormLoaded()
                // consentForm is assigned before load() is called, so the reference is already set
                // when this fires.
                consentForm?.show()
            }

            override fun onConsentFormError(reason: String?) {
                super.onConsentFormError(reason)
                val consentInformation = ConsentInformation.getInstance(this@MainActivity)
                // When the form cannot load, the stored status becomes NON_PERSONALIZED, as no
                // choice was made. No ad is loaded here; the next onResume then finds a known
                // status and loads with the npa extra.
                consentInformation.consentStatus = ConsentStatus.NON_PERSONALIZED
            }

            override fun onConsentFormClosed(status: ConsentStatus?, userPrefersAdFree: Boolean?) {
                super.onConsentFormClosed(status, userPrefersAdFree)

                // The ad-free choice starts the purchase and leaves the banner hidden until D
                // reports a result. Otherwise UNKNOWN is treated like NON_PERSONALIZED, so a form
                // closed without a choice still yields a non-personalized banner.
                if (userPrefersAdFree == true)
                    launchPurchase()
                else {
                    when (status) {
                        ConsentStatus.PERSONALIZED -> loadAd(false)
                        ConsentStatus.NON_PERSONALIZED, ConsentStatus.UNKNOWN -> loadAd(true)
                        else -> Unit
                    }
                }
            }
        })

        builder.withPersonalizedAdsOption()
        builder.withNonPersonalizedAdsOption()
        builder.withAdFreeOption()
        consentForm = builder.build()
        consentForm!!.load()
    }

    private fun createNonPersonalizedBundle() : Bundle
    {
        val extras = Bundle()
        // The npa extra set to "1" asks AdMob for non-personalized ads; it is attached only when
        // loadAd gets npa true.
        extras.putString("npa", "1")
        return extras
    }

    private fun loadAd(npa: Boolean) {
        Log.d("JBAD", "LOADING AD...")

        // The flag is checked again here, so the call from D after a purchase, passing false, ends
        // with the banner hidden rather than loaded.
        val haveNoAds = prefs.getBoolean(CONST.NO_ADS_SKU, false)

        if(haveNoAds) {
            bannerAd?.visibility = View.GONE
        } else {

            // Initialization runs on every ad load, not once per activity.
            MobileAds.initialize(this, CONST.ADMOB_APP_ID)

            // The AdView is created and added to the container only once, then reused; later calls
            // only change its visibility and issue new requests.
            if(bannerAd == null) {
                bannerAd = AdView(this)
                bannerAd!!.adSize = AdSize.SMART_BANNER
                bannerAd!!.adUnitId = CONST.AD_UNIT_ID
                findViewById<LinearLayout>(R.id.adContainer).addView(bannerAd)
            }

            bannerAd!!.visibility = View.VISIBLE

            val builder = AdRequest.Builder()

            if (npa) {
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java,
                        createNonPersonalizedBundle())
            }

            val adRequest = builder.build()

            // The listener is replaced on every loadAd, so a reload after close or failure reuses
            // the latest request with its npa choice.
            bannerAd!!.adListener = object : AdListener() {
                override fun onAdClosed() {
                    bannerAd!!.loadAd(adRequest)
                    Log.d("JBLoadAd", "onAdClosed Banner Ad")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    bannerAd!!.loadAd(adRequest)
                    Log.d("JBLoadAd", "onAdFailedToLoad Banner Ad")
                }
            }

            bannerAd!!.loadAd(adRequest)
        }
    }

    private fun loadProducts()
    {
        // Runs on the IO dispatcher outside the activity lifecycle. Null entries are dropped and
        // the match is by SKU name, so if nothing comes back, purchase keeps its previous value.
        GlobalScope.launch(Dispatchers.IO) {
            val skus = arrayListOf(CONST.NO_ADS_SKU)
            val skuDetails = billingHelper.h(skus, d.b.a.a.b.b.INAPP).await()

            skuDetails?.filterNotNull()?.let {

                for(detail in it)
                {
                    if (detail.a() == CONST.NO_ADS_SKU)
                    {
                        purchase = detail
                    }
                }
            }
        }
    }

    fun launchPurchase()
    {
        billingHelper.l(this, CONST.NO_ADS_SKU, d.b.a.a.b.b.INAPP)
    }

    private fun showFragment(tab: Tab)
    {
        val newFrag =
            when(tab)
            {
                Tab.TIMER -> TimerFragment()
                Tab.NEWS -> NewsFragment()
                Tab.MESSAGES -> MessagesFragment()
            }

        // Each selection builds a fresh fragment and replaces the container contents, using the
        // same animation pair for enter, exit and pop. No back stack entry is added, so Back does
        // not step through tabs.
        val transaction = supportFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.show_fragment, R.anim.hide_fragment, R.anim.show_fragment, R.anim.hide_fragment)
            .replace(R.id.fragmentInclude, newFrag)
        transaction.commit()
    }

    // billing client connected
    override fun d() {
        // Returns at once; the product lookup continues in the background.
        loadProducts()

        val purchases = billingHelper.m(d.b.a.a.b.b.INAPP)
        if (purchases != null) {
            for (purchase in purchases) {
            }
        }

        billingHelper.g(this)
    }

    // result of a purchase flow
    override fun D(
        purchaseResult: d.b.a.a.b.d,
        purchase: d.b.a.a.b.c?
    ) {
        val editor = prefs.edit()

        when(purchaseResult) {
            // SUCCESS and ALREADY_OWNED both store the flag, so an already-owned purchase also
            // removes ads. apply updates the in-memory value before it writes to disk, so the
            // loadAd call right after already reads true and hides the banner.
            d.b.a.a.b.d.SUCCESS,
            d.b.a.a.b.d.ALREADY_OWNED -> {
                editor.putBoolean(CONST.NO_ADS_SKU, true)
                editor.apply()
                loadAd(false)
            }
            // A cancelled or failed purchase goes back through requestConsent, which may show the
            // consent form again.
            d.b.a.a.b.d.CANCELLED,
            d.b.a.a.b.d.UNKNOWN,
            d.b.a.a.b.d.ERROR -> requestConsent()
            else -> Unit
        }
    }
}
