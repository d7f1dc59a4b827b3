package com.brimelor.pipi520x

import androidx.annotation.DrawableRes

/**
 * Drawer 菜单项数据类
 * 
 * @param title 菜单项标题
 * @param iconRes 图标资源ID
 */
data class DrawerItem(
    val title: String,
    @DrawableRes val iconRes: Int
)
