/*
 * Runs a foreground service that hosts the cast receivers and sends every media URL they report to
 * a player. onStartCommand posts the ongoing notification, then startDlnaReceiver starts the local
 * proxy HTTP server, takes the Wi-Fi locks and starts the DLNA renderer, plus the AirPlay and
 * Chromecast managers when the "dlna_settings" preferences enable them. Each receiver gets a
 * callback that leads into handleMediaUrl. That method reads the player preference again for every
 * URL and opens either the in-app player activity or a browser page served by the proxy server.
 * onDestroy stops the receivers, server and locks and clears the static running flag.
 */
package com.brimelor.pipi520x.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.brimelor.pipi520x.MainActivity
import com.brimelor.pipi520x.R
import com.brimelor.pipi520x.activities.DlnaPlayerActivity
import com.brimelor.pipi520x.airplay.AirPlayManager
import com.brimelor.pipi520x.chromecast.ChromecastManager
import com.brimelor.pipi520x.dlna.SimpleDlnaRenderer
import com.brimelor.pipi520x.utils.DeviceNameManager
import java.net.URLEncoder

class DlnaReceiverService : Service() {

    /**
     * isServiceRunning is volatile so that isRunning() called from other threads sees the latest
     * write. It becomes true only after startForeground in onStartCommand and false in onDestroy.
     */
    companion object {
        private const val TAG = "DlnaReceiverService"
        private const val NOTIFICATION_ID = 3003
        private const val CHANNEL_ID = "dlna_receiver_channel"
        private const val CHANNEL_NAME = "投屏接收器"
        /**
         * The same port starts ProxyPlayerServer and builds the localhost player URL in
         * launchQuestBrowser, so both uses change together.
         */
        private const val PROXY_PLAYER_PORT = 8910

        // 静态状态标志
        @Volatile
        private var isServiceRunning = false

        // 检查服务是否正在运行
        fun isRunning(): Boolean = isServiceRunning
    }

    /**
     * Assigned in onCreate, which runs before onStartCommand; createNotification and
     * startDlnaReceiver both read deviceName from it.
     */
    private lateinit var deviceNameManager: DeviceNameManager
    /**
     * Null means the receiver is not running; stopDlnaReceiver stops each one and nulls it.
     */
    private var dlnaRenderer: SimpleDlnaRenderer? = null
    private var airPlayManager: AirPlayManager? = null
    private var chromecastManager: ChromecastManager? = null
    private var proxyPlayerServer: ProxyPlayerServer? = null
    /**
     * Both locks stay null until acquireWifiLocks creates them, and releaseWifiLocks nulls them
     * again so a later start makes fresh ones.
     */
    private var wifiLock: WifiManager.WifiLock? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var notificationManager: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "✅ DlnaReceiverService created")

        deviceNameManager = DeviceNameManager.getInstance(applicationContext)
        // Must be assigned before createNotificationChannel, because that call goes through the
        // nullable field and would silently skip channel creation if the field were still null.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel has to exist before onStartCommand builds a notification on CHANNEL_ID; on
        // Android 8 and later a notification on an unknown channel is not shown.
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "🚀 DlnaReceiverService onStartCommand")

        // 立即启动前台服务
        startForeground(NOTIFICATION_ID, createNotification())
        isServiceRunning = true

        // 启动投屏服务
        startDlnaReceiver()

        // After a kill the system may restart the service with a null intent; this method never
        // reads the intent, so a restart simply runs the full start again.
        return START_STICKY  // 服务被杀死后自动重启
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "DlnaReceiverService onDestroy")

        stopDlnaReceiver()
        isServiceRunning = false
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification off the screen.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "DLNA投屏接收器服务通知"
            setShowBadge(false)
        }

        notificationManager?.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; request code 0
        // together with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each rebuild.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The text reflects the preferences only at the moment of building, which happens only in
        // onStartCommand. With built-in player on and AirPlay on, the text reads "DLNA + AirPlay |
        // <device name> | 内置播放器".
        val prefs = getSharedPreferences("dlna_settings", Context.MODE_PRIVATE)
        val useBuiltinPlayer = prefs.getBoolean("use_builtin_player", true)
        val airPlayEnabled = prefs.getBoolean("airplay_enabled", false)

        val playerMode = if (useBuiltinPlayer) "内置播放器" else "浏览器播放"
        val protocolMode = if (airPlayEnabled) "DLNA + AirPlay" else "DLNA"

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("投屏接收端运行中")
            .setContentText("$protocolMode | ${deviceNameManager.deviceName} | $playerMode")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun startDlnaReceiver() {
        try {
            val deviceName = deviceNameManager.deviceName

            Log.d(TAG, "")
            Log.d(TAG, "========================================")
            Log.d(TAG, "🚀 启动投屏接收器")
            Log.d(TAG, "设备名称: $deviceName")
            Log.d(TAG, "========================================")

            // 1. 启动代理播放器服务器
            startProxyPlayerServer()

            // 2. 获取WiFi锁
            acquireWifiLocks()

            // 3. 读取配置
            val dlnaPrefs = getSharedPreferences("dlna_settings", Context.MODE_PRIVATE)
            // AirPlay defaults to off while Chromecast (read below) defaults to on, so a fresh
            // install starts DLNA and Chromecast only.
            val airPlayEnabled = dlnaPrefs.getBoolean("airplay_enabled", false)

            // A repeated start command replaces the receivers: stop the old ones so they free their ports.
            dlnaRenderer?.stop()
            airPlayManager?.stop()
            airPlayManager = null
            chromecastManager?.stop()
            chromecastManager = null

            // 4. 启动DLNA接收器（总是启动）
            val dlnaCallback: (String) -> Unit = { mediaUrl ->
                Log.d(TAG, "🎬 [DLNA] 收到投屏内容！")
                Log.d(TAG, "   URL: $mediaUrl")
                handleMediaUrl(mediaUrl, "DLNA")
            }
            // Replaces any renderer stopped just above; the callback passes no title, so
            // handleMediaUrl uses its default title.
            dlnaRenderer = SimpleDlnaRenderer(applicationContext, deviceName, dlnaCallback)
            dlnaRenderer?.start()
            Log.d(TAG, "✅ DLNA投屏接收器启动成功")

            // 5. 启动AirPlay接收器（如果启用）
            if (airPlayEnabled) {
                // Only this callback receives a title, so only AirPlay casts can log a real title
                // in handleMediaUrl.
                val airPlayCallback: (String, String) -> Unit = { mediaUrl, title ->
                    Log.d(TAG, "🎬 [AirPlay] 收到投屏内容！")
                    Log.d(TAG, "   标题: $title")
                    Log.d(TAG, "   URL: $mediaUrl")
                    handleMediaUrl(mediaUrl, "AirPlay", title)
                }
                airPlayManager = AirPlayManager(applicationContext, deviceName, airPlayCallback)
                airPlayManager?.start()
                Log.d(TAG, "✅ AirPlay投屏接收器启动成功")
            }

            // 6. 启动Chromecast接收器（如果启用）
            val chromecastEnabled = dlnaPrefs.getBoolean("chromecast_enabled", true)
            if (chromecastEnabled) {
                val chromecastCallback: (String) -> Unit = { mediaUrl ->
                    Log.d(TAG, "🎬 [Chromecast] 收到投屏内容！")
                    Log.d(TAG, "   URL: $mediaUrl")
                    handleMediaUrl(mediaUrl, "Chromecast")
                }
                chromecastManager = ChromecastManager(applicationContext, deviceName, chromecastCallback)
                chromecastManager?.start()
                Log.d(TAG, "✅ Chromecast投屏接收器启动成功")
            }

            Log.d(TAG, "========================================")
            Log.d(TAG, "   Android设备可通过DLNA投屏")
            if (airPlayEnabled) {
                Log.d(TAG, "   iPhone/iPad可通过AirPlay投屏")
            }
            if (chromecastEnabled) {
                Log.d(TAG, "   所有设备可通过Chromecast投屏")
            }
            Log.d(TAG, "========================================")
            Log.d(TAG, "")

        } catch (e: Exception) {
            // Any exception leaves later receivers unstarted, but the service keeps running in the
            // foreground.
            Log.e(TAG, "❌ 启动投屏接收器失败", e)
        }
    }

    /**
     * 启动代理播放器服务器
     */
    private fun startProxyPlayerServer() {
        try {
            // Repeated calls are a no-op while the server is alive; one whose start() threw or that
            // stopped is replaced.
            if (proxyPlayerServer?.isAlive != true) {
                proxyPlayerServer = ProxyPlayerServer(applicationContext, PROXY_PLAYER_PORT)
                proxyPlayerServer?.start()
                Log.d(TAG, "✅ 代理播放器服务器已启动: http://localhost:$PROXY_PLAYER_PORT")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 启动代理播放器服务器失败", e)
        }
    }

    /**
     * 停止代理播放器服务器
     */
    private fun stopProxyPlayerServer() {
        try {
            // The field is nulled after stop, so the next startProxyPlayerServer builds a new
            // instance instead of restarting the old one.
            proxyPlayerServer?.stop()
            proxyPlayerServer = null
            Log.d(TAG, "✅ 代理播放器服务器已停止")
        } catch (e: Exception) {
            Log.w(TAG, "停止代理播放器服务器失败: ${e.message}")
        }
    }

    private fun stopDlnaReceiver() {
        try {
            Log.d(TAG, "正在停止投屏接收器...")

            // Receivers stop before the proxy server and the Wi-Fi locks, so they give up their
            // network use while Wi-Fi is still held.
            dlnaRenderer?.stop()
            dlnaRenderer = null

            airPlayManager?.stop()
            airPlayManager = null

            chromecastManager?.stop()
            chromecastManager = null

            // 停止代理播放器服务器
            stopProxyPlayerServer()

            releaseWifiLocks()

            Log.d(TAG, "✅ 投屏接收器已完全停止")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 停止投屏接收器失败", e)
        }
    }

    private fun acquireWifiLocks() {
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager == null) {
                Log.w(TAG, "⚠️ 无法获取WifiManager")
                return
            }

            // 获取多播锁
            if (multicastLock == null) {
                // Discovery traffic for these receivers arrives as multicast, which Wi-Fi may
                // filter out unless a multicast lock is held.
                multicastLock = wifiManager.createMulticastLock("DLNAMulticast")
                // Not reference-counted, so a single release frees the lock however many times
                // acquire ran; the null check above also keeps repeated starts from creating a
                // second lock.
                multicastLock?.setReferenceCounted(false)
                multicastLock?.acquire()
                Log.d(TAG, "✅ WiFi多播锁已获取")
            }

            // 获取高性能锁（保持WiFi活跃）
            if (wifiLock == null) {
                // WIFI_MODE_FULL_HIGH_PERF keeps the radio in its full-power mode so streaming and
                // incoming requests are not slowed by Wi-Fi power saving.
                wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "DLNAWifiLock"
                )
                wifiLock?.setReferenceCounted(false)
                wifiLock?.acquire()
                Log.d(TAG, "✅ WiFi高性能锁已获取")
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ 获取WiFi锁失败", e)
        }
    }

    private fun releaseWifiLocks() {
        try {
            // Release runs only for a held lock; the field is nulled either way.
            if (multicastLock?.isHeld == true) {
                multicastLock?.release()
                Log.d(TAG, "✅ WiFi多播锁已释放")
            }
            multicastLock = null

            if (wifiLock?.isHeld == true) {
                wifiLock?.release()
                Log.d(TAG, "✅ WiFi高性能锁已释放")
            }
            wifiLock = null
        } catch (e: Exception) {
            Log.w(TAG, "释放WiFi锁失败: ${e.message}")
        }
    }

    /**
     * 处理收到的媒体URL
     * @param mediaUrl 视频/媒体地址
     * @param source 来源协议 (DLNA/AirPlay/Chromecast)
     * @param title 视频标题（AirPlay可能提供）
     */
    private fun handleMediaUrl(mediaUrl: String, source: String = "DLNA", title: String = "投屏视频") {
        try {
            Log.d(TAG, "")
            Log.d(TAG, "========================================")
            Log.d(TAG, "📥 收到媒体 URI [$source]")
            // DLNA and Chromecast calls always carry the default "投屏视频", so this line only logs
            // titles that differ from it, in practice AirPlay ones.
            if (title.isNotEmpty() && title != "投屏视频") {
                Log.d(TAG, "标题: $title")
            }
            // Long URLs are cut for the log: a 250-character URL prints its first 200 characters
            // followed by "...".
            Log.d(TAG, "URI: ${mediaUrl.take(200)}${if (mediaUrl.length > 200) "..." else ""}")
            Log.d(TAG, "========================================")

            // 🔧 修复URL中的XML转义字符 &amp; -> &
            val fixedUrl = mediaUrl.replace("&amp;", "&")
            if (fixedUrl != mediaUrl) {
                Log.d(TAG, "🔧 修复URL转义: &amp; → &")
                Log.d(TAG, "✅ 修复后URL: ${fixedUrl.take(200)}${if (fixedUrl.length > 200) "..." else ""}")
            }

            // 检查播放模式设置
            val prefs = getSharedPreferences("dlna_settings", Context.MODE_PRIVATE)
            // Read on each call instead of cached, so switching the mode in settings affects the
            // next cast without restarting the service.
            val useBuiltinPlayer = prefs.getBoolean("use_builtin_player", true)
            Log.d(TAG, "📺 播放模式: ${if (useBuiltinPlayer) "内置播放器" else "浏览器播放"}")

            if (useBuiltinPlayer) {
                // 使用内置ExoPlayer播放器
                Log.d(TAG, "")
                Log.d(TAG, "🎬 启动内置ExoPlayer播放器")
                Log.d(TAG, "")

                launchBuiltInPlayer(fixedUrl)
            } else {
                // 使用Web播放器（浏览器）
                Log.d(TAG, "")
                Log.d(TAG, "🌐 启动浏览器播放")
                Log.d(TAG, "")

                launchQuestBrowser(fixedUrl)
            }

            Log.d(TAG, "========================================")
            Log.d(TAG, "")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 处理媒体URL失败", e)
        }
    }

    /**
     * 启动内置ExoPlayer播放器
     */
    private fun launchBuiltInPlayer(mediaUrl: String) {
        try {
            // 使用内置播放器Activity播放，其余参数取默认值
            DlnaPlayerActivity.start(
                this,
                mediaUrl
            )

            Log.d(TAG, "")
            Log.d(TAG, "✅ 内置播放器已启动")
            Log.d(TAG, "   视频URL: ${mediaUrl.take(100)}...")
            Log.d(TAG, "")

        } catch (e: Exception) {
            Log.e(TAG, "❌ 启动内置播放器失败", e)
            // The error reaches the user only through this toast and the log; handleMediaUrl does
            // not learn of the failure.
            Toast.makeText(this, "播放器启动失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 启动Quest内置浏览器播放视频
     */
    private fun launchQuestBrowser(mediaUrl: String) {
        try {
            Log.d(TAG, "🌐 准备启动Web播放器")
            Log.d(TAG, "   视频URL: ${mediaUrl.take(100)}...")

            // 确保代理服务器正在运行
            if (proxyPlayerServer?.isAlive != true) {
                Log.w(TAG, "⚠️ ProxyPlayerServer未运行，重新启动")
                startProxyPlayerServer()
            }

            // 设置当前播放的视频
            proxyPlayerServer?.setCurrentVideo(mediaUrl, "投屏视频")

            // 构建播放器URL
            val encodedUrl = URLEncoder.encode(mediaUrl, "UTF-8")
            val encodedTitle = URLEncoder.encode("投屏视频", "UTF-8")
            val playerUrl = "http://localhost:$PROXY_PLAYER_PORT/dlna_player.html?url=$encodedUrl&title=$encodedTitle"
            Log.d(TAG, "🎬 播放器URL: $playerUrl")

            // 方式1: 尝试使用Quest浏览器组件打开
            if (tryOpenWithQuestBrowser(playerUrl)) {
                Log.d(TAG, "✅ Web播放器已在Quest浏览器中打开")
                return
            }

            // 方式2: 尝试使用标准浏览器Intent
            if (tryOpenWithDefaultBrowser(playerUrl)) {
                Log.d(TAG, "✅ Web播放器已在默认浏览器中打开")
                return
            }

            // 所有方式都失败，记录错误
            Log.e(TAG, "❌ 无法启动任何浏览器")
            Toast.makeText(this,
                "无法启动浏览器，请尝试内置播放器模式",
                Toast.LENGTH_LONG).show()

        } catch (e: Exception) {
            Log.e(TAG, "❌ 启动浏览器失败", e)
            Toast.makeText(this, "浏览器播放失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 尝试使用Quest特定浏览器打开URL
     */
    private fun tryOpenWithQuestBrowser(url: String): Boolean {
        return try {
            // When the named component is not installed, startActivity throws
            // ActivityNotFoundException, which the catch below turns into false.
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url))
            intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE)

            // Quest默认浏览器package
            intent.setComponent(ComponentName(
                "com.oculus.browser",
                "com.oculus.browser.BrowserActivity"
            ))

            // 添加Oculus特定的extra
            intent.putExtra("com.oculus.browser.extra.TITLE", "投屏视频")

            // 确保从Service中启动Activity需要这个flag
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivity(intent)
            Log.d(TAG, "✅ Quest 浏览器启动成功")
            true
        } catch (e: Exception) {
            Log.d(TAG, "⚠️ Quest 浏览器不可用，尝试其他浏览器")
            false
        }
    }

    /**
     * 尝试使用系统默认浏览器打开URL
     */
    private fun tryOpenWithDefaultBrowser(url: String): Boolean {
        return try {
            // No component is set here, so the system resolves any activity that can open a
            // browsable http URL. FLAG_ACTIVITY_NEW_TASK is needed because a Service has no task
            // of its own to start an activity into.
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url))
            intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE)
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivity(intent)
            Log.d(TAG, "✅ 系统默认浏览器启动成功")
            true
        } catch (e: Exception) {
            Log.d(TAG, "⚠️ 系统默认浏览器启动失败")
            false
        }
    }
}
