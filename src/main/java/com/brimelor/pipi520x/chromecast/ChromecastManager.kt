/*
 * Implements a minimal Cast v2 receiver. CastMessage encodes and decodes the protobuf envelope and
 * its length framing by hand, and ChromecastManager serves those frames over TLS on port 8009 and
 * advertises itself over mDNS. start binds the socket, starts one accept thread and then a thread
 * per connection, and only then registers the service; stop tears these down starting with mDNS.
 * appId, sessionId and media are shared by all connections, so a LAUNCH or LOAD on one connection
 * shows in the status reported on any other.
 */
package com.brimelor.pipi520x.chromecast

import android.content.Context
import android.util.Log
import com.brimelor.pipi520x.R
import com.brimelor.pipi520x.dlna.wifiAddress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Cast v2 的 CastMessage（protobuf），只含用到的字段；payload 为 JSON 字符串 */
internal data class CastMessage(val source: String, val destination: String, val namespace: String, val payload: String) {

    fun encode(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x08, 0)) // protocol_version = CASTV2_1_0
        listOf(2 to source, 3 to destination, 4 to namespace).forEach { (field, value) -> writeString(out, field, value) }
        out.write(byteArrayOf(0x28, 0)) // payload_type = STRING
        writeString(out, 6, payload)
        return out.toByteArray()
    }

    companion object {
        /**
         * Walks key/value pairs until no bytes remain: the low three key bits give the wire type
         * and the rest give the field number. Varint, 8-byte and 4-byte values are skipped, and
         * each length-delimited field is kept as UTF-8 text. Only fields 2, 3, 4 and 6 are
         * returned, with absent ones as empty strings, so a message without field 6 yields an
         * empty payload.
         */
        fun decode(bytes: ByteArray): CastMessage {
            val input = ByteArrayInputStream(bytes)
            val strings = HashMap<Int, String>()
            while (input.available() > 0) {
                val key = readVarint(input)
                when (key and 7) {
                    0 -> readVarint(input)
                    1 -> input.skip(8)
                    2 -> strings[key shr 3] = String(ByteArray(readVarint(input)).also { input.read(it) }, Charsets.UTF_8)
                    5 -> input.skip(4)
                }
            }
            return CastMessage(strings[2].orEmpty(), strings[3].orEmpty(), strings[4].orEmpty(), strings[6].orEmpty())
        }

        /** 一帧：4 字节大端长度 + 消息 */
        fun read(input: InputStream): CastMessage =
            DataInputStream(input).let { decode(ByteArray(it.readInt()).also { bytes -> it.readFully(bytes) }) }

        /**
         * Example: field 2 with value "abc" writes key (2 shl 3) or 2 = 0x12, then length 3, then
         * the three bytes.
         */
        private fun writeString(out: ByteArrayOutputStream, field: Int, value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            writeVarint(out, field shl 3 or 2)
            writeVarint(out, bytes.size)
            out.write(bytes)
        }

        /**
         * Little-endian base 128: seven bits per byte, with the high bit set on every byte but the
         * last, so 300 becomes 0xAC, 0x02.
         */
        private fun writeVarint(out: ByteArrayOutputStream, value: Int) {
            var v = value
            while (v >= 0x80) {
                out.write(v and 0x7f or 0x80)
                v = v ushr 7
            }
            out.write(v)
        }

        /**
         * Reverses writeVarint: 0xAC, 0x02 gives 0x2C or (2 shl 7) = 300, and it stops at the
         * first byte whose high bit is clear.
         */
        private fun readVarint(input: InputStream): Int {
            var result = 0
            var shift = 0
            while (true) {
                val b = input.read()
                result = result or ((b and 0x7f) shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }
    }

    /**
     * Locks on the stream so frames written to it from different threads cannot interleave their
     * length prefix and body; DataOutputStream writes the prefix as a big-endian int.
     */
    fun write(out: OutputStream) = synchronized(out) {
        val bytes = encode()
        DataOutputStream(out).apply { writeInt(bytes.size); write(bytes); flush() }
    }
}

/**
 * 最小的 Chromecast（Cast v2）接收端：mDNS 广播 _googlecast._tcp，8009 端口 TLS 接收
 * connection / heartbeat / receiver / media 消息，media LOAD 的 contentId 交给回调。
 * 不应答设备认证（需要认证设备才有的密钥）。
 */
class ChromecastManager(
    private val context: Context,
    private val deviceName: String,
    private val onUrl: (String) -> Unit,
) {
    companion object {
        private const val TAG = "ChromecastManager"
        private const val PORT = 8009
        private const val KEYSTORE_PASSWORD = "pipi520x"
        internal const val NS_HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
        internal const val NS_RECEIVER = "urn:x-cast:com.google.cast.receiver"
        internal const val NS_MEDIA = "urn:x-cast:com.google.cast.media"
    }

    /**
     * 32 hex digits from a name-based UUID, the same across restarts for the same deviceName; it
     * becomes the TXT id and the suffix of the service instance name.
     */
    private val id = UUID.nameUUIDFromBytes("cast:$deviceName".toByteArray()).toString().replace("-", "")
    private var jmdns: JmDNS? = null
    private var server: ServerSocket? = null
    /**
     * The accept thread adds sockets, each connection thread removes its own, and stop iterates
     * the list, so concurrent access needs a copy-on-write list.
     */
    private val connections = CopyOnWriteArrayList<Socket>()

    /**
     * Written from connection threads: LAUNCH sets appId and a fresh random sessionId, LOAD sets
     * media, and STOP clears appId and media.
     */
    @Volatile private var appId: String? = null
    @Volatile private var sessionId = ""
    @Volatile private var media: JSONObject? = null

    fun start() {
        val address = wifiAddress(context)
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            context.resources.openRawResource(R.raw.cast_keystore).use { load(it, KEYSTORE_PASSWORD.toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, KEYSTORE_PASSWORD.toCharArray()) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        val serverSocket = ssl.serverSocketFactory.createServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(address, PORT))
        }
        server = serverSocket
        thread(isDaemon = true, name = "cast-accept") {
            while (!serverSocket.isClosed) {
                // accept throws once stop closes the server socket, which ends this loop and its
                // thread.
                val socket = try { serverSocket.accept() } catch (e: Exception) { break }
                connections += socket
                // Each connection gets its own daemon thread, so a blocking read on one socket
                // never stalls the others.
                thread(isDaemon = true, name = "cast-connection") { serve(socket) }
            }
        }
        val txt = mapOf("id" to id, "fn" to deviceName, "md" to "Chromecast", "ve" to "05", "ca" to "5", "st" to "0")
        jmdns = JmDNS.create(address, deviceName).apply {
            registerService(ServiceInfo.create("_googlecast._tcp.local.", "$deviceName-$id", PORT, 0, 0, txt))
        }
        Log.d(TAG, "Chromecast receiver at ${address.hostAddress}:$PORT")
    }

    /**
     * Closing each socket makes its connection thread's blocked read throw, and that thread's
     * finally then removes it from connections as well.
     */
    fun stop() {
        jmdns?.apply {
            unregisterAllServices()
            close()
        }
        jmdns = null
        server?.close()
        server = null
        connections.forEach { it.close() }
        connections.clear()
    }

    /**
     * Reads one frame at a time and writes a reply only when answer returns one. Any exception,
     * including end of stream or a socket closed by stop, ends the loop; use closes the socket and
     * finally drops it from connections.
     */
    private fun serve(socket: Socket) {
        try {
            socket.use {
                while (true) {
                    val message = CastMessage.read(socket.getInputStream())
                    answer(message)?.write(socket.getOutputStream())
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Cast connection closed: ${e.message}")
        } finally {
            connections -= socket
        }
    }

    private fun answer(message: CastMessage): CastMessage? {
        // 设备认证等二进制消息不应答，连接保持
        val request = try { JSONObject(message.payload) } catch (e: JSONException) { return null }
        // Dispatches on the namespace and type pair. For example, a heartbeat PING gets a PONG,
        // and a media LOAD stores the media object and passes its contentId to onUrl, or an empty
        // string when that is absent.
        val payload: JSONObject = when (message.namespace to request.optString("type")) {
            NS_HEARTBEAT to "PING" -> JSONObject().put("type", "PONG")
            NS_RECEIVER to "LAUNCH" -> {
                appId = request.optString("appId")
                sessionId = UUID.randomUUID().toString()
                receiverStatus()
            }
            NS_RECEIVER to "STOP" -> {
                appId = null
                media = null
                receiverStatus()
            }
            NS_RECEIVER to "GET_STATUS" -> receiverStatus()
            NS_MEDIA to "LOAD" -> {
                media = request.optJSONObject("media")
                onUrl(media?.optString("contentId").orEmpty())
                mediaStatus()
            }
            NS_MEDIA to "GET_STATUS" -> mediaStatus()
            else -> return null // CONNECT / CLOSE 等无需应答
        }
        if (request.has("requestId")) payload.put("requestId", request.getInt("requestId"))
        // The sender's requestId is copied in so it can match the reply, and the reply swaps
        // source and destination so it returns to the sender on the same namespace.
        return CastMessage(message.destination, message.source, message.namespace, payload.toString())
    }

    private fun volume() = JSONObject().put("level", 1.0).put("muted", false)

    private fun receiverStatus(): JSONObject {
        val applications = JSONArray()
        // With no launched app the applications array stays empty; otherwise one entry reports the
        // session id as both sessionId and transportId and lists the media namespace.
        appId?.let {
            applications.put(
                JSONObject().put("appId", it).put("displayName", deviceName).put("sessionId", sessionId)
                    .put("transportId", sessionId).put("statusText", "")
                    .put("namespaces", JSONArray().put(JSONObject().put("name", NS_MEDIA)))
            )
        }
        return JSONObject().put("type", "RECEIVER_STATUS")
            .put("status", JSONObject().put("applications", applications).put("volume", volume()))
    }

    private fun mediaStatus(): JSONObject {
        val status = JSONArray()
        // Before any LOAD, or after STOP, the status array is empty; otherwise one fixed entry
        // echoes the loaded media object.
        media?.let {
            status.put(
                JSONObject().put("mediaSessionId", 1).put("playbackRate", 1).put("playerState", "PLAYING")
                    .put("currentTime", 0).put("supportedMediaCommands", 15).put("volume", volume()).put("media", it)
            )
        }
        return JSONObject().put("type", "MEDIA_STATUS").put("status", status)
    }
}
