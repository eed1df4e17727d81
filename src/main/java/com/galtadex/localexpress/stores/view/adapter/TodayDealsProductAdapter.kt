/*
 * Binds a mutable list of RecognizeProductModel items into product cards that show the name with
 * pack volume, the price with an optional struck-through old price, an image, a discount badge and
 * a cart control. Each card reads its values from the nested inCatalog product when there is one,
 * falls back to the top-level model otherwise, and writes cart quantities back to the same place.
 * The add button, the minus and plus icons and a typed-quantity dialog each work out a new count
 * against min, max and step settings, chosen by whether the price units contain "lb". They then
 * update the card and hand the count to ViewHolder.changedProductCount, which debounces it before
 * the host BaseActivity changes the cart. The owner sets storeName, storeModel and the currency
 * fields, which are read at bind and click time.
 */
package com.galtadex.localexpress.stores.view.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.kogitune.activity_transition.ActivityTransitionLauncher
import com.galtadex.localexpress.R
import com.galtadex.localexpress.authentication.base.views.activity.AuthenticationActivity
import com.galtadex.localexpress.base.utils.DialogUtils
import com.galtadex.localexpress.base.utils.createLayoutParamForScreenWidth
import com.galtadex.localexpress.base.utils.toLocalizedUnit
import com.galtadex.localexpress.base.utils.Helper
import com.galtadex.localexpress.base.utils.LocalExpressPrefs
import com.galtadex.localexpress.base.views.activity.BaseActivity
import com.galtadex.localexpress.base.views.components.DynamicResources
import com.galtadex.localexpress.presentation.product_details.ProductDetailsActivity
import com.galtadex.localexpress.presentation.product_modification_details.ProductModificationsDetailsActivity
import com.galtadex.localexpress.stores.model.RecognizeProductModel
import com.galtadex.localexpress.stores.model.StoreModel

import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask

/**
 * The products list is shared by binding and every click handler, and each of them indexes it by
 * the position captured at bind time.
 */
class TodayDealsProductAdapter(
    var products: MutableList<RecognizeProductModel>
): RecyclerView.Adapter<TodayDealsProductAdapter.ViewHolder>()  {

    /**
     * Passed with every debounced count to addOrDeleteItemFromCard.
     */
    var storeName: String? = null
    /**
     * Needed to open ProductDetailsActivity; while it is null, tapping a plain product does
     * nothing for a logged-in user.
     */
    var storeModel: StoreModel? = null

    /**
     * Symbol put into the price strings and the discount text.
     */
    var currentCurrency:String = "$"
    /**
     * Currency code sent to the cart along with each count.
     */
    var currentCurrencyVal:String = "USD"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false because the RecyclerView attaches the row itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_category_product, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Card width is reset on every bind, so recycled rows always get the screen-based size.
        holder.cardView.layoutParams = holder.itemView.context.createLayoutParamForScreenWidth();

        val model = products[position]

        // The inCatalog flag wins when inCatalog exists; otherwise the top-level flag decides.
        holder.hasModificationImageView.visibility = if (model.inCatalog?.hasModifications ?: model.hasModifications) View.VISIBLE else View.GONE
        holder.addToCartButton.setTextColor(holder.itemView.context.resources.getColor(R.color.app_base_color))
        holder.addToCartButton.setBackgroundDrawable(DynamicResources.getShapeDrawable(R.drawable.bg_add_to_card_button, holder.itemView.context))
        holder.addToCartCounterLayout.setBackgroundDrawable(DynamicResources.getGradientDrawable(R.drawable.bg_add_to_button, holder.itemView.context))

        holder.nameTextView.movementMethod = LinkMovementMethod.getInstance()

        // A missing part becomes an empty string, so volume "500" and units "g" give "500 g".
        val volumeText = (model.volume ?: "") + " " + (model.volumeUnits ?: "")

        val quantityInPack = model.inCatalog?.quantityInPack ?: model.quantityInPack

        // A pack quantity above 1 is prefixed, so 6 gives "6 x 500 g"; 1 or less leaves the plain
        // volume.
        var volumeWithPack = if (quantityInPack > 1) {
            "$quantityInPack x $volumeText"
        } else {
            volumeText
        }

        var priceUnits: String = ""
        var price: String = ""
        var priceOld: String = ""
        var isPriceDiscounted: Boolean = false

        var imageURL: String?


        if (model.inCatalog != null) {

            val product = model.inCatalog!!

            imageURL = product.image ?: model.image
            priceUnits = "/${product.priceUnits.toLocalizedUnit(holder.itemView.context)}"
            // The shown price is realSalePrice and the old price is the regular price, both
            // formatted with the currency symbol.
            price = holder.itemView.context.resources.getString(R.string.price_value_tx, currentCurrency, product.realSalePrice)
            priceOld = holder.itemView.context.resources.getString(R.string.price_value_tx, currentCurrency, product.price)
            isPriceDiscounted = product.isSalePriceDefined

        } else {

            imageURL = model.image
            priceUnits = "/${model.priceUnits.toLocalizedUnit(holder.itemView.context)}"
            price = holder.itemView.context.resources.getString(R.string.price_value_tx, currentCurrency, model.realSalePrice)
            priceOld = holder.itemView.context.resources.getString(R.string.price_value_tx, currentCurrency, model.price)
            isPriceDiscounted = model.isSalePriceDefined

        }

        holder.priceUnitTextView.text = priceUnits

        var nameText = model.title;
        // The grey volume suffix is added only when both volume and units are non-empty, and the
        // title itself also goes through the HTML parser below.
        if (!model.volume.isNullOrEmpty() && !model.volumeUnits.isNullOrEmpty()) nameText += "<font color='#9f9f9f'>($volumeWithPack)</font>"

        holder.nameTextView.text = Html.fromHtml(nameText)

        holder.priceTextView.text = price

        // The old price is shown struck through only when the source reports a defined sale price.
        if (isPriceDiscounted) {
            holder.priceOldTextView.visibility = View.VISIBLE
            holder.priceOldTextView.paintFlags = holder.priceOldTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.priceOldTextView.text = priceOld
        } else holder.priceOldTextView.visibility = View.GONE

        // A null or empty URL loads the empty-image drawable directly, and the same drawable
        // serves as placeholder, error and fallback image.
        Glide.with(holder.itemView.context)
            .load((if (imageURL.isNullOrEmpty()) {
                R.drawable.ic_empty_image
            } else {
                Helper.getUrlWithHeaders(imageURL)
            }))
            .placeholder(R.drawable.ic_empty_image)
            .error(R.drawable.ic_empty_image)
            .fallback(R.drawable.ic_empty_image)
            .into(holder.imageView)

        // The top-level quantity is used when inCatalog is missing or its quantityInCart is null.
        val inCart = model.inCatalog?.quantityInCart ?: model.quantityInCart

        // A zero (of any scale) or missing quantity shows the add button, and any other quantity
        // shows the counter.
        if (inCart == null || inCart.signum() == 0) {
            holder.addToCartButton.visibility = View.VISIBLE
            holder.addToCartCounterLayout.visibility = View.GONE
        } else {
            holder.addToCartButton.visibility = View.GONE
            holder.addToCartCounterLayout.visibility = View.VISIBLE
        }

        // A missing quantity is shown as zero.
        holder.itemCountTextView.text = Helper.formatQuantityNumber(inCart ?: BigDecimal.ZERO, priceUnits)

        // Tapping the count opens a dialog for typing an exact quantity.
        holder.itemCountTextView.setOnClickListener {

            var count = model.inCatalog?.quantityInCart ?: model.quantityInCart

            var text = count.toString()

            // Non-pound quantities are shown as whole numbers, so 2.0 is prefilled as "2".
            if (!Helper.isQuantityTypeLb(model.priceUnits)) {
                text = count?.toInt().toString()
            }

            val dialog = DialogUtils.createDialogWithEdittextForOrders(
                holder.itemView.context.getString(R.string.enter_value),
                text,
                Helper.isQuantityTypeLb(model.priceUnits),
                holder.itemView.context)

            // If no dialog is returned, the tap does nothing.
            dialog?.let { dialog ->
                val inputField = dialog.findViewById<EditText>(R.id.edittext)

                val okButton = dialog.findViewById<Button>(R.id.okButton)

                okButton.setOnClickListener {
                    // The keyboard is closed before the dialog is dismissed, which needs the
                    // context to be an Activity.
                    Helper.closeKeyboard(holder.itemView.context as Activity)
                    dialog.dismiss()

                    try {

                        // Text that is not a number throws here, the exception is swallowed below,
                        // and the stored quantity stays unchanged.
                        var inputFieldCount = inputField.text.toString().toDouble()

                        val isLB = products[position].priceUnits?.contains("lb", true)  == true

                        val settings = products[position].inCatalog?.settings ?: products[position].settings

                        // Missing or unparsable settings default to min 0.0 and max 100.0.
                        val min = (if (isLB) settings?.weightMin?.toDoubleOrNull() else settings?.quantityMin?.toDoubleOrNull()) ?: 0.0
                        val max = (if (isLB) settings?.weightMax?.toDoubleOrNull() else settings?.quantityMax?.toDoubleOrNull()) ?: 100.0

                        // Input over the max shows an alert and is set to the max, so 12 against a
                        // weightMax of "10" becomes 10. Input under the min is raised to the min
                        // without any alert.
                        if (inputFieldCount > max) {

                            DialogUtils.createDialogWithOkButton(
                                holder.itemView.context.getString(R.string.max_value),
                                holder.itemView.context.getString(R.string.max_value_is, max.toString()),
                                holder.itemView.context
                            )

                            inputFieldCount = max
                        } else if (inputFieldCount < min) {
                            inputFieldCount = min
                        }

                        // The count is written where the bind reads it from, so a rebind shows the
                        // same value.
                        if (products[position].inCatalog == null) {
                            products[position].quantityInCart = BigDecimal(inputFieldCount)
                        } else {
                            products[position].inCatalog?.quantityInCart = BigDecimal(inputFieldCount)
                        }

                        // A zero count swaps the counter back to the add button.
                        if (inputFieldCount == 0.0) {
                            holder.addToCartButton.visibility = View.VISIBLE
                            holder.addToCartCounterLayout.visibility = View.GONE
                        }

                        // The card text updates at once, while the cart change waits for the
                        // debounce.
                        holder.itemCountTextView.text = Helper.formatQuantityNumber(inputFieldCount, priceUnits)
                        holder.changedProductCount(inputFieldCount)

                    } catch (_: Exception) {}
                }
            }
        }

        // Minus lowers the count by one step and keeps it at or above the min, or drops it to
        // zero.
        holder.minusImageView.setOnClickListener {

            val isLB = products[position].priceUnits?.contains("lb", true)  == true

            val settings = products[position].inCatalog?.settings ?: products[position].settings

            val min = (if (isLB) settings?.weightMin?.toDoubleOrNull() else settings?.quantityMin?.toDoubleOrNull()) ?: 0.0
            // The step defaults to 0.25 for pound units and 1.0 otherwise.
            val step = if (isLB) settings?.weightStep?.toDoubleOrNull() ?: 0.25 else settings?.quantityStep?.toDoubleOrNull() ?: 1.0

            // Exact double comparison; a missing quantity counts as 0.0.
            val isEqualMin = ((products[position].inCatalog?.quantityInCart ?: products[position].quantityInCart)?.toDouble() ?: 0.0) == min

            var new = ((products[position].inCatalog?.quantityInCart ?: products[position].quantityInCart)?.toDouble() ?: 0.0) - step

            // Going below the minimum drops the item to zero only when it already sits at the minimum
            new = if (new < min) {
                if (isEqualMin) 0.0 else min
            } else new

            if (products[position].inCatalog == null) {
                products[position].quantityInCart = BigDecimal(new)
            } else {
                products[position].inCatalog?.quantityInCart = BigDecimal(new)
            }

            // Only a zero result brings the add button back.
            if (new == 0.0) {
                holder.addToCartButton.visibility = View.VISIBLE
                holder.addToCartCounterLayout.visibility = View.GONE
            }


            holder.itemCountTextView.text = Helper.formatQuantityNumber(new, priceUnits)
            holder.changedProductCount(new)

        }

        // Plus raises the count by one step, with the result capped at the max and no min check.
        holder.plusImageView.setOnClickListener {

            val isLB = products[position].priceUnits?.contains("lb", true) == true

            val settings = products[position].inCatalog?.settings ?: products[position].settings

            val max = (if (isLB) settings?.weightMax?.toDoubleOrNull() else settings?.quantityMax?.toDoubleOrNull()) ?: 100.0
            val step = if (isLB) settings?.weightStep?.toDoubleOrNull() ?: 0.25 else settings?.quantityStep?.toDoubleOrNull() ?: 1.0

            // With pound units, step 0.25 and max "5", a count of 4.9 gives 5.15, which is capped
            // to 5.0.
            val new = (((products[position].inCatalog?.quantityInCart ?: products[position].quantityInCart)?.toDouble() ?: 0.0) + step).let {
                if (it > max) max else it
            }

            if (products[position].inCatalog == null) {
                products[position].quantityInCart = BigDecimal(new)
            } else {
                products[position].inCatalog?.quantityInCart = BigDecimal(new)
            }

            holder.itemCountTextView.text = Helper.formatQuantityNumber(new, priceUnits)
            holder.changedProductCount(new)
        }

        holder.addToCartButton.setOnClickListener {

            // Add sets the starting quantity, shows the counter and starts the debounce.
            val product = products[position]

            val isLB = product.priceUnits?.contains("lb", true)  == true

            val settings = product.inCatalog?.settings ?: product.settings

            // The starting quantity comes from the initial setting for weight or count units and
            // defaults to 1.0.
            val start = if (isLB) settings?.weightInitial else settings?.quantityInitial
            // A weightInitial of "0.5" gives 0.5, and an unparsable value gives 1.0.
            val initialCount = start?.toDoubleOrNull() ?: 1.0

            if (product.inCatalog == null) {
                product.quantityInCart = BigDecimal(initialCount)
            } else {
                product.inCatalog?.quantityInCart = BigDecimal(initialCount)
            }

            // Stores the same object back into its slot.
            products[position] = product

            holder.addToCartButton.visibility = View.GONE
            holder.addToCartCounterLayout.visibility = View.VISIBLE
            holder.itemCountTextView.text = Helper.formatQuantityNumber(initialCount, priceUnits)

            holder.changedProductCount(initialCount)
        }

        // The badge is shown only when a discount model exists and its exist field equals 1; every
        // other case hides it.
        model.discountModel?.let {  discount ->
            if (discount.exist != null && discount.exist == 1) {
                holder.discountImageView.visibility = View.VISIBLE
                // Uses the catalog price when available, and it may be null.
                val priceNumber = model.priceOrInCatalogPrice?.toDouble()
                Helper.getDiscountTextAndImage(priceNumber, discount, holder.discountImageView, holder.itemView.context, currentCurrency)

                holder.discountImageView.setOnClickListener {

                    val imageUrl = discount.settings?.storeProduct?.inCatalog?.image ?: discount.settings?.storeProduct?.image

                    // The dialog gets the tag stored on the badge under itemDiscountModel,
                    // together with the price strings built above.
                    Helper.showDiscountDialog(holder.itemView.context, discount, holder.discountImageView.getTag(R.integer.itemDiscountModel), model.title, imageUrl, price, priceUnits, priceOld)
                }
            } else holder.discountImageView.visibility = View.GONE
        } ?: run { holder.discountImageView.visibility = View.GONE }
    }

    override fun getItemViewType(position: Int): Int {
        // Every row uses the same single view type.
        return 1
    }

    override fun getItemCount(): Int {
        return products.size
    }

    /**
     * A null list keeps the current one but still refreshes every row. A non-null list replaces
     * the reference, so the adapter then holds the caller's list.
     */
    fun updateData(productList: MutableList<RecognizeProductModel>?) {

        productList?.let {
            products = it
        }
        notifyDataSetChanged()
    }

    fun clearData() {
        // Clears the list in place, which empties the caller's list too when that list was passed
        // in.
        products.clear()
        notifyDataSetChanged()
    }

    /**
     * Declared inner so click handlers can read products, storeModel, storeName and the currency
     * fields.
     */
    inner class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView),  View.OnClickListener {
        var imageView: ImageView
        var nameTextView: TextView
        var priceTextView: TextView
        var priceUnitTextView: TextView
        var priceOldTextView: TextView
        var cardView: CardView
        var addToCartButton: Button
        var addToCartCounterLayout: LinearLayout
        var minusImageView: ImageView
        var plusImageView: ImageView
        var itemCountTextView: TextView
        /**
         * Holds the pending debounce for this row, one timer per holder.
         */
        var timer: Timer? = null
        var discountImageView: ImageView
        var hasModificationImageView: ImageView


        init {

            discountImageView = itemView.findViewById(R.id.discountImageView)
            hasModificationImageView = itemView.findViewById(R.id.hasModificationImageView)
            // A tap anywhere on the card runs onClick.
            itemView.setOnClickListener(this)
            imageView = itemView.findViewById(R.id.imageView)
            nameTextView = itemView.findViewById(R.id.nameTextView)
            priceTextView = itemView.findViewById(R.id.priceTextView)
            priceOldTextView = itemView.findViewById(R.id.priceOldTextView)
            priceUnitTextView = itemView.findViewById(R.id.priceUnitTextView)
            cardView = itemView.findViewById(R.id.cardView)
            addToCartButton = itemView.findViewById(R.id.addToCartButton)
            minusImageView = itemView.findViewById(R.id.minusImageView)
            addToCartCounterLayout = itemView.findViewById(R.id.addToCartCounterLayout)
            itemCountTextView = itemView.findViewById(R.id.itemCountTextView)
            plusImageView =  itemView.findViewById(R.id.plusImageView)
        }

        // As the product card's tap in ItemProductViewHolder.
        override fun onClick(v: View) {
            // The position is read at tap time. Products with modifications open the modification
            // screen without a login check; otherwise a missing access token opens authentication
            // and a present one opens the details screen.
            val product = products[adapterPosition]
            if (product.inCatalog?.hasModifications ?: product.hasModifications) {
                val intent = Intent(itemView.context, ProductModificationsDetailsActivity::class.java)
                intent.putExtra("product", product)
                intent.putExtra("storeModel", storeModel)
                ActivityTransitionLauncher.with(itemView.context as Activity)
                    .from(imageView)
                    .launch(intent)
            } else if (LocalExpressPrefs.getAccessToken().isNullOrEmpty()) {
                AuthenticationActivity.start(itemView.context)
            } else {
                storeModel?.let { ProductDetailsActivity.start(itemView.context, product, it) }
            }
        }

        /**
         * Debounce as in ItemProductViewHolder: only the last count within 500 ms goes to the
         * host activity's cart, on the main thread.
         */
        fun changedProductCount(count: Double) {
            // The product is taken from the current adapter position, and the count comes from the
            // caller. Each call cancels the previous timer, so counts sent at 0, 200 and 400 ms
            // deliver only the 400 ms count, at about 900 ms. itemView.post brings the cart call
            // back to the main thread, and a context that is not a BaseActivity drops it.
            val product = products[adapterPosition]
            timer?.cancel()
            timer = Timer()
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    itemView.post { (itemView.context as? BaseActivity)?.addOrDeleteItemFromCard(storeName, count, product, currency = currentCurrencyVal) }
                }
            }, 500L)
        }

    }
}
