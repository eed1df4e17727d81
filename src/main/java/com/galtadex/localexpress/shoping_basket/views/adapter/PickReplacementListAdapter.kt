/*
 * Shows the stored cart's non-free products as rows under one group headed by the store title, and
 * lets the user set each product's replacement type or see the replacement already chosen. No
 * product data is kept here: every count, child lookup and row binding re-reads
 * LocalExpressPrefs.getCartInfo() and filters out free items, so positions agree across
 * getChildrenCount, getChild and getChildView. A row shows the product's type label or its chosen
 * replacement, and that replacement comes from the hosting activity's readyChooseReplacements
 * cache or from a recognize-products request whose result is cached before the list is refreshed.
 * Tapping the type area opens a dialog. Picking a replacement hands off to
 * ChooseReplacementActivity, and any other choice is written to the cart and sent to the server.
 * The branches that cast context need it to be a PickReplacementActivity that is also a
 * FragmentActivity and a BaseActivity.
 */
package com.galtadex.localexpress.shoping_basket.views.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Paint
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseExpandableListAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galtadex.localexpress.R
import com.galtadex.localexpress.base.model.BaseResponse
import com.galtadex.localexpress.base.net.config.LocalExpressApiServices
import com.galtadex.localexpress.base.net.config.RetrofitConfig
import com.galtadex.localexpress.base.utils.Helper
import com.galtadex.localexpress.base.utils.LocalExpressPrefs
import com.galtadex.localexpress.base.utils.toLocalizedUnit
import com.galtadex.localexpress.base.views.activity.BaseActivity
import com.galtadex.localexpress.shoping_basket.model.ChooseReplacementModel
import com.galtadex.localexpress.shoping_basket.views.activity.ChooseReplacementActivity
import com.galtadex.localexpress.shoping_basket.views.activity.PickReplacementActivity
import com.galtadex.localexpress.stores.model.DiscountType
import com.galtadex.localexpress.stores.model.RecognizeProductModel

/**
 * The order of replaceTypeList decides both the default label, which is its first entry, and the
 * order of entries in the dialog.
 */
class PickReplacementListAdapter(val context: Context, private val replaceTypeList: ArrayList<String>?) : BaseExpandableListAdapter() {

    /**
     * Used only to turn the untyped recognizedAs value into a typed list by writing it out as JSON
     * and parsing it back.
     */
    val gson: Gson = Gson()
    /**
     * Put in front of every price shown. It stays "$" unless a caller assigns another symbol
     * before the rows are bound.
     */
    var currentCurrency = "$"
    /**
     * Note text typed in each row, keyed by product id, so a note survives row recycling. A
     * missing model files its note under the null key.
     */
    var noteMap = HashMap<String?, String>()
    private var mLayoutInflater : LayoutInflater? = LayoutInflater.from(context)

    /**
     * There is only one group, so groupPosition is ignored. Without a cart the group is an empty
     * string.
     */
    override fun getGroup(groupPosition: Int): Any {
        return LocalExpressPrefs.getCartInfo()?.storeTitle ?: ""
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: mLayoutInflater?.inflate(R.layout.item_group_orders_list, parent, false)


        val priceTextView = view?.findViewById<TextView>(R.id.groupPriceTextView)
        val titleTextView = view?.findViewById<TextView>(R.id.groupTitleTextView)

        titleTextView?.text = LocalExpressPrefs.getCartInfo()?.storeTitle
        // The count is the size of the whole temporaryProducts list. The second argument is
        // many_items only when there is more than one product, e.g. 3 products give "3" and
        // many_items, while 1 gives "1" and "".
        priceTextView?.text = context.resources.getString(R.string.items_tx,
            LocalExpressPrefs.getCartInfo()?.temporaryProducts?.size.toString(),
            if ((LocalExpressPrefs.getCartInfo()?.temporaryProducts?.size ?: 0) > 1)
                context.getString(R.string.many_items) else ""
        )

        return view!!
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        // childPosition indexes the non-free products, as in getChildrenCount.
        return LocalExpressPrefs.getCartInfo()?.temporaryProducts?.filter { it?.isFree == false }?.getOrNull(childPosition)
    }

    /**
     * Ids are plain positions, and hasStableIds reports false, so the list does not rely on them.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: mLayoutInflater?.inflate(R.layout.item_child_replace_list, parent, false)
        val imageView = view?.findViewById<ImageView>(R.id.imageView)
        val rightArrowImageView = view?.findViewById<ImageView>(R.id.rightArrowImageView)
        val titleTextView = view?.findViewById<TextView>(R.id.titleTextView)
        val eachPriceTextView = view?.findViewById<TextView>(R.id.eachPriceTextView)
        val eachPriceOldTextView = view?.findViewById<TextView>(R.id.eachPriceOldTextView)
        val eachUnitTextView = view?.findViewById<TextView>(R.id.eachUnitTextView)
        val replaceOptionLayout = view?.findViewById<LinearLayout>(R.id.replaceOptionLayout)
        val replaceOptionTextView = view?.findViewById<TextView>(R.id.replaceOptionTextView)
        val replaceItemLayout = view?.findViewById<LinearLayout>(R.id.replaceItemLayout)
        val replaceItemImageView = view?.findViewById<ImageView>(R.id.replaceItemImageView)
        val replaceItemTitleTextView = view?.findViewById<TextView>(R.id.replaceItemTitleTextView)
        val addNoteEdittext = view?.findViewById<EditText>(R.id.addNoteEdittext)
        val textViewReplacementMessage = view?.findViewById<View>(R.id.text_view_replacement_message)

        // This is the same filtered lookup as getChild. A position past the end gives null, and
        // every model field read below is then null.
        val model = LocalExpressPrefs.getCartInfo()?.temporaryProducts?.filter { it?.isFree == false }?.getOrNull(childPosition)

        // A recycled row drops the tags and the note watcher of the product it showed before, and
        // shows this product's note.
        if (view?.getTag(R.id.replaceOptionLayout) != model?.id) {
            replaceOptionTextView?.tag = null
            replaceOptionLayout?.tag = null
        }
        view?.setTag(R.id.replaceOptionLayout, model?.id)
        (addNoteEdittext?.getTag(R.id.addNoteEdittext) as? TextWatcher)?.let { addNoteEdittext.removeTextChangedListener(it) }
        addNoteEdittext?.setText(noteMap[model?.id])
        val noteWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Stores the whole current text on every change, under the id captured when the
                // row was bound.
                noteMap[model?.id] = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        }
        addNoteEdittext?.addTextChangedListener(noteWatcher)
        addNoteEdittext?.setTag(R.id.addNoteEdittext, noteWatcher)

        // There are three cases: a replacement model is already attached; there is no
        // replacementId, so only a type label is shown; or there is a replacementId with no model
        // yet, which must be resolved from the cache or fetched.
        if (model?.chooseReplacementModel == null) {
            if (model?.replacementId.isNullOrEmpty()) {
                replaceOptionTextView?.visibility = View.VISIBLE
                replaceItemLayout?.visibility = View.GONE

                // The default label needs replaceTypeList to have a first entry. A key outside the
                // three known ones is shown with underscores turned into spaces and its first
                // letter capitalized, e.g. "some_type" becomes "Some type".
                if(replaceOptionTextView?.tag == null && model?.replacementType == null) {
                    replaceOptionTextView?.text = when(replaceTypeList?.get(0)){
                        "dont_replace" -> context.getString(R.string.dont_replace)
                        "picked_replacement" -> context.getString(R.string.pick_replacement)
                        "best_match" -> context.getString(R.string.best_match)
                        else -> replaceTypeList?.get(0)?.replace("_", " ")?.capitalize()
                    }
                    replaceOptionTextView?.tag = replaceTypeList?.get(0)
                } else {
                    // A qualifying discount forces the "don't replace" label, whatever type is
                    // stored on the product or the row.
                    if (isDiscountApplied(model)){
                        replaceOptionTextView?.text = context.getString(R.string.dont_replace)
                    } else {
                        // The row's own tag, which holds the key last chosen in the dialog, takes
                        // precedence over the type stored on the product.
                        when (((replaceOptionTextView?.tag ?: model?.replacementType) as String?)?.toLowerCase()){
                            "dont_replace" -> replaceOptionTextView?.text = context.getString(R.string.dont_replace)
                            "best_match" -> replaceOptionTextView?.text = context.getString(R.string.best_match)
                            "picked_replacement" -> replaceOptionTextView?.text = context.getString(R.string.pick_replacement)
                            else -> replaceOptionTextView?.text = ((replaceOptionTextView?.tag ?: model?.replacementType) as String?)?.replace("_", " ")?.capitalize()
                        }
                    }
                }
            } else {
                // The cache is keyed by replacementId and filled by the fetch below, so the second
                // binding after a fetch takes this branch.
                val replacementModel = (context as PickReplacementActivity).readyChooseReplacements[model?.replacementId]
                if (replacementModel != null) {
                    // model is the stored cart's own entry, so this stores the replacement there.
                    model?.chooseReplacementModel = replacementModel
                } else {
                    // Asks for at most one catalog product matching the replacement id. On
                    // success, the first result becomes a ChooseReplacementModel in the activity
                    // cache, and notifyDataSetChanged re-binds the row so the cached branch
                    // attaches it.
                    RetrofitConfig.subscribe(
                        LocalExpressApiServices.Factory.createRecognizeProductsApiObservable(mutableMapOf(
                            "params[storeId]" to LocalExpressPrefs.getCartInfo()?.storeId,
                            "params[storeProductId]" to model?.replacementId,
                            "params[onlyFromCatalog]" to 1,
                            "params[confines][page]" to 1,
                            "params[confines][perPage]" to 1,
                            "params[withSettings]" to 1,
                        ).apply {
                            if(!LocalExpressPrefs.getAccessToken().isNullOrEmpty()) {
                                // return@apply leaves the map without a token if the token turns
                                // null between the check and the read.
                                put("params[token]", LocalExpressPrefs.getAccessToken() ?: return@apply)
                            }
                        }),
                        { response: BaseResponse ->
                            val recognizedProducts: List<RecognizeProductModel>? = gson.fromJson<List<RecognizeProductModel>>(
                                gson.toJson(response.data["recognizedAs"]),
                                object : TypeToken<List<RecognizeProductModel?>?>() {}.type
                            )
                            // An empty or missing recognizedAs list leaves the cache unchanged, so
                            // the row keeps an empty title.
                            if(!recognizedProducts.isNullOrEmpty()) {
                                val first = recognizedProducts[0]
                                val chooseReplacementModel = ChooseReplacementModel(first.title, 1,
                                    first.id, image = first.image)
                                model?.replacementId?.let {
                                    (context as PickReplacementActivity).readyChooseReplacements[it] = chooseReplacementModel
                                    notifyDataSetChanged()
                                }
                            }
                        },
                        context as Activity)
                }

                // The replacement layout is shown even while the fetch is pending. Until it
                // completes, the title falls back to an empty name.
                replaceOptionTextView?.visibility = View.GONE
                replaceItemLayout?.visibility = View.VISIBLE

                if (model?.chooseReplacementModel?.image.isNullOrEmpty().not()){
                    Glide.with(context as FragmentActivity).load(Helper.getUrlWithHeaders(model?.chooseReplacementModel?.image)).placeholder(
                        R.drawable.ic_empty_image).error(R.drawable.ic_empty_image).fallback(R.drawable.ic_empty_image).into(replaceItemImageView!!)
                }
                replaceItemTitleTextView?.text = context.getString(R.string.selected_as_replacement, model?.chooseReplacementModel?.title ?: "")
            }
        } else {
            replaceOptionTextView?.visibility = View.GONE
            replaceItemLayout?.visibility = View.VISIBLE

            if (model.chooseReplacementModel?.image.isNullOrEmpty().not()){
                Glide.with(context).load(Helper.getUrlWithHeaders(model.chooseReplacementModel!!.image!!)).placeholder(
                    R.drawable.ic_empty_image).error(R.drawable.ic_empty_image).fallback(R.drawable.ic_empty_image).into(replaceItemImageView!!)
            }
            replaceItemTitleTextView?.text = context.getString(R.string.selected_as_replacement, model.chooseReplacementModel?.title)
        }

        replaceOptionLayout?.setOnClickListener {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.replacement_type))

            // The layout tag holds the index of the entry last chosen in this row, and it is
            // cleared when the view is rebound to a different product. With no tag, the first
            // entry is preselected.
            var selectedItem = if(replaceOptionLayout.tag == null) 0 else replaceOptionLayout.tag as Int

            val replacementTypeList = ArrayList<String>()
            // The type key of each shown entry, at the same position.
            val replacementTypeKeys = ArrayList<String>()
            fun addType(key: String, label: Int) {
                replacementTypeKeys.add(key)
                replacementTypeList.add(context.getString(label))
            }

            // Entries follow the order of replaceTypeList, and unknown keys are dropped. For
            // example, with [best_match, picked_replacement, dont_replace] and
            // hasPossibleReplacement false, the dialog lists Best match and Don't replace. With a
            // qualifying discount, only Don't replace remains.
            replaceTypeList?.forEach { replaceType ->
                if (isDiscountApplied(model)){
                    if(replaceType.equals("dont_replace", true))
                        addType(replaceType, R.string.dont_replace)
                } else {
                    if(replaceType.equals("picked_replacement", true) && model?.hasPossibleReplacement == true)
                        addType(replaceType, R.string.pick_replacement)

                    if(replaceType.equals("dont_replace", true))
                        addType(replaceType, R.string.dont_replace)

                    if(replaceType.equals("best_match", true))
                        addType(replaceType, R.string.best_match)
                }
            }

            // which is the position of the tapped entry in the displayed list, and so of its key in
            // replacementTypeKeys.
            builder.setSingleChoiceItems(ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, replacementTypeList), selectedItem) { dialog, which ->
                if (replacementTypeKeys[which].equals("picked_replacement", true)) {
                    val intent = Intent(context, ChooseReplacementActivity::class.java)
                    intent.putExtra("data", model)
                    intent.putExtra("choosed", model?.chooseReplacementModel)
                    (context as PickReplacementActivity).startActivityForResult(intent, 1)
                } else {
                    // The product loses any chosen replacement and takes the new type key. Saving
                    // the freshly read cart works because model is that cart's own entry.
                    model?.chooseReplacementModel = null
                    model?.replacementId = null
                    model?.replacementType = replacementTypeKeys[which]
                    LocalExpressPrefs.setCartInfo(LocalExpressPrefs.getCartInfo())
                    // The index preselects this entry next time, and the key in the text view's
                    // tag drives the label on rebinding.
                    replaceOptionLayout.tag = which
                    replaceOptionTextView?.text = replacementTypeList[which]
                    replaceOptionTextView?.setTag(replacementTypeKeys[which])
                    notifyDataSetChanged()

                    // Unlike the fetch above, the token is sent even when it is null.
                    val params = mapOf<String, Any?>(
                        "params[token]" to LocalExpressPrefs.getAccessToken(),
                        "params[storeId]" to LocalExpressPrefs.getCartInfo()?.storeId,
                        "params[storeProductId]" to model?.id,
                        "params[replacementType]" to replacementTypeKeys[which]
                    )

                    // The success handler is empty because the local state was already updated
                    // before the request.
                    RetrofitConfig.subscribe(
                        LocalExpressApiServices.Factory.createSetPossibleReplacementTypes(params),
                        {},
                        context as BaseActivity)
                }
                dialog.dismiss()
            }

            builder.setPositiveButton(context.getString(R.string.close_text)) { dialog, _ ->
                dialog.dismiss()
            }

            val dialog: AlertDialog = builder.create()
            dialog.show()
        }

        // The product image is loaded only when a URL is present.
        if (model?.productImage.isNullOrEmpty().not()){
            Glide.with(context).load(Helper.getUrlWithHeaders(model?.productImage)).into(imageView!!)
        }
        titleTextView?.text = model?.productTitle

        // A sale price wins over the regular price. For example, salePrice null and price "4.99"
        // gives currentCurrency with "4.99".
        eachPriceTextView?.text = context.resources.getString(R.string.price_value_tx, currentCurrency, model?.salePrice ?: model?.price ?: "")

        eachUnitTextView?.text = " / ${model?.priceUnits.toLocalizedUnit(context)}"
        rightArrowImageView?.imageTintList = ColorStateList.valueOf(context.resources.getColor(R.color.app_base_color))


        // The strikethrough flag is ORed into the existing paint flags, so other flags are kept.
        if(model?.isSalePriceDefined == true) {
            eachPriceOldTextView?.visibility = View.VISIBLE
            eachPriceOldTextView?.paintFlags?.let { eachPriceOldTextView.paintFlags = it or Paint.STRIKE_THRU_TEXT_FLAG }
            eachPriceOldTextView?.text = model.price
        } else {
            eachPriceOldTextView?.visibility = View.GONE
        }

        return view!!
    }

    /**
     * Re-binding reads the cart again, so a caller uses this after changing the stored cart.
     */
    fun updateData() {
        notifyDataSetChanged()
    }

    /**
     * Rows are not selectable, so interaction goes only through the replacement-type click
     * listener.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return false
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Without a cart there are no rows.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return LocalExpressPrefs.getCartInfo()?.temporaryProducts?.filter { it?.isFree == false }?.size ?: 0
    }

    override fun getGroupCount(): Int {
        return 1
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    /**
     * True only for ONE_FREE or QUANTITY discounts where the quantity in the cart reaches
     * minAmount, which defaults to 3 when absent or not numeric. For example, with QUANTITY,
     * minAmount "2" and quantity 2 it is true; with no minAmount and quantity 2 it is false
     * because 2 < 3.
     */
    private fun isDiscountApplied(item : RecognizeProductModel?) : Boolean {
        if (item?.discount?.type == DiscountType.ONE_FREE.name || item?.discount?.type == DiscountType.QUANTITY.name){
            return (item?.quantityInCart?.toDouble() ?: 0.0) >=
                    (item?.discount?.settings?.minAmount?.toDoubleOrNull() ?: 3.0)
        }
        return false
    }
}
