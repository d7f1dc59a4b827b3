/*
 * Runs the app inside Robolectric for a set time. It builds settings from system properties,
 * starts the app through Host and prints the foreground notification. It then polls every 100 ms,
 * building any started DlnaPlayerActivity to print its URI and printing other intents as browser
 * launches, and finally destroys the service.
 */
package com.brimelor.pipi520x

import android.os.Looper
import com.brimelor.pipi520x.activities.DlnaPlayerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app's start here (README): Robolectric hosts it, the receivers serve on loopback for -Dhost.seconds.
 * Not a test (`mvn test` skips it): run with -Dtest=AppHost; dlna_settings come from -D properties.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Only keys set as properties enter the map, and toBoolean maps "true" in any case to true
        // and everything else to false, so -Dairplay_enabled=yes gives false.
        val settings = listOf("use_builtin_player", "airplay_enabled", "chromecast_enabled")
            .mapNotNull { key -> System.getProperty(key)?.let { key to it.toBoolean() } }.toMap()
        val service = Host.startApp(settings)
        println("MainActivity started ${service.get().javaClass.simpleName}")
        val notification = shadowOf(shadowOf(service.get()).lastForegroundNotification)
        println("Notification: ${notification.contentTitle} | ${notification.contentText}")

        // host.seconds defaults to 60, so the loop ends 60000 ms after this line.
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("host.seconds") ?: "60").toLong()
        while (System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper before asking Host for the next started
            // activity intent, which may be null.
            shadowOf(Looper.getMainLooper()).idle()
            val intent = Host.nextStartedActivity()
            if (intent?.component?.className == DlnaPlayerActivity::class.java.name) {
                val player = Robolectric.buildActivity(DlnaPlayerActivity::class.java, intent).setup().get().player
                println("DlnaPlayerActivity plays ${player?.currentMediaItem?.localConfiguration?.uri}")
            } else if (intent != null) {
                println("Browser opens ${intent.data}")
            }
            Thread.sleep(100)
        }
        service.destroy()
    }
}
