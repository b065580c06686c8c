package com.obrevo.protocol.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import android.util.Xml
import com.obrevo.protocol.utils.LogUtil
import com.transsion.kolun.kolunscanner.KolunScannerManager
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * 手机端wifi、热点相关的系统调用
 */
object KolunPhoneUtil {
    /**
     * 热点网卡的名称
     */
    var apInterfaceNames = listOf("ap0", "wlan1", "swlan0")

    /**
     * 热点所用信道
     */
    private const val AP_CHANNEL_2G = 6
    private const val AP_CHANNEL_5G = 149

    private const val WIFI_CONFIG_STORE = "/data/misc/apexdata/com.android.wifi/WifiConfigStore.xml"

    private fun wifiManager(context: Context) =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private fun connectivityManager(context: Context) =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun isWifiConnected(context: Context): Boolean {
        val cm = connectivityManager(context)
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    fun getWifiInfo(context: Context): android.net.wifi.WifiInfo {
        return wifiManager(context).connectionInfo
    }

    fun getCurrentWifiAddress(context: Context): String {
        return ipTransfer(getWifiInfo(context).ipAddress)
    }

    /**
     * WifiManager 给出的小端int转点分十进制
     */
    fun ipTransfer(ip: Int): String {
        return "${ip and 0xff}.${(ip shr 8) and 0xff}.${(ip shr 16) and 0xff}.${(ip shr 24) and 0xff}"
    }

    fun currentWifiIs5gByFrequency(frequency: Int): Boolean {
        return frequency in 4900..5900
    }

    fun is5GHzBandSupported(context: Context): Boolean {
        return wifiManager(context).is5GHzBandSupported
    }

    fun getFrequencyByChannel(is5G: Boolean): Int {
        return if (is5G) 5000 + 5 * AP_CHANNEL_5G else 2407 + 5 * AP_CHANNEL_2G
    }

    /**
     * 热点网卡的IPv4地址，没有时为 0.0.0.0
     */
    val apIpAddress: String
        get() {
            val address = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.name in apInterfaceNames }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }
            return address?.hostAddress ?: "0.0.0.0"
        }

    fun getApEnable(context: Context): Boolean {
        return wifiManager(context).isWifiApEnabled
    }

    fun openHotSpotByApp(context: Context, successCallback: (WifiConfiguration?) -> Unit, failCallback: () -> Unit) {
        try {
            wifiManager(context).startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
                    successCallback.invoke(reservation.wifiConfiguration)
                }

                override fun onFailed(reason: Int) {
                    LogUtil.e("startLocalOnlyHotspot fail, reason: $reason")
                    failCallback.invoke()
                }
            }, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            LogUtil.e("startLocalOnlyHotspot fail: ${e.message}")
            failCallback.invoke()
        }
    }

    fun connectWifi(context: Context, ssid: String, pwd: String, successCallback: () -> Unit, failCallback: () -> Unit) {
        val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(pwd).build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()
        val cm = connectivityManager(context)
        cm.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                cm.bindProcessToNetwork(network)
                successCallback.invoke()
            }

            override fun onUnavailable() {
                failCallback.invoke()
            }
        })
    }

    /**
     * 按 name 属性取出xml中的值，每个 WifiConfiguration 节点一组
     */
    private fun readNamedValues(xml: String): List<HashMap<String, String>> {
        val groups = arrayListOf(HashMap<String, String>())
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        var name: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    if (parser.name == "WifiConfiguration") {
                        groups.add(HashMap())
                    }
                    name = parser.getAttributeValue(null, "name")
                    val value = parser.getAttributeValue(null, "value")
                    if (name != null && value != null) {
                        groups.last()[name] = value
                    }
                }
                XmlPullParser.TEXT -> name?.let { groups.last()[it] = parser.text }
                XmlPullParser.END_TAG -> name = null
            }
            event = parser.next()
        }
        return groups
    }

    fun parseApXmlInfo(xml: String, successCallback: (HashMap<String, String>) -> Unit, errorCallback: (String) -> Unit) {
        val values = try {
            readNamedValues(xml).first()
        } catch (e: Exception) {
            errorCallback.invoke("parse soft ap xml fail: ${e.message}")
            return
        }
        if (values["SSID"].isNullOrEmpty()) {
            errorCallback.invoke("no SSID in soft ap xml")
            return
        }
        successCallback.invoke(values)
    }

    fun parseWifiXmlInfo(ssid: String, successCallback: (String) -> Unit, failCallback: () -> Unit) {
        val xml = KolunScannerManager.getInstance().readFileUserSystemPermission(WIFI_CONFIG_STORE)
        val network = try {
            readNamedValues(xml).firstOrNull { it["SSID"] == ssid }
        } catch (e: Exception) {
            LogUtil.e("parse WifiConfigStore fail: ${e.message}")
            failCallback.invoke()
            return
        }
        val pwd = network?.get("PreSharedKey")
        if (pwd == null) {
            LogUtil.e("no PreSharedKey of $ssid in WifiConfigStore")
            failCallback.invoke()
            return
        }
        successCallback.invoke(pwd)
    }

    fun connectWlanAndSetStaticIpByKolun(ip: String, gatewayIp: String, ssid: String, pwd: String): Boolean {
        return KolunScannerManager.getInstance().connectWlanAndSetStaticIp(ip, gatewayIp, ssid, pwd)
    }
}
