// Stand-in for the shop's backend, a server that can't be had: answers the app's actions from data.json beside it; carts live in memory.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * GET /api?action=...&applicationKey=...&params[...]=... answers {result, error, errors, data};
 * data is always an object. State (carts per token) is per instance, loaded fresh on start().
 */
class BackendServer(port: Int = 0, private val dataFile: File = File("stubs/backend/data.json")) {
    private val requestedPort = port
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var data = JsonObject()
    private val carts = HashMap<String, Cart>()

    var port: Int = port
        private set
    val url: String get() = "http://127.0.0.1:$port/"

    private class Line(val productId: String, var quantity: Double, var mods: List<String>, var unitMode: String?) {
        var replacementType: String? = null
        var replacementId: String? = null
    }

    private class Cart(var storeId: String? = null, val lines: MutableList<Line> = mutableListOf())

    private class Fail(val code: String) : Exception(code)

    /** Query values of params[a][b]: p("a.b"); params[modifications][] is p("modifications."). */
    private class Req(val q: Map<String, List<String>>) {
        fun all(k: String) = q["params[" + k.replace(".", "][") + "]"] ?: emptyList()
        fun p(k: String) = all(k).firstOrNull()?.takeIf { it.isNotEmpty() }
        fun dbl(k: String) = p(k)?.toDoubleOrNull()
        fun int(k: String) = dbl(k)?.toInt()
    }

    fun start(): BackendServer {
        data = JsonParser.parseString(dataFile.readText()).asJsonObject
        carts.clear()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0).apply {
            createContext("/") { handle(it) }
            start()
            this@BackendServer.port = address.port
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val found = ex.requestURI.path == "/api"
        val answer = try {
            if (!found) throw Fail("not-found")
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.map {
                val i = it.indexOf('=').let { i -> if (i < 0) it.length else i }
                decode(it.substring(0, i)) to decode(it.substring(minOf(i + 1, it.length)))
            }.groupBy({ it.first }, { it.second })
            obj("result" to 1, "error" to null, "errors" to null, "data" to act(q["action"]?.firstOrNull(), Req(q)))
        } catch (e: Exception) {
            if (e !is Fail) e.printStackTrace()
            val code = (e as? Fail)?.code ?: "bad-request"
            obj("result" to 0, "error" to code, "errors" to listOf(code), "data" to JsonObject())
        }
        val bytes = gson.toJson(answer).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (found) 200 else 404, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun act(action: String?, r: Req): JsonObject = when (action) {
        "get-partner-settings" -> partner(r).obj("settings").deepCopy()
        "get-partner-socials" -> partner(r).obj("socials").deepCopy()
        "get-profile" -> user(r).let { u ->
            if (r.p("userId") != null && r.p("userId") != u.str("userId")) throw Fail("user-not-defined")
            u.obj("profile").deepCopy()
        }
        "get-stores" -> {
            val list = data.list("stores").filter { r.p("partnerId") == null || it.obj("info").obj("partner").str("id") == r.p("partnerId") }
            obj("stores" to page(r, list).map { storeView(it, r) }, "total" to list.size)
        }
        "get-store" -> obj("store" to storeView(store(r), r))
        "get-store-settings" -> store(r).obj("settings").deepCopy()
        "get-store-banners" -> obj("top" to store(r).get("banners"))
        "get-departments" -> departments(r)
        "get-store-widgets" -> {
            val ids = storeProducts(store(r)).filter { inMode(it, r.p("mode")) }.map { it.str("id") }
            val widgets = store(r).list("widgets").filter { w -> w.strs("productIds").any { it in ids } }
                .map { w -> w.deepCopy().apply { remove("productIds") } }
            obj("topList" to widgets.filter { it.str("position") == "top" }, "bottomList" to widgets.filter { it.str("position") == "bottom" })
        }
        "get-suggested-products" -> store(r).let { s ->
            listed(r, byIds(s, s.obj("suggested").strs("productIds"))).apply { addProperty("title", s.obj("suggested").str("title")) }
        }
        "get-widget-products" -> store(r).let { s ->
            val widget = s.list("widgets").find { it.str("id") == r.p("widgetId") } ?: throw Fail("widget-not-found")
            listed(r, byIds(s, widget.strs("productIds")))
        }
        "get-department-products" -> {
            if (data.list("departments").none { it.str("id") == r.p("departmentId") }) throw Fail("department-not-found")
            listed(r, storeProducts(store(r)).filter { it.str("departmentId") == r.p("departmentId") })
        }
        "recognize-products" -> {
            val id = r.p("storeProductId")
            val pool = if (r.p("storeId") == null) data.list("products") else storeProducts(store(r))
            listed(r, pool.filter { id == null || it.str("id") == id || it.objOrNull("inCatalog")?.str("id") == id }, "recognizedAs")
        }
        "add-product-to-cart" -> obj("cart" to addToCart(r))
        "remove-product-from-cart" -> userCart(r).let { c ->
            val id = productId(r)
            c.lines.removeAll { it.productId == id }
            if (c.lines.isEmpty()) c.storeId = null
            obj("cart" to cartView(c))
        }
        "get-cart" -> cartView(userCart(r))
        "set-possible-replacement-types" -> userCart(r).let { c ->
            val id = productId(r)
            val line = c.lines.find { it.productId == id } ?: throw Fail("product-not-in-cart")
            val type = r.p("replacementType")
            if (type !in listOf("dont_replace", "best_match", "picked_replacement")) throw Fail("wrong-replacement-type")
            if (type == "picked_replacement" && product(line.productId).get("hasPossibleReplacement")?.asBoolean != true)
                throw Fail("replacement-not-allowed")
            line.replacementType = type
            if (type != "picked_replacement") line.replacementId = null
            r.p("replacementId")?.let { line.replacementId = product(it).str("id") }
            obj("cart" to cartView(c))
        }
        "can-cart-switch-to-mode" -> {
            val mode = r.p("mode") ?: throw Fail("wrong-mode")
            val bad = r.p("token")?.let { carts[it] }?.lines?.filter { !inMode(product(it.productId), mode) } ?: emptyList()
            obj("canSwitch" to if (bad.isEmpty()) 1 else 0, "unsupportedProducts" to bad.map { lineView(it) })
        }
        else -> throw Fail("unknown-action")
    }

    private fun addToCart(r: Req): JsonObject {
        val cart = userCart(r)
        val prod = product(r.p("storeProductId"))
        val id = prod.str("id")!!
        val quantity = r.dbl("quantity") ?: throw Fail("wrong-quantity")
        val storeId = prod.str("storeId")
        if (cart.lines.isNotEmpty() && cart.storeId != storeId) {
            if (r.p("force") != "1") throw Fail("product-from-another-store")
            cart.lines.clear()
        }
        val mods = r.all("modifications.")
        val known = prod.objOrNull("inCatalog")?.list("modifications")?.flatMap { m -> m.list("items").map { it.str("id") } } ?: emptyList()
        if (mods.any { it !in known }) throw Fail("modification-not-found")
        val line = cart.lines.find { it.productId == id }
        when {
            quantity <= 0.0 -> cart.lines.removeAll { it.productId == id }
            line == null -> cart.lines += Line(id, quantity, mods, r.p("unit_mode"))
            else -> {
                line.quantity = quantity
                if (mods.isNotEmpty()) line.mods = mods
                r.p("unit_mode")?.let { line.unitMode = it }
            }
        }
        cart.storeId = if (cart.lines.isEmpty()) null else storeId
        return cartView(cart)
    }

    private fun departments(r: Req): JsonObject {
        val products = storeProducts(store(r)).filter { inMode(it, r.p("mode")) }
        var list = data.list("departments").map { d ->
            d.deepCopy().apply { addProperty("productsQuantity", products.count { it.str("departmentId") == d.str("id") }) }
        }.filter { it.get("productsQuantity").asInt > 0 }
        r.p("sort.0.column")?.let { column ->
            list = list.sortedWith { a, b ->
                val x = a.str(column)
                val y = b.str(column)
                val nx = x?.toDoubleOrNull()
                val ny = y?.toDoubleOrNull()
                if (nx != null && ny != null) nx.compareTo(ny) else compareValues(x, y)
            }
            if (r.p("sort.0.direction").equals("desc", true)) list = list.reversed()
        }
        return obj("departments" to page(r, list), "total" to list.size)
    }

    /** Products of one list, kept to the asked mode, paged, with the requester's cart counts. */
    private fun listed(r: Req, all: List<JsonObject>, key: String = "products"): JsonObject {
        val list = all.filter { inMode(it, r.p("mode")) }
        val cart = r.p("token")?.let { carts[it] }
        return obj(key to page(r, list).map { p ->
            withQuantity(p, cart?.lines?.filter { it.productId == p.str("id") }?.sumOf { it.quantity } ?: 0.0)
        }, "total" to list.size)
    }

    private fun <T> page(r: Req, list: List<T>): List<T> {
        val perPage = r.int("confines.perPage")?.takeIf { it > 0 } ?: return list
        return list.drop((maxOf(1, r.int("confines.page") ?: 1) - 1) * perPage).take(perPage)
    }

    private fun withQuantity(product: JsonObject, quantity: Double) = product.deepCopy().also { p ->
        listOfNotNull(p, p.objOrNull("inCatalog")).forEach {
            it.add("quantityInCart", if (quantity % 1.0 == 0.0) JsonPrimitive(quantity.toLong()) else JsonPrimitive(quantity))
            it.addProperty("quantityFullInCart", quantity)
            if (!it.has("realSalePrice")) it.add("realSalePrice", it.get("price"))
        }
    }

    private fun lineView(line: Line): JsonObject {
        val p = product(line.productId)
        return withQuantity(p, line.quantity).apply {
            addProperty("productTitle", p.str("title"))
            addProperty("productImage", p.str("image"))
            addProperty("isFree", p.get("isFree")?.asBoolean ?: false)
            addProperty("hasPossibleReplacement", p.get("hasPossibleReplacement")?.asBoolean ?: false)
            addProperty("replacementType", line.replacementType)
            addProperty("replacementId", line.replacementId)
            add("selectedModifications", gson.toJsonTree(line.mods))
            line.unitMode?.let { addProperty("selectedPriceUnits", if (it == "weight") "lb" else "each") }
        }
    }

    /** Total: sale or regular unit price plus chosen modifications; ONE_FREE makes every minAmount-th unit free, QUANTITY gives its price from minAmount on. */
    private fun cartView(c: Cart): JsonObject {
        var total = 0.0
        c.lines.forEach { line ->
            val p = product(line.productId)
            val modPrice = p.objOrNull("inCatalog")?.list("modifications")?.flatMap { it.list("items") }
                ?.filter { it.str("id") in line.mods }?.sumOf { it.get("price").asDouble } ?: 0.0
            var unit = (if (p.get("isSalePriceDefined")?.asBoolean == true) p.str("realSalePrice") else null)
                ?: p.objOrNull("inCatalog")?.str("price") ?: p.str("price")
            var paid = line.quantity
            val discount = p.objOrNull("discount")
            val min = discount?.objOrNull("settings")?.str("minAmount")?.toDoubleOrNull() ?: 3.0
            if (discount?.str("type") == "ONE_FREE") paid -= floor(line.quantity / min)
            if (discount?.str("type") == "QUANTITY" && line.quantity >= min) unit = discount?.objOrNull("settings")?.str("price") ?: unit
            total += ((unit?.toDoubleOrNull() ?: 0.0) + modPrice) * paid
        }
        val title = data.list("stores").find { it.obj("info").str("id") == c.storeId }?.obj("info")?.str("title")
        return obj("storeId" to c.storeId, "storeTitle" to title, "total" to Math.round(total * 100) / 100.0,
            "temporaryProducts" to c.lines.map { lineView(it) })
    }

    private fun storeView(s: JsonObject, r: Req) = s.obj("info").deepCopy().apply {
        val lat = r.dbl("latitude")
        val lng = r.dbl("longitude")
        add("distance", gson.toJsonTree(if (lat != null && lng != null) km(lat, lng, s.get("lat").asDouble, s.get("lng").asDouble) else null))
    }

    /** Haversine distance in km, one decimal. */
    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val h = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lng2 - lng1) / 2).pow(2)
        return Math.round(2 * 6371.0 * asin(sqrt(h)) * 10) / 10.0
    }

    private fun partner(r: Req) = data.obj("partners").objOrNull(r.p("partnerId") ?: "") ?: throw Fail("partner-not-found")
    private fun user(r: Req) = data.list("users").find { it.str("token") == r.p("token") } ?: throw Fail("user-not-defined")
    private fun userCart(r: Req) = carts.getOrPut(user(r).str("token")!!) { Cart() }
    private fun store(r: Req) = data.list("stores").find { it.obj("info").str("id") == r.p("storeId") } ?: throw Fail("store-not-found")
    private fun storeProducts(s: JsonObject) = data.list("products").filter { it.str("storeId") == s.obj("info").str("id") }
    private fun byIds(s: JsonObject, ids: List<String>) = ids.mapNotNull { id -> storeProducts(s).find { it.str("id") == id } }
    /** A product by its store product id or its catalog (inCatalog) id; cart lines keep the store product id. */
    private fun product(id: String?) = data.list("products").find { it.str("id") == id || it.objOrNull("inCatalog")?.str("id") == id }
        ?: throw Fail("product-not-found")
    private fun productId(r: Req) = product(r.p("storeProductId")).str("id")
    private fun inMode(p: JsonObject, mode: String?) = mode == null || mode in p.strs("modes")

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.obj(k: String): JsonObject = getAsJsonObject(k)
    private fun JsonObject.objOrNull(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
    private fun JsonObject.list(k: String): List<JsonObject> = (get(k) as? JsonArray)?.map { it.asJsonObject } ?: emptyList()
    private fun JsonObject.strs(k: String): List<String> = (get(k) as? JsonArray)?.map { it.asString } ?: emptyList()
    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> add(k, gson.toJsonTree(v)) } }
}

/** Runs the stand-in on the port in args[0] (default 8080) until killed. */
fun main(args: Array<String>) {
    val server = BackendServer(args.getOrNull(0)?.toInt() ?: 8080).start()
    println(server.url)
    Thread.currentThread().join()
}
