/*
 * Shows one store product with its price, images, description, ingredients and modification
 * groups, and adds it to the cart with the chosen count and modifications. Details come either
 * ready from the "productModel" intent extra or from a recognize request built from the "product"
 * extra. Either way, setupProductDetails fills the page, setupModifications builds one adapter per
 * group, and initModificationStates decides which groups are visible before calculateTotalPrice
 * reprices. Count changes arrive through ProductCountingHelper's callback, which updates
 * itemCountsInCart and reprices. The add button sends that count and the adapters' selected item
 * ids; once the request goes through, the cart is reloaded, saved to prefs and the screen
 * finishes.
 */
package com.galtadex.localexpress.presentation.product_modification_details

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.islamkhsh.CardSliderViewPager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pixplicity.easyprefs.library.Prefs
import com.galtadex.localexpress.R
import com.galtadex.localexpress.authentication.base.views.activity.AuthenticationActivity
import com.galtadex.localexpress.base.model.BaseResponse
import com.galtadex.localexpress.base.net.config.LocalExpressApiServices
import com.galtadex.localexpress.base.net.config.RetrofitConfig
import com.galtadex.localexpress.base.utils.DialogUtils
import com.galtadex.localexpress.base.utils.FacebookPixel
import com.galtadex.localexpress.base.utils.Helper
import com.galtadex.localexpress.base.utils.LocalExpressPrefs
import com.galtadex.localexpress.base.utils.NumberUtils
import com.galtadex.localexpress.base.utils.toLocalizedUnit
import com.galtadex.localexpress.base.views.activity.BaseActivity
import com.galtadex.localexpress.base.views.components.DynamicResources
import com.galtadex.localexpress.model.cartModels.CartInfo
import com.galtadex.localexpress.presentation.custom_view.EachLbSwitchView
import com.galtadex.localexpress.shared.enums.PriceUnitType
import com.galtadex.localexpress.shared.helper.ProductCountingHelper
import com.galtadex.localexpress.stores.model.ChoiseTypeEnum
import com.galtadex.localexpress.stores.model.DiscountModel
import com.galtadex.localexpress.stores.model.InCatalogModel
import com.galtadex.localexpress.stores.model.RecognizeProductModel
import com.galtadex.localexpress.stores.model.StoreModel
import com.galtadex.localexpress.stores.view.adapter.BaseModificationAdapter
import com.galtadex.localexpress.stores.view.adapter.ImageSliderAdapter
import com.galtadex.localexpress.stores.view.adapter.ModificationImagesAdapter
import com.galtadex.localexpress.stores.view.adapter.ModificationListAdapter
import java.math.BigDecimal

/**
 * Page state lives in fields shared by the setup, pricing and cart methods. Within this code,
 * setupView assigns productEtalonLayoutView before setupProductDetails can build the counting
 * helper that needs it.
 */
class ProductModificationsDetailsActivity : BaseActivity() {

    /**
     * Currency symbol put into every price string. It is taken from the store in onCreate, and is
     * "$" when the store or its symbol is absent.
     */
    var currentCurrency: String = "$"
    /**
     * Currency code passed with cart additions and the analytics event. It is "USD" when the store
     * gives none.
     */
    var currentCurrencyVal: String = "USD"
    /**
     * Product read from the intent. In both setupView paths productDetailsModel is set to this
     * same reference, so a change made through either one is seen by both.
     */
    private var productModelForApiCall: RecognizeProductModel? = null

    private var productDetailsModel: RecognizeProductModel? = null

    /**
     * Store passed as the "storeModel" extra. Its id, title, currency and theme color are read
     * from here, and it is handed to the counting helper.
     */
    private var storeModel: StoreModel? = null

    private var isFirstTime: Boolean = true

    private var storeProductId: String? = null
    private var discount: DiscountModel? = null
    private val gson = Gson()
    /**
     * Base unit price before modifications, parsed from the catalog price or the product price. It
     * is 0.0 when the string doesn't parse.
     */
    private var priceValue: Double? = 0.0
    /**
     * One entry per modification group added to the page, in layout order. An entry is null when
     * the RecyclerView is missing or its adapter fails the cast. Relationship checks, pricing and
     * the cart request all walk this list.
     */
    private val modificationAdapterList = ArrayList<BaseModificationAdapter<RecyclerView.ViewHolder>?>()
    /**
     * Panel open states: description starts expanded and ingredients collapsed. Each click on a
     * panel's icon flips its flag.
     */
    private var isDescriptionOpen = true
    private var isIngredientsOpen = false
    /**
     * Quantity the add button sends. It starts at 0.0 so setupView applies the product's initial
     * count, and the counting helper's callback updates it after that.
     */
    private var itemCountsInCart: Double = 0.0
    /**
     * Catalog entry whose modifications list builds the groups. It comes from the intent product
     * in one path and from the first recognize result in the other.
     */
    private var inCatalog: InCatalogModel? = null
    private var productCountingHelper: ProductCountingHelper? = null
    /**
     * A slash followed by toLocalizedUnit's result, used for the count text and the unit label.
     */
    private var priceUnit: String = ""
    /**
     * Assigned in setupView before setupProductDetails can run, because the counting helper is
     * built with it.
     */
    lateinit var productEtalonLayoutView: EachLbSwitchView

    override fun getContentView(): Int {
        return R.layout.activity_product_modifications_details
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, so the currency fields and the stored theme color are set
        // before the base class's onCreate runs. A missing extra leaves both currency defaults in
        // place.
        storeModel = intent?.getParcelableExtra("storeModel")
        currentCurrency = storeModel?.currencySymbol ?: "$"
        currentCurrencyVal = storeModel?.currency ?: "USD"
        storeModel?.storeSettings?.appearanceTheme?.mainColor?.let {
            Prefs.putString(
                "pref_app_base_store_color",
                it
            )
        }
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.backImageView).setOnClickListener {
            onBackPressed()
        }
        val labelTitleView = findViewById<TextView>(R.id.pageLabelToolbarTextView)
        labelTitleView.text = this.storeModel?.title

        val button = findViewById<Button>(R.id.addToCardButton)
        // The add button sends the current count, and changedProductCount turns a count of 0.0
        // into 1.0.
        button?.let {
            it.background = DynamicResources.getGradientDrawable(R.drawable.bg_button_modification, this)
            it.setOnClickListener {
                changedProductCount(itemCountsInCart)
            }
        }
    }

    /**
     * Adds no toolbar icons for this page.
     */
    override fun setupNeededToolbarIcons(menu: Menu?) {

    }

    /**
     * Chooses the data path, then sets the header color, unit suffix and initial count. In the
     * "product" path the request is still pending when this returns, so the count set here is
     * already in place when the response prices the page.
     */
    override fun setupView() {
        // Assigned first: setupProductDetails reads it when the details come from the intent.
        productEtalonLayoutView = findViewById(R.id.productEtalonLayout)
        // With "productModel" the details are shown at once from the intent, modifications taken
        // from its catalog entry. With "product" they are filled in after the recognize request
        // returns.
        val hasIntentValue = intent.hasExtra("productModel")
        if (hasIntentValue) {
            productModelForApiCall = intent.getParcelableExtra("productModel")
            storeProductId = productModelForApiCall?.inCatalog?.id
            productDetailsModel = productModelForApiCall
            inCatalog = productModelForApiCall?.inCatalog
            setupProductDetails()
        } else {
            productModelForApiCall = intent?.getParcelableExtra("product")
            productDetailsModel = productModelForApiCall
            loadStoreProducts()
        }

        // A stored header color of 0 counts as unset and leaves the toolbar's own background.
        val headerColor = Prefs.getInt("pref_app_base_header_color", 0)
        if (headerColor != 0) {
            findViewById<View>(R.id.toolbar).setBackgroundColor(headerColor)
        }
        // Catalog units take precedence over the product's own units, which is the same choice
        // setupProductDetails makes.
        priceUnit = if (productDetailsModel?.inCatalog != null) "/${toLocalizedUnit(productDetailsModel?.inCatalog?.priceUnits, this)}"
                    else "/${toLocalizedUnit(productDetailsModel?.priceUnits, this)}"

        // Runs on the first setup, since itemCountsInCart starts at 0.0. Weight products (units
        // containing "lb", in any case) start at weightInitial and others at quantityInitial, with
        // catalog settings read first. Example: weightInitial "0.5" gives 0.5, and a missing or
        // unparsable value gives 1.0.
        if (itemCountsInCart == 0.0) {
            val isWeight = productDetailsModel?.priceUnits?.contains("lb", ignoreCase = true) == true
            val settings = productDetailsModel?.inCatalog?.settings ?: productDetailsModel?.settings
            val value = if (isWeight) settings?.weightInitial else settings?.quantityInitial
            val count = value?.toDoubleOrNull() ?: 1.0
            isFirstTime = false
            itemCountsInCart = count
            // The count is written into both the product and its catalog entry. The counting
            // helper's callback later reads quantityInCart back from productDetailsModel.
            productDetailsModel?.quantityInCart = BigDecimal(itemCountsInCart)
            productDetailsModel?.inCatalog?.quantityInCart = BigDecimal(itemCountsInCart)
        }
        val itemCountTextView = findViewById<TextView>(R.id.itemCountTextView)
        itemCountTextView.text =
                Helper.formatQuantityNumber(itemCountsInCart, priceUnit)
        // Details shown from the intent were priced before the count above was set.
        if (hasIntentValue) calculateTotalPrice()
    }

    /**
     * Asks the recognize endpoint for this one store product: catalog entries only, one page of
     * one result, with settings. The token is added only when a non-empty one is stored.
     */
    private fun loadStoreProducts() {
        val options = mapOf(
            "params[storeId]" to storeModel?.id,
            "params[storeProductId]" to productModelForApiCall?.id,
            "params[onlyFromCatalog]" to 1,
            "params[confines][page]" to 1,
            "params[confines][perPage]" to 1,
            "params[withSettings]" to 1
        ).toMutableMap()

        LocalExpressPrefs.getAccessToken()?.let {
            if (it.isNotEmpty())
                options["params[token]"] = it
        }

        // data["recognizedAs"] is serialized back to JSON and then parsed as a list of products,
        // which turns the loosely typed response into typed models.
        RetrofitConfig.subscribe(
            LocalExpressApiServices.createRecognizeProductsApiObservable(options),
            { data: BaseResponse ->
                val productsFromApiList: List<RecognizeProductModel>? = gson.fromJson(
                    gson.toJson(data.data["recognizedAs"]),
                    object : TypeToken<List<RecognizeProductModel>?>() {}.type
                )
                // Only the first result is used, and only its modification and inCatalog; title,
                // price and images still come from the intent product. An empty or missing list
                // means setupProductDetails never runs for this page.
                if (productsFromApiList != null && productsFromApiList.isNotEmpty()) {
                    productDetailsModel?.modification = productsFromApiList[0].modification
                    inCatalog = productsFromApiList[0].inCatalog
                    setupProductDetails()
                }
                // Set whether or not a result came back: the catalog id when the intent product
                // has a catalog entry, otherwise its own id.
                storeProductId =
                    if (productModelForApiCall?.inCatalog != null) productModelForApiCall?.inCatalog?.id
                    else productModelForApiCall?.id
            },
            this
        )
    }

    /**
     * Fills the page from productDetailsModel, builds the modification groups, wires the count
     * controls and finally creates the counting helper. It does nothing when productDetailsModel
     * is null. It is called from setupView in the intent path and from the recognize response
     * otherwise.
     */
    private fun setupProductDetails() {
        if (productDetailsModel != null) {

            val imagesUrls: java.util.ArrayList<String> = java.util.ArrayList()
            var price = ""

            // Images are the catalog image plus up to three additional images, each kept only when
            // not blank. Without a catalog entry only the product's own image is used, and an
            // empty list still gets an adapter.
            productDetailsModel?.inCatalog?.also { inCatalog ->

                inCatalog.image?.let {
                    if (it.trim().isNotEmpty()) imagesUrls.add(it)
                }

                inCatalog.additionalImage1?.let {
                    if (it.trim().isNotEmpty()) imagesUrls.add(it)
                }

                inCatalog.additionalImage2?.let {
                    if (it.trim().isNotEmpty()) imagesUrls.add(it)
                }

                inCatalog.additionalImage3?.let {
                    if (it.trim().isNotEmpty()) imagesUrls.add(it)
                }
            }?: run {
                productDetailsModel?.image?.let {
                    if (it.trim().isNotEmpty()) imagesUrls.add(it)
                }
            }

            // Catalog values take precedence over the product's own for unit, price, title and
            // discount. priceValue feeds calculateTotalPrice, and the raw price string set here
            // stays in priceTextView only until calculateTotalPrice rewrites it.
            if (productDetailsModel?.inCatalog != null) {
                priceUnit ="/${toLocalizedUnit(productDetailsModel?.inCatalog?.priceUnits, this)}"
                priceValue = productDetailsModel?.inCatalog?.price?.toDoubleOrNull() ?: 0.0
                price = resources.getString(
                    R.string.price_value_tx,
                    currentCurrency,
                    productDetailsModel?.inCatalog?.price
                )
                val titleTextView = findViewById<TextView>(R.id.titleTextView)
                titleTextView.text = productDetailsModel?.inCatalog?.title
                discount = productDetailsModel?.inCatalog?.discount

            } else {
                priceUnit ="/${toLocalizedUnit(productDetailsModel?.priceUnits, this)}"
                priceValue = productDetailsModel?.price?.toDoubleOrNull() ?: 0.0
                price = resources.getString(
                    R.string.price_value_tx,
                    currentCurrency,
                    productDetailsModel?.price
                )
                val titleTextView = findViewById<TextView>(R.id.titleTextView)
                titleTextView.text = productDetailsModel?.title
                discount = productDetailsModel?.discount
            }
            if (priceUnit.isNotEmpty()) {
                findViewById<TextView>(R.id.priceUnitTextView).text = "$priceUnit"
            } else {
                findViewById<TextView>(R.id.priceUnitTextView).text = ""
            }
            // Volume V with units U gives "V U"; with quantityInPack 6.0 it becomes "6.0 x V U".
            // Pack sizes of 1.0 or less show the volume alone, and with neither volume nor units
            // the text is a single space.
            var vol = productDetailsModel?.volume ?: ""
            val volumeUnit = productDetailsModel?.volumeUnits ?: ""
            vol = "$vol $volumeUnit"

            val quantityInPack = productDetailsModel?.inCatalog?.quantityInPack ?: productDetailsModel?.quantityInPack ?: 0.0
            val volumeText = if (quantityInPack > 1.0) "$quantityInPack x $vol" else vol
            findViewById<TextView>(R.id.ozTextView).text = volumeText

            findViewById<TextView>(R.id.priceTextView).text = price

            findViewById<CardSliderViewPager>(R.id.imagesRecyclerView)?.let {
                it.adapter = ImageSliderAdapter(this, imagesUrls)
            }

            // Builds the groups and prices the page. When inCatalog or its modifications list is
            // null it finishes the activity, and the rest of this method still runs.
            setupModifications()

            // Count controls forward to the counting helper. Until it is built at the end of this
            // method, taps do nothing.
            findViewById<TextView>(R.id.itemCountTextView)?.let {
                it.setOnClickListener {
                    productCountingHelper?.onTextItemClicked()
                }
            }

            findViewById<TextView>(R.id.minusItemTextView).setOnClickListener {
                productCountingHelper?.onDecrease()
            }

            findViewById<TextView>(R.id.plusItemTextView).setOnClickListener {
                productCountingHelper?.onIncrease()
            }

            // Ingredients are joined with ", ". The whole panel is hidden when that text is empty;
            // otherwise its body follows isIngredientsOpen.
            val ingredientsText = productDetailsModel?.ingredients?.joinToString(", ") ?: ""
            val ingredientsTextView: TextView = findViewById<View>(R.id.ingredients).findViewById(R.id.panelDescription)
            ingredientsTextView.text = ingredientsText

            findViewById<View>(R.id.ingredients)?.findViewById<TextView>(R.id.panelTitle)?.apply {
                setText(R.string.ingredients)
            }

            findViewById<View>(R.id.ingredients)?.findViewById<ImageView>(R.id.panelExpandCloseIcon)
                ?.let { iconView ->
                    prepareLayout(
                        isIngredientsOpen,
                        ingredientsTextView,
                        iconView
                    )

                    iconView.setOnClickListener {
                        isIngredientsOpen = !isIngredientsOpen
                        prepareLayout(isIngredientsOpen, ingredientsTextView, iconView)
                    }
                }
            findViewById<View>(R.id.ingredients).visibility =
                if (ingredientsText.isEmpty()) View.GONE else View.VISIBLE


            // The description panel works the same way, but it starts open and is hidden when the
            // description is null or empty.
            val descriptionTextView: TextView = findViewById<View>(R.id.description).findViewById(R.id.panelDescription)
            descriptionTextView.text =
                (productDetailsModel?.description ?: "")

            findViewById<View>(R.id.description)?.findViewById<TextView>(R.id.panelTitle)?.apply {
                setText(R.string.description)
            }

            findViewById<View>(R.id.description)?.findViewById<ImageView>(R.id.panelExpandCloseIcon)
                ?.let { iconView ->
                    prepareLayout(
                        isDescriptionOpen,
                        descriptionTextView,
                        iconView
                    )

                    iconView.setOnClickListener {
                        isDescriptionOpen = !isDescriptionOpen
                        prepareLayout(isDescriptionOpen, descriptionTextView, iconView)
                    }
                }
            findViewById<View>(R.id.description).visibility =
                if (productDetailsModel?.description.isNullOrEmpty()) View.GONE else View.VISIBLE

            productDetailsModel?.selectedPriceUnits = null
            // Built last, after selectedPriceUnits is cleared (its unit switch sets it again). Its
            // callback shows the new count and takes it into itemCountsInCart, which the add button
            // sends, then reprices.
            productCountingHelper = ProductCountingHelper(
                storeModel,
                this,
                productDetailsModel!!,
               null,
                null,
                productEtalonLayoutView,
                object : ProductCountingHelper.ProductItemListener {},
                true,
                {
                    // Falls back to the previous count when quantityInCart is null.
                    findViewById<TextView>(R.id.itemCountTextView).text  = it
                    itemCountsInCart = productDetailsModel?.quantityInCart?.toDouble() ?: itemCountsInCart
                    calculateTotalPrice()
                }
            )

        }
    }

    /**
     * Shows or hides a panel body and sets the matching arrow: up when open, down when closed.
     */
    private fun prepareLayout(
        isOpen: Boolean,
        descriptionTextView: TextView,
        imageView: ImageView
    ) {
        if (isOpen) {
            descriptionTextView.visibility = View.VISIBLE
            imageView.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24)
        } else {
            descriptionTextView.visibility = View.GONE
            imageView.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24)
        }
    }

    /**
     * Builds one row per modification group that has items. It uses a horizontal image list when
     * show_images is true and a vertical list otherwise. Groups that are null or have no items get
     * no row and no adapter, and a null inCatalog or modifications list finishes the activity with
     * nothing built.
     */
    private fun setupModifications() {
        this.inCatalog?.modifications ?: run { finish(); return }

        val context = this
        val inflater = LayoutInflater.from(context)
        // Removes rows left from any earlier build before adding new ones.
        findViewById<LinearLayout>(R.id.modificationsLayout)?.removeAllViews()
        this.inCatalog?.modifications?.forEach { modificationModel ->
            if (modificationModel == null || modificationModel.items.isNullOrEmpty()) return@forEach
            val view = inflater.inflate(
                R.layout.layout_item_modification,
                findViewById<ViewGroup>(R.id.modificationsLayout), false
            )
            val titleTextView: TextView? = view.findViewById(R.id.titleTextView)
            val requiredTextView: TextView? = view.findViewById(R.id.requiredTextView)
            val recyclerView: RecyclerView? = view.findViewById(R.id.recyclerView)

            titleTextView?.text = modificationModel.title
            requiredTextView?.let {
                // A group is marked required when its choice minimum is above 0. A missing choice
                // or minimum counts as 0, which shows optional.
                it.setText(if ((modificationModel.choice?.min ?: 0) > 0) R.string.required else R.string.optional)
            }
            if (modificationModel.show_images == true) {
                recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // Each adapter is handed initModificationStates as its callback, so whenever the
                // adapter invokes it, group visibility is rechecked and the page repriced.
                recyclerView?.adapter =
                    ModificationImagesAdapter(
                        context,
                        currentCurrency,
                        modificationModel,
                        view,
                        { initModificationStates() }).apply {
                        currentCurrency = this@ProductModificationsDetailsActivity.currentCurrency
                    }
            } else {
                recyclerView?.layoutManager = LinearLayoutManager(context)
                recyclerView?.adapter =
                    ModificationListAdapter(
                        context,
                        currentCurrency,
                        modificationModel,
                        view,
                        { initModificationStates() }).apply {
                        currentCurrency = this@ProductModificationsDetailsActivity.currentCurrency
                    }
            }
            // The as? cast yields null for an adapter of another type or a missing RecyclerView,
            // and that null is still added to the list.
            modificationAdapterList.add(
                recyclerView?.adapter as? BaseModificationAdapter<RecyclerView.ViewHolder>
            )
            findViewById<LinearLayout>(R.id.modificationsLayout).addView(view)
        }

        // Runs once after all rows exist, setting the first visibility and prices.
        initModificationStates()
    }

    /**
     * Applies each group's relationship: a group whose relationships list has items is shown only
     * when some adapter's selection matches them. With op "or" (in any case), one listed id
     * selected in any single group is enough; with any other op, a single adapter must hold all
     * the listed ids. Example: items a and b with op "and" stay hidden until one group has both a
     * and b selected. Groups are checked in list order, so a group hidden here has its selection
     * cleared before later groups are checked, but not before earlier ones.
     */
    fun initModificationStates() {
        modificationAdapterList.forEach { adapter ->
            if (adapter?.modificationModel?.relationships?.items?.isNotEmpty() == true &&
                adapter.modificationModel?.relationships != null) {
                val relationship = adapter.modificationModel!!.relationships
                val items = relationship!!.items!!
                val matchingAdapter = modificationAdapterList.find() { obj ->
                    if (relationship.op.equals("or", ignoreCase = true)){
                        return@find items.any { obj?.selectedItemsIds?.contains(it)!! }
                    }else{
                        return@find obj?.selectedItemsIds?.containsAll(items)!!
                    }
                }
                // A group coming back from hidden gets its default selections reset and redrawn.
                // An already visible group keeps the user's choices.
                if (matchingAdapter != null) {
                    if (adapter.parentView?.visibility == View.GONE) {
                        adapter.initDefaultSelections()
                        adapter.notifyDataSetChanged()
                    }
                    adapter.parentView?.visibility = View.VISIBLE
                } else {
                    // Hidden groups lose their selection, so calculateTotalPrice and the cart
                    // request no longer count it.
                    adapter.selectedItemsIds.clear()
                    adapter.parentView?.visibility = View.GONE
                }
            } else {
                // Groups without relationship items are always shown. As above, one returning from
                // hidden is reset to its defaults.
                if (adapter?.parentView?.visibility == View.GONE) {
                    adapter.initDefaultSelections()
                    adapter.notifyDataSetChanged()
                }
                adapter?.parentView?.visibility = View.VISIBLE
            }
        }

        // Repricing after every visibility pass keeps the prices and the add button's enabled
        // state in step with the selections.
        calculateTotalPrice()
    }

    /**
     * Prices the page from priceValue, the selected modification items, the discount and
     * itemCountsInCart. It writes the discounted unit price, a struck-through undiscounted unit
     * price and the add button's total. It disables the button while a visible required group has
     * nothing selected.
     */
    private fun calculateTotalPrice() {
        var price = priceValue ?: 0.0
        var modificationTotal: Double = 0.0
        var isShowTotalPrice = true
        // Every adapter's selected ids add their item's price, whether the group is visible or
        // not; hidden groups add nothing only because initModificationStates cleared them. Ids
        // with no matching item or no price are skipped. Example: priceValue 5.0 with selected
        // items at 1.5 and 0.5 gives price 7.0 and modificationTotal 2.0.
        modificationAdapterList.forEach { adapter ->
            if (adapter?.parentView?.visibility == View.VISIBLE) {
                if (adapter?.choiseType == ChoiseTypeEnum.SINGLE_REQUIRED || adapter?.choiseType == ChoiseTypeEnum.MULTIPLE_REQUIRED) {
                    if (adapter?.selectedItemsIds.isNullOrEmpty()) isShowTotalPrice = false
                }

            }
            if (adapter?.selectedItemsIds != null) {
                adapter.selectedItemsIds.forEach { selectedId ->
                    val modItemPrice =
                        adapter?.modificationModel?.items?.find { it.id == selectedId }?.price ?: return@forEach
                    modificationTotal = modificationTotal + modItemPrice
                    price += (modItemPrice)
                }
            }
        }

        // minPrice re-reads the catalog or product price string and is 0.0 when it doesn't parse.
        // Helper.calculatePrice combines it with the count, the discount and modificationTotal,
        // and only its totalWithDiscount is used.
        val minPrice = (productDetailsModel?.inCatalog?.price ?: productDetailsModel?.price ?: "0.0").toDoubleOrNull() ?: 0.0
        val minPriceWithDiscount =
            Helper.calculatePrice(minPrice, itemCountsInCart, productDetailsModel?.inCatalog?.discount ?: productDetailsModel?.discount, modificationTotal)
                .totalWithDiscount

        // The unit price is the discounted total divided by the count; for example, a total of
        // 14.0 over a count of 2.0 shows 7.0. With a count of 0.0 the view keeps its previous text
        // instead of dividing by zero.
        if (itemCountsInCart != 0.0)
            findViewById<TextView>(R.id.currentPrice).text =
                resources.getString(
                    R.string.price_value_tx, currentCurrency,
                    NumberUtils.getFormattedSum(
                        (minPriceWithDiscount / itemCountsInCart).toString()
                            .toBigDecimalOrNull()
                    )
                )
        val priceTextView = findViewById<TextView>(R.id.priceTextView)
        // Or-ing the flag keeps the strikethrough set on every call without ever toggling it off.
        priceTextView.paintFlags = priceTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        priceTextView.text = priceTextView.resources.getString(
            R.string.price_value_tx, currentCurrency, NumberUtils.getFormattedSum(
                price.toBigDecimal()
            )
        )
        // The comparison uses the displayed strings, so two values that format the same count as
        // equal and the struck price is hidden.
        if (findViewById<TextView>(R.id.currentPrice).text?.toString().equals(
                findViewById<TextView>(
                    R.id.priceTextView
                ).text?.toString()
            )
        ) {
            findViewById<TextView>(R.id.priceTextView).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.priceTextView).visibility = View.VISIBLE
        }
        val countText = findViewById<TextView>(R.id.itemCountTextView)?.text?.toString()

        val productTotalPrice = countText?.toDoubleOrNull()?.times(minPriceWithDiscount)

        val addToCardButton = findViewById<Button>(R.id.addToCardButton)
        // The button shows the discounted total for the whole count, not the unit price. It is
        // enabled only when every visible required group has a selection.
        addToCardButton?.apply {
            text = this.resources.getString(
                R.string.add_to_card_with_price,
                this.resources.getString(
                    R.string.price_value_tx,
                    currentCurrency,
                    NumberUtils.getFormattedSum(minPriceWithDiscount.toBigDecimal())
                )
            )
            isEnabled = isShowTotalPrice
        }
    }

    /**
     * A count of 0.0 is sent as 1.0. Other counts pass through unchanged, together with the store
     * title and the currency code.
     */
    fun changedProductCount(countInCart: Double) {
        addOrDeleteItemFromCard(storeModel?.title,  if (countInCart == 0.0) 1.0 else countInCart , productDetailsModel,  currency = currentCurrencyVal)
    }

    /**
     * Adds the product with the given count and the collected modification ids, or removes it when
     * countInCart is not above 0. Without a stored token it opens the sign-in screen and sends
     * nothing. Each path that gets through ends by reloading the cart, saving it in prefs,
     * refreshing the badge and finishing the activity.
     */
    override fun addOrDeleteItemFromCard(
        storeName: String?,
        countInCart: Double,
        productModel: RecognizeProductModel?,
        newCartStoreModificationId: String?,
        currency: String?
    ) {
        // Ids are gathered from all adapters. Hidden groups add none, since their selections were
        // cleared when they were hidden.
        val modificationItems = arrayListOf<String>()
        modificationAdapterList.forEach { adapter ->
            if (adapter?.selectedItemsIds != null) {
                modificationItems.addAll(adapter.selectedItemsIds)
            }
        }
        if (LocalExpressPrefs.getAccessToken().isNullOrEmpty()) {
            startActivity(Intent(this, AuthenticationActivity::class.java))
        } else {
            // The cart calls use productModel's own id, not the storeProductId field.
            val store_product_id = productModel?.id
            val priceValue = productModel?.inCatalog?.price?.toDouble()
            // The analytics event fires before the request and only when the catalog price is
            // present.
            priceValue?.let {
                FacebookPixel.addedToCart(
                    storeModel?.title,
                    productModel,
                    currentCurrencyVal
                )
            }
            showLoadingDialog()
            if (countInCart > 0.0) {
                // Unit mode is "weight" when selectedPriceUnits matches LB, and "each" otherwise,
                // including when no unit is selected.
                val priceUnit = productDetailsModel?.selectedPriceUnits
                val productUnitType = if (PriceUnitType.findByValue(priceUnit) == PriceUnitType.LB) "weight" else "each"

                val options = hashMapOf<String, Any?>(
                    "params[token]" to LocalExpressPrefs.getAccessToken(),
                    "params[storeProductId]" to store_product_id,
                    "params[quantity]" to countInCart,
                    "params[unit_mode]" to productUnitType,
                    "params[force]" to 0
                )
                // Modifications are sent as a repeated array parameter and left out entirely when
                // none are selected.
                if (modificationItems.isNotEmpty()) options["params[modifications][]"] = modificationItems
                RetrofitConfig.subscribe(
                    LocalExpressApiServices.createAddProductToCartApiObservable(
                        options
                    ), { data: BaseResponse ->
                        dismissLoadingDialog()
                        // This error opens a two-button dialog, and its new-cart button resends
                        // the same request with force 1.
                        if (data.result == 0 && data.error.equals(
                                "product-from-another-store",
                                ignoreCase = true
                            )
                        ) {
                            val dialog = DialogUtils.createDialog(
                                R.layout.dialog_with_two_button, this
                            )!!

                            val titleTextView = dialog.findViewById<TextView>(R.id.titleTextView)
                            val messageTextView = dialog.findViewById<TextView>(R.id.messageTextView)
                            titleTextView.setBackgroundDrawable(
                                DynamicResources.createGradientDrawable(
                                    resources.getColor(
                                        R.color.app_base_color
                                    )
                                )
                            )
                            titleTextView.text = getString(R.string.start_new_cart)
                            messageTextView.text = getString(R.string.cart_already_contains)

                            val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
                            cancelButton.setOnClickListener {
                                dialog.dismiss()
                            }


                            val newCartButton = dialog.findViewById<Button>(R.id.newCartButton)
                            newCartButton.setOnClickListener {
                                showLoadingDialog()
                                // This request is the same as the first except for force 1. The
                                // cart is reloaded only when it returns result 1; any other result
                                // just closes the loading dialog.
                                val forcedOptions = hashMapOf<String, Any?>(
                                    "params[token]" to LocalExpressPrefs.getAccessToken(),
                                    "params[storeProductId]" to store_product_id,
                                    "params[quantity]" to countInCart,
                                    "params[unit_mode]" to productUnitType,
                                    "params[force]" to 1
                                )
                                if (modificationItems.isNotEmpty()) forcedOptions["params[modifications][]"] = modificationItems
                                RetrofitConfig.subscribe(
                                    LocalExpressApiServices.createAddProductToCartApiObservable(
                                        forcedOptions
                                    ), { data: BaseResponse ->
                                        dismissLoadingDialog()
                                        if (data.result != null && data.result == 1) {

                                            var cartInfo: CartInfo?
                                            RetrofitConfig.subscribe(
                                                LocalExpressApiServices.createGetCartApiObservable(
                                                    mutableMapOf("params[token]" to LocalExpressPrefs.getAccessToken())
                                                ), { data: BaseResponse ->
                                                    cartInfo =
                                                        gson.fromJson(
                                                            gson.toJson(data.data),
                                                            object : TypeToken<CartInfo?>() {}.type
                                                        )
                                                    // updateDataIfNeeded is empty here, so only the
                                                    // saved cart and the badge change before finishing.
                                                    updateDataIfNeeded(cartInfo)
                                                    LocalExpressPrefs.setCartInfo(cartInfo)
                                                    setupShopingBasketBadge()
                                                    finish()
                                                }, this
                                            )


                                        }
                                    }, this
                                )
                                // The choice dialog closes at once, while the loading dialog stays
                                // up until the forced request answers.
                                dialog.dismiss()
                            }

                            cancelButton.setBackgroundDrawable(
                                DynamicResources.getGradientDrawable(
                                    R.drawable.bg_button,
                                    this
                                )
                            )
                            newCartButton.setBackgroundDrawable(
                                DynamicResources.getGradientDrawable(
                                    R.drawable.bg_button,
                                    this
                                )
                            )


                        } else if (data.result != null && data.result == 0) {
                            // Other failures add nothing, and the user is told so.
                            Toast.makeText(this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show()
                        } else {
                            // Any result other than 0, including null, is treated as added: the
                            // cart is fetched and saved, and the screen closes.
                            var cartInfo: CartInfo?
                            RetrofitConfig.subscribe(
                                LocalExpressApiServices.createGetCartApiObservable(
                                    mutableMapOf("params[token]" to LocalExpressPrefs.getAccessToken())
                                ), { data: BaseResponse ->
                                    dismissLoadingDialog()
                                    cartInfo =
                                        gson.fromJson(
                                            gson.toJson(data.data),
                                            object : TypeToken<CartInfo?>() {}.type
                                        )
                                    LocalExpressPrefs.setCartInfo(cartInfo)
                                    setupShopingBasketBadge()
                                    finish()
                                }, this
                            )
                        }
                    }, this
                )
            } else {
                // Removal ignores the response content and always reloads the cart afterwards.
                RetrofitConfig.subscribe(
                    LocalExpressApiServices.createRemoveProductFromCartApiObservable(
                        mapOf(
                            "params[token]" to LocalExpressPrefs.getAccessToken(),
                            "params[storeProductId]" to store_product_id
                        )
                    ), { data: BaseResponse ->
                        dismissLoadingDialog()
                        var cartInfo: CartInfo?
                        RetrofitConfig.subscribe(
                            LocalExpressApiServices.createGetCartApiObservable(
                                mutableMapOf("params[token]" to LocalExpressPrefs.getAccessToken())
                            ), { data: BaseResponse ->
                                cartInfo =
                                    gson.fromJson(
                                        gson.toJson(data.data),
                                        object : TypeToken<CartInfo?>() {}.type
                                    )
                                LocalExpressPrefs.setCartInfo(cartInfo)
                                setupShopingBasketBadge()
                                finish()
                            },
                            this
                        )

                    }, this
                )
            }
        }
    }

    /**
     * Left empty. The forced new-cart path calls it before saving the cart.
     */
    override fun updateDataIfNeeded(cartInfo: CartInfo?) {

    }

}
