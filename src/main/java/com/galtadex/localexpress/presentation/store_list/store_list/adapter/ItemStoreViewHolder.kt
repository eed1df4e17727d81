/*
 * Binds one StoreModel into a store-list row: it shows the title, shows which of delivery, pickup
 * and shipping the store offers, shows the distance when there is one, and loads a logo with
 * Glide. The views are looked up once per holder, and bind runs each time the holder gets a store.
 * Every view's state is set on both branches, so a holder bound again keeps nothing from the
 * previous store. The logo comes from the first rule that matches: store id overrides, then
 * partner overrides keyed by ConfigResourcesManager.STORES_TO_SHOW, then mobileListLogo, then
 * logo.
 */
package com.galtadex.localexpress.presentation.store_list.store_list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.galtadex.localexpress.R
import com.galtadex.localexpress.base.utils.ConfigResourcesManager
import com.galtadex.localexpress.base.utils.Helper
import com.galtadex.localexpress.presentation.store_home.adapter.holder.base.BaseViewHolder
import com.galtadex.localexpress.shared.enums.StoreMode
import com.galtadex.localexpress.stores.model.StoreModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The layout is inflated against parent so that its layout params apply, and attachToRoot is false
 * so the list adds the view itself.
 */
class ItemStoreViewHolder(parent: ViewGroup, val context: Context) :
    BaseViewHolder<StoreModel>(
        LayoutInflater.from(parent.context).inflate(R.layout.item_store_list, parent, false)
    ) {

    private val imageView = itemView.findViewById<ImageView>(R.id.imageView)
    private val titleTextView = itemView.findViewById<TextView>(R.id.titleTextView)
    val distanceTextView: TextView = itemView.findViewById(R.id.distanceTextView)
    private val viewDeliveryAvailable: View = itemView.findViewById(R.id.item_store_delivery_available_layout)
    private val viewPickupAvailable: View = itemView.findViewById(R.id.item_pickup_available_layout)
    private val viewShippingAvailable: View = itemView.findViewById(R.id.item_shipping_available_layout)

    override fun bind(item: StoreModel) {
        val storeType = itemView.context?.resources?.getStringArray(R.array.categories_item)

        // A null availableModes makes each contains check come out as not true, so all three
        // badges are hidden.
        if(item.availableModes?.contains(StoreMode.Delivery.value) == true) {
            viewDeliveryAvailable.visibility = View.VISIBLE
        } else {
            viewDeliveryAvailable.visibility = View.GONE
        }

        if(item.availableModes?.contains(StoreMode.Pickup.value) == true) {
            viewPickupAvailable.visibility = View.VISIBLE
        } else {
            viewPickupAvailable.visibility = View.GONE
        }
        if(item.availableModes?.contains(StoreMode.Shipping.value) == true) {
            viewShippingAvailable.visibility = View.VISIBLE
        } else {
            viewShippingAvailable.visibility = View.GONE
        }

        // A null distance hides the text. Any other value is shown with toString, without
        // formatting. Main.immediate runs at once on the main thread, so a later bind of this row
        // is not overwritten.
        if(item.distance != null) {
            CoroutineScope(Dispatchers.Main.immediate).launch {
                distanceTextView.visibility = View.VISIBLE
                distanceTextView.text = item.distance.toString()
            }
        } else {
            distanceTextView.visibility = View.GONE
        }

        titleTextView.text = item.title
        // The category label is looked up but not shown
        when (item.type?.title ?: "") {
            "Grocery" -> {
                // Category titles map to positions 0 to 4 of categories_item. A null type becomes
                // an empty string and matches no branch.
                storeType?.get(0)
            }
            "Deli" -> {
                storeType?.get(1)
            }
            "Bakery" -> {
                storeType?.get(2)
            }
            "Liquor" -> {
                storeType?.get(3)
            }
            "Gourmet" -> {
                storeType?.get(4)
            }
            "Gourme" -> {
                storeType?.get(4)
            }
        }

        // No image request is made when status is null: the row's earlier request is cleared and
        // the store placeholder shows.
        item.status?.let {
            Glide.with(itemView.context)
                .load(
                    when {
                        // The first condition that holds decides the logo. Stores with id 327 or
                        // 328 get a bundled drawable even if they have a logo URL.
                        item.id == "327" || item.id == "328" -> {
                            R.drawable.logo_coopportunity_temp
                        }
                        item.partner?.id == "60836" -> {
                            // Any STORES_TO_SHOW value other than grillcity, including
                            // seafoodcity, gives seafood_temp.
                            when(ConfigResourcesManager.STORES_TO_SHOW) {
                                "seafoodcity" -> {
                                    R.drawable.seafood_temp
                                }
                                "grillcity" -> {
                                    R.drawable.grillcity_logo
                                }
                                else -> {
                                    R.drawable.seafood_temp
                                }
                            }
                        }
                        // Elvis binds tighter than ==, so this reads as (partner?.id ?: "") ==
                        // "79637". A missing partner or id fails the match.
                        item.partner?.id ?: "" == "79637" -> {
                            when(ConfigResourcesManager.STORES_TO_SHOW) {
                                "seafoodcity" -> {
                                    R.drawable.seafood_temp
                                }
                                "grillcity" -> {
                                    R.drawable.grillcity_logo
                                }
                                else -> {
                                    R.drawable.seafood_temp
                                }
                            }
                        }
                        // A null or empty mobileListLogo falls back to logo. Either URL goes
                        // through Helper.getUrlWithHeaders before Glide loads it.
                        item.mobileListLogo.isNullOrEmpty() -> {
                            Helper.getUrlWithHeaders(item.logo)
                        }
                        else -> {
                            Helper.getUrlWithHeaders(item.mobileListLogo)
                        }
                    }
                ).placeholder(R.mipmap.img_store_place_holder)
                .error(R.mipmap.img_store_place_holder)
                .fallback(R.mipmap.img_store_place_holder)
                .into(imageView)
        } ?: run {
            // Clearing cancels any request still pending for this ImageView, so it cannot replace
            // the placeholder when it completes.
            Glide.with(itemView.context).clear(imageView)
            imageView.setImageResource(R.mipmap.img_store_place_holder)
        }
    }

}
