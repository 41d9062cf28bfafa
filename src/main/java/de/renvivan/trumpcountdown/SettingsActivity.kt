/*
 * Builds a settings screen whose buttons open external links, share an invite, start sign-in,
 * start the no-ads purchase, reset ad consent, sign out and delete the account. updateAccountUi
 * recomputes which controls are visible: it runs on creation, on every Firebase auth state change,
 * after sign-out and deletion, and after a SUCCESS or ALREADY_OWNED purchase result. A no-ads flag
 * is stored in SharedPreferences under the no-ads SKU key; D writes it and updateAccountUi reads
 * it. Consent info is requested on creation and after a reset, and an UNKNOWN status leads to a
 * consent form being built, loaded and then shown. The auth listener registered in onCreate is
 * removed in onDestroy.
 */
package de.renvivan.trumpcountdown

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.firebase.ui.auth.AuthUI
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.appinvite.AppInviteInvitation
import com.google.firebase.auth.FirebaseAuth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The activity is passed to the d.b.a.a.a.a constructor and overrides D and d from the implemented
 * interface.
 */
class SettingsActivity: AppCompatActivity(), d.b.a.a.a.a.a {

    /**
     * Created during construction from this activity and the public key in AppConstants; g is
     * called with this activity in onCreate and again in d.
     */
    private val billingClient = d.b.a.a.a.a(this, AppConstants.instance.publicKey)
    /**
     * Set by loadProducts to a returned entry whose a() equals the no-ads SKU, and null until
     * then.
     */
    private var productDetails: d.b.a.a.b.a? = null
    /**
     * Holds the form between build() and the load callback, because onConsentFormLoaded reaches
     * the form only through this field.
     */
    private var consentForm: ConsentForm? = null
    /**
     * Kept so that onDestroy removes the same listener instance that onCreate registered.
     */
    private var authListener: FirebaseAuth.AuthStateListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        billingClient.g(this)

        findViewById<ImageButton>(R.id.facebookButton).setOnClickListener {
            val urlIntent = Intent(Intent.ACTION_VIEW)
            urlIntent.data = Uri.parse("https://social.example/app-page/")
            startActivity(urlIntent)
        }

        findViewById<ImageButton>(R.id.playStoreButton).setOnClickListener {
            val urlIntent = Intent(Intent.ACTION_VIEW)
            urlIntent.data = Uri.parse("https://store.example/apps/details?id=com.example.app")
            startActivity(urlIntent)
        }

        findViewById<ImageButton>(R.id.shareButton).setOnClickListener {

            val intent = AppInviteInvitation.IntentBuilder("Share the app")
                    .setMessage("I found this amazing app that counts the remaining time with Donald Trump.")
                    .setCallToActionText("GET IT")
                    .build()
            // Request code 200 keeps this result apart from the sign-in request, which uses 100.
            startActivityForResult(intent, 200)
        }

        findViewById<Button>(R.id.createAccountButton).setOnClickListener {
            val authIntent = AuthUI.getInstance().createSignInIntentBuilder()
                    .apply {
                        // Lets an anonymous user be upgraded to the signed-in account instead of
                        // being replaced by it.
                        enableAnonymousUsersAutoUpgrade()
                        setAvailableProviders(listOf(
                                AuthUI.IdpConfig.EmailBuilder().build(),
                                AuthUI.IdpConfig.GoogleBuilder().build()))
                        setIsSmartLockEnabled(false)
                        setLogo(R.mipmap.ic_launcher)
                        setTheme(R.style.AppTheme)
                        with(AppConstants.instance) {
                            setTosAndPrivacyPolicyUrls(termsUrl, privacyPolicyUrl)
                        }
                    }
                    .build()

            // When sign-in changes the current user, the auth state listener registered below
            // refreshes the buttons.
            startActivityForResult(authIntent, 100)
        }

        findViewById<Button>(R.id.removeAdsButton).setOnClickListener {
            purchaseNoAds()
        }

        findViewById<Button>(R.id.revokeConsentButton).setOnClickListener {
            // Clearing the stored consent lets the next update return UNKNOWN, and
            // requestConsentInfo then shows the form again.
            ConsentInformation.getInstance(this).reset()
            requestConsentInfo()
        }

        findViewById<Button>(R.id.signOutButton).setOnClickListener {
            FirebaseAuth.getInstance().signOut()
            updateAccountUi()
        }

        // Runs on every creation, so the consent form can appear as soon as the screen opens if
        // the status is UNKNOWN.
        requestConsentInfo()

        findViewById<Button>(R.id.removeAccountButton).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Are you sure?")
            builder.setMessage("This will delete all your posts and you will not be able to restore anything.")
            builder.setPositiveButton("DELETE") { _, _ ->
                FirebaseAuth.getInstance().currentUser?.let {
                    // With no signed-in user, the DELETE button does nothing. A failure shows the
                    // exception message, while success refreshes the account controls.
                    it.delete().addOnCompleteListener {
                        if (it.exception != null) {
                            Toast.makeText(this, it.exception!!.localizedMessage, Toast.LENGTH_LONG).show()
                        } else {
                            updateAccountUi()
                            Toast.makeText(this, "Account deleted", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            builder.show()
        }

        // The listener is stored through also so that onDestroy can unregister it. Without this,
        // FirebaseAuth would keep calling updateAccountUi on a destroyed activity.
        FirebaseAuth.getInstance().addAuthStateListener(FirebaseAuth.AuthStateListener {
            updateAccountUi()
        }.also { authListener = it })

        // Sets the initial visibility directly instead of waiting for the listener's first call.
        updateAccountUi()
    }

    override fun onDestroy() {
        authListener?.let { FirebaseAuth.getInstance().removeAuthStateListener(it) }
        super.onDestroy()
    }

    private fun requestConsentInfo() {

        val consentInformation = ConsentInformation.getInstance(this)
        val publisherIds = arrayOf(AppConstants.instance.publisherId)

        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // Only UNKNOWN builds the form; PERSONALIZED or NON_PERSONALIZED leaves the stored
                // consent unchanged.
                if (consentStatus == ConsentStatus.UNKNOWN) {
                    buildConsentForm()
                }
            }

            // A failed update builds no form.
            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
            }
        })
    }

    private fun buildConsentForm() {

        val builder = ConsentForm.Builder(this, AppConstants.instance.privacyPolicyUrlAsUrl)

        builder.withListener(object : ConsentFormListener() {
            override fun onConsentFormLoaded() {
                super.onConsentFormLoaded()
                // load() is called only after consentForm has been assigned, so this callback
                // shows the form that was just built.
                consentForm?.show()
            }

            override fun onConsentFormError(errorDescription: String?) {
                super.onConsentFormError(errorDescription)
                val consentInformation = ConsentInformation.getInstance(this@SettingsActivity)
                // If the form cannot load, the stored status is set to non-personalized rather
                // than left UNKNOWN, as the user gave no consent.
                consentInformation.consentStatus = ConsentStatus.NON_PERSONALIZED
            }
        })

        // Offering both options lets the user choose personalized or non-personalized ads.
        builder.withPersonalizedAdsOption()
        builder.withNonPersonalizedAdsOption()

        consentForm = builder.build()
        consentForm!!.load()
    }

    private fun loadProducts() {
        // Runs on the main dispatcher, so the assignment to productDetails happens on the UI
        // thread after the coroutine resumes from await.
        GlobalScope.launch(Dispatchers.Main) {
            // Asks for the single no-ads SKU with type INAPP. A null result gives null through ?.,
            // and null entries are removed by filterNotNull.
            val products = billingClient.h(arrayListOf(AppConstants.instance.noAdsSku), d.b.a.a.b.b.INAPP).await()?.filterNotNull()
            if (products != null && products.isNotEmpty()) {
                for (product in products) {
                    // If several entries match, the last one is kept.
                    if (product.a() == AppConstants.instance.noAdsSku) {
                        productDetails = product
                    }
                }
            }
        }
    }

    /**
     * Maps a purchase result to stored state. For example, SUCCESS or ALREADY_OWNED store true
     * under the no-ads SKU key, and updateAccountUi then hides the remove-ads and revoke-consent
     * buttons. INVALID_PURCHASE, INVALID_SIGNATURE and CANCEL request consent info again and
     * return without a refresh, and any other result returns with nothing changed.
     */
    override fun D(purchaseResult: d.b.a.a.b.d, purchase: d.b.a.a.b.c?) {
        val sharedPreferences = getSharedPreferences(AppConstants.instance.packageName, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        when (purchaseResult) {
            d.b.a.a.b.d.SUCCESS -> {
                editor.putBoolean(AppConstants.instance.noAdsSku, true)
                // apply updates the in-memory preferences at once, so the updateAccountUi call
                // below already reads true.
                editor.apply()
                // The coroutine only captures the purchase and does no further work with it.
                GlobalScope.launch(Dispatchers.Main) {
                    purchase
                }
            }
            d.b.a.a.b.d.ALREADY_OWNED -> {
                editor.putBoolean(AppConstants.instance.noAdsSku, true)
                editor.apply()
                GlobalScope.launch(Dispatchers.Main) {
                    purchase
                }
            }
            d.b.a.a.b.d.INVALID_PURCHASE, d.b.a.a.b.d.INVALID_SIGNATURE, d.b.a.a.b.d.CANCEL -> {
                requestConsentInfo()
                return
            }
            else -> return
        }

        // Reached only for SUCCESS and ALREADY_OWNED, because every other branch returns first.
        updateAccountUi()
    }

    /**
     * Loads product details, then calls g with this activity again.
     */
    override fun d() {
        loadProducts()
        billingClient.g(this)
    }

    fun purchaseNoAds() {
        // Calls l with this activity, the no-ads SKU and the INAPP type.
        billingClient.l(this, AppConstants.instance.noAdsSku, d.b.a.a.b.b.INAPP)
    }

    fun updateAccountUi() {

        // Create-account is shown only when signed out, while sign-out, remove-account and account
        // info are shown only when signed in.
        findViewById<Button>(R.id.createAccountButton).visibility = (FirebaseAuth.getInstance().currentUser == null).toVisibility()
        findViewById<Button>(R.id.signOutButton).visibility = (FirebaseAuth.getInstance().currentUser != null).toVisibility()
        findViewById<Button>(R.id.removeAccountButton).visibility = (FirebaseAuth.getInstance().currentUser != null).toVisibility()
        findViewById<LinearLayout>(R.id.accountInfoView).visibility = (FirebaseAuth.getInstance().currentUser != null).toVisibility()

        val sharedPreferences = getSharedPreferences(AppConstants.instance.packageName, Context.MODE_PRIVATE)
        // The false default keeps the remove-ads button visible until D has stored true.
        findViewById<Button>(R.id.removeAdsButton).visibility = (!sharedPreferences.getBoolean(AppConstants.instance.noAdsSku, false)).toVisibility()

        val consentInformation = ConsentInformation.getInstance(this)
        // Shown only when the request location is in the EEA or unknown and no-ads has not been
        // bought. For example, an EEA user without the purchase sees it, and after buying it is
        // hidden.
        findViewById<Button>(R.id.revokeConsentButton).visibility = (consentInformation.isRequestLocationInEeaOrUnknown && !sharedPreferences.getBoolean(AppConstants.instance.noAdsSku, false)).toVisibility()

        FirebaseAuth.getInstance().currentUser?.let { user ->
            val name = user.displayName ?: user.email ?: " "
            // The name falls back from displayName to email to a single space. An empty non-null
            // displayName is used as is, so firstOrNull returns null and the initial becomes a
            // space.
            val nameInitial = name.firstOrNull() ?: ' '
            findViewById<TextView>(R.id.nameInitialView).text = nameInitial.toString()
            findViewById<TextView>(R.id.nameView).text = name
        }
    }
}
