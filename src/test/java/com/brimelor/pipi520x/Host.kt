package com.brimelor.pipi520x

import android.content.Intent
import android.net.wifi.WifiManager
import com.brimelor.pipi520x.services.DlnaReceiverService
import java.net.InetAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.Shadows.shadowOf

/** The host's part under Robolectric: Wi-Fi on loopback, the user's dlna_settings, the service MainActivity asks for. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    val wifi get() = shadowOf(app.getSystemService(WifiManager::class.java))

    /**
     * Only the keys given are written. This happens before MainActivity is built, so its setup
     * already sees them.
     */
    fun startApp(settings: Map<String, Boolean>): ServiceController<DlnaReceiverService> {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        wifi.setConnectionInfo(info)
        val prefs = app.getSharedPreferences("dlna_settings", 0).edit()
        settings.forEach { (key, value) -> prefs.putBoolean(key, value) }
        // commit writes synchronously, so the values are stored before the activity is set up on
        // the next line.
        prefs.commit()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Takes the intent MainActivity's setup asked to start. If none was started it is null.
        val intent = shadowOf(app).nextStartedService
        // Runs create and then onStartCommand with flags 0 and startId 1. The caller owns the
        // controller and must destroy it.
        return Robolectric.buildService(DlnaReceiverService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Each call removes one recorded intent and returns null once none are left; tests use that to
     * assert that nothing was launched.
     */
    fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity
}
