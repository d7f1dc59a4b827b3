/*
 * Makes the device a minimal UPnP MediaRenderer on its WiFi address. An SSDP multicast socket
 * announces the device and answers searches, and an inner NanoHTTPD server on an OS-chosen port
 * serves the description, one SCPD per service and SOAP control. ACTIONS drives the advertised
 * services, the generated SCPDs, action validation and reply fields. start must run first because
 * it sets location, which every SSDP message embeds. Transport state, URI and volume are volatile
 * fields shared by request threads, and only SetAVTransportURI calls onUrl.
 */
package com.brimelor.pipi520x.dlna

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketAddress
import java.util.UUID
import kotlin.concurrent.thread

/** 本机 WiFi 的 IPv4 地址：各接收器只在这个地址上服务和广播 */
internal fun wifiAddress(context: Context): InetAddress {
    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val ip = wifiManager.connectionInfo.ipAddress
    // WifiManager packs the first octet into the lowest byte, so byte k takes bits 8k to 8k+7; for
    // example, 0x0101A8C0 yields 192.168.1.1.
    return InetAddress.getByAddress(ByteArray(4) { (ip shr (8 * it)).toByte() })
}

internal fun NanoHTTPD.IHTTPSession.bodyText(): String {
    // NanoHTTPD keys headers in lower case, and a missing or non-numeric length returns an empty
    // string. readFully blocks until exactly that many bytes arrive, or throws EOFException.
    val length = headers["content-length"]?.toIntOrNull() ?: 0
    return String(ByteArray(length).also { DataInputStream(inputStream).readFully(it) }, Charsets.UTF_8)
}

/**
 * & is replaced first so the & in entities made by the later replacements is not escaped again:
 * "a<b" becomes "a&lt;b", not "a&amp;lt;b".
 */
private fun xmlEscape(s: String) =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * 最小的 UPnP MediaRenderer：SSDP 发现 + 设备描述 + AVTransport / RenderingControl /
 * ConnectionManager 的 SOAP 控制，SetAVTransportURI 的 CurrentURI 交给回调。
 */
class SimpleDlnaRenderer(
    private val context: Context,
    private val deviceName: String,
    private val onUrl: (String) -> Unit,
) {
    companion object {
        private const val TAG = "SimpleDlnaRenderer"
        private const val SSDP_PORT = 1900
        private const val DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1"
        private const val SERVER = "Android/1.0 UPnP/1.0 pipi520x/1.0"
        private val SSDP_GROUP = InetSocketAddress("239.255.255.250", SSDP_PORT)

        // 每个服务应答的动作："输入参数>输出参数"
        private val ACTIONS = mapOf(
            "AVTransport" to mapOf(
                "SetAVTransportURI" to "InstanceID CurrentURI CurrentURIMetaData>",
                "Play" to "InstanceID Speed>",
                "Pause" to "InstanceID>",
                "Stop" to "InstanceID>",
                "Seek" to "InstanceID Unit Target>",
                "GetTransportInfo" to "InstanceID>CurrentTransportState CurrentTransportStatus CurrentSpeed",
                "GetPositionInfo" to "InstanceID>Track TrackDuration TrackMetaData TrackURI RelTime AbsTime RelCount AbsCount",
                "GetMediaInfo" to "InstanceID>NrTracks MediaDuration CurrentURI CurrentURIMetaData NextURI NextURIMetaData PlayMedium RecordMedium WriteStatus",
            ),
            "RenderingControl" to mapOf(
                "GetVolume" to "InstanceID Channel>CurrentVolume",
                "SetVolume" to "InstanceID Channel DesiredVolume>",
            ),
            "ConnectionManager" to mapOf("GetProtocolInfo" to ">Source Sink"),
        )

        private fun serviceType(service: String) = "urn:schemas-upnp-org:service:$service:1"
    }

    private val uuid = "uuid:" + UUID.nameUUIDFromBytes("dlna:$deviceName".toByteArray())
    // Six entries: the root device, the UDN, the device type and one per ACTIONS service. Each
    // NOTIFY round sends one datagram per entry, and M-SEARCH replies are picked from this list.
    private val notificationTypes =
        listOf("upnp:rootdevice", uuid, DEVICE_TYPE) + ACTIONS.keys.map { serviceType(it) }
    private var http: HttpServer? = null
    private var ssdp: MulticastSocket? = null
    private var location = ""

    @Volatile private var transportState = "NO_MEDIA_PRESENT"
    @Volatile private var currentUri = ""
    @Volatile private var volume = "100"

    fun start() {
        val address = wifiAddress(context)
        http = HttpServer(address.hostAddress!!).also { it.start() }
        // The server was created with port 0, so its port is known only after start; location is
        // set here, before the SSDP thread and the alive notification use it.
        location = "http://${address.hostAddress}:${http!!.listeningPort}/description.xml"

        val socket = MulticastSocket(SSDP_PORT)
        socket.networkInterface = NetworkInterface.getByInetAddress(address)
        socket.joinGroup(SSDP_GROUP, socket.networkInterface)
        ssdp = socket
        thread(isDaemon = true, name = "ssdp") { listen(socket) }
        notify(socket, "ssdp:alive")
        Log.d(TAG, "DLNA renderer at $location")
    }

    fun stop() {
        ssdp?.let {
            // byebye is sent while the socket is still open; closing it then makes the listener's
            // blocked receive throw and ends its loop.
            notify(it, "ssdp:byebye")
            it.close()
        }
        ssdp = null
        http?.stop()
        http = null
    }

    // For nt "upnp:rootdevice" the USN is the uuid followed by "::upnp:rootdevice"; for the UDN
    // itself it is the bare uuid.
    private fun usn(nt: String) = if (nt == uuid) uuid else "$uuid::$nt"

    private fun send(socket: MulticastSocket, message: String, to: SocketAddress) {
        val bytes = message.replace("\n", "\r\n").toByteArray()
        socket.send(DatagramPacket(bytes, bytes.size, to))
    }

    private fun notify(socket: MulticastSocket, nts: String) = notificationTypes.forEach { nt ->
        send(socket, "NOTIFY * HTTP/1.1\nHOST: 239.255.255.250:$SSDP_PORT\nCACHE-CONTROL: max-age=1800\n" +
            "LOCATION: $location\nNT: $nt\nNTS: $nts\nSERVER: $SERVER\nUSN: ${usn(nt)}\n\n", SSDP_GROUP)
    }

    // Receives into one reused buffer and handles only M-SEARCH, which also ignores NOTIFY
    // datagrams on the group. ST is matched case-insensitively on any line: ssdp:all answers with
    // all six types, an exact match answers with that one, and any other value gets nothing.
    // Replies go unicast to the searcher, and errors are not logged once the socket is closed.
    private fun listen(socket: MulticastSocket) {
        val buffer = ByteArray(2048)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
                val message = String(packet.data, 0, packet.length)
                if (!message.startsWith("M-SEARCH")) continue
                val st = Regex("(?im)^ST:\\s*(\\S+)").find(message)?.groupValues?.get(1) ?: continue
                notificationTypes.filter { st == "ssdp:all" || st == it }.forEach { nt ->
                    send(socket, "HTTP/1.1 200 OK\nCACHE-CONTROL: max-age=1800\nEXT:\nLOCATION: $location\n" +
                        "SERVER: $SERVER\nST: $nt\nUSN: ${usn(nt)}\n\n", packet.socketAddress)
                }
            } catch (e: Exception) {
                if (!socket.isClosed) Log.w(TAG, "SSDP: ${e.message}")
            }
        }
    }

    // Each service gets SCPDURL /<name>.xml, controlURL /<name>/control and eventSubURL
    // /<name>/event, the paths that HttpServer answers.
    private fun description() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>$DEVICE_TYPE</deviceType><friendlyName>${xmlEscape(deviceName)}</friendlyName>
<manufacturer>pipi520x</manufacturer><modelName>${xmlEscape(deviceName)}</modelName><UDN>$uuid</UDN><serviceList>""" +
        ACTIONS.keys.joinToString("") { s ->
            "<service><serviceType>${serviceType(s)}</serviceType><serviceId>urn:upnp-org:serviceId:$s</serviceId>" +
                "<SCPDURL>/$s.xml</SCPDURL><controlURL>/$s/control</controlURL><eventSubURL>/$s/event</eventSubURL></service>"
        } + "</serviceList></device></root>"

    // Each spec splits at '>' into input and output names, so "InstanceID Channel>CurrentVolume"
    // gives in-arguments InstanceID and Channel and the out-argument CurrentVolume, each tied to
    // A_ARG_TYPE_<name>. Empty names are filtered out, so ">Source Sink" has no inputs.
    private fun scpd(actions: Map<String, String>): String {
        fun args(spec: String, direction: String) = spec.split(' ').filter { it.isNotEmpty() }.joinToString("") {
            "<argument><name>$it</name><direction>$direction</direction><relatedStateVariable>A_ARG_TYPE_$it</relatedStateVariable></argument>"
        }
        // Each distinct argument name becomes one string state variable, so every
        // relatedStateVariable resolves.
        val variables = actions.values.flatMap { it.replace('>', ' ').split(' ') }.filter { it.isNotEmpty() }.toSet()
        return "<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>" +
            actions.entries.joinToString("") { (name, spec) ->
                "<action><name>$name</name><argumentList>${args(spec.substringBefore('>'), "in")}${args(spec.substringAfter('>'), "out")}</argumentList></action>"
            } + "</actionList><serviceStateTable>" + variables.joinToString("") {
                "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_$it</name><dataType>string</dataType></stateVariable>"
            } + "</serviceStateTable></scpd>"
    }

    private fun control(service: String, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val body = session.bodyText()
        // A quoted "urn:schemas-upnp-org:service:AVTransport:1#Play" reduces to Play: the text
        // after '#' is taken, then quotes and spaces are trimmed.
        val action = session.headers["soapaction"].orEmpty().substringAfter('#').trim('"', ' ')
        // An action not listed for this service gets a SOAP fault with UPnP error 401 and HTTP
        // 500.
        val spec = ACTIONS[service]?.get(action)
            ?: return xml(NanoHTTPD.Response.Status.INTERNAL_ERROR, "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>" +
                "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>" +
                "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>")
        // Takes the first element of exactly this name, with attributes allowed, across lines;
        // requiring whitespace before any attributes keeps CurrentURI from matching
        // CurrentURIMetaData. &amp; is decoded last, so "a=1&amp;b=2" becomes "a=1&b=2" and
        // "&amp;lt;" stays "&lt;". A missing element gives an empty string.
        fun arg(name: String) = Regex("<$name(?:\\s[^>]*)?>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL)
            .find(body)?.groupValues?.get(1).orEmpty()
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
        when (action) {
            "SetAVTransportURI" -> {
                currentUri = arg("CurrentURI")
                transportState = "STOPPED"
                onUrl(currentUri)
            }
            "Play" -> transportState = "PLAYING"
            "Pause" -> transportState = "PAUSED_PLAYBACK"
            "Stop" -> transportState = "STOPPED"
            "SetVolume" -> volume = arg("DesiredVolume")
        }
        val values = mapOf(
            "CurrentTransportState" to transportState, "CurrentTransportStatus" to "OK", "CurrentSpeed" to "1",
            "Track" to "1", "NrTracks" to if (currentUri.isEmpty()) "0" else "1", "TrackURI" to currentUri,
            "CurrentURI" to currentUri, "CurrentVolume" to volume, "Sink" to "http-get:*:*:*", "PlayMedium" to "NETWORK",
        )
        // Output names come from the spec, and names missing from values default by suffix.
        // GetPositionInfo thus returns Track 1, TrackURI as the current URI, RelTime and
        // TrackDuration 00:00:00, RelCount 0 and TrackMetaData empty, while actions without
        // outputs return an empty element.
        val out = spec.substringAfter('>').split(' ').filter { it.isNotEmpty() }.joinToString("") {
            val value = values[it] ?: when {
                it.endsWith("Count") -> "0"
                it.endsWith("Time") || it.endsWith("Duration") -> "00:00:00"
                else -> ""
            }
            "<$it>${xmlEscape(value)}</$it>"
        }
        return xml(NanoHTTPD.Response.Status.OK, "<u:${action}Response xmlns:u=\"${serviceType(service)}\">$out</u:${action}Response>")
    }

    private fun xml(status: NanoHTTPD.Response.Status, body: String) = NanoHTTPD.newFixedLengthResponse(
        status, "text/xml; charset=\"utf-8\"",
        "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>",
    )

    private inner class HttpServer(host: String) : NanoHTTPD(host, 0) {

        override fun serve(session: IHTTPSession): Response {
            // Routing by trimmed path: "/AVTransport.xml" minus .xml hits ACTIONS and serves that
            // SCPD, and "/RenderingControl/control" calls control with "RenderingControl"; an
            // unknown name before /control gets control's fault.
            val path = session.uri.trim('/')
            val actions = ACTIONS[path.removeSuffix(".xml")]
            return when {
                path == "description.xml" -> newFixedLengthResponse(Response.Status.OK, "text/xml", description())
                actions != null -> newFixedLengthResponse(Response.Status.OK, "text/xml", scpd(actions))
                path.endsWith("/control") -> control(path.substringBefore('/'), session)
                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
            }
        }

        // NanoHTTPD knows no SUBSCRIBE / UNSUBSCRIBE: answer them here with a SID
        override fun createClientHandler(socket: Socket, input: InputStream): ClientHandler {
            // Buffering lets the first bytes be peeked and restored: mark(16) covers the 12 bytes
            // read, and reset hands them back for normal parsing, as it does when end of stream
            // gives an empty head. For SUBSCRIBE or UNSUBSCRIBE nothing more is read; a fixed 200
            // with a fresh SID is written, the socket is closed and asyncRunner is told the
            // handler finished.
            val buffered = BufferedInputStream(input)
            return object : ClientHandler(buffered, socket) {
                override fun run() {
                    buffered.mark(16)
                    val head = ByteArray(12).let { String(it, 0, maxOf(buffered.read(it), 0)) }
                    buffered.reset()
                    if (!head.startsWith("SUBSCRIBE") && !head.startsWith("UNSUBSCRIBE")) return super.run()
                    val answer = "HTTP/1.1 200 OK\r\nSID: uuid:${UUID.randomUUID()}\r\nTIMEOUT: Second-1800\r\n" +
                        "Content-Length: 0\r\nConnection: close\r\n\r\n"
                    socket.use { it.getOutputStream().write(answer.toByteArray()) }
                    asyncRunner.closed(this)
                }
            }
        }
    }
}
