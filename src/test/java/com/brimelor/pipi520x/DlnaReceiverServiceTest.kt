/*
 * Starts the app with AirPlay on and the built-in player and Chromecast off. It checks the running
 * flag, the notification text, the WiFi locks and the AirPlay port, then checks that destroy
 * releases all of them and leaves no notification.
 */
package com.brimelor.pipi520x

import android.app.NotificationManager
import android.os.Build
import com.brimelor.pipi520x.services.DlnaReceiverService
import java.net.ConnectException
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DlnaReceiverServiceTest {

    @Test
    fun mainActivityStartsTheServiceAndDestroyReleasesIt() {
        val service = Host.startApp(mapOf("use_builtin_player" to false, "airplay_enabled" to true, "chromecast_enabled" to false))

        assertTrue(DlnaReceiverService.isRunning())
        val notification = shadowOf(shadowOf(service.get()).lastForegroundNotification)
        assertEquals("投屏接收端运行中", notification.contentTitle)
        // With these settings, the text names DLNA and AirPlay, the device model and browser
        // playback.
        assertEquals("DLNA + AirPlay | ${Build.MODEL} | 浏览器播放", notification.contentText)
        assertEquals(2, Host.wifi.activeLockCount)

        // A second start request (the launcher opened again) replaces the receivers.
        service.startCommand(0, 2)
        // 7000 is AirPlayManager's port, and it still accepts a connection after the second start
        // command.
        Socket("127.0.0.1", 7000).close()

        service.destroy()
        // A refused connection shows that destroy stopped the AirPlay HTTP server.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 7000) }
        assertFalse(DlnaReceiverService.isRunning())
        assertEquals(0, Host.wifi.activeLockCount)
        assertTrue(shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
