package com.galtadex.localexpress.shared.helper

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.galtadex.localexpress.R
import com.galtadex.localexpress.base.utils.DialogUtils
import com.galtadex.localexpress.base.utils.Helper
import com.galtadex.localexpress.presentation.DoubleExtension
import com.galtadex.localexpress.presentation.custom_view.EachLbSwitchView
import com.galtadex.localexpress.stores.model.RecognizeProductModel
import com.galtadex.localexpress.stores.model.StoreModel

/**
 * The count controls of one product: minus, plus and a typed count, kept within the product's
 * step, min and max. Every new count is written to product.quantityInCart (and its catalog
 * entry's), then reported to listener and, as text, to onCountChanged.
 *
 * The caller wires its own count views to onDecrease, onIncrease and onTextItemClicked, and passes
 * null for minusView and plusView. showUnitSwitch shows or hides eachLbSwitchView. storeModel is
 * accepted for the caller's sake and not read.
 */
class ProductCountingHelper(
    storeModel: StoreModel?,
    private val activity: Activity,
    private val product: RecognizeProductModel,
    minusView: View?,
    plusView: View?,
    eachLbSwitchView: EachLbSwitchView,
    private val listener: ProductItemListener,
    showUnitSwitch: Boolean,
    private val onCountChanged: (String) -> Unit
) {

    interface ProductItemListener {
        fun onProductCountChanged(product: RecognizeProductModel, count: Double) {}
    }

    init {
        eachLbSwitchView.setProduct(product)
        eachLbSwitchView.visibility = if (showUnitSwitch) View.VISIBLE else View.GONE
    }

    // Catalog settings win over the product's own; weight settings apply when the selected units
    // (else the product's units) contain "lb".
    private val settings get() = product.inCatalog?.settings ?: product.settings
    private val isWeight get() = (product.selectedPriceUnits ?: product.priceUnits)?.contains("lb", true) == true

    // The same step and min defaults as the product cards: step 0.25 by weight or 1.0 by count,
    // min 0; unlike their max of 100, no max when none is set.
    private val stepValue get() = (if (isWeight) settings?.weightStep else settings?.quantityStep)?.toDoubleOrNull() ?: if (isWeight) 0.25 else 1.0
    private val minValue get() = (if (isWeight) settings?.weightMin else settings?.quantityMin)?.toDoubleOrNull() ?: 0.0
    private val maxValue get() = (if (isWeight) settings?.weightMax else settings?.quantityMax)?.toDoubleOrNull()

    private val count get() = product.quantityInCart?.toDouble() ?: 0.0

    fun onIncrease() {
        setCount(DoubleExtension.roundOffDecimal(count + stepValue))
    }

    fun onDecrease() {
        setCount(DoubleExtension.roundOffDecimal(count - stepValue))
    }

    /**
     * Asks for a count; a non-numeric entry changes nothing.
     */
    fun onTextItemClicked() {
        val dialog = DialogUtils.createDialogWithEdittextForOrders(
            activity.getString(R.string.enter_value),
            Helper.formatQuantityNumber(count, product.priceUnits),
            isWeight,
            activity
        ) ?: return
        val inputField = dialog.findViewById<EditText>(R.id.edittext)
        dialog.findViewById<View>(R.id.okButton).setOnClickListener {
            Helper.closeKeyboard(activity)
            dialog.dismiss()
            inputField.text.toString().toDoubleOrNull()?.let { setCount(it) }
        }
    }

    /**
     * Clamps to min and max (above max the max dialog shows), then stores and reports the count.
     */
    private fun setCount(value: Double) {
        val max = maxValue
        var newCount = maxOf(value, minValue)
        if (max != null && newCount > max) {
            newCount = max
            DialogUtils.createDialogWithOkButton(
                activity.getString(R.string.max_value),
                activity.getString(R.string.max_value_is, max.toString()),
                activity
            )
        }
        product.quantityInCart = newCount.toBigDecimal()
        product.inCatalog?.quantityInCart = product.quantityInCart
        listener.onProductCountChanged(product, newCount)
        onCountChanged(Helper.formatQuantityNumber(newCount, product.priceUnits))
    }
}
