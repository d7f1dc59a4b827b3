/*
 * Creates one shared instance lazily with double-checked locking on the companion; deviceName
 * reads Build.MODEL on every access rather than caching it.
 */
package com.brimelor.pipi520x.utils

import android.content.Context
import android.os.Build

/**
 * 投屏设备名称：发送端看到的名字，即本机型号
 */
class DeviceNameManager private constructor() {

    val deviceName: String
        get() = Build.MODEL

    companion object {
        @Volatile
        private var instance: DeviceNameManager? = null

        fun getInstance(context: Context): DeviceNameManager =
            instance ?: synchronized(this) { instance ?: DeviceNameManager().also { instance = it } }
    }
}
