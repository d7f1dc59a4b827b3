package com.brimelor.pipi520x.vip

/** VIP 套餐：`orderKey` 供 buildOrder，`id` 供 buyVip / createOrder */
data class VipPackageItem(
    val id: Int,
    val orderKey: String,
    val name: String,
    val price: Double,
    val time: Int?,
    val role: String?,
)

/** 下单结果：`link` 为支付链接，`orderId` 供 payCheck */
data class BuyVipResult(
    val ok: Boolean,
    val link: String?,
    val orderId: String?,
    val message: String?,
)
