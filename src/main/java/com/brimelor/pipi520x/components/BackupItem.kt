package com.brimelor.pipi520x.components

/**
 * 备份项数据类
 */
data class BackupItem(
    val name: String,
    val filename: String,
    val size: String,
    val date: String,
    val fullPath: String,
    val timestamp: Long
)
