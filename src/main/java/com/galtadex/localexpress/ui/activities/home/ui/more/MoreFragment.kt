/*
 * Builds the "More" tab of the home screen: account shortcuts, an expandable about section, legal
 * links, an open-source licenses dialog and a sign-in/sign-out button. onCreate fetches a view
 * model shared with the host activity, and onViewCreated observes its store data to color the
 * toolbar. onViewCreated then wires every button, sending signed-out users to
 * AuthenticationActivity for account-only screens. Login state is read from
 * LocalExpressPrefs.accessToken on each tap and on each onResume, so the screen follows sign-in or
 * sign-out done in other activities.
 */
package com.galtadex.localexpress.ui.activities.home.ui.more

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.pixplicity.easyprefs.library.Prefs
import com.galtadex.localexpress.R
import com.galtadex.localexpress.authentication.base.views.activity.AuthenticationActivity
import com.galtadex.localexpress.base.utils.ConfigResourcesManager
import com.galtadex.localexpress.base.utils.DialogUtils
import com.galtadex.localexpress.base.utils.Helper
import com.galtadex.localexpress.base.utils.LocalExpressPrefs
import com.galtadex.localexpress.base.views.activity.ProfileActivity
import com.galtadex.localexpress.data.data_source.cart.CartRepository
import com.galtadex.localexpress.presentation.base.BaseStoreDetailsFragment
import com.galtadex.localexpress.presentation.order_history.OrderHistoryActivity
import com.galtadex.localexpress.presentation.store_details_main_tabs.StoreDetailsMainTabsViewModel
import com.galtadex.localexpress.presentation.store_list.StoresListNewActivity
import com.galtadex.localexpress.shoping_basket.views.activity.SavedAddressesActivity
import com.galtadex.localexpress.shoping_basket.views.activity.UserSavedCardsActivity

class MoreFragment : BaseStoreDetailsFragment() {

    /**
     * Scoped to the host activity, so other fragments of the same activity that ask
     * ViewModelProvider for this class get this same instance and its store data.
     */
    private lateinit var viewModelStoreTabState: StoreDetailsMainTabsViewModel
    /**
     * Starts false and flips on each about-button tap. It is a plain field, so it is not written
     * to the saved-state Bundle.
     */
    private var isAboutOpen: Boolean = false

    companion object {

        val TAG: String = MoreFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireActivity() is safe here because onCreate runs after the fragment is attached.
        viewModelStoreTabState = ViewModelProvider(requireActivity()).get(
                StoreDetailsMainTabsViewModel::class.java
        )
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setAppBarTitle(getString(R.string.more))

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed. If a
        // state carries no data, the toolbar colors are left unchanged.
        viewModelStoreTabState.subscribeToStoreDataState()
                .observe(viewLifecycleOwner, { tabState ->

                    tabState.data?.peekContent()?.let {
                        setupToolbarColors(
                                it.mainColor,
                                it.linkColor
                        )
                    }
                })

        // compoundDrawables always holds four entries in the order left, top, right, bottom, so
        // index 2 is the right-hand drawable. It may be null, hence the safe call. SRC_IN paints
        // its visible pixels with app_base_color.
        view.findViewById<Button>(R.id.profileButton)?.compoundDrawables?.get(2)?.setColorFilter(resources.getColor(R.color.app_base_color), PorterDuff.Mode.SRC_IN)
        view.findViewById<Button>(R.id.orderHistoryButton)?.compoundDrawables?.get(2)?.setColorFilter(resources.getColor(R.color.app_base_color), PorterDuff.Mode.SRC_IN)
        view.findViewById<Button>(R.id.currentOrderButton)?.compoundDrawables?.get(2)?.setColorFilter(resources.getColor(R.color.app_base_color), PorterDuff.Mode.SRC_IN)
        view.findViewById<Button>(R.id.signOutTextView)?.compoundDrawables?.get(2)?.setColorFilter(resources.getColor(R.color.app_base_color), PorterDuff.Mode.SRC_IN)

        // The same activity opens here and from the current-order button. Only this path adds
        // "isOrderHistory" = true; the current-order path sends no extra.
        view.findViewById<Button>(R.id.orderHistoryButton)?.setOnClickListener {
            var intent = Intent(requireContext(), OrderHistoryActivity::class.java)
            intent.putExtra("isOrderHistory", true)
            startActivity(intent)
        }
        view.findViewById<Button>(R.id.currentOrderButton)?.setOnClickListener {
            startActivity(Intent(requireContext(), OrderHistoryActivity::class.java))
        }


        // Read once per view creation. Profile edits made elsewhere appear only when this view is
        // rebuilt, not on onResume.
        val profileData = LocalExpressPrefs.profileData

        view.findViewById<TextView>(R.id.userNameTextView)?.let {
            // missing name parts would otherwise show up as "null"
            it.text = "${profileData?.firstName ?: ""} ${profileData?.lastName ?: ""}"
        }

        view.findViewById<ImageView>(R.id.userAvatarImageView)?.let {
            // Glide.with(this) ties the request to this fragment's lifecycle. The default avatar
            // is shown while loading, on a failed load and, as the fallback, when the model passed
            // to load is null.
            Glide.with(this)
                    .load(Helper.getUrlWithHeaders(profileData?.image))
                    .circleCrop()
                    .placeholder(R.drawable.ic_user_default_avatar_black)
                    .error(R.drawable.ic_user_default_avatar_black)
                    .fallback(R.drawable.ic_user_default_avatar_black)
                    .into(it)
        }


        // The profile, saved-address and saved-card buttons follow the same rule. A null or empty
        // token counts as signed out and opens AuthenticationActivity instead of the target
        // screen.
        view.findViewById<Button>(R.id.profileButton)?.setOnClickListener {
            when {
                LocalExpressPrefs.accessToken.isNullOrEmpty() -> {
                    startActivity(Intent(requireContext(), AuthenticationActivity::class.java))
                }
                else -> {
                    startActivity(Intent(requireContext(), ProfileActivity::class.java))
                }
            }
        }

        view.findViewById<Button>(R.id.userSavedAddressButton)?.setOnClickListener {
            when {
                LocalExpressPrefs.accessToken.isNullOrEmpty() -> {
                    startActivity(Intent(requireContext(), AuthenticationActivity::class.java))
                }
                else -> {
                    val intent = Intent(requireContext(), SavedAddressesActivity::class.java)
                    // The "view" extra is true on both the saved-addresses and saved-cards paths.
                    intent.putExtra("view", true)
                    startActivity(intent)
                }
            }
        }

        view.findViewById<Button>(R.id.userSavedCardsButton)?.setOnClickListener {
            when {
                LocalExpressPrefs.accessToken.isNullOrEmpty() -> {
                    startActivity(Intent(requireContext(), AuthenticationActivity::class.java))
                }
                else -> {
                    val intent = Intent(requireContext(), UserSavedCardsActivity::class.java)
                    intent.putExtra("view", true)
                    startActivity(intent)
                }
            }
        }

        view.findViewById<Button>(R.id.aboutAppButton)?.setOnClickListener {
            // Flipped before the when, so the first tap (false to true) shows the layout with a
            // down chevron and the second tap hides it with a right chevron. The left icon is the
            // same in both states.
            isAboutOpen = !isAboutOpen
            when (isAboutOpen) {
                true -> {
                    view.findViewById<LinearLayoutCompat>(R.id.aboutAppLayout).visibility = View.VISIBLE
                    view.findViewById<Button>(R.id.aboutAppButton).setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_order_and_delivery),
                            null,
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_chevron_down_24),
                            null
                    )
                }

                else -> {
                    view.findViewById<LinearLayoutCompat>(R.id.aboutAppLayout).visibility = View.GONE
                    view.findViewById<Button>(R.id.aboutAppButton).setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_order_and_delivery),
                            null,
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_chevron_right_24),
                            null
                    )
                }
            }


        }


        view.findViewById<Button>(R.id.termsAndConditionsButton)?.setOnClickListener {
            // The base app uses a fixed address. Other builds read theirs from Prefs, with "" as
            // the default when the key is missing.
            val url = when (ConfigResourcesManager.IS_BASE_APP) {
                true -> "https://api.storefront.example/terms"
                else -> Prefs.getString("pref_app_terms_and_condition", "")
            }
            Helper.startBrowserIntent(url, requireContext())
        }

        view.findViewById<Button>(R.id.privacyButton)?.setOnClickListener {
            val url = when (ConfigResourcesManager.IS_BASE_APP) {
                true -> "https://api.storefront.example/privacy-policy"
                else -> Prefs.getString("pref_app_privacy_policy", "")
            }
            Helper.startBrowserIntent(url, requireContext())
        }

        view.findViewById<Button>(R.id.librariesButton)?.setOnClickListener {
            // The dialog view is inflated anew on each tap, so every tap builds a separate dialog.
            val librariesDialogView = LayoutInflater.from(requireActivity())
                    .inflate(R.layout.libraries, null)
            val libraryDialog = DialogUtils.createDialog(
                    librariesDialogView, requireActivity()
            )
            librariesDialogView.findViewById<Button>(R.id.closeButton)?.setOnClickListener {
                // createDialog's result is nullable, so dismissing goes through a safe call.
                libraryDialog?.dismiss()
            }

            val licenses = librariesDialogView.findViewById<TextView>(R.id.licenses)

            // VERSION_CODES.M is API 23, so "> M" means API 24 and up, where the two-argument
            // fromHtml with a mode flag exists. Older devices use the one-argument form.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                licenses?.text = Html.fromHtml(
                        getString(R.string.open_source_libraries_text), Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                licenses?.text = Html.fromHtml(
                        getString(R.string.open_source_libraries_text)
                )
            }
        }

        view.findViewById<Button>(R.id.signOutTextView)
            ?.setOnClickListener {
                // Read when the button is tapped, before the session is cleared. It records
                // whether the button was showing "Sign in" or "Sign out".
                val tokenEmpty = LocalExpressPrefs.accessToken.isNullOrEmpty()
                // Clears the session fields in prefs and then the cart repository. tokenEmpty was
                // captured above because these writes overwrite the token it was read from.
                LocalExpressPrefs.pixelId = null
                LocalExpressPrefs.accessToken = null
                LocalExpressPrefs.userSecureData = null
                LocalExpressPrefs.cartInfo = null
                LocalExpressPrefs.profileData = null

                CartRepository.removeCartData()

                // The branch reads the token after the clears above, not the earlier tokenEmpty
                // value. If the token still reads non-empty, the store list opens and every
                // activity in the task is finished.
                when {
                    LocalExpressPrefs.accessToken.isNullOrEmpty() -> {
                        startActivity(Intent(requireContext(), AuthenticationActivity::class.java))
                        // Only a user who was signed in at the tap has the task cleared. From
                        // the "Sign in" state, back returns to this screen.
                        if (!tokenEmpty)
                            requireActivity().finishAffinity()
                    }
                    else -> {
                        // The store list is started before finishAffinity so the new activity is
                        // launched before the current task is closed.
                        StoresListNewActivity.start(requireContext())
                        requireActivity().finishAffinity()
                    }
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // Because this runs on every resume, returning from AuthenticationActivity after a sign-in
        // switches the label from sign_in to sign_out without rebuilding the view.
        when {
            // The label is chosen on every resume from the token at that moment.
            LocalExpressPrefs.accessToken.isNullOrEmpty() -> view?.findViewById<Button>(R.id.signOutTextView)?.setText(R.string.sign_in)
            else -> view?.findViewById<Button>(R.id.signOutTextView)?.setText(R.string.sign_out)
        }
    }
}
