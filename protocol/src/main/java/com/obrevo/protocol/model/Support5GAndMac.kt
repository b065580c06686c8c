package com.obrevo.protocol.model

/**
 * tv端是否支持5G
 */
class Support5GAndMac(val isSupport5G: Boolean)
