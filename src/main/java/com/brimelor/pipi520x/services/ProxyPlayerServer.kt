package com.brimelor.pipi520x.services

import android.content.Context
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.net.HttpURLConnection
import java.net.URL

/**
 * 浏览器播放用的本地服务器：/dlna_player.html 是播放页，/proxy 从源站转发当前视频（透传 Range）
 */
class ProxyPlayerServer(private val context: Context, port: Int) : NanoHTTPD("127.0.0.1", port) {

    /**
     * Written by setCurrentVideo and read on NanoHTTPD request threads.
     */
    @Volatile
    private var currentUrl: String? = null

    fun setCurrentVideo(url: String, title: String) {
        currentUrl = url
        Log.d("ProxyPlayerServer", "当前视频: $title $url")
    }

    override fun serve(session: IHTTPSession): Response = when (session.uri) {
        "/dlna_player.html" ->
            newChunkedResponse(Response.Status.OK, "text/html; charset=utf-8", context.assets.open("dlna_player.html"))
        "/proxy" -> proxy(session)
        else -> notFound()
    }

    private fun notFound() = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")

    private fun proxy(session: IHTTPSession): Response {
        val url = currentUrl ?: return notFound()
        val conn = URL(url).openConnection() as HttpURLConnection
        session.headers["range"]?.let { conn.setRequestProperty("Range", it) }
        val code = conn.responseCode
        // Reuses the upstream code as the response status, so a 206 reply to a forwarded Range
        // such as bytes=0- reaches the browser as 206.
        val status = object : Response.IStatus {
            override fun getDescription() = "$code ${conn.responseMessage.orEmpty()}"
            override fun getRequestStatus() = code
        }
        // Codes of 400 and above take the error stream; if the connection gives no stream, an
        // empty body is sent.
        val body = (if (code < 400) conn.inputStream else conn.errorStream) ?: "".byteInputStream()
        val type = conn.contentType ?: "application/octet-stream"
        val length = conn.contentLengthLong
        // A known length gives a fixed-length response, and an unknown one (-1) gives a chunked
        // response.
        val response = if (length >= 0) newFixedLengthResponse(status, type, body, length) else newChunkedResponse(status, type, body)
        conn.getHeaderField("Content-Range")?.let { response.addHeader("Content-Range", it) }
        response.addHeader("Accept-Ranges", "bytes")
        return response
    }
}
