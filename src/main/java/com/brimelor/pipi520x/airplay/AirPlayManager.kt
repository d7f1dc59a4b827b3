/*
 * Serves a minimal AirPlay video endpoint. start binds a NanoHTTPD server on port 7000 of the WiFi
 * address and then registers an _airplay._tcp mDNS service with the txt properties; stop
 * unregisters and closes both. answer routes each request by path. Only /play reaches onUrl, with
 * the Content-Location URL and a title, while the other known paths send fixed replies that track
 * no real playback.
 */
package com.brimelor.pipi520x.airplay

import android.content.Context
import android.util.Log
import com.brimelor.pipi520x.dlna.bodyText
import com.brimelor.pipi520x.dlna.wifiAddress
import fi.iki.elonen.NanoHTTPD
import java.util.UUID
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

/**
 * 最小的 AirPlay 视频接收端：mDNS 广播 _airplay._tcp，HTTP 7000 端口接收 POST /play。
 * 不支持需要配对或 FairPlay 的发送端。
 */
class AirPlayManager(
    private val context: Context,
    private val deviceName: String,
    private val onUrl: (String, String) -> Unit,
) {
    companion object {
        private const val TAG = "AirPlayManager"
        private const val PORT = 7000
    }

    /**
     * Builds a pseudo MAC from a name-based UUID: the dashes are dropped, and the first 12 hex
     * digits are split into six pairs, joined with colons and upper-cased, so the same deviceName
     * gives the same id on every start.
     */
    private val deviceId = UUID.nameUUIDFromBytes("airplay:$deviceName".toByteArray()).toString()
        .replace("-", "").take(12).chunked(2).joinToString(":").uppercase()
    /**
     * The mDNS TXT record and /server-info share this map, so the two never disagree.
     */
    private val txt = mapOf("deviceid" to deviceId, "features" to "0x7", "model" to "AppleTV3,2", "srcvers" to "220.68")
    private var jmdns: JmDNS? = null
    private var http: NanoHTTPD? = null

    fun start() {
        val address = wifiAddress(context)
        // Started before the mDNS registration so the advertised port is already listening when
        // senders find it.
        http = object : NanoHTTPD(address.hostAddress, PORT) {
            override fun serve(session: IHTTPSession) = answer(session)
        }.also { it.start() }
        jmdns = JmDNS.create(address, deviceName).apply {
            registerService(ServiceInfo.create("_airplay._tcp.local.", deviceName, PORT, 0, 0, txt))
        }
        Log.d(TAG, "AirPlay receiver at ${address.hostAddress}:$PORT")
    }

    fun stop() {
        jmdns?.apply {
            unregisterAllServices()
            close()
        }
        jmdns = null
        http?.stop()
        http = null
    }

    private fun answer(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response = when (session.uri) {
        "/play" -> {
            // text/parameters: 每行 "Key: value"
            val params = session.bodyText().lines().map { it.split(':', limit = 2) }
                .filter { it.size == 2 }.associate { it[0].trim() to it[1].trim() }
            val url = params["Content-Location"]
            if (url.isNullOrEmpty()) {
                text(NanoHTTPD.Response.Status.BAD_REQUEST, "Content-Location required")
            } else {
                onUrl(url, params["Title"] ?: "投屏视频")
                text(NanoHTTPD.Response.Status.OK, "")
            }
        }
        "/stop", "/rate" -> text(NanoHTTPD.Response.Status.OK, "")
        "/scrub" -> text(NanoHTTPD.Response.Status.OK, "duration: 0.000000\nposition: 0.000000\n")
        "/playback-info" -> plist("<key>duration</key><real>0</real><key>position</key><real>0</real><key>rate</key><real>0</real><key>readyToPlay</key><true/>")
        "/server-info" -> plist(txt.entries.joinToString("") { "<key>${it.key}</key><string>${it.value}</string>" })
        else -> text(NanoHTTPD.Response.Status.NOT_FOUND, "Not Found")
    }

    private fun text(status: NanoHTTPD.Response.Status, body: String) =
        NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, body)

    private fun plist(dict: String) = NanoHTTPD.newFixedLengthResponse(
        NanoHTTPD.Response.Status.OK, "text/x-apple-plist+xml",
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>$dict</dict></plist>",
    )
}
