// Stand-in for the VIP site behind VipPurchaseApi, a billing service that can't be had here; for tests only.
// It sells the packages a test gives it, makes orders that stay unpaid until the test's own markPaid,
// and answers errors as WordPress does: {"message": …} with a 4xx.
package com.brimelor.pipi520x.stubs

import java.net.URLDecoder
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import org.json.JSONArray
import org.json.JSONObject

class VipSiteStub : Dispatcher() {

    class Package(val name: String, val price: Double, val days: Int)

    /** id → package */
    val packages = LinkedHashMap<Int, Package>()

    /** false: getVipInfo is not there, only getVipProducts / getVipList list the packages */
    var vipInfo = true

    /** pay links relative to the site, as "/pay/…" */
    var relativeLinks = false

    /** endpoints that answer an error */
    val failing = HashSet<String>()

    private val paid = HashMap<String, Boolean>()

    fun markPaid(orderId: String) {
        paid[orderId] = true
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val endpoint = request.url.encodedPath.removePrefix("/wp-json/b2/v1/")
        val form = request.body?.utf8().orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        if (endpoint in failing) return error(403, "$endpoint 暂不可用")
        return when (endpoint) {
            "getVipInfo" -> if (!vipInfo) error(404, "No route was found matching the URL and request method.") else json(
                JSONObject().put("data", JSONObject().apply {
                    packages.forEach { (id, p) -> put("$id", JSONObject().put("name", p.name).put("price", p.price).put("time", p.days)) }
                })
            )
            "getVipProducts", "getVipList" -> json(JSONArray().apply {
                packages.forEach { (id, p) -> put(JSONObject().put("id", id).put("name", p.name).put("price", p.price).put("days", p.days)) }
            })
            "buildOrder" -> order(form["order_key"]?.removePrefix("vip"), "url")
            "buyVip" -> order(form["vip_id"], "link")
            "createOrder" -> order(form["product_id"], "pay_url")
            "payCheck" -> json(JSONObject().put("status", if (paid[form["order_id"]] == true) "success" else "waiting"))
            else -> error(404, "No route was found matching the URL and request method.")
        }
    }

    private fun order(id: String?, linkKey: String): MockResponse {
        val pkg = id?.toIntOrNull()?.let { packages[it] } ?: return error(400, "套餐不存在")
        val orderId = "order${paid.size + 1}"
        paid[orderId] = false
        val link = (if (relativeLinks) "" else "https://pay.vip.test") + "/pay/$orderId?amount=${pkg.price}"
        return json(JSONObject().put("data", JSONObject().put(linkKey, link).put("order_id", orderId)))
    }

    private fun json(body: Any) = MockResponse(200, headersOf("Content-Type", "application/json"), body.toString())

    private fun error(code: Int, message: String) =
        MockResponse(code, headersOf("Content-Type", "application/json"), JSONObject().put("code", "error").put("message", message).toString())
}
