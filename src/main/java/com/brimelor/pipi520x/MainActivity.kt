/*
 * Launcher entry point: each time the activity is created it starts DlnaReceiverService as a
 * foreground service, and it sets no content view.
 */
package com.brimelor.pipi520x

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brimelor.pipi520x.services.DlnaReceiverService

/**
 * 启动入口：打开应用即以前台服务启动投屏接收端
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startForegroundService(Intent(this, DlnaReceiverService::class.java))
    }
}
