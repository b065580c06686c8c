/*
 * Turns Wi-Fi on if it is off and waits up to six seconds for it to come up, returning whether it
 * is enabled. On Android 10 (SDK 29) and later it returns false at once, because the app cannot
 * switch Wi-Fi on there.
 */
package com.obrevo.protocol.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import com.obrevo.protocol.CommonConstant

object WifiSwitch {
    /**
     * Counted in whole seconds and compared against waitTime.
     */
    const val WIFI_ENABLE_TIMEOUT = 6
    const val WIFI_ENABLE_DELAY_INTERVAL = 100L

    fun autoEnableWifi(): Boolean {
        // CommonConstant.mContext must be set first, because casting a null result to the non-null
        // WifiManager throws.
        val wifiManager = CommonConstant.mContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val enableWifiTimeStamp = System.currentTimeMillis()
        var waitTime = 0
        if (!wifiManager.isWifiEnabled) {
            LogUtil.i("wifi没打开，现在开启wifi......")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                LogUtil.i("android版本大于等于10，即sdk大于等于29，应用无权限开启wifi，请让用户直接打开wifi")
                return false
            }
            LogUtil.i("android版本小于10，即sdk小于29，调用系统接口开启wifi......")
            wifiManager.isWifiEnabled = true
        }

        // Busy-wait until wifi is enabled or the timeout (in seconds) is reached
        while (!wifiManager.isWifiEnabled && waitTime < WIFI_ENABLE_TIMEOUT) {
            // Integer division truncates, so 5999 ms gives 5 and the loop continues; it ends at
            // 6000 ms unless Wi-Fi comes up sooner.
            waitTime = ((System.currentTimeMillis() - enableWifiTimeStamp) / 1000).toInt()
            LogUtil.i("waitTime is $waitTime===========")
        }
        if (!wifiManager.isWifiEnabled && waitTime >= WIFI_ENABLE_TIMEOUT) {
            LogUtil.e("wifi开启超过6s，wifi打开超时，退出！")
            return false
        }
        LogUtil.i("wifi开启成功！")

        return true
    }
}
