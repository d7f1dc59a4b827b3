package com.brimelor.pipi520x.vip

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// VIP 接口：请求体一律 application/x-www-form-urlencoded，Header 带 Origin / Referer。
private const val BROWSER_UA =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

/**
 * Each key and value is percent-encoded as UTF-8, and URLEncoder turns spaces into '+'; ("a","b
 * c"), ("k","1&2") gives "a=b+c&k=1%262", and no pairs gives an empty string.
 */
private fun encodeForm(vararg pairs: Pair<String, String>): String =
    pairs.joinToString("&") { (k, v) ->
        "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
    }

private fun siteBaseUrl(siteDomain: String): String =
    "https://www.${siteDomain.trim()}/"

/**
 * Same base without the trailing slash, used as the Origin header and as the prefix of the "/vips"
 * Referer.
 */
private fun originNoSlash(siteDomain: String): String =
    siteBaseUrl(siteDomain).trimEnd('/')

/** 证书与主机名校验沿用系统默认设置，不再安装信任所有证书的 TrustManager。 */
fun moKeeTrustAllSsl() {
}

/**
 * Returns null for bodies that do not look like JSON and on any parse error, so callers fall back
 * to their own "HTTP <code>" text. An object yields its top-level message, else data.message; an
 * array yields only the first element's message, and blank values count as absent.
 */
private fun extractWordPressErrorMessage(body: String): String? {
    val t = body.trim()
    if (!t.startsWith("{") && !t.startsWith("[")) return null
    return try {
        when {
            t.startsWith("{") -> {
                val o = JSONObject(t)
                o.optString("message").takeIf { it.isNotBlank() }
                    ?: o.optJSONObject("data")?.optString("message")?.takeIf { it.isNotBlank() }
            }
            else -> {
                val arr = JSONArray(t)
                if (arr.length() > 0) arr.optJSONObject(0)?.optString("message")?.takeIf { it.isNotBlank() }
                else null
            }
        }
    } catch (_: Exception) { null }
}

/**
 * Blocking network call, so callers run it inside withContext(Dispatchers.IO). A failed status
 * throws, which the order functions catch and turn into a BuyVipResult message.
 */
private fun httpPostForm(
    siteDomain: String,
    endpoint: String,
    formBody: String,
    token: String?,
    extraHeaders: Map<String, String> = emptyMap(),
): String {
    moKeeTrustAllSsl()
    val u = URL(siteBaseUrl(siteDomain) + endpoint)
    val conn = (u.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        connectTimeout = 25000
        readTimeout = 25000
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        setRequestProperty("Accept", "application/json, text/plain, */*")
        setRequestProperty("User-Agent", BROWSER_UA)
        val origin = originNoSlash(siteDomain)
        setRequestProperty("Origin", origin)
        setRequestProperty("Referer", "$origin/vips")
        // The bearer header is added only for a non-null, non-blank token; anonymous calls simply
        // omit it.
        if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
        // Applied after the defaults, so an extra header with the same name replaces the one set
        // above.
        extraHeaders.forEach { (k, v) -> setRequestProperty(k, v) }
    }
    conn.outputStream.use { it.write(formBody.toByteArray(Charsets.UTF_8)) }
    val code = conn.responseCode
    // For non-2xx responses the body is read from errorStream so the server's error JSON can still
    // be turned into a message.
    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
    val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    conn.disconnect()
    if (code !in 200..299) {
        // Server message capped at 500 characters, otherwise status plus the first 200 characters
        // of the raw body, e.g. "HTTP 403: <html>...".
        val msg = extractWordPressErrorMessage(text)?.trim()?.take(500) ?: "HTTP $code: ${text.take(200)}"
        throw Exception(msg)
    }
    return text
}

/** POST 无 body（用于 `getVipInfo` 等） */
private fun httpPostEmpty(siteDomain: String, endpoint: String): String {
    moKeeTrustAllSsl()
    val u = URL(siteBaseUrl(siteDomain) + endpoint)
    val conn = (u.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        connectTimeout = 25000
        readTimeout = 25000
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        setRequestProperty("Accept", "application/json, text/plain, */*")
        setRequestProperty("User-Agent", BROWSER_UA)
        val origin = originNoSlash(siteDomain)
        setRequestProperty("Origin", origin)
        setRequestProperty("Referer", "$origin/vips")
    }
    // Writing zero bytes still sends a POST with an empty body; unlike httpPostForm there is no
    // Authorization header, and the fallback error text carries only the status code.
    conn.outputStream.use { it.write(ByteArray(0)) }
    val code = conn.responseCode
    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
    val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    conn.disconnect()
    if (code !in 200..299) {
        val msg = extractWordPressErrorMessage(text)?.trim()?.take(500) ?: "HTTP $code"
        throw Exception(msg)
    }
    return text
}

/**
 * GET variant with no Origin or Content-Type, only the Referer; error handling matches the POST
 * helpers.
 */
private fun httpGet(siteDomain: String, endpoint: String): String {
    moKeeTrustAllSsl()
    val u = URL(siteBaseUrl(siteDomain) + endpoint)
    val conn = (u.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 25000
        readTimeout = 25000
        setRequestProperty("Accept", "application/json, text/plain, */*")
        setRequestProperty("User-Agent", BROWSER_UA)
        setRequestProperty("Referer", "${originNoSlash(siteDomain)}/vips")
    }
    val code = conn.responseCode
    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
    val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    conn.disconnect()
    if (code !in 200..299) {
        val msg = extractWordPressErrorMessage(text)?.trim()?.take(500) ?: "HTTP $code"
        throw Exception(msg)
    }
    return text
}

/** 对象形 `{ "data": { "1": { "price", "time", "name" }, … } }` */
private fun parseVipInfoDataObject(body: String): List<VipPackageItem> {
    val list = ArrayList<VipPackageItem>()
    val root = try {
        JSONObject(body)
    } catch (_: Exception) {
        return emptyList()
    }
    // Rows are visited in the JSONObject's key order, so the result order follows that map rather
    // than any sort.
    val data = root.optJSONObject("data") ?: return emptyList()
    val it = data.keys()
    while (it.hasNext()) {
        val k = it.next()
        val row = data.optJSONObject(k) ?: continue
        val priceD = when {
            // Rows without a price are skipped; a non-numeric price string becomes 0.0 and is
            // dropped by the check below. E.g. {"data":{"2":{"price":"30","time":90,"name":"Q"}}}
            // yields id 2, orderKey "vip2", price 30.0, time 90.
            !row.has("price") -> continue
            else -> when (val p = row.opt("price")) {
                is Number -> p.toDouble()
                else -> p.toString().toDoubleOrNull() ?: 0.0
            }
        }
        if (priceD <= 0) continue
        val idInt = k.toIntOrNull() ?: Regex("").replace(k, "").toIntOrNull() ?: 0
        // A numeric time of zero or less becomes null, while a string time is kept as parsed, so
        // "-5" stays -5 and "abc" becomes null.
        val timeVal: Int? = row.opt("time")?.let { t ->
            when (t) {
                is Number -> t.toDouble().toInt().takeIf { it > 0 }
                else -> t.toString().toIntOrNull()
            }
        }
        // The order key is the trimmed map key with "vip" in front, matching the fallback form
        // used for array rows.
        val orderKey = "vip${k.trim()}"
        list.add(
            VipPackageItem(
                id = idInt,
                orderKey = orderKey,
                name = row.optString("name", ""),
                price = priceD,
                time = timeVal,
                role = null,
            )
        )
    }
    return list
}

/**
 * Searches the five names at the root first, then the same names inside the data object, and skips
 * empty arrays so the search continues. For {"data":{"list":[...]}} the root "data" is an object,
 * not an array, so the nested "list" is found.
 */
private fun extractVipArray(root: JSONObject): JSONArray? {
    for (key in listOf("products", "data", "list", "vip_list", "items")) {
        val direct = root.optJSONArray(key)
        if (direct != null && direct.length() > 0) return direct
    }
    val dataObj = root.optJSONObject("data") ?: return null
    for (key in listOf("products", "data", "list", "vip_list", "items")) {
        val nested = dataObj.optJSONArray(key)
        if (nested != null && nested.length() > 0) return nested
    }
    return null
}

/**
 * The branch uses the trimmed text but parses the original body; any parse failure yields an empty
 * list rather than an exception.
 */
private fun parseVipArrayBody(body: String): List<VipPackageItem> {
    return try {
        val trimmed = body.trim()
        when {
            trimmed.startsWith("[") -> parseVipArrayItems(JSONArray(body))
            trimmed.startsWith("{") -> {
                val arr = extractVipArray(JSONObject(body)) ?: return emptyList()
                parseVipArrayItems(arr)
            }
            else -> emptyList()
        }
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * A numeric id is truncated to Int, a string id is parsed, and a missing or unparseable id becomes
 * 0.
 */
private fun parseVipArrayItems(arr: JSONArray): List<VipPackageItem> {
    val list = ArrayList<VipPackageItem>()
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val id = when (val v = o.opt("id")) {
            is Number -> v.toInt()
            null -> 0
            else -> v.toString().toIntOrNull() ?: 0
        }
        val priceD = when (val p = o.opt("price")) {
            is Number -> p.toDouble()
            null -> 0.0
            else -> p.toString().toDoubleOrNull() ?: 0.0
        }
        var orderKey = o.optString("order_key", "").trim()
        // The "vip<id>" fallback key is only built for a positive id; an item with neither key nor
        // id keeps an empty key and is filtered out below.
        if (orderKey.isEmpty() && id > 0) orderKey = "vip$id"
        // Prefers a positive "time", then a positive "days"; with neither the duration is null.
        val timeVal = o.optInt("time", -1).takeIf { it > 0 } ?: o.optInt("days", -1).takeIf { it > 0 }
        // Role comes from "type", else "role"; blank in both gives null.
        val roleVal = o.optString("type", "").ifBlank { o.optString("role", "") }.takeIf { it.isNotBlank() }
        list.add(
            VipPackageItem(
                id = id,
                orderKey = orderKey,
                name = o.optString("name", ""),
                price = priceD,
                time = timeVal,
                role = roleVal,
            ),
        )
    }
    // Only items with a positive price and a non-blank order key survive, e.g. {"id":0,"price":10}
    // is dropped for lack of a key.
    return list.filter { it.price > 0.0 && it.orderKey.isNotBlank() }
}

/**
 * The map-shaped getVipInfo parser is tried only when asked; if it finds nothing the same body is
 * reparsed as an array response.
 */
private fun parseVipListResponse(body: String, isVipInfo: Boolean): List<VipPackageItem> {
    return try {
        if (isVipInfo) {
            val fromInfo = parseVipInfoDataObject(body)
            if (fromInfo.isNotEmpty()) return fromInfo
        }
        parseVipArrayBody(body)
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * 列表接口依次尝试，取第一个非空结果：
 *  1) POST wp-json/b2/v1/getVipInfo
 *  2) GET getVipProducts → POST getVipProducts → POST getVipList → GET getVipList
 */
suspend fun fetchVipPackageList(siteDomain: String): List<VipPackageItem> = withContext(Dispatchers.IO) {
    // Lambdas defer each request, so later endpoints are contacted only when every earlier one
    // failed or returned nothing.
    val attempts: List<() -> List<VipPackageItem>> = listOf(
        { parseVipListResponse(httpPostEmpty(siteDomain, "wp-json/b2/v1/getVipInfo"), isVipInfo = true) },
        { parseVipListResponse(httpGet(siteDomain, "wp-json/b2/v1/getVipProducts"), isVipInfo = false) },
        { parseVipListResponse(httpPostEmpty(siteDomain, "wp-json/b2/v1/getVipProducts"), isVipInfo = false) },
        { parseVipListResponse(httpPostEmpty(siteDomain, "wp-json/b2/v1/getVipList"), isVipInfo = false) },
        { parseVipListResponse(httpGet(siteDomain, "wp-json/b2/v1/getVipList"), isVipInfo = false) },
    )
    // Network and parse errors are swallowed per attempt, so one failing endpoint just moves on to
    // the next.
    for (attempt in attempts) {
        try {
            val list = attempt()
            if (list.isNotEmpty()) return@withContext list
        } catch (_: Exception) { }
    }
    // All five attempts failed or were empty; callers cannot tell this from a site with no
    // packages.
    emptyList()
}

/**
 * First non-blank value among url, link and pay_url, in that order.
 */
private fun pickLinkFrom(o: JSONObject): String? {
    for (key in listOf("url", "link", "pay_url")) {
        o.optString(key, "").takeIf { it.isNotBlank() }?.let { return it }
    }
    return null
}

/**
 * Root link keys win over data's, and a root "qrcode" is used only when neither has a link.
 */
private fun pickLinkFromOrderJson(jo: JSONObject): String? =
    pickLinkFrom(jo) ?: jo.optJSONObject("data")?.let { pickLinkFrom(it) }
        ?: jo.optString("qrcode", "").takeIf { it.isNotBlank() }

/**
 * Checks the listed keys on the root, then on the data object, returning the first non-blank
 * string.
 */
private fun pickOrderIdFromOrderJson(jo: JSONObject): String? {
    for (key in listOf("", "order_id")) {
        jo.optString(key, "").takeIf { it.isNotBlank() }?.let { return it }
    }
    val d = jo.optJSONObject("data") ?: return null
    for (key in listOf("order_id", "")) {
        d.optString(key, "").takeIf { it.isNotBlank() }?.let { return it }
    }
    return null
}

/**
 * A non-JSON body becomes a failure whose message is its first 300 characters. Success needs only
 * a link; the order id may still be null.
 */
private fun parseBuildOrder(body: String): BuyVipResult {
    val root: JSONObject = try {
        JSONObject(body)
    } catch (_: Exception) {
        return BuyVipResult(false, null, null, body.take(300))
    }
    val linkStr = pickLinkFromOrderJson(root)
    val oid = pickOrderIdFromOrderJson(root)
    if (!linkStr.isNullOrEmpty()) {
        return BuyVipResult(true, linkStr, oid, null)
    }
    // "message" is preferred over "msg"; a response with neither gives a failure with an empty
    // message.
    val msg = root.optString("message", "").ifBlank { root.optString("msg", "") }
    return BuyVipResult(false, null, null, msg.ifBlank { "" })
}

/** buyVip 响应：根或 data 中的 `link` + `order_id` / `token` */
private fun parseBuyVip(body: String): BuyVipResult {
    val root: JSONObject = try {
        JSONObject(body)
    } catch (_: Exception) {
        return BuyVipResult(false, null, null, body.take(300))
    }
    // The link is looked up on the root, then in data. The order id checks order_id and token on
    // the root before data, so a root token beats data.order_id.
    val payUrl = pickStr(root, "link")
    if (!payUrl.isNullOrEmpty()) {
        val oid = pickStr(root, "order_id", "token")
        return BuyVipResult(true, payUrl, oid, null)
    }
    val msg = root.optString("message", "").ifBlank { root.optString("msg", "") }
    return BuyVipResult(false, null, null, msg.ifBlank { "" })
}

/**
 * Every key is tried on the object before any is tried on its data child; blank strings count as
 * missing.
 */
private fun pickStr(obj: JSONObject, vararg keys: String): String? {
    for (k in keys) {
        obj.optString(k, "").takeIf { it.isNotBlank() }?.let { return it }
    }
    val d = obj.optJSONObject("data") ?: return null
    for (k in keys) {
        d.optString(k, "").takeIf { it.isNotBlank() }?.let { return it }
    }
    return null
}

private fun parseCreateOrder(body: String): BuyVipResult {
    val root: JSONObject = try {
        JSONObject(body)
    } catch (_: Exception) {
        return BuyVipResult(false, null, null, body.take(300))
    }
    // The pay link is looked up as pay_url, link, url, root first. The order id below is read only
    // from order_id.
    val url = pickPayUrl(root)
    if (!url.isNullOrEmpty()) {
        val orderId = root.optString("order_id", "").takeIf { it.isNotBlank() }
            ?: root.optJSONObject("data")?.optString("order_id", "")?.takeIf { it.isNotBlank() }
        return BuyVipResult(true, url, orderId, null)
    }
    val msg = root.optString("message", "").ifBlank { root.optString("msg", "") }
    return BuyVipResult(false, null, null, msg.ifBlank { "" })
}

/**
 * Same root-then-data lookup as pickStr, with pay_url taking priority over link and url.
 */
private fun pickPayUrl(obj: JSONObject): String? {
    for (key in listOf("pay_url", "link", "url")) {
        obj.optString(key, "").takeIf { it.isNotBlank() }?.let { return it }
    }
    val d = obj.optJSONObject("data") ?: return null
    for (key in listOf("pay_url", "link", "url")) {
        d.optString(key, "").takeIf { it.isNotBlank() }?.let { return it }
    }
    return null
}

/**
 * 主路径：buildOrder（`order_price` 按价格格式化，`pay_type` 为 alipay 等）
 */
private suspend fun buildVipOrder(
    siteDomain: String,
    token: String?,
    pkg: VipPackageItem,
    payType: String,
): BuyVipResult = withContext(Dispatchers.IO) {
    // A package without an order key fails here with an empty message and no request, which lets
    // purchaseVipOrder fall through to the id-based endpoints.
    if (pkg.orderKey.isBlank()) return@withContext BuyVipResult(false, null, null, "")
    // Locale.US keeps a dot decimal separator whatever the device locale, so 9.9 becomes "9.90"
    // and 12.0 becomes "12.00".
    val priceBare = String.format(Locale.US, "%.2f", pkg.price)
    val origin = originNoSlash(siteDomain)
    val redirectUrl = origin + ""
    val body = encodeForm(
        "order_type" to "vip",
        "order_key" to pkg.orderKey,
        "order_price" to priceBare,
        "title" to pkg.name,
        "pay_type" to payType,
        "redirect_url" to redirectUrl,
    )
    // HTTP errors and network exceptions become a failed result carrying the exception message
    // instead of propagating.
    try {
        val raw = httpPostForm(siteDomain, "wp-json/b2/v1/buildOrder", body, token)
        parseBuildOrder(raw)
    } catch (e: Exception) {
        BuyVipResult(false, null, null, e.message)
    }
}

/** 备用：buyVip（pay_type 为 `wecatpay` 或 `alipay`） */
private suspend fun buyVipApi(
    siteDomain: String,
    token: String?,
    vipId: Int,
    payType: String,
): BuyVipResult = withContext(Dispatchers.IO) {
    val body = encodeForm(
        "pay_type" to payType,
        "vip_id" to vipId.toString(),
        "coupon_code" to "",
    )
    try {
        // The token is sent as a bearer header; any thrown error becomes the result's message.
        val raw = httpPostForm(siteDomain, "wp-json/b2/v1/buyVip", body, token)
        parseBuyVip(raw)
    } catch (e: Exception) {
        BuyVipResult(false, null, null, e.message)
    }
}

/** 备用：createOrder */
private suspend fun createVipOrderApi(
    siteDomain: String,
    token: String?,
    productId: Int,
    payment: String,
): BuyVipResult = withContext(Dispatchers.IO) {
    // The package id is sent as product_id, so packages parsed with id 0 still reach this endpoint
    // with "0".
    val body = encodeForm(
        "product_id" to productId.toString(),
        "type" to "vip",
        "payment" to payment,
    )
    try {
        val raw = httpPostForm(siteDomain, "wp-json/b2/v1/createOrder", body, token)
        parseCreateOrder(raw)
    } catch (e: Exception) {
        BuyVipResult(false, null, null, e.message)
    }
}

suspend fun purchaseVipOrder(
    siteDomain: String,
    token: String?,
    pkg: VipPackageItem,
    alipay: Boolean,
): BuyVipResult {
    // buildOrder and buyVip both receive this value, while createOrder gets the second mapping on
    // the next line.
    val payForBuild = if (alipay) "alipay" else "wecatpay"
    val payForBuyVip = if (alipay) "alipay" else "wechat"
    // Each fallback runs only when the previous step failed or produced no link, so the first step
    // with a link decides the result.
    var result = buildVipOrder(siteDomain, token, pkg, payForBuild)
    if (!result.ok || result.link.isNullOrEmpty()) {
        result = buyVipApi(siteDomain, token, pkg.id, payForBuild)
    }
    if (!result.ok || result.link.isNullOrEmpty()) {
        result = createVipOrderApi(siteDomain, token, pkg.id, payForBuyVip)
    }
    // Only the link is rewritten; ok, order id and message come from whichever step ran last.
    return result.copy(link = result.link?.let { normalizePayLink(it.trim()) })
}

/**
 * A link starting with "/" is treated as site-relative and prefixed with a fixed https host, e.g.
 * "/pay?id=1" becomes that host plus "/pay?id=1"; any other link is returned trimmed.
 */
fun normalizePayLink(link: String): String {
    val t = link.trim()
    return if (t.startsWith("/")) "https://cdn.example$t" else t
}

/**
 * 调用 payCheck 查询订单（`order_id=…`）：响应为纯文本 `success`，或 JSON 根 / data 中 status 为 success 时返回 true。
 */
fun tryPayCheckOrder(siteDomain: String, orderId: String): Boolean {
    // A blank order id returns false without a request. The call blocks and switches no
    // dispatcher, so callers must run it off the main thread.
    if (orderId.isBlank()) return false
    return try {
        moKeeTrustAllSsl()
        val u = URL(siteBaseUrl(siteDomain) + "wp-json/b2/v1/payCheck")
        val conn = (u.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // Uses 20-second timeouts instead of 25, and sends no Origin, Referer or Authorization
            // header.
            connectTimeout = 20000
            readTimeout = 20000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("Accept", "application/json, text/plain, */*")
            setRequestProperty("User-Agent", BROWSER_UA)
        }
        val body = encodeForm("order_id" to orderId.trim())
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }.trim()
        conn.disconnect()
        // A non-2xx status counts as unpaid, whatever the body says.
        if (code !in 200..299) return false
        // A trimmed plain-text "success" in any letter case counts as paid.
        if (text.equals("success", ignoreCase = true)) return true
        if (text.startsWith("{")) {
            val o = JSONObject(text)
            if (o.optString("status", "").equals("success", ignoreCase = true)) return true
            // Otherwise a JSON status of "success" on the root or in data counts as paid.
            o.optJSONObject("data")?.takeIf { it.optString("status", "").equals("success", ignoreCase = true) }?.let { return true }
        }
        false
    } catch (_: Exception) {
        false
    }
}
