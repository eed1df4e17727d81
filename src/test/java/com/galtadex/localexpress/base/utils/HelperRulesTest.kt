package com.galtadex.localexpress.base.utils

import com.galtadex.localexpress.AppTestBase
import com.galtadex.localexpress.stores.model.DiscountModel
import com.galtadex.localexpress.stores.model.DiscountSettings
import java.math.BigDecimal
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The quantity, unit and price rules that the product cards and the modifications screen rest on. */
class HelperRulesTest : AppTestBase() {

    @Test
    fun quantitiesAndUnitsAsShown() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY) // a decimal comma must not reach the count
        val shown = try {
            listOf(Helper.formatQuantityNumber(2.0, "lb"), Helper.formatQuantityNumber(1.25, "lb"),
                Helper.formatQuantityNumber(BigDecimal("3.10"), "each"), Helper.formatQuantityNumber(0.5, null))
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals(listOf("2", "1.25", "3.1", "0.5"), shown.map { it.toString() })
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals(listOf("", "lb", "each", "kg"), listOf(null, "LBS", "Each", "kg").map { toLocalizedUnit(it, ctx) })
    }

    @Test
    fun priceWithDiscounts() {
        fun total(count: Double, type: String?, minAmount: String?, price: String? = null, mods: Double = 0.0) =
            Helper.calculatePrice(2.0, count, type?.let { DiscountModel(it, 1, DiscountSettings(minAmount, price)) }, mods).totalWithDiscount
        assertEquals(7.5, total(3.0, null, null, mods = 0.5), 1e-9)
        // ONE_FREE: every minAmount-th unit is free (3 when not given)
        assertEquals(10.0, total(7.0, "ONE_FREE", "3"), 1e-9)
        assertEquals(4.0, total(3.0, "ONE_FREE", null), 1e-9)
        // QUANTITY: the deal price (plus modifications) from minAmount units on
        assertEquals(5.0, total(2.0, "QUANTITY", "3", "1.5", 0.5), 1e-9)
        assertEquals(6.0, total(3.0, "QUANTITY", "3", "1.5", 0.5), 1e-9)
    }
}
