/*
 * Binds one store product into a card in the store home list: title with volume, current and
 * struck-through old price, discount badge, approximate weight, and a cart control that switches
 * between an add button and a minus/plus counter. Most values come from the nested inCatalog
 * product when present and from the item itself otherwise, and cart changes are written back to
 * the same object they were read from. Each cart change updates the visible count at once, then
 * goes through changedProductCount, which restarts a 500 ms Timer so only the last change reaches
 * listener.addOrDeleteProduct. Products with modifications never change their count here; taps
 * open ProductModificationsDetailsActivity instead.
 */
package com.galtadex.localexpress.presentation.store_home.adapter.holder

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.kogitune.activity_transition.ActivityTransitionLauncher
import com.galtadex.localexpress.R
import com.galtadex.localexpress.authentication.base.views.activity.AuthenticationActivity
import com.galtadex.localexpress.base.utils.DialogUtils
import com.galtadex.localexpress.base.utils.createLayoutParamForScreenWidth
import com.galtadex.localexpress.base.utils.Helper
import com.galtadex.localexpress.base.utils.LocalExpressPrefs
import com.galtadex.localexpress.base.utils.toLocalizedUnit
import com.galtadex.localexpress.base.views.components.DynamicResources
import com.galtadex.localexpress.presentation.DoubleExtension
import com.galtadex.localexpress.presentation.product_details.ProductDetailsActivity
import com.galtadex.localexpress.presentation.product_modification_details.ProductModificationsDetailsActivity
import com.galtadex.localexpress.presentation.store_home.adapter.ProductItemAdapter
import com.galtadex.localexpress.presentation.store_home.adapter.holder.base.BaseViewHolder
import com.galtadex.localexpress.stores.model.RecognizeProductModel
import com.galtadex.localexpress.stores.model.StoreModel

import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

/**
 * Inflates R.layout.adapter for each holder; storeModel supplies the currency symbol and is passed
 * to the detail screens, and listener receives the debounced cart changes.
 */
class ItemProductViewHolder(
    parent: ViewGroup,
    val storeModel: StoreModel,
    val listener: ProductItemAdapter.EventListener
) : BaseViewHolder<RecognizeProductModel>(
    LayoutInflater.from(parent.context).inflate(R.layout.adapter, parent, false)
) {

    companion object {
        /**
         * Matched case-insensitively with contains, so any priceUnits containing "lb" or "LB"
         * marks a weight product.
         */
        private const val WEIGHT_UNIT_LB = "lb"
        /**
         * Delay in milliseconds between the last cart change and the listener call.
         */
        private const val PERIOD_TIME = 500L
    }

    /**
     * Pending debounce timer for this holder, replaced on every count change.
     */
    private var timer: Timer? = null

    private val imageView = itemView.findViewById<ImageView>(R.id.imageView)
    private val nameTextView = itemView.findViewById<TextView>(R.id.nameTextView)
    private val priceTextView = itemView.findViewById<TextView>(R.id.priceTextView)
    private val priceOldTextView = itemView.findViewById<TextView>(R.id.priceOldTextView)
    private val priceUnitTextView = itemView.findViewById<TextView>(R.id.priceUnitTextView)
    private val cardView = itemView.findViewById<CardView>(R.id.cardView)
    private val addToCartButton = itemView.findViewById<Button>(R.id.addToCartButton)
    private val addToCartCounterLayout = itemView.findViewById<LinearLayout>(R.id.addToCartCounterLayout)
    private val minusImageView = itemView.findViewById<ImageView>(R.id.minusImageView)
    private val itemCountTextView = itemView.findViewById<TextView>(R.id.itemCountTextView)
    private val plusImageView = itemView.findViewById<ImageView>(R.id.plusImageView)
    private val discountImageView = itemView.findViewById<ImageView>(R.id.discountImageView)
    private val hasModificationImageView = itemView.findViewById<ImageView>(R.id.hasModificationImageView)
    private val approxWeightText = itemView.findViewById<TextView>(R.id.item_product_approx_weight)

    /**
     * Used in every price string; falls back to "$" when the store has no symbol.
     */
    var currentCurrency: String = storeModel.currencySymbol ?: "$"
    var currentCurrencyVal: String = storeModel.currency ?: "USD"
    var storeName: String? = null

    /**
     * Inside with(item), unqualified names such as priceUnits, hasModifications and settings are
     * the item's own properties; the pattern product?.x ?: x prefers the catalog product's value
     * and falls back to the item's.
     */
    override fun bind(item: RecognizeProductModel) = with(item) {
        // Always uses the item's priceUnits, even when a catalog product exists, and the same
        // units format every count below.
        val isWeightProduct = priceUnits?.contains(WEIGHT_UNIT_LB, true) ?: false
        setApproxWeight(item, isWeightProduct)

        val product = item.inCatalog

        // The catalog image wins; the item's own image is only used when inCatalog is null or has
        // no image.
        val imageUrl = product?.image ?: item.image

        // Requests the image decoded at 600 by 300 pixels, whatever the source size.
        Glide.with(itemView.context)
            .load(Helper.getUrlWithHeaders(imageUrl))
            .override(600, 300)
            .into(imageView)

        // Lets links inside the HTML title respond to taps.
        nameTextView.movementMethod = LinkMovementMethod.getInstance()

        // Shadows item.volume with the display string; for example volume "500", units "ml" and a
        // pack quantity of 6 give "6 x 500 ml".
        var volume = (volume ?: "") + " " + (volumeUnits ?: "")
        val qty = product?.quantityInPack ?: quantityInPack
        if (qty > 1) {
            volume = "$qty x $volume"
        }

        // item.volume is named explicitly because the local volume is never empty; the grey suffix
        // appears only when both raw fields are non-empty, so a pack count alone shows nothing.
        val volumeString = if (item.volume.isNullOrEmpty() || volumeUnits.isNullOrEmpty()) {
            ""
        } else {
            "<font color='#9f9f9f'>($volume)</font>"
        }

        // The title and the grey font span are parsed together, so markup in the title is rendered
        // as well.
        nameTextView.text = Html.fromHtml(item.title + volumeString)

        val itemPriceUnit: String
        val itemPriceText: String
        val itemPriceOldText: String
        val itemIsSalePrice: Boolean
        // Both branches build the same four values; the catalog product's prices and sale flag
        // take priority over the item's.
        if (product != null) {
            itemPriceUnit = "/" + toLocalizedUnit(product.priceUnits, itemView.context)
            itemPriceText = itemView.context.resources.getString(
                R.string.price_value_tx,
                currentCurrency,
                product.realSalePrice
            )
            itemPriceOldText = itemView.context.resources.getString(
                R.string.price_value_tx,
                currentCurrency,
                product.price
            )
            itemIsSalePrice = product.isSalePriceDefined

        } else {
            itemPriceUnit = "/" + toLocalizedUnit(priceUnits, itemView.context)
            itemPriceText = itemView.context.resources.getString(
                R.string.price_value_tx,
                currentCurrency,
                realSalePrice
            )
            itemPriceOldText = itemView.context.resources.getString(
                R.string.price_value_tx,
                currentCurrency,
                price
            )
            itemIsSalePrice = isSalePriceDefined

        }

        priceUnitTextView.text = itemPriceUnit
        priceTextView.text = itemPriceText

        // The old price is only shown when a sale price is defined; the OR keeps any other paint
        // flags the view already has.
        if (itemIsSalePrice) {
            priceOldTextView.visibility = View.VISIBLE
            priceOldTextView.paintFlags = priceOldTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            priceOldTextView.text = itemPriceOldText
        } else {
            priceOldTextView.visibility = View.GONE
        }


        // Card size comes from the screen width, so every card in the row has the same dimensions.
        cardView.layoutParams = createLayoutParamForScreenWidth(itemView.context)

        addToCartButton.background = DynamicResources.getShapeDrawable(R.drawable.bg_add_to_card_button, itemView.context)
        addToCartCounterLayout.background = DynamicResources.getGradientDrawable(R.drawable.bg_add_to_button, itemView.context)

        // The same modification check guards every tap handler below.
        hasModificationImageView.visibility = if (product?.hasModifications ?: hasModifications) View.VISIBLE else View.GONE
        // For a product with modifications and a positive quantityFullInCart, the counter shows
        // that value; in every other case it is replaced by quantityInCart.
        var quantityFullInCart = product?.quantityFullInCart ?: quantityFullInCart

        if ((product?.hasModifications ?: hasModifications) && quantityFullInCart > 0.0) {
            addToCartButton.visibility = View.GONE
            addToCartCounterLayout.visibility = View.VISIBLE
        } else {
            // Elvis binds tighter than ==, so this compares the chosen count with zero; null on
            // both objects counts as zero and shows the add button.
            if (product?.quantityInCart?.toDouble() ?: (quantityInCart?.toDouble() ?: 0.0) == 0.0) {
                addToCartButton.visibility = View.VISIBLE
                addToCartCounterLayout.visibility = View.GONE
            } else {
                addToCartButton.visibility = View.GONE
                addToCartCounterLayout.visibility = View.VISIBLE
            }
            quantityFullInCart = product?.quantityInCart?.toDouble() ?: quantityInCart?.toDouble() ?: 0.0
        }
        itemCountTextView.text = Helper.formatQuantityNumber(quantityFullInCart, priceUnits)


        // Example: a weight product with no settings at 1.0 lb becomes 1.25; with quantityMax
        // "10", quantityStep "1" and 10 in the cart, 11 is clamped to 10 and a dialog reports the
        // maximum.
        plusImageView.setOnClickListener {
            if (product?.hasModifications ?: hasModifications) {
                startProductModificationScreen(item)
                return@setOnClickListener
            }
            // Limits are stored as strings; a missing or unparsable value falls back to the
            // default for that kind of product.
            val settings = product?.settings ?: settings
            // Without a max setting the count caps at 100, as in the deals row.
            val maxValue = if (isWeightProduct) {
                settings?.weightMax?.toDoubleOrNull() ?: 100.0
            } else {
                settings?.quantityMax?.toDoubleOrNull() ?: 100.0
            }
            val stepValue = if (isWeightProduct) {
                settings?.weightStep?.toDoubleOrNull() ?: 0.25
            } else {
                settings?.quantityStep?.toDoubleOrNull() ?: 1.0
            }
            var quant = (product?.quantityInCart?.toDouble() ?: quantityInCart?.toDouble() ?: 0.0) + stepValue

            // The sum is rounded by DoubleExtension before it is compared with the maximum or
            // stored.
            quant = DoubleExtension.roundOffDecimal(quant)

            if (quant > maxValue) {
                quant = maxValue
                DialogUtils.createDialogWithOkButton(
                    itemView.context.getString(R.string.max_value),
                    itemView.context.getString(R.string.max_value_is, maxValue.toString()),
                    itemView.context
                )
            }
            // Writes to the same object the count was read from, so the next bind shows the new
            // value.
            if (product == null) {
                item.quantityInCart = BigDecimal.valueOf(quant)
            } else {
                product.quantityInCart = BigDecimal.valueOf(quant)
            }
            itemCountTextView.text = Helper.formatQuantityNumber(quant, priceUnits)
            changedProductCount(quant, item)
            setApproxWeight(item, isWeightProduct)
        }

        val discountModel = item.discountModel
        // The badge only appears when the discount model reports exist == 1.
        if (discountModel != null && discountModel.exist == 1) {
            discountImageView.visibility = View.VISIBLE
            // The base price passed to the discount helper comes from priceOrInCatalogPrice,
            // converted to Double.
            val price = item.priceOrInCatalogPrice?.toDouble()
            Helper.getDiscountTextAndImage(price, discountModel, discountImageView, itemView.context, currentCurrency)
            // The dialog receives the price strings computed above, so its prices match those on
            // the card.
            discountImageView.setOnClickListener {
                val image = discountModel.settings?.storeProduct?.inCatalog?.image ?: discountModel.settings?.storeProduct?.image
                Helper.showDiscountDialog(
                    itemView.context,
                    discountModel,
                    discountImageView.getTag(R.integer.itemDiscountModel),
                    item.title,
                    image,
                    itemPriceText,
                    itemPriceUnit,
                    itemPriceOldText
                )
            }
        } else {
            discountImageView.visibility = View.GONE
        }

        // Unlike the plus handler, there is no default maximum to enforce here, only a minimum
        // that defaults to 0.
        minusImageView.setOnClickListener {
            if (product?.hasModifications ?: hasModifications) {
                startProductModificationScreen(item)
                return@setOnClickListener
            }
            val settings = product?.settings ?: settings
            val minValue = if (isWeightProduct) {
                settings?.weightMin?.toDoubleOrNull() ?: 0.0
            } else {
                settings?.quantityMin?.toDoubleOrNull() ?: 0.0
            }
            val stepValue = if (isWeightProduct) {
                settings?.weightStep?.toDoubleOrNull() ?: 0.25
            } else {
                settings?.quantityStep?.toDoubleOrNull() ?: 1.0
            }

            val currentCount = product?.quantityInCart?.toDouble() ?: quantityInCart?.toDouble() ?: 0.0
            // Example: with minimum 1, step 1 and a count of 1, the flag is true and the result 0
            // removes the item; with a count of 1.5 the flag is false and 0.5 is clamped up to 1.
            val isDeleteItem = currentCount <= minValue
            var quant = currentCount - stepValue

            quant = DoubleExtension.roundOffDecimal(quant)

            // Below the minimum: remove the item if it was already at the minimum, otherwise clamp
            if (quant < minValue) {
                quant = if (isDeleteItem) {
                    0.0
                } else {
                    minValue
                }
            }

            if (product == null) {
               item.quantityInCart = BigDecimal.valueOf(quant)
            } else {
                product.quantityInCart = BigDecimal.valueOf(quant)
            }
            // Only the drop to zero swaps the controls back; otherwise the counter is already
            // visible.
            if (quant <= 0.0) {
                addToCartButton.visibility = View.VISIBLE
                addToCartCounterLayout.visibility = View.GONE
            }

            itemCountTextView.text = Helper.formatQuantityNumber(quant, priceUnits)
            changedProductCount(quant, item)
        }

        addToCartButton.setOnClickListener {
            if (product?.hasModifications ?: hasModifications) {
                startProductModificationScreen(item)
                return@setOnClickListener
            }
            val settings = product?.settings ?: settings

            // The first tap puts the configured initial amount in the cart, 1.0 by default for
            // both weight and count products.
            val quant = if (isWeightProduct) {
                settings?.weightInitial?.toDoubleOrNull() ?: 1.0
            } else {
                settings?.quantityInitial?.toDoubleOrNull() ?: 1.0
            }
            if (product == null) {
                item.quantityInCart = BigDecimal.valueOf(quant)
            } else {
                product.quantityInCart = BigDecimal.valueOf(quant)
            }
            addToCartButton.visibility = View.GONE
            addToCartCounterLayout.visibility = View.VISIBLE

            itemCountTextView.text = Helper.formatQuantityNumber(quant, priceUnits)

            changedProductCount(quant, item)
        }

        // Products with modifications open with a shared-element transition from the image, which
        // requires the context to be an Activity; other products need a stored access token,
        // otherwise the login screen opens.
        itemView.setOnClickListener {
            if (product?.hasModifications ?: hasModifications) {
                val intent = Intent(itemView.context, ProductModificationsDetailsActivity::class.java)
                intent.putExtra("product", item)
                intent.putExtra("storeModel", storeModel)
                ActivityTransitionLauncher.with(itemView.context as Activity)
                    .from(itemView.findViewById(R.id.imageView))
                    .launch(intent)
            } else {
                val accessToken = LocalExpressPrefs.getAccessToken()
                if (accessToken.isNullOrEmpty()) {
                    AuthenticationActivity.start(itemView.context)
                } else {
                    ProductDetailsActivity.start(
                        itemView.context,
                        item,
                        storeModel
                    )
                }
            }
        }

    }

    /**
     * Reads approxWeight only from the item's own settings but takes the count from the catalog
     * product first; the label is shown only for weight products with a positive weight and a
     * positive count, e.g. 3 in the cart at approxWeight "0.5" appends "(~1.5)".
     */
    private fun setApproxWeight(item: RecognizeProductModel, isWeightProduct: Boolean) {
        val weight = item.settings?.approxWeight?.toDoubleOrNull()
        val countInCart = item.inCatalog?.quantityInCart ?: item.quantityInCart

        if (isWeightProduct && weight != null && weight > 0 && (countInCart
                ?: BigDecimal.ZERO
                ) > BigDecimal.ZERO
        ) {
            approxWeightText.visibility = View.VISIBLE
            val text =
                "${Helper.formatQuantityNumber(countInCart ?: BigDecimal.ZERO, item.priceUnits)}(~${calculateApproxWeight(weight, countInCart?.toDouble() ?: 0.0)})"
            approxWeightText.text = text
        } else {
            approxWeightText.visibility = View.GONE
        }
    }

    /**
     * Pattern "0.0#" keeps one to two decimals: 2.0 gives "2.0" and 0.666 gives "0.67".
     */
    private fun calculateApproxWeight(approxWeight: Double, quantityInCart: Double): String {
        return DecimalFormat("0.0#").format(quantityInCart * approxWeight)
    }

    /**
     * Called by each cart handler after the model is updated; the approximate weight is refreshed
     * before the modification check, and the listener call is delayed.
     */
    fun changedProductCount(count: Double, item: RecognizeProductModel) {
        val isWeightProduct = item.priceUnits?.contains(WEIGHT_UNIT_LB, true) ?: false
        setApproxWeight(item, isWeightProduct)
        val product = item.inCatalog
        if (product?.hasModifications ?: item.hasModifications) {
            startProductModificationScreen(item)
            return
        }
        // Debounce: only the last change within the delay is sent to the listener
        timer?.cancel()
        // A cancelled java.util.Timer cannot schedule again, so every change needs a new instance.
        timer = Timer()
        timer?.schedule(
            object : TimerTask() {
                override fun run() {
                    try {
                        // Runs on the Timer's background thread, not the main thread; any
                        // exception from the listener is only logged.
                        listener.addOrDeleteProduct(BigDecimal.valueOf(count), item)
                    } catch (ex: Exception) {
                        Log.e("Error", ex.localizedMessage, ex)
                    }

                }
            },
            PERIOD_TIME
        )
    }

    /**
     * Opens the modification screen with a plain startActivity, without the image transition used
     * by the card tap.
     */
    private fun startProductModificationScreen(item: RecognizeProductModel) {
        val intent = Intent(itemView.context, ProductModificationsDetailsActivity::class.java)
        intent.putExtra("product", item)
        intent.putExtra("storeModel", storeModel)
        itemView.context.startActivity(intent)
    }

}
