package com.obrevo.protocol.model

/**
 * 手机经BLE发给tv的wifi信息
 */
class SsidInfo(
    val isNeedSetStaticIp: Boolean,
    val ip: String,
    val frequency: Int,
    val securityType: Int,
    val ssid: String,
    val pwd: String
)
