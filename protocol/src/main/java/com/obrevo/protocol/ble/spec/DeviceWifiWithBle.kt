package com.obrevo.protocol.ble.spec

import com.obrevo.protocol.model.SsidInfo

/**
 * 与tv的BLE连接，由调用方实现并交给组网工具类
 */
abstract class DeviceWifiWithBle {

    abstract fun sendSsidInfo(ssidInfo: SsidInfo)

    abstract fun disconnect()
}
