/*
 * Brings a phone and a TV, already linked over BLE, onto a shared network. buildAreaNet stores the
 * context and callbacks, then picks one of four cases from whether each side has Wi-Fi. Depending
 * on the TV's band and whether the phone supports 5 GHz, the phone drops BLE and joins the TV's
 * network, sends network details to the TV as SsidInfo, or opens its own hotspot and sends those
 * credentials. Results reach the caller through the stored callbacks, with code 100 for hotspot
 * problems and 101 for a failed Wi-Fi join.
 */
package com.obrevo.protocol.wifi

import android.content.Context
import com.obrevo.protocol.ble.spec.DeviceWifiWithBle
import com.obrevo.protocol.model.SsidInfo
import com.obrevo.protocol.model.WifiInfo
import com.obrevo.protocol.utils.LogUtil

/**
 * 手机作为无线网关，tv和手机建立连接之后进行网络的切换并构建数据通路
 */
class ThirdPhoneConnectWifiDeviceUtil(private val mDeviceWifiWithBle: DeviceWifiWithBle) {

    /*  手机方网络切换成功 */
    private var mSuccessCallback: (() -> Unit)? = null

    /*  手机方网络切换失败 */
    private var mFailCallback: ((errorCode: Int) -> Unit)? = null

    /**
     * Set only in buildAreaNet, and checkIsTvConnectPhoneAp reads it with !!, so buildAreaNet has
     * to run before that check.
     */
    private var mContext : Context? = null

    /**
     * Null ssid or pwd become empty strings, and the fourth SsidInfo argument is always 3.
     */
    private fun sendSsidInfoToTv(isNeedSetStaticIp: Boolean, ip: String, ssid : String?, pwd : String?, frequency: Int) {

        LogUtil.i("将手机端的信息 以及wifi密码 发给tv端 isNeedSetStaticIp: $isNeedSetStaticIp  ip: $ip  ssid:$ssid")
        val ssidInfo = SsidInfo(isNeedSetStaticIp, ip, frequency, 3, ssid ?: "", pwd ?: "")
        mDeviceWifiWithBle.sendSsidInfo(ssidInfo)
    }

    /**
     * Reports 100 if the hotspot is already on. Otherwise it opens the hotspot, sends its SSID and
     * pre-shared key to the TV with a fixed IP and frequency 0, and then reports success.
     */
    fun phoneOpenHotSpot(context: Context) {
        val apEnable = KolunPhoneUtil.getApEnable(context)
        LogUtil.i("当前系统热点的状态 apEnable ：$apEnable")
        if (apEnable) {
            mFailCallback?.invoke(100)
        }else {//手机wifi热点未开启
            KolunPhoneUtil.openHotSpotByApp(context,{
                    config ->
                sendSsidInfoToTv(false, "192.168.33.36",
                    config?.SSID, config?.preSharedKey, 0)

                mSuccessCallback?.invoke()
            },{
                LogUtil.i("openHotSpotByApp 开启热点失败")
                mFailCallback?.invoke(100)
            })
        }
    }

    /**
     * 供应链手机是否连接了该车端 ap
     */
    fun checkIsTvConnectPhoneAp(wifiInfo : WifiInfo) : Boolean{
        LogUtil.i("checkIsTvConnectPhoneAp wifiInfo : $wifiInfo")
        // Returns true only when the phone's current Wi-Fi address string equals the IP string the
        // TV reported.
        val currentWifiAddress = KolunPhoneUtil.getCurrentWifiAddress(mContext!!)
        LogUtil.i("currentWifiAddress:$currentWifiAddress   wifiInfo.ipInString :${wifiInfo.ipInString}")
        return currentWifiAddress == wifiInfo.ipInString
    }

    /**
     * tv 和 供应链手机都处于wifi 情况， 是否处于相同频段
     */
    fun tvAndPhoneConnectDiffWlan(context: Context, wifiInfo: WifiInfo){
        // When the TV's frequency counts as 5 GHz and the phone supports that band, the phone
        // drops BLE and joins the TV's network. Without 5 GHz support, the phone opens a hotspot
        // instead.
        val tvConnect5gWifi = KolunPhoneUtil.currentWifiIs5gByFrequency(wifiInfo.wifiFrequency)
        if (tvConnect5gWifi) { //如果tv侧连接的是5g的wifi
            val is5gWifiSupport = KolunPhoneUtil.is5GHzBandSupported(context)
            if (is5gWifiSupport) { //手机也支持5G
                mDeviceWifiWithBle.disconnect()
                KolunPhoneUtil.connectWifi(context, wifiInfo.ssid, wifiInfo.password, {
                    mSuccessCallback?.invoke()
                },{
                    mFailCallback?.invoke(101)
                })
            }else {//手机不支持5g
                // TV 本端wifi是5g，直接打开热点就行，tv会自动连接热点
                phoneOpenHotSpot(context)
            }
        } else {  //如果tv侧连接的是2.4的wifi
            // In the 2.4 GHz case the phone does not switch networks: the TV is sent the reported
            // IP as a static address with the network's credentials, and this branch calls neither
            // callback.
            sendSsidInfoToTv(true, wifiInfo.ipInString,wifiInfo.ssid, wifiInfo.password, wifiInfo.wifiFrequency)
        }
    }


    /**
     * tv 刚刚连接上wifi 供应链 手机进行连接wifi 连接逻辑
     */
    fun tvConnectWifiAndPhoneDisConnect(context: Context, wifiInfo: WifiInfo){
        // The 5 GHz handling matches tvAndPhoneConnectDiffWlan. The 2.4 GHz branch differs: here
        // the phone also drops BLE and joins the TV's network.
        val tvConnect5gWifi = KolunPhoneUtil.currentWifiIs5gByFrequency(wifiInfo.wifiFrequency)
        if (tvConnect5gWifi) { //如果tv侧连接的是5g的wifi
            val is5gWifiSupport = KolunPhoneUtil.is5GHzBandSupported(context)
            if (is5gWifiSupport) { //手机也支持5G
                //断开蓝牙，连接双wifi
                mDeviceWifiWithBle.disconnect()
                KolunPhoneUtil.connectWifi(context, wifiInfo.ssid, wifiInfo.password, {
                    mSuccessCallback?.invoke()
                },{
                    mFailCallback?.invoke(101)
                })
            }else {//手机不支持5g
                // TV 本端wifi是5g，直接打开热点就行，tv会自动连接热点
                phoneOpenHotSpot(context)
            }
        } else {  //如果tv侧连接的是2.4的wifi
            mDeviceWifiWithBle.disconnect()
            KolunPhoneUtil.connectWifi(context, wifiInfo.ssid, wifiInfo.password, {

                mSuccessCallback?.invoke()
            },{
                mFailCallback?.invoke(101)
            })
        }
    }


    /**
     * tv 连接手机热点，但手机侧未曾连接 wifi
     */
    fun tvDisconnectAndPhoneConnect(context: Context){
        // This and tvAndPhoneAllDisConnect both just open the phone's hotspot, so the two cases
        // behave the same.
        phoneOpenHotSpot(context)
    }


    /**
     * tv 手机 都没有连接 wlan
     */
    fun tvAndPhoneAllDisConnect(context: Context){
        phoneOpenHotSpot(context)
    }

    //前提是 手机和车端已经建立 ble 连接
    fun buildAreaNet(
        context: Context,
        wifiInfo: WifiInfo,
        successCallback : () ->Unit,
        failCallback : (Int) -> Unit
    ) {
        // Stored before dispatch because every case method, and later checkIsTvConnectPhoneAp,
        // reads these fields.
        mContext = context
        mSuccessCallback = successCallback
        mFailCallback = failCallback
        val isPhoneWifiConnected = KolunPhoneUtil.isWifiConnected(context)
        // Branch order matters: the both-connected test must come before the TV-only test, which
        // would also match whenever the TV is connected.
        when {
            wifiInfo.isWifiConnected && isPhoneWifiConnected -> tvAndPhoneConnectDiffWlan(context, wifiInfo)
            wifiInfo.isWifiConnected -> tvConnectWifiAndPhoneDisConnect(context, wifiInfo)
            isPhoneWifiConnected -> tvDisconnectAndPhoneConnect(context)
            else -> tvAndPhoneAllDisConnect(context)
        }
    }
}
