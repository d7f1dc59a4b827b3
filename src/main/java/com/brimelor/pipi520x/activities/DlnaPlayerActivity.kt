/*
 * Plays a cast URL full screen with ExoPlayer. start packs the URL into an intent extra, and
 * onCreate builds a player bound to a SurfaceView that fills the activity and begins playback at
 * once. onDestroy releases the player.
 */
package com.brimelor.pipi520x.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

/**
 * 内置播放器：用 ExoPlayer 在全屏 SurfaceView 上播放投屏地址
 */
class DlnaPlayerActivity : Activity() {

    companion object {
        private const val EXTRA_URL = "url"

        fun start(context: Context, url: String) {
            val intent = Intent(context, DlnaPlayerActivity::class.java)
                .putExtra(EXTRA_URL, url)
                // 从 Service 启动 Activity 需要这个 flag
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Tests in the same module can read it, but only this class sets it; it is null before
     * onCreate and after onDestroy.
     */
    internal var player: ExoPlayer? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val surfaceView = SurfaceView(this)
        setContentView(surfaceView)
        player = ExoPlayer.Builder(this).build().apply {
            setVideoSurfaceView(surfaceView)
            // A missing extra becomes an empty URI string rather than null; calling prepare and
            // then play leaves playWhenReady true.
            setMediaItem(MediaItem.fromUri(intent.getStringExtra(EXTRA_URL).orEmpty()))
            prepare()
            play()
        }
    }

    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }
}
