package com.obrevo.protocol.utils

/**
 * 搜索到的设备信息，由 Smart Connect 服务随扫描结果给出
 */
class DeviceInfo
