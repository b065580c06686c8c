/*
 * Builds a local network between the phone and a tv, using what the tv reports (WifiInfo,
 * Support5GAndMac) and the phone's own Wi‑Fi and hotspot state. buildAreaNetwork stores the
 * context and result callbacks, then branches on whether each side is on Wi‑Fi. The paths it can
 * choose are: both already on one access point, the phone joining the tv's WLAN, the phone sending
 * its own WLAN credentials, or the phone opening a hotspot. Credentials reach the tv over
 * DeviceWifiWithBle through sendSsidInfo. When a hotspot has to be started, a broadcast receiver
 * sends them once the AP reports on, then reads the arp table. Outcomes go to the stored
 * callbacks, with WifiConstant.CURRENT_CONNECT_TYPE set before success, so buildAreaNetwork must
 * run before the other public methods.
 */
package com.obrevo.protocol.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import com.transsion.kolun.kolunscanner.KolunScannerManager
import com.obrevo.protocol.CommonConstant
import com.obrevo.protocol.ble.spec.DeviceWifiWithBle
import com.obrevo.protocol.model.SsidInfo
import com.obrevo.protocol.model.Support5GAndMac
import com.obrevo.protocol.model.WifiInfo
import com.obrevo.protocol.utils.LogUtil

/**
 * Holds the state of one connection attempt; the BLE link given here carries credentials to the tv
 * and is closed before the phone joins a WLAN itself.
 */
class KolunPhoneConnectWifiDeviceUtil(context: Context, private val mDeviceWifiWithBle: DeviceWifiWithBle) {
    /**
     * Built in init; it is added by registerReceiver and removed by unRegisterReceiver after the
     * first hotspot-on event it handles.
     */
    private var mWifiApBroadcast: BroadcastReceiver? = null
    /**
     * SSID and PreSharedKey of the hotspot being opened, read by the receiver on enable; a null
     * map or missing key is sent as an empty string.
     */
    private var mApXmlInfoMap: HashMap<String, String>? = null
    /**
     * Passed to getFrequencyByChannel so the frequency sent to the tv follows the band that
     * phoneOpenHotSpot was asked for.
     */
    private var mIsOpen5gAp = false
    private var mSupport5GAndMac: Support5GAndMac? = null
    /**
     * Both callbacks are set only in buildAreaNetwork; until then each ?.invoke in this class does
     * nothing.
     */
    private var mSuccessCallback: (() -> Unit)? = null
    private var mFailCallback: ((resultCode: Int) -> Unit)? = null
    /**
     * While null, the hotspot is started without the receiver being registered, and
     * unRegisterReceiver removes nothing.
     */
    private var mContext: Context? = null


    private fun sendSsidInfo(isNeedSetStaticIp: Boolean, gatewayIp: String, ssid: String?, pwd: String?, frequency:Int) {
        LogUtil.i("sendSsidInfo: 将手机端的信息 以及wifi密码 发给tv端 isNeedSetStaticIp: $isNeedSetStaticIp  gatewayIp: $gatewayIp  ssid:$ssid")
        //因为需要三端分配不同的ip 这里手机端需要处理
        val ipPrefix = gatewayIp.substring(0,gatewayIp.lastIndexOf('.'))
        CommonConstant.mRemoteIpAddress = "${ipPrefix}.249"
        // Keeps the tv off the gateway's own address: a gateway ending in .249 moves the tv to
        // .239 in the same prefix.
        if (gatewayIp == CommonConstant.mRemoteIpAddress) {
            CommonConstant.mRemoteIpAddress = "${ipPrefix}.239"
        }
        LogUtil.i("sendSsidInfo: gatewayIp:$gatewayIp, tv ip is ${CommonConstant.mRemoteIpAddress}")
        // isNeedSetStaticIp is true from the hotspot paths and false when the phone shares its own
        // WLAN; null SSID or password go out as empty strings.
        mDeviceWifiWithBle.sendSsidInfo(SsidInfo(isNeedSetStaticIp, gatewayIp, frequency, 3, ssid?:"", pwd?:""))
    }

    init {
        mWifiApBroadcast = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val action = intent.action
                if ("android.net.wifi.WIFI_AP_STATE_CHANGED" == action) {
                    // A missing extra reads as 0, which matches no branch and is ignored.
                    val state = intent.getIntExtra("wifi_state", 0)
                    when (state) {
                        13 -> {
                            val ipAddress = KolunPhoneUtil.apIpAddress
                            LogUtil.i("BroadcastReceiver 热点已开启  获取热点IP：" + KolunPhoneUtil.apIpAddress)
                            if (ipAddress != "0.0.0.0") {
                                sendSsidInfo(
                                    true, KolunPhoneUtil.apIpAddress, mApXmlInfoMap?.get("SSID"),mApXmlInfoMap?.get("PreSharedKey"),
                                    KolunPhoneUtil.getFrequencyByChannel(mIsOpen5gAp)
                                )
                                //读取arp文件 获取当前连接的tv ip
                                WifiFileUtil.readArpFile({
                                    WifiConstant.CURRENT_CONNECT_TYPE = 103
                                    mSuccessCallback?.invoke()
                                }, {
                                    mFailCallback?.invoke(102)
                                })
                            } else {
                                // 100 reports that the hotspot came up without an address.
                                mFailCallback?.invoke(100)
                            }
                            // Runs after either outcome, so later AP changes are ignored until
                            // registerReceiver is called again.
                            unRegisterReceiver() //连接完成之后注销广播

                        }
                        11 -> LogUtil.i( "BroadcastReceiver 热点已关闭")
                    }
                }
            }
        }
    }

    /**
     * 注册广播接收者
     */
    fun registerReceiver(context: Context) {
        // Callers register before starting the AP so the enable broadcast that follows is not
        // missed.
        val intentFilter = IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED")
        context.registerReceiver(mWifiApBroadcast, intentFilter)
    }

    /**
     * 注销广播接收者
     */
    fun unRegisterReceiver() {
        // Removes the receiver through mContext, not the context given to registerReceiver, so the
        // two must be the same context for removal to match.
        mWifiApBroadcast?.apply {
            mContext?.unregisterReceiver(this)
        }
    }

    /**
     * 根据默认的ssid和密码打开热点
     */
    fun openDefaultHotspot(open5G: Boolean) {
        // Replaces any stored credentials with the fixed defaults before the AP starts, so the
        // receiver later sends the same values the AP was started with.
        mApXmlInfoMap = HashMap()
        mApXmlInfoMap?.put("SSID", "transsion_obrevo")
        mApXmlInfoMap?.put("PreSharedKey", "123456789")
        mContext?.let { registerReceiver(it) }
        KolunScannerManager.getInstance().startSoftAp(open5G, "transsion_obrevo", "123456789")
    }

    /**
     * 判断tv是否连接的手机的热点
     */
    fun checkIsTvConnectPhoneAp(successCallback: () -> Unit, failCallback: () -> Unit) {
        // Forwards the arp read's outcome unchanged; buildAreaNetwork uses it to tell whether the
        // tv is already on the phone's hotspot.
        WifiFileUtil.readArpFile({
            successCallback.invoke()
        }, {
            failCallback.invoke()
        })
    }


    //三方正常情况 打开手机的热点 通过arp 获取当前连接的设备的ip 热点id Bssid
    fun phoneOpenHotSpot(open5G: Boolean) {
        //判断当前热点是否是开启的 如果不是开启的 读取热点xml文件中记录的ssid密码 开启 如果读取失败 开启默认的ssid密码的热点
        val currentApState = KolunScannerManager.getInstance().isWifiApOpen
        LogUtil.i("phoneOpenHotSpot currentApState :$currentApState")
        // Stored before branching because the receiver, which runs later, reads it too.
        mIsOpen5gAp = open5G
        // 13 is the state the receiver logs as hotspot on; in both branches an empty or unparsable
        // saved AP config falls back to openDefaultHotspot.
        if (currentApState == 13) {//手机热点已开启
            // Reads the system's saved soft AP config so the saved SSID and key can be reused
            // instead of the defaults.
            val apXmlInfo = KolunScannerManager.getInstance().readFileUserSystemPermission("/data/misc/apexdata/com.android.wifi/WifiConfigStoreSoftAp.xml")
            // The hotspot is already on, so no state-change broadcast will come: the
            // credentials are sent directly and the arp table is read for the tv.
            if (apXmlInfo.isNotEmpty()) {
                //解析xml文件 获取ssid pwd 手机端热点本身开着 不需要注册广播 直接发送ssid pwd
                KolunPhoneUtil.parseApXmlInfo(apXmlInfo, { map ->
                    //保存当前的ssid和密码
                    mApXmlInfoMap = map
                    LogUtil.i("热点本身就是开着的  获取ip ： " + KolunPhoneUtil.apIpAddress)
                    sendSsidInfo(
                        true, KolunPhoneUtil.apIpAddress, map["SSID"], map["PreSharedKey"],
                        KolunPhoneUtil.getFrequencyByChannel(mIsOpen5gAp)
                    )
                    // Same follow-up as the receiver: 103 when the arp read finds the tv, 102 when
                    // it does not.
                    WifiFileUtil.readArpFile({
                        WifiConstant.CURRENT_CONNECT_TYPE = 103
                        mSuccessCallback?.invoke()
                    }, { mFailCallback?.invoke(102) })
                }, { error ->
                    openDefaultHotspot(open5G)
                    LogUtil.i("获取当前手机热点ssid 和密码 失败 error ： $error")
                })
            } else {
                openDefaultHotspot(open5G)
            }
        } else {
            // Hotspot off: when the saved config parses, the receiver is registered and the AP is
            // started with that SSID and key; the receiver then sends them once the AP is on.
            val apXmlInfo = KolunScannerManager.getInstance().readFileUserSystemPermission("/data/misc/apexdata/com.android.wifi/WifiConfigStoreSoftAp.xml")
            if (apXmlInfo.isNotEmpty()) {
                //解析xml文件 获取ssid pwd 手机端打开热点 注册广播接收者 热点打开成功之后获取ip arp获取连接tv的ip
                KolunPhoneUtil.parseApXmlInfo(apXmlInfo, { map ->
                    mContext?.let { registerReceiver(it) }
                    // The map is stored just after this call and must be in place when the
                    // receiver handles the enable broadcast, or empty credentials are sent.
                    KolunScannerManager.getInstance().startSoftAp(open5G, map["SSID"], map["PreSharedKey"])
                    //保存当前的ssid和密码
                    mApXmlInfoMap = map
                }, { error ->
                    LogUtil.i("没有读取到读取WifiConfigStoreSoftAp中的热点信息信息 手机根据默认的ssid pwd打开2.4g热点")
                    openDefaultHotspot(open5G)
                })
            } else {
                openDefaultHotspot(open5G)
            }
        }
    }

    /**
     * 三端正常场景: tv和手机不连在同一网络下 tv和手机都连着wifi
     * 连接tv连接的wifi
     */
    fun tvAndPhoneConnectDiffWlan(context:Context, wifiInfo: WifiInfo){
        // A 2.4G tv network, or a 5G one on a phone that supports 5G, leads to the phone joining
        // the tv's WLAN with a static IP; only 5G on a phone without 5G falls back to a 2.4G
        // hotspot.
        val tvWifiIs5g = KolunPhoneUtil.currentWifiIs5gByFrequency(wifiInfo.wifiFrequency)
        LogUtil.i("判断tv连着的wifi所在的频率是否是5G : $tvWifiIs5g")
        if (!tvWifiIs5g) {
            //直接根据发送过来的ssid pwd 加密方式等占位去连接wifi 建立局域网
            LogUtil.i("tv连着的wifi所在的频率不是5G 手机根据tv中ssid 密码加密方式等信息去连接tv连接的wifi 建立局域网 ")
            // BLE is closed before the join result is known, so a failed join reports 101 with no
            // BLE link left to the tv.
            mDeviceWifiWithBle.disconnect()
            // Returns whether the join succeeded; success sets connect type 104, failure reports
            // 101.
            val connectWLANResult = KolunPhoneUtil.connectWlanAndSetStaticIpByKolun(wifiInfo.ipInString,
                wifiInfo.gatewayIpInString,wifiInfo.ssid,wifiInfo.password)
            if (connectWLANResult) {
                LogUtil.i("手机连接tv的wifi成功 建立局域网成功")
                WifiConstant.CURRENT_CONNECT_TYPE = 104
                mSuccessCallback?.invoke()
            } else {
                LogUtil.i("手机连接tv的wifi失败 建立局域网失败")
                mFailCallback?.invoke(101)
            }
        } else {
            //判断手机是否支持5g 如果支持 直接连接 不支持 开启2.4g热点
            if (KolunPhoneUtil.is5GHzBandSupported(context)) {
                //直接根据发送过来的ssid pwd地址占位去连接wifi 建立局域网
                LogUtil.i("手机也支持5g  所以 手机根据tv中ssid 密码加密方式等信息去连接tv连接的wifi 建立局域网")
                mDeviceWifiWithBle.disconnect()
                val connectWLANResult = KolunPhoneUtil.connectWlanAndSetStaticIpByKolun(wifiInfo.ipInString,
                    wifiInfo.gatewayIpInString,wifiInfo.ssid,wifiInfo.password)
                if (connectWLANResult) {
                    LogUtil.i("手机连接tv的wifi成功 建立局域网成功")
                    WifiConstant.CURRENT_CONNECT_TYPE = 104
                    mSuccessCallback?.invoke()
                } else {
                    LogUtil.i("手机连接tv的wifi失败 建立局域网失败")
                    mFailCallback?.invoke(101)
                }
            } else {
                LogUtil.i("tv连着的wifi是5G 但是手机不支持5g  手机开启2.4g热点")
                // Example: tv on 5 GHz and phone without 5 GHz support gives
                // phoneOpenHotSpot(false), a 2.4G hotspot.
                phoneOpenHotSpot(false)
            }
        }
    }

    /**
     * 三端正常场景: tv连着wifi 手机没有连wifi
     */
    private fun tvConnectWifiAndPhoneNot(context:Context, tvWifiIsSupport5g:Boolean, wifiInfo:WifiInfo){
        // Same decision as tvAndPhoneConnectDiffWlan, except the caller has already worked out
        // whether the tv's band is 5G.
        if (!tvWifiIsSupport5g) {//tv所连着的wifi所在的频率是2.4g
            LogUtil.i("tv所连着的wifi所在频率不是5g  手机根据tv中ssid 密码加密方式等信息去连接tv连接的wifi")
            mDeviceWifiWithBle.disconnect()
            val connectWLANResult = KolunPhoneUtil.connectWlanAndSetStaticIpByKolun(wifiInfo.ipInString, wifiInfo.gatewayIpInString,
                wifiInfo.ssid,wifiInfo.password)
            if (connectWLANResult) {
                LogUtil.i("手机连接tv的wifi成功 建立局域网成功")
                WifiConstant.CURRENT_CONNECT_TYPE = 104
                mSuccessCallback?.invoke()
            } else {
                LogUtil.i("手机连接tv的wifi失败 建立局域网失败")
                mFailCallback?.invoke(101)
            }
        } else {
            //tv所连着的wifi所在频率是5g 判断手机是否支持5g 支持直接连 不支持 开启2.4g热点
            LogUtil.i("tv所连着的wifi所在频率是5g 要先判断手机是否支持5g")
            val isPhoneSupport5g = KolunPhoneUtil.is5GHzBandSupported(context)
            if (isPhoneSupport5g) {
                LogUtil.i("tv所连着的wifi所在频率是5g 手机没有连着wifi 且手机支持5g 手机根据tv中ssid 密码和加密方式等信息去连接tv 建立局域网")
                mDeviceWifiWithBle.disconnect()
                val connectWLANResult = KolunPhoneUtil.connectWlanAndSetStaticIpByKolun(wifiInfo.ipInString, wifiInfo.gatewayIpInString,
                    wifiInfo.ssid,wifiInfo.password)
                if (connectWLANResult) {
                    LogUtil.i("tv连着wifi 手机没有连 且手机支持5g 建立局域网成功")
                    WifiConstant.CURRENT_CONNECT_TYPE = 104
                    mSuccessCallback?.invoke()
                } else {
                    LogUtil.i("tv连着wifi 手机没有连 且手机支持5g 建立局域网失败")
                    mFailCallback?.invoke(101)
                }
            } else {
                LogUtil.i("tv所连着的wifi所在频率是5g 手机不支持5g  手机开启2.4g热点")
                // The 2.4G hotspot path then finishes through phoneOpenHotSpot and its receiver,
                // not through this method.
                phoneOpenHotSpot(false)
            }
        }
    }

    /**
     * 三端正常场景: tv和手机不连在同一网络下 且tv和手机都没有连接wifi
     */
    fun tvAndPhoneNotConnect(context:Context, support5GAndMac:Support5GAndMac) {
        //tv手机都支持5g 就默认打开5g热点 否则打开2.4g热点
        val isTvSupport5g = support5GAndMac.isSupport5G
        val isPhoneSupport5G = KolunPhoneUtil.is5GHzBandSupported(context)//手机是否支持5g

        // Example: tv supports 5G but the phone does not, so true && false picks a 2.4G hotspot;
        // only both true opens 5G.
        if (isTvSupport5g && isPhoneSupport5G) {
            LogUtil.i("tv和手机都支持5g 开启5g热点,成功之后 手机发送ssid 密码等信息给tv tv收到后去连接手机的热点 建立局域网")
            phoneOpenHotSpot(true)
        } else {
            LogUtil.i("tv和手机不是都支持5g, isTvSupport5g ： " + isTvSupport5g + "  isPhoneSupport5G : " + isPhoneSupport5G + ' ')
            phoneOpenHotSpot(false)
        }
    }

    /**
     * 三端正常场景: tv和手机不连在同一网络下 tv没有连接wifi 手机连接着wifi
     */
    fun tvNotConnectAndPhoneConnect(context:Context, support5GAndMac:Support5GAndMac) {
        //获取当前手机连接的ssid 和密码 发给tv
        //先判断当前手机连着的wifi所在频率是不是5g 如果是5g 判断tv是否支持5g 支持就直接把当前连着的ssid和密码发送给tv 如果不是5g 也直接发送给tv

        val currentPhoneWifiInfo = KolunPhoneUtil.getWifiInfo(context)
        // The phone's WLAN is shared whenever the tv can use its band: a 2.4G WLAN always, a 5G
        // one only if the tv reports 5G support; otherwise a 2.4G hotspot opens.
        val phoneWifiIs5G = KolunPhoneUtil.currentWifiIs5gByFrequency(currentPhoneWifiInfo.frequency)
        LogUtil.i("当前 手机端连着的wifi是否是5g phoneWifiIs5G ：" + phoneWifiIs5G)
        if (phoneWifiIs5G) {
            // 如果5g tv支持 直接发送当前wifi的ssid和密码给tv 让tv去连接手机端连着的这个wifi 如果5g tv不支持 只能手机打开2.4g的热点
            val isTvSupport5g = support5GAndMac.isSupport5G
            if (isTvSupport5g) {
                LogUtil.i("tv支持5g 手机直接发送已连接的wifi的ssid 信息给tv tv收到后去连接这个ap 建立局域网")
                val ssid = currentPhoneWifiInfo.ssid
                // The password is looked up by SSID, and credentials are sent only once the lookup
                // passes one to this callback; once sent, the shared WLAN is reported. A failed
                // lookup reports 101, as joining a WLAN does.
                KolunPhoneUtil.parseWifiXmlInfo(ssid, { pwd ->
                    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    // The gateway comes from the phone's current DHCP info and is also what
                    // sendSsidInfo derives the tv's address from.
                    LogUtil.i("当前网关ip是：" + KolunPhoneUtil.ipTransfer(wifiManager.dhcpInfo.gateway))
                    sendSsidInfo(
                        false, KolunPhoneUtil.ipTransfer(wifiManager.dhcpInfo.gateway), currentPhoneWifiInfo.ssid, pwd,
                        currentPhoneWifiInfo.frequency
                    )
                    // Success is reported right after the credentials are sent, without waiting
                    // for the tv to join.
                    WifiConstant.CURRENT_CONNECT_TYPE = 104
                    mSuccessCallback?.invoke()
                }, { mFailCallback?.invoke(101) })
            } else {
                //当前连着的是5g的wifi 但是tv不支持5g 只能手机打开2.4g热点
                phoneOpenHotSpot(false)
            }
        } else {
            //已连的wifi是2.4g的 只需要把当前wifi的ssid 密码 给tv
            LogUtil.i("手机获取当前连接的wifi的ssid pwd 给tv")
            val ssid = currentPhoneWifiInfo.ssid
            // Same send as the 5G branch; a failed password lookup reports 101.
            KolunPhoneUtil.parseWifiXmlInfo(ssid, { pwd ->
                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                LogUtil.i("当前网关ip是：" + KolunPhoneUtil.ipTransfer(wifiManager.dhcpInfo.gateway))
                sendSsidInfo(
                    false, KolunPhoneUtil.ipTransfer(wifiManager.dhcpInfo.gateway), currentPhoneWifiInfo.ssid, pwd,
                    currentPhoneWifiInfo.frequency
                )
                WifiConstant.CURRENT_CONNECT_TYPE = 104
                mSuccessCallback?.invoke()
            }, { mFailCallback?.invoke(101) })
        }
    }

    /**
     * Entry point. With tv and phone both on Wi‑Fi, matching SSID, BSSID and frequency means they
     * already share an AP (104). Otherwise an open hotspot with the tv in the arp table gives 103,
     * and any other case goes to tvAndPhoneConnectDiffWlan. With only the tv on Wi‑Fi, a fast
     * hotspot check gives 103, or else tvConnectWifiAndPhoneNot runs. With the tv off Wi‑Fi, the
     * phone's state picks tvAndPhoneNotConnect or tvNotConnectAndPhoneConnect.
     */
    @ExperimentalUnsignedTypes
    fun buildAreaNetwork(
        context: Context, support5GAndMac: Support5GAndMac, wifiInfo: WifiInfo,
        successCallback: () -> Unit,
        failCallback: (resultCode: Int) -> Unit
    ) {
        // Stored before any branch runs, since the receiver, the hotspot paths and every result
        // report read these fields.
        mContext = context
        mSuccessCallback = successCallback
        mFailCallback = failCallback
        mSupport5GAndMac = support5GAndMac

        val isTvWifiConnected = wifiInfo.isWifiConnected

        //先判断手机的wifi连接情况
        val isPhoneWifiConnected = KolunPhoneUtil.isWifiConnected(context)
        if (isTvWifiConnected) {
            //tv连着wifi 获取wifi的信息
            if (isPhoneWifiConnected) {                    //tv和手机都连着wifi
                //判断tv和手机是否是同一个热点下的wifi
                val phoneWifiInfo = KolunPhoneUtil.getWifiInfo(context)
                // All three must match; the same SSID on another access point or band counts as a
                // different network.
                val isSameWifi = wifiInfo.ssid == phoneWifiInfo.ssid
                        && wifiInfo.apBssidInString == phoneWifiInfo.bssid
                        && wifiInfo.wifiFrequency == phoneWifiInfo.frequency
                if (isSameWifi) {// 同wifi下
                    //同一个热点下 两端可以直接传输 断开gatt
                    mDeviceWifiWithBle.disconnect()
                    LogUtil.i("手机和tv连接在同一个Ap下, now disconnect gatt" )
                    WifiConstant.CURRENT_CONNECT_TYPE = 104
                    mSuccessCallback?.invoke()
                } else {
                    //判断手机的热点开着没开着 如果开着 判断tv是否连着的手机的热点
                    val currentApState = KolunScannerManager.getInstance().isWifiApOpen
                    // An arp miss on an open hotspot falls through to the same path as a closed
                    // hotspot.
                    if (currentApState == 13) {
                        //手机热点开着
                        checkIsTvConnectPhoneAp ({
                            LogUtil.i("手机wifi开着 热点也开着 并且tv连着的是手机的热点")
                            WifiConstant.CURRENT_CONNECT_TYPE = 103
                            mSuccessCallback?.invoke()
                        }, {
                            tvAndPhoneConnectDiffWlan(context, wifiInfo)
                        })
                    } else {
                        tvAndPhoneConnectDiffWlan(context, wifiInfo)
                    }
                }
            } else {
                //手机 没有连着wifi
                if (WifiFileUtil.fastCheckIsTVConnectPhoneHot()) {
                    LogUtil.i("tv连着的是手机的热点")
                    WifiConstant.CURRENT_CONNECT_TYPE = 103
                    mSuccessCallback?.invoke()
                } else {
                    //判断tv连着的wifi所在的频率是否是5g
                    val tvWifiIsSupport5g = KolunPhoneUtil.currentWifiIs5gByFrequency(wifiInfo.wifiFrequency)
                    LogUtil.i(" tv连着wifi 手机没有连wifi tv所连着的wifi所在频率是否是5g tvWifiIsSupport5g : $tvWifiIsSupport5g")
                    //  判断tv连着的wifi是否在手机支持的频段下
                    tvConnectWifiAndPhoneNot(context, tvWifiIsSupport5g, wifiInfo)
                }
            }
        } else { //tv没有连着wifi
            LogUtil.i("tv没有连着wifi")
            if (!isPhoneWifiConnected) {//tv没有连着wifi 手机也没有连接wifi
                LogUtil.i("tv没有连着wifi 手机也没有连接wifi")
                //判断tv和手机是否都支持5g
                tvAndPhoneNotConnect(context, support5GAndMac)
            } else {//tv没有连着wifi,手机连着wifi
                LogUtil.i("tv没有连着wifi 手机连着wifi")
                tvNotConnectAndPhoneConnect(context, support5GAndMac)
            }
        }
    }
}
