/*
 * Checks that start marks its intent NEW_TASK, that the activity built from that intent loads
 * exactly the given URL with playWhenReady set, and that destroying the activity releases the
 * player.
 */
package com.brimelor.pipi520x

import android.content.Intent
import com.brimelor.pipi520x.activities.DlnaPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DlnaPlayerActivityTest {

    @Test
    fun playsTheUrlItIsStartedWithAndReleasesThePlayer() {
        // The query containing & checks that the URL reaches the player without escaping or
        // truncation.
        DlnaPlayerActivity.start(Host.app, "http://127.0.0.1:1/v.mp4?a=1&b=2")
        val intent = Host.nextStartedActivity()!!
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        val activity = Robolectric.buildActivity(DlnaPlayerActivity::class.java, intent).setup()
        val player = activity.get().player!!
        assertEquals("http://127.0.0.1:1/v.mp4?a=1&b=2", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)

        activity.destroy()
        assertTrue(player.isReleased)
    }
}
