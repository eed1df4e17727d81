/*
 * Shows the splash screen while partner settings load through SplashViewModel, then saves the
 * theme colour, policy and terms links, admin block flag and text, single-store flag, first store
 * id and membership flag in Prefs. It then asks the API which social logins are available before
 * calling continueFlow. A message event from the same data state skips the saving and calls
 * continueFlow directly. continueFlow sends a profile request only when an access token is saved,
 * and then calls navigateNext. navigateNext uses the saved single-store flag and store id to pick
 * the next screen.
 */
package com.galtadex.localexpress.presentation.splash

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pixplicity.easyprefs.library.Prefs
import com.galtadex.localexpress.R
import com.galtadex.localexpress.base.model.ProfileModel
import com.galtadex.localexpress.base.net.config.LocalExpressApiServices
import com.galtadex.localexpress.base.net.config.RetrofitConfig
import com.galtadex.localexpress.base.utils.ConfigResourcesManager
import com.galtadex.localexpress.base.utils.LocalExpressPrefs
import com.galtadex.localexpress.data.parnter_settings.AdminSettings
import com.galtadex.localexpress.presentation.store_details_main_tabs.StoreHomeTabsActivity
import com.galtadex.localexpress.presentation.store_list.StoresListNewActivity
import kotlin.math.roundToInt

class SplashActivity: AppCompatActivity() {

    lateinit var viewModel:SplashViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Clears any store colour kept from an earlier run; nothing in this screen writes it back.
        Prefs.remove("pref_app_base_store_color")

        viewModel = ViewModelProvider(this).get(SplashViewModel::class.java)
        viewModel.getPartnerSettings()
        // Both the message branch and the data branch end in continueFlow, so either outcome
        // leaves the splash screen.
        viewModel.subscribeToDataState().observe(this, Observer {
            it.message?.getContentIfNotHandled()?.let {
                continueFlow()
            }
            it.data?.getContentIfNotHandled()?.let {
                var color:String? = it?.appearanceTheme?.mainColor
                var privacyPolicy: String? = it?.appearancePageLinks?.policy
                var termsAndCond: String? = it?.appearancePageLinks?.terms
                var adminSettings:AdminSettings? = it?.adminSettings
                // Only the exact string "1" enables memberships; a null value counts as "0".
                var enableMemberships:Boolean = (it?.enableMemberships ?: "0") == "1"
                // A null store list counts as size 0, so only a list of exactly one id marks a
                // one-store partner.
                var isOneStore:Boolean = (it.storeIds?.size ?: 0) == 1
                // Blocks only when the flag parses as the integer 1; "1.0", "true" or null leave
                // it unblocked.
                val adminBlock = (it.adminSettings?.isAndroidAppTextEnabled?.toIntOrNull() == 1)
                val adminBlockMessage = it.adminSettings?.androidAppText

                Prefs.putBoolean("pref_partner_is_one_store", isOneStore)
                Prefs.putBoolean("pref_admin_is_block", adminBlock)
                Prefs.putString("pref_admin_block_text", adminBlockMessage)

                // Convert an "rgba(r, g, b, a)" color into "#aarrggbb"
                if (!color.isNullOrEmpty() && color.contains("rgba", true)) {
                    // For example, "rgba(255, 128, 0, 0.5)" becomes the parts ["255", "128", "0",
                    // "0.5"].
                    val rgbaValues = color?.lowercase()?.replace(" ", "")?.replace("rgba", "")?.replace("(", "")?.replace(")", "")?.split(",")
                    // With fewer than four parts, or a part that is not a number, the colour is
                    // stored exactly as received. Channels with decimals are rounded.
                    if (rgbaValues != null && rgbaValues.size>=4 && rgbaValues.take(4).all { it.toDoubleOrNull() != null }) {
                        // Each channel is rounded, written in hex and padded to two digits, so
                        // 255, 128 and 0 give "#ff8000".
                        var mainColor = "#"+rgbaValues[0].toDouble().roundToInt().toString(16).padStart(2, '0')+rgbaValues[1].toDouble().roundToInt().toString(16).padStart(2, '0')+rgbaValues[2].toDouble().roundToInt().toString(16).padStart(2, '0');
                        // With alpha 0.5 this gives "#80ff8000", with the alpha byte first.
                        color  = addAlpha(mainColor, rgbaValues[3].toDouble())
                    }
                }
                // Stores either the converted hex value, the colour string as received, or null.
                Prefs.putString("pref_app_base_color", color)
                Prefs.putString("pref_app_privacy_policy", privacyPolicy)
                Prefs.putString("pref_app_terms_and_condition", termsAndCond)
                Prefs.putString("pref_partner_settings_store_id", it.storeIds?.firstOrNull())
                Prefs.putBoolean("pref_enable_partner_membership_id", enableMemberships)

                RetrofitConfig.subscribe(
                    LocalExpressApiServices.Factory.getPartnerSocials(mapOf(
                        Pair("params[partnerId]", ConfigResourcesManager.PARTNER_ID)
                    )),
                    { response ->
                        val isFacebookAvailable = (response?.data?.get("isFacebookAuthAvailable") == true)
                        // A flag counts only when the response holds the Boolean true; a missing
                        // key or any other value saves false.
                        val isGoogleAvailable = (response?.data?.get("isGoogleAuthAvailable") == true)

                        Prefs.putBoolean("pref_show_facebook_login", isFacebookAvailable)
                        Prefs.putBoolean("pref_show_google_login", isGoogleAvailable)
                        // Navigation waits for this social-login response.
                        continueFlow()
                    }
                )
            }
        })

        // A deep link to /authorization/verify saves its "h" and "code" query values so a later
        // screen can finish the verification.
        intent?.data?.let {url->
            if (url.path == "/authorization/verify") {
                try {
                    val hash = url.getQueryParameter("h")
                    val code = url.getQueryParameter("code")
                    LocalExpressPrefs.verificationToken = hash
                    LocalExpressPrefs.verificationCode = code
                } catch (e:Exception) {
                    e.printStackTrace()
                }
            }
        }

    }

    private fun continueFlow() {
        // With no saved token there is no profile to refresh, so the next screen opens at once.
        if (LocalExpressPrefs.accessToken.isNullOrEmpty()) {
            navigateNext()
        } else {
            val config = mutableMapOf(
                Pair("params[token]", LocalExpressPrefs.accessToken),
                Pair("params[userId]", LocalExpressPrefs.userSecureData?.userId)
            )
            // The map holds values of several types, so this flag is added as the integer 1 after
            // the map is built.
            config["params[withSystemNotificationMethods]"] = 1

            RetrofitConfig.subscribe(
                LocalExpressApiServices.Factory.createGetProfileApiObservable(config),
                {
                    // Only a result of 0 with the error "user-not-defined", in any letter case,
                    // clears the saved session; any other error still goes on to the profile
                    // parsing below.
                    if (it.result == 0 && !it.error.isNullOrEmpty()) {
                        val errorString = it.error
                        if (errorString.equals("user-not-defined", true)) {
                            LocalExpressPrefs.pixelId = null
                            LocalExpressPrefs.accessToken = null
                            LocalExpressPrefs.userSecureData = null
                            LocalExpressPrefs.cartInfo = null
                            LocalExpressPrefs.profileData = null
                            // The next screen was already opened when the request was sent.
                            return@subscribe
                        }
                    }
                    val gson = Gson()
                    var profile:ProfileModel? = null
                    try {
                        // The untyped data is written to JSON and read back to turn it into a
                        // ProfileModel; if parsing fails, profile stays null and the saved profile
                        // is left unchanged.
                        val json = gson.toJson(it.data)
                        profile = gson.fromJson(json, object:TypeToken<ProfileModel>(){}.type)
                    } catch (error:Exception) {
                        error.printStackTrace()
                    }
                    profile?.let {
                        LocalExpressPrefs.profileData = profile
                    }
                },
                this
            )
            // Runs as soon as the request is sent, without waiting for the profile response.
            navigateNext()
        }
    }

    private fun navigateNext() {
        // Opens the store home only when the partner has exactly one store and its id was saved;
        // every other case opens the store list.
        if (Prefs.getBoolean("pref_partner_is_one_store", false)) {
            if (Prefs.getString("pref_partner_settings_store_id", null) != null) {
                Prefs.getString("pref_partner_settings_store_id", null)?.let {
                    StoreHomeTabsActivity.startWithStoreID(this,it, "")
                    finish()
                    return
                }
                startActivity(Intent(this,StoresListNewActivity::class.java))
                finish()
                return
            }
        }
        startActivity(Intent(this,StoresListNewActivity::class.java))
        finish()
    }

    private fun addAlpha(originalColor: String, alpha: Double): String {
        // Alpha is scaled from the 0–1 range to 0–255, so 0.5 gives 127.5, which rounds to 128 and
        // is written as "80".
        val alphaHex = java.lang.Long.toHexString(Math.round(alpha * 255))
        // Places the alpha byte right after "#", padding a one-digit value such as "a" to "0a".
        return originalColor.replace("#", "#" + if (alphaHex.length == 1) "0$alphaHex" else alphaHex)
    }
}
