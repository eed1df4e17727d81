/*
 * Builds the item list for one store's home screen and posts it to the view model's _liveData,
 * paired with the banner data. One service call fetches banners, departments and widgets. Product
 * lists are then loaded for a suggested section, each top widget, each department and each bottom
 * widget. Every async block is awaited at once, so these loads run one after another in list
 * order. If the combined call returns null, nothing is posted.
 */
package com.galtadex.localexpress.ui.activities.home.ui.stores

import com.galtadex.localexpress.base.utils.ConfigResourcesManager
import com.galtadex.localexpress.model.HomePageAdapterModel
import com.galtadex.localexpress.stores.model.DepartmentModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.getStoreAndStoreSettings(
    isMainRequest: Boolean,
    viewModel: StoresViewModel,
    storeId: String,
    pageNumber: Int,
    mode: String
) {
    // The live data chosen here is handed to every request this call makes.
    val mLiveData = if (isMainRequest)
        viewModel.mMainRequestLiveData
    else
        viewModel.mRequestLiveData
    viewModel.run {
        // Only the department query is paged: up to 100 per page, sorted by sortOrder descending.
        // The result's first item holds banners, the second departments and the third widgets.
        val result =
            get_service().getBannerDepartmentWidgets(
                queryBanners = mapOf(
                    Pair("action", "get-store-banners"),
                    Pair("sequence", "get-store-banners"),
                    Pair("applicationKey", ConfigResourcesManager.NET_APPLICATION_KEY),
                    Pair("params[storeId]", storeId),
                ),
                queryDepartment = mapOf(
                    Pair("action", "get-departments"),
                    Pair("sequence", "get-departments"),
                    Pair("applicationKey", ConfigResourcesManager.NET_APPLICATION_KEY),
                    Pair("params[storeId]", storeId),
                    Pair("params[confines][page]", pageNumber),
                    Pair("params[confines][perPage]", 100),
                    Pair("params[calcProductsQuantity]", 1),
                    Pair("params[inStockProductsQuantity]", 1),
                    Pair("params[mode]", mode),
                    Pair("params[sort][0][direction]", "desc"),
                    Pair("params[sort][0][column]", "sortOrder"),
                ),
                queryStoreWidgets = mapOf(
                    Pair("action", "get-store-widgets"),
                    Pair("sequence", "get-store-widgets"),
                    Pair("applicationKey", ConfigResourcesManager.NET_APPLICATION_KEY),
                    Pair("params[storeId]", storeId),
                    Pair("params[mode]", mode)
                ),
                mLiveData
            ) ?: return@run
        val listData: MutableList<HomePageAdapterModel> = mutableListOf()
        // Awaiting right after async suspends until this load ends, so it finishes before any
        // widget or department load starts.
        val frequently = async {
            loadSuggestedResponse(viewModel, mode, storeId, mLiveData)
        }.await()
        val frequentlyModel = DepartmentModel(
            measureUnit = null,
            name = frequently?.title,
            displayedName = null,
            productsQuantity = frequently?.total
        )
        // The suggested section is added only when it has at least one product, which keeps it
        // first in the list. The model above is built in every case.
        if (frequently?.products?.isNotEmpty() == true)
            listData.add(
                HomePageAdapterModel(
                    frequentlyModel,
                    null,
                    frequently.products
                )
            )
        // A null widget list adds nothing. A null load result leaves that item's products null,
        // but the item is still added.
        result.third?.topList?.map { widget ->
            HomePageAdapterModel(
                null,
                widget,
                async {
                    loadWidgetTopProducts(viewModel, widget, storeId, mode, mLiveData)
                }.await()?.products
            )
        }?.let { widgetsList ->
            listData.addAll(widgetsList)
        }
        result.second?.departments?.map { department ->
            HomePageAdapterModel(
                department,
                null,
                async {
                    loadDepartmentProducts(viewModel, department, storeId, mode, mLiveData)
                }.await()?.products
            )
        }?.let { departmentsList ->
            listData.addAll(departmentsList)
        }
        result.third?.bottomList?.map { widget ->
            HomePageAdapterModel(
                null,
                widget,
                async {
                    loadWidgetBottomProducts(viewModel, widget, storeId, mode, mLiveData)
                }.await()?.products
            )
        }?.let { widgetsList ->
            listData.addAll(widgetsList)
        }
        // postValue lets the list be published from whatever thread this coroutine runs on.
        viewModel._liveData.postValue(
            Pair(
                listData,
                result.first?.top
            )
        )
    }
}
