/*
 * Starts the app through Host with flags that switch each receiver on or off. Each test then acts
 * as a sender over loopback: SSDP search plus SOAP for DLNA, plain HTTP POSTs on port 7000, and
 * TLS-framed CastMessages on port 8009. Results are checked through HTTP replies and the activity
 * intents the receivers record. The controller kept in service is destroyed after every test, so
 * each test starts its own instance.
 */
package com.brimelor.pipi520x

import com.brimelor.pipi520x.chromecast.CastMessage
import com.brimelor.pipi520x.chromecast.ChromecastManager
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.security.KeyStore
import java.security.cert.X509Certificate
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers.Companion.headersOf
import okhttp3.tls.HandshakeCertificates
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

/** Casts sent over loopback to the receivers that DlnaReceiverService starts. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    /**
     * Stays null until a test calls Host.startApp, so stopService also works for a test that
     * failed before starting the service.
     */
    private var service: ServiceController<*>? = null

    @After
    fun stopService() {
        service?.destroy()
    }

    /**
     * Setting doOutput makes HttpURLConnection send a POST. For codes of 400 and above,
     * getInputStream throws, so the body is read from errorStream instead; the pair lets tests
     * assert on SOAP faults.
     */
    private fun post(url: URL, body: String, soapAction: String? = null): Pair<Int, String> {
        val conn = url.openConnection() as HttpURLConnection
        conn.doOutput = true
        soapAction?.let { conn.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#$it\"") }
        conn.outputStream.use { it.write(body.toByteArray()) }
        val code = conn.responseCode
        return code to (if (code < 400) conn.inputStream else conn.errorStream).reader().readText()
    }

    /** A control point: M-SEARCH on lo, LOCATION, the AVTransport control URL from the description. */
    private fun findAvTransport(): URL {
        val location = MulticastSocket().use { socket ->
            socket.networkInterface = NetworkInterface.getByName("lo")
            // Without this timeout, receive would block forever if no receiver answers; with it,
            // the test fails with SocketTimeoutException after 5 s.
            socket.soTimeout = 5000
            val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n" +
                "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
            // search.length is a char count used as a byte count; they match because the request
            // is ASCII.
            socket.send(DatagramPacket(search.toByteArray(), search.length, InetSocketAddress("239.255.255.250", 1900)))
            val answer = DatagramPacket(ByteArray(2048), 2048)
            socket.receive(answer)
            // Only the first reply is read. If it has no LOCATION header, !! fails the test.
            URL(Regex("LOCATION: (\\S+)").find(String(answer.data, 0, answer.length))!!.groupValues[1])
        }
        val control = Regex("<controlURL>(/AVTransport[^<]*)</controlURL>").find(location.readText())!!.groupValues[1]
        return URL(location, control)
    }

    /**
     * escapedUri is pasted into the XML as it is, so callers must already write & as &amp;.
     */
    private fun setUri(control: URL, escapedUri: String) = post(control,
        "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            "<u:SetAVTransportURI xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID>" +
            "<CurrentURI>$escapedUri</CurrentURI><CurrentURIMetaData></CurrentURIMetaData></u:SetAVTransportURI></s:Body></s:Envelope>",
        "SetAVTransportURI")

    @Test
    fun dlnaCastStartsTheBuiltInPlayerAndUnknownActionsFault() {
        service = Host.startApp(mapOf("chromecast_enabled" to false))
        val control = findAvTransport()

        // The expected extra shows the URI is unescaped twice. XML parsing turns a=1&amp;amp;b=2
        // into a=1&amp;b=2, and a second step turns that into a=1&b=2.
        assertEquals(200, setUri(control, "http://127.0.0.1:1/v.mp4?a=1&amp;amp;b=2").first)
        assertEquals("http://127.0.0.1:1/v.mp4?a=1&b=2", Host.nextStartedActivity()!!.getStringExtra("url"))

        // An unknown action with an empty envelope must give HTTP 500 with UPnP errorCode 401. The
        // fault text is also the assert message, so a failure shows the body.
        val (code, fault) = post(control, "<s:Envelope/>", "SetRecordQualityMode")
        assertEquals(500, code)
        assertTrue(fault, "<errorCode>401</errorCode>" in fault)
        assertNull(Host.nextStartedActivity())
    }

    @Test
    fun browserModeOpensThePlayerPageThatProxiesTheVideo() {
        MockWebServer().use { origin ->
            origin.enqueue(MockResponse(206, headersOf("Content-Type", "video/mp4", "Content-Range", "bytes 2-5/10"), "2345"))
            origin.start()
            val video = origin.url("/v.mp4?a=1&b=2").toString()
            service = Host.startApp(mapOf("use_builtin_player" to false, "chromecast_enabled" to false))
            // Here & is escaped only once, so the receiver is expected to recover the origin URL
            // exactly.
            setUri(findAvTransport(), video.replace("&", "&amp;"))

            val page = Host.nextStartedActivity()!!.data.toString()
            // URLEncoder form-encodes both values; the title is a fixed string, not taken from the
            // cast.
            assertEquals("http://localhost:8910/dlna_player.html?url=${URLEncoder.encode(video, "UTF-8")}" +
                "&title=${URLEncoder.encode("投屏视频", "UTF-8")}", page)
            assertTrue(URL(page).readText().contains("<video"))

            // The request carries no url parameter. The test expects the proxy to fetch the video
            // from the last cast and pass both Range and Content-Range through unchanged.
            val proxy = URL("http://localhost:8910/proxy").openConnection() as HttpURLConnection
            proxy.setRequestProperty("Range", "bytes=2-5")
            assertEquals(206, proxy.responseCode)
            assertEquals("bytes 2-5/10", proxy.getHeaderField("Content-Range"))
            assertEquals("2345", proxy.inputStream.reader().readText())
            // The origin got exactly the Range header the client sent to the proxy.
            assertEquals("bytes=2-5", origin.takeRequest().headers["Range"])
        }
    }

    @Test
    fun airPlayPlayStartsThePlayerOnlyWithContentLocation() {
        service = Host.startApp(mapOf("airplay_enabled" to true, "chromecast_enabled" to false))
        val play = URL("http://127.0.0.1:7000/play")

        // The body is header-style text lines. Without Content-Location the reply must be 400 and
        // no activity may start.
        assertEquals(400, post(play, "Start-Position: 0.0\n").first)
        assertNull(Host.nextStartedActivity())

        assertEquals(200, post(play, "Content-Location: http://127.0.0.1:1/a.mp4\nStart-Position: 0.0\n").first)
        assertEquals("http://127.0.0.1:1/a.mp4", Host.nextStartedActivity()!!.getStringExtra("url"))
    }

    @Test
    fun chromecastLoadStartsThePlayerWithContentId() {
        // No flags are written, so defaults apply; the test relies on them leaving the cast
        // receiver on.
        service = Host.startApp(emptyMap())
        val keyStore = KeyStore.getInstance("PKCS12")
        Host.app.resources.openRawResource(R.raw.cast_keystore).use { keyStore.load(it, "pipi520x".toCharArray()) }
        // Trusts only the certificate stored under the alias "cast", so the handshake succeeds
        // only if the receiver presents it.
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(keyStore.getCertificate("cast") as X509Certificate).build()

        trusted.sslSocketFactory().createSocket("127.0.0.1", 8009).use { socket ->
            fun send(namespace: String, destination: String, payload: String) =
                CastMessage("sender-0", destination, namespace, payload).write(socket.getOutputStream())
            fun receive() = JSONObject(CastMessage.read(socket.getInputStream()).payload)

            // CONNECT gets no receive. The next message read must be the PONG, so any reply to
            // CONNECT would fail the test.
            send("urn:x-cast:com.google.cast.tp.connection", "receiver-0", """{"type":"CONNECT"}""")
            send(ChromecastManager.NS_HEARTBEAT, "receiver-0", """{"type":"PING"}""")
            assertEquals("PONG", receive().getString("type"))

            send(ChromecastManager.NS_RECEIVER, "receiver-0", """{"type":"LAUNCH","appId":"CC1AD845","requestId":1}""")
            val launched = receive()
            // Compares type and echoed requestId together, so one failure message shows both.
            assertEquals(listOf("RECEIVER_STATUS", 1), listOf(launched.getString("type"), launched.getInt("requestId")))
            val app = launched.getJSONObject("status").getJSONArray("applications").getJSONObject(0)
            assertEquals("CC1AD845", app.getString("appId"))

            // LOAD goes to the transportId from the launch status, not to receiver-0.
            send(ChromecastManager.NS_MEDIA, app.getString("transportId"),
                """{"type":"LOAD","requestId":2,"media":{"contentId":"http://127.0.0.1:1/c.mp4","streamType":"BUFFERED"}}""")
            val loaded = receive()
            assertEquals(listOf("MEDIA_STATUS", 2), listOf(loaded.getString("type"), loaded.getInt("requestId")))
            // The player's url extra is the LOAD's contentId, unchanged.
            assertEquals("http://127.0.0.1:1/c.mp4", Host.nextStartedActivity()!!.getStringExtra("url"))
        }
    }
}
