package com.obrevo.protocol.wifi

import com.obrevo.protocol.CommonConstant
import com.obrevo.protocol.utils.LogUtil
import java.io.File
import kotlin.concurrent.thread

/**
 * 读取arp表，判断tv（CommonConstant.mRemoteIpAddress）是否已连上手机热点
 */
object WifiFileUtil {
    /**
     * arp表路径
     */
    var arpFilePath = "/proc/net/arp"

    /**
     * 等待tv出现在arp表中的最长时间(ms)
     */
    var arpReadTimeout = 30000L

    private const val ARP_READ_INTERVAL = 500L

    /**
     * arp 标志位 ATF_COM：表项已完成
     */
    private const val ATF_COM = 0x2

    fun readArpFile(successCallback: () -> Unit, failCallback: () -> Unit) {
        thread {
            val deadline = System.currentTimeMillis() + arpReadTimeout
            while (true) {
                if (fastCheckIsTVConnectPhoneHot()) {
                    successCallback.invoke()
                    return@thread
                }
                if (System.currentTimeMillis() >= deadline) {
                    break
                }
                Thread.sleep(ARP_READ_INTERVAL)
            }
            LogUtil.e("readArpFile: tv ${CommonConstant.mRemoteIpAddress} not found in arp")
            failCallback.invoke()
        }
    }

    fun fastCheckIsTVConnectPhoneHot(): Boolean {
        val lines = try {
            File(arpFilePath).readLines()
        } catch (e: Exception) {
            LogUtil.e("read $arpFilePath fail: ${e.message}")
            return false
        }
        // IP address  HW type  Flags  HW address  Mask  Device
        return lines.drop(1).map { it.trim().split(Regex("\\s+")) }.any {
            it.size > 2 && it[0] == CommonConstant.mRemoteIpAddress
                    && (it[2].removePrefix("0x").toIntOrNull(16) ?: 0) and ATF_COM != 0
        }
    }
}
