package com.obrevo.protocol

import android.content.Context
import com.obrevo.protocol.utils.LogUtil

/**
 * 全局常量与调用方设置的全局值
 */
object CommonConstant {
    /**
     * 调用方在使用前设置（WifiSwitch 读取）
     */
    var mContext: Context? = null

    /**
     * 日志级别，与 LogUtil 的级别比较
     */
    var DEBUG = LogUtil.LEVEL_INFO

    /**
     * 对端（tv）的ip地址
     */
    var mRemoteIpAddress: String = ""
}
