package com.brimelor.pipi520x

import com.brimelor.pipi520x.stubs.VipSiteStub
import com.brimelor.pipi520x.vip.fetchVipPackageList
import com.brimelor.pipi520x.vip.purchaseVipOrder
import com.brimelor.pipi520x.vip.tryPayCheckOrder
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The site www.vip.test is the stand-in on 127.0.0.1:443 (hosts file given to the test JVM). */
class VipPurchaseApiTest {
    /**
     * The stub reads its flags on every request, so tests can change them between calls.
     */
    private val site = VipSiteStub()
    private val server = MockWebServer()

    @Before
    fun startSite() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("www.vip.test").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        // This is process-wide. It covers every HttpsURLConnection opened later in this JVM, and
        // the tests rely on the code under test using it.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        server.dispatcher = site
        // Fixed port 443, so starting fails if another process holds it.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        site.packages[3] = VipSiteStub.Package("月卡", 19.9, 30)
    }

    @After
    fun stopSite() = server.close()

    @Test
    fun listsPackagesFromObjectShapeElseFromArrayShape() = runBlocking {
        // Package 3 from getVipInfo maps to id 3, orderKey "vip3" and time 30 from its "time"
        // field. single() fails unless exactly one package comes back.
        val fromInfo = fetchVipPackageList("vip.test").single()
        assertEquals(listOf(3, "vip3", "月卡", 19.9, 30), listOf(fromInfo.id, fromInfo.orderKey, fromInfo.name, fromInfo.price, fromInfo.time))

        // getVipInfo now answers 404, so the list must come from the array endpoint, whose "days"
        // field must still give time 30.
        site.vipInfo = false
        val fromArray = fetchVipPackageList("vip.test").single()
        assertEquals(listOf(3, "vip3", 30), listOf(fromArray.id, fromArray.orderKey, fromArray.time))
    }

    @Test
    fun purchaseGoesThroughBuildOrderAndNormalisesRelativeLink() = runBlocking {
        site.relativeLinks = true
        val pkg = fetchVipPackageList("vip.test").single()
        // Removes the one listing request, so the next takeRequest is the purchase's first
        // request, expected to be buildOrder.
        server.takeRequest()

        val result = purchaseVipOrder("vip.test", "tok", pkg, alipay = true)

        assertTrue(result.ok)
        assertEquals("https://cdn.example/pay/order1?amount=19.9", result.link)
        assertEquals("order1", result.orderId)
        val request = server.takeRequest()
        assertEquals("/wp-json/b2/v1/buildOrder", request.url.encodedPath)
        val form = request.body!!.utf8()
        // The price is sent with two decimals (19.9 becomes 19.90). The form is the assert
        // message.
        assertTrue(form, "order_key=vip3" in form && "order_price=19.90" in form && "pay_type=alipay" in form)
        assertEquals("Bearer tok", request.headers["Authorization"])
        assertEquals("https://www.vip.test", request.headers["Origin"])
        assertEquals("https://www.vip.test/vips", request.headers["Referer"])
    }

    @Test
    fun purchaseFallsBackToBuyVipThenReportsTheSitesError() = runBlocking {
        val pkg = fetchVipPackageList("vip.test").single()
        site.failing += "buildOrder"
        val viaBuyVip = purchaseVipOrder("vip.test", "tok", pkg, alipay = false)
        // buildOrder answered 403, so the link must come from buyVip's "link" key.
        assertEquals("https://pay.vip.test/pay/order1?amount=19.9", viaBuyVip.link)

        site.failing += listOf("buyVip", "createOrder")
        val failed = purchaseVipOrder("vip.test", "tok", pkg, alipay = false)
        assertFalse(failed.ok)
        // With all three failing, the message is createOrder's, so it is the last one tried.
        assertEquals("createOrder 暂不可用", failed.message)
    }

    @Test
    fun payCheckIsTrueOnlyOnceTheSiteSaysPaid() = runBlocking {
        val pkg = fetchVipPackageList("vip.test").single()
        // A null token is accepted. !! fails the test if no order id comes back.
        val orderId = purchaseVipOrder("vip.test", null, pkg, alipay = true).orderId!!
        assertFalse(tryPayCheckOrder("vip.test", orderId))
        site.markPaid(orderId)
        assertTrue(tryPayCheckOrder("vip.test", orderId))
        // The stub answers "waiting" for an id it doesn't know, so a blank id must give false.
        assertFalse(tryPayCheckOrder("vip.test", " "))
    }
}
