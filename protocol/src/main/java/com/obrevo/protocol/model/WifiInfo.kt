package com.obrevo.protocol.model

/**
 * tv端报来的wifi状态
 */
class WifiInfo(
    val isWifiConnected: Boolean,
    val ssid: String,
    val password: String,
    val ipInString: String,
    val gatewayIpInString: String,
    val apBssidInString: String,
    val wifiFrequency: Int
)
