/*
 * Loads a store and its settings for the current address and delivery mode, works out theme colors
 * and publishes the results through LiveData. getStoreData runs on its own IO scope: it joins the
 * store with its settings, picks a link color that contrasts with the main color and settles the
 * remembered mode in preferences. It then starts canCartSwitchToMode on viewModelScope, which
 * either records the mode or posts an unsupported-products state. changeMode and setAddress reuse
 * the storeId saved by the last getStoreData call, so they do nothing until one load with a
 * non-null id has run.
 */
package com.galtadex.localexpress.presentation.store_details_main_tabs

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import android.graphics.Color
import com.galtadex.localexpress.base.utils.ConfigResourcesManager
import com.galtadex.localexpress.base.utils.LocalExpressPrefs
import com.galtadex.localexpress.data.ItemAddress
import com.galtadex.localexpress.data.data_source.address.AddressRepository
import com.galtadex.localexpress.data.data_source.base.ResultOf
import com.galtadex.localexpress.data.data_source.cart.CartEvent
import com.galtadex.localexpress.data.data_source.cart.CartRepository
import com.galtadex.localexpress.data.data_source.store.StoreRepository
import com.galtadex.localexpress.presentation.store_details_main_tabs.state.StoreTabDataState
import com.galtadex.localexpress.presentation.store_details_main_tabs.state.UnsupportedProductsState
import com.galtadex.localexpress.presentation.store_details_main_tabs.utility.ColorUtility
import com.galtadex.localexpress.stores.model.RecognizeProductModel
import com.galtadex.localexpress.stores.model.StoreModel
import com.galtadex.localexpress.utility.data.DataState

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class StoreDetailsMainTabsViewModel : ViewModel() {

    /**
     * lastSelectedMode in these preferences is read and written by both getStoreData and
     * canCartSwitchToMode, so it carries the chosen mode across loads.
     */
    private val preferences = LocalExpressPrefs
    /**
     * Gets values only after listenCartChanges has started collecting; subscribeToCartEvent hands
     * out this same object.
     */
    internal val cartEventLiveData = MutableLiveData<CartEvent>()

    private val storeRepository: StoreRepository
    private val addressRepository: AddressRepository
    internal val cartRepository: CartRepository
    /**
     * Saved on each getStoreData call with a non-null id, so changeMode and setAddress can reload
     * without being given it.
     */
    private var storeId: String? = null
    /**
     * Collection lasts until viewModelScope is cancelled, and each call starts one more collector
     * on the same LiveData.
     */
    fun listenCartChanges() {
        viewModelScope.launch {
            with(CartRepository) { listenChanges() }.collect { event ->
                cartEventLiveData.postValue(event)
            }
        }
    }

    fun subscribeToCartEvent(): MutableLiveData<CartEvent> {
        return cartEventLiveData
    }

    /**
     * Not tied to viewModelScope, so its jobs keep running until onCleared cancels it.
     */
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    fun getIoScope(): CoroutineScope {
        return ioScope
    }

    internal val mutableCartItemCount = MutableLiveData<Int>()
    private val mutableStoreDataState: MutableLiveData<DataState<StoreModel>> =
        MutableLiveData<DataState<StoreModel>>()
    private val mutableDataState = MutableLiveData<DataState<StoreTabDataState>>()
    private val unsupportedProductsDataState =
        MutableLiveData<DataState<UnsupportedProductsState>>()
    /**
     * Set only when canCartSwitchToMode confirms the switch, so setAddress reloads only after a
     * mode has been confirmed.
     */
    internal var selectedMode: String? = null

    init {
        storeRepository = StoreRepository()
        addressRepository = AddressRepository
        cartRepository = CartRepository
    }

    /**
     * The new mode is requested here, but it is remembered only once the cart check in
     * canCartSwitchToMode accepts it.
     */
    fun changeMode(mode: String) {
        getStoreData(storeId, mode)
    }

    fun setAddress(address: ItemAddress) {
        // Saved before the reload, which reads its coordinates back through
        // addressRepository.getAddress.
        addressRepository.setLocalAddress(address.latitude, address.longitude, address.addressLine)
        selectedMode?.let { mode -> getStoreData(storeId, mode, true) }
    }

    /**
     * A null storeId returns at once and posts nothing; otherwise the id is kept for later
     * reloads.
     */
    fun getStoreData(storeId: String?, mode: String, ignoreSameMode: Boolean = false) {
        if (storeId == null)
            return
        this.storeId = storeId
        // This runs in ioScope, off the main thread, so every result is sent with
        // postValue.
        ioScope.launch {
            try {
                // With no saved address, both coordinates go to getStore as null.
                val currentAddress = addressRepository.getAddress()
                val storeResult = storeRepository.getStore(
                    storeId = storeId,
                    mode = mode,
                    currentAddress?.latitude,
                    currentAddress?.longitude
                )
                val storeSettingsResult = storeRepository.getStoreSettings(storeId, ConfigResourcesManager.IS_BASE_APP)
                // Both results successful posts to both LiveData; a failed store or settings
                // result posts an error only to mutableStoreDataState; any other result type posts
                // nothing.
                if (storeResult is ResultOf.Success) {
                    val storeModel = storeResult.value
                    if (storeSettingsResult is ResultOf.Success) {
                        // Attached to the model itself, so both posted states carry the settings.
                        storeModel.storeSettings = storeSettingsResult.value
                        // A color that getColorOrNull cannot resolve falls back to black.
                        val mainColor = ColorUtility.getColorOrNull(
                            storeResult.value.storeSettings?.appearanceTheme?.mainColor ?: ""
                        )
                            ?: Color.BLACK
                        val linkColor = ColorUtility.getColorOrNull(
                            storeResult.value.storeSettings?.appearanceTheme?.linkColor ?: ""
                        )
                            ?: Color.BLACK
                        // Keep the link color readable against the main color
                        val isDarkerTextMain = ColorUtility.isColorDark(mainColor)
                        val isDarkerTextLink = ColorUtility.isColorDark(linkColor)
                        // Equal darkness gives a fixed contrast color: both dark gives white, both
                        // light gives black, and a mixed pair keeps the link color. With both
                        // colors missing, each falls back to black, which counts as dark, so the
                        // link turns white.
                        val finalLinkColor = if (isDarkerTextMain == isDarkerTextLink) {
                            if (isDarkerTextMain) {
                                Color.WHITE
                            } else {
                                Color.BLACK

                            }
                        } else {
                            linkColor
                        }
                        // A remembered mode that the store does not list is replaced with the
                        // first available mode, or with null if the list is empty. If
                        // availableModes itself is null, the comparison is not false, so the
                        // remembered mode is kept.
                        if (preferences.lastSelectedMode.isNullOrEmpty()
                                .not() && storeModel.availableModes?.contains(
                                preferences.lastSelectedMode
                            ) == false
                        ) {
                            preferences.lastSelectedMode = storeModel.availableModes?.getOrNull(0)
                        } else if (preferences.lastSelectedMode.isNullOrEmpty()) {
                            preferences.lastSelectedMode = storeModel.availableModes?.getOrNull(0)
                        }

                        // This launches separately on viewModelScope and is not awaited, so its
                        // result may arrive before or after the states posted below. An empty mode
                        // (none asked for) stands for the remembered one.
                        canCartSwitchToMode(
                            mode = mode.ifEmpty { preferences.lastSelectedMode },
                            _storeId = storeId
                        )

                        // An empty mode is shown as the remembered mode, or as an empty string if
                        // none is remembered.
                        mutableDataState.postValue(
                            DataState.data(
                                data = StoreTabDataState(
                                    storeModel = storeModel,
                                    mode = mode.ifEmpty { preferences.lastSelectedMode ?: "" },
                                    address = currentAddress,
                                    mainColor = mainColor,
                                    linkColor = finalLinkColor
                                )
                            )
                        )

                        mutableStoreDataState.postValue(
                            DataState.data(
                                data = storeModel
                            )
                        )
                    } else if (storeSettingsResult is ResultOf.Failure) {// ошибка
                        // The message comes from the first entry of errors, then error, then a
                        // fixed fallback; the same order is used for a failed store result.
                        val errorMessage =
                            storeSettingsResult.errors?.getOrNull(0) ?: storeSettingsResult.error
                            ?: "Unknown error"
                        mutableStoreDataState.postValue(
                            DataState.error(message = errorMessage)
                        )
                    }
                } else if (storeResult is ResultOf.Failure) {// ошибка
                    val errorMessage =
                        storeResult.errors?.getOrNull(0) ?: storeResult.error ?: "Unknown error"
                    mutableStoreDataState.postValue(
                        DataState.error(message = errorMessage)
                    )
                }
            } catch (e: Exception) {
                mutableStoreDataState.postValue(
                    DataState.error(message = "Unknown error")
                )
            }
        }
    }

    /**
     * Nothing happens when either argument is null; this is the only place where a confirmed mode
     * is written to preferences and selectedMode.
     */
    fun canCartSwitchToMode(mode: String?, _storeId: String?) {
        if (mode == null) return
        if (_storeId == null) return
        viewModelScope.launch {
            try {
                val currentAddress = addressRepository.getAddress()
                // The address line is sent as the address id.
                val addressId = currentAddress?.addressLine
                val longitude = currentAddress?.longitude
                val latitude = currentAddress?.latitude
                val storeResult = cartRepository.canCartSwitchToMode(
                    storeId = _storeId,
                    mode = mode,
                    longitude = longitude,
                    latitude = latitude,
                    addressId = addressId
                )
                if (storeResult is ResultOf.Success) {
                    // Only a value of exactly 1.0 means the cart can switch; any other value is
                    // treated as unsupported.
                    if (storeResult.value.canSwitch == 1.0) {
                        preferences.lastSelectedMode = mode
                        selectedMode = mode
                    } else {
                        // currentMode is the remembered mode, which has not been changed here, so
                        // the UI can show the mode the cart stays on next to the one that was
                        // refused.
                        val state = UnsupportedProductsState(
                            products = storeResult.value.unsupportedProducts,
                            currentMode = preferences.lastSelectedMode,
                            unsupportedMode = mode
                        )
                        unsupportedProductsDataState.postValue(
                            DataState.data(
                                data = state
                            )
                        )
                    }
                } else if (storeResult is ResultOf.Failure) {
                    // A failed check posts the same state shape with products null, and so does
                    // the catch below; the remembered mode stays untouched in both cases.
                    val state = UnsupportedProductsState(
                        products = null,
                        currentMode = preferences.lastSelectedMode,
                        unsupportedMode = mode
                    )
                    unsupportedProductsDataState.postValue(
                        DataState.data(
                            data = state
                        )
                    )
                }
            } catch (e: Exception) {
                val state = UnsupportedProductsState(
                    products = null,
                    currentMode = preferences.lastSelectedMode,
                    unsupportedMode = mode
                )
                unsupportedProductsDataState.postValue(
                    DataState.data(
                        data = state
                    )
                )
            }
        }
    }

    /**
     * This getter and the next two hand out the mutable LiveData themselves, so whoever calls them
     * can also post to them.
     */
    fun subscribeToUnsupportedProducts(): MutableLiveData<DataState<UnsupportedProductsState>> {
        return unsupportedProductsDataState
    }

    fun subscribeToStoreData(): MutableLiveData<DataState<StoreModel>> {
        return mutableStoreDataState
    }

    fun subscribeToStoreDataState(): MutableLiveData<DataState<StoreTabDataState>> {
        return mutableDataState
    }

    /**
     * Cancelling here ends any store load still running in ioScope; viewModelScope jobs are
     * cancelled by the ViewModel itself.
     */
    override fun onCleared() {
        super.onCleared()
        // Store loads in ioScope end with the ViewModel.
        ioScope.cancel()
    }

    /**
     * Runs on viewModelScope and returns nothing to the caller, so the caller cannot tell when or
     * whether the change finished.
     */
    fun addOrDeleteProduct(
        count: BigDecimal,
        product: RecognizeProductModel,
        replaceStore: Boolean,
    ) {
        viewModelScope.launch {
            cartRepository.addOrDeleteProduct(count, product, replaceStore)
        }
    }

    fun productNotAdded() {
        // Unlike addOrDeleteProduct, this runs directly on the calling thread.
        cartRepository.productNotAdded()
    }
}
