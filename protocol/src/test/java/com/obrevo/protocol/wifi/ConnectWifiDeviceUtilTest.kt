package com.obrevo.protocol.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import com.obrevo.protocol.CommonConstant
import com.obrevo.protocol.ble.spec.DeviceWifiWithBle
import com.obrevo.protocol.model.SsidInfo
import com.obrevo.protocol.model.Support5GAndMac
import com.obrevo.protocol.model.WifiInfo
import com.obrevo.protocol.waitFor
import com.transsion.kolun.kolunscanner.KolunScannerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWifiManager
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ConnectWifiDeviceUtilTest {
    private val context = RuntimeEnvironment.getApplication()
    private val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val root = Files.createTempDirectory("kolun").toFile()
    private val arp = File(root, "arp")

    /** What the phone told the TV over BLE, and its disconnects. */
    private val sent = CopyOnWriteArrayList<SsidInfo>()
    private var disconnects = 0
    private val ble = object : DeviceWifiWithBle() {
        override fun sendSsidInfo(ssidInfo: SsidInfo) {
            sent.add(ssidInfo)
        }

        override fun disconnect() {
            disconnects++
        }
    }
    private val results = CopyOnWriteArrayList<String>()
    private val success = { results.add("success ${WifiConstant.CURRENT_CONNECT_TYPE}"); Unit }
    private val fail = { code: Int -> results.add("fail $code"); Unit }

    private fun tv(connected: Boolean, frequency: Int = 2437) =
        WifiInfo(connected, "\"Home\"", "tvpass", "192.168.1.20", "192.168.1.1", "aa:bb:cc:dd:ee:ff", frequency)

    private fun phoneOnWifi(connected: Boolean) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (connected) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("Home")
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff")
        shadowOf(info).setFrequency(2437)
        shadowOf(wifiManager).setConnectionInfo(info)
    }

    private fun systemFile(path: String, text: String) {
        File(root, path).apply { parentFile!!.mkdirs() }.writeText(text)
    }

    @Before
    fun setUp() {
        System.setProperty(KolunScannerManager.ROOT_PROPERTY, root.path)
        KolunScannerManager.getInstance().isWifiApOpen = KolunScannerManager.WIFI_AP_STATE_DISABLED
        WifiFileUtil.arpFilePath = arp.path
        arp.writeText("IP address HW type Flags HW address Mask Device\n")
        KolunPhoneUtil.apInterfaceNames = listOf("lo")
        WifiConstant.CURRENT_CONNECT_TYPE = 0
    }

    @Test
    fun kolunBuildAreaNetworkDecisionTree() {
        // same AP: BLE is dropped, a shared WLAN
        phoneOnWifi(true)
        KolunPhoneConnectWifiDeviceUtil(context, ble).buildAreaNetwork(context, Support5GAndMac(false), tv(true), success, fail)
        assertEquals(listOf("success 104"), results)
        assertEquals(1, disconnects)

        // neither on wifi: the hotspot from the saved soft AP config; its broadcast sends the SsidInfo,
        // and once the arp table holds the TV, a connection over the hotspot
        phoneOnWifi(false)
        results.clear()
        systemFile("data/misc/apexdata/com.android.wifi/WifiConfigStoreSoftAp.xml",
            "<SoftAp><string name=\"SSID\">PhoneAp</string><string name=\"PreSharedKey\">appass</string></SoftAp>")
        arp.appendText("127.0.0.249 0x1 0x2 00:11:22:33:44:55 * lo\n")
        KolunPhoneConnectWifiDeviceUtil(context, ble).buildAreaNetwork(context, Support5GAndMac(false), tv(false), success, fail)
        assertEquals("PhoneAp", KolunScannerManager.getInstance().apSsid)
        waitFor { results.isNotEmpty() }
        assertEquals(listOf("success 103"), results)
        assertEquals(listOf(true, "127.0.0.1", "PhoneAp", "appass", 2437),
            sent.single().let { listOf(it.isNeedSetStaticIp, it.ip, it.ssid, it.pwd, it.frequency) })

        // the hotspot already on: the SsidInfo goes at once, and the arp table is read for the TV
        results.clear()
        sent.clear()
        KolunPhoneConnectWifiDeviceUtil(context, ble).buildAreaNetwork(context, Support5GAndMac(false), tv(false), success, fail)
        waitFor { results.isNotEmpty() }
        assertEquals(listOf("success 103"), results)
        assertEquals("PhoneAp", sent.single().ssid)

        // neither on wifi, no saved soft AP config or one without an SSID: the default hotspot, whose SSID goes to the TV
        for (softAp in listOf("", "<SoftAp><string name=\"PreSharedKey\">appass</string></SoftAp>")) {
            KolunScannerManager.getInstance().isWifiApOpen = KolunScannerManager.WIFI_AP_STATE_DISABLED
            results.clear()
            sent.clear()
            systemFile("data/misc/apexdata/com.android.wifi/WifiConfigStoreSoftAp.xml", softAp)
            KolunPhoneConnectWifiDeviceUtil(context, ble).buildAreaNetwork(context, Support5GAndMac(false), tv(false), success, fail)
            waitFor { results.isNotEmpty() }
            assertEquals(listOf("transsion_obrevo", "transsion_obrevo", "123456789"),
                listOf(KolunScannerManager.getInstance().apSsid) + sent.single().let { listOf(it.ssid, it.pwd) })
        }

        // a hotspot that comes up without an address fails
        KolunScannerManager.getInstance().isWifiApOpen = KolunScannerManager.WIFI_AP_STATE_DISABLED
        KolunPhoneUtil.apInterfaceNames = listOf("none")
        results.clear()
        KolunPhoneConnectWifiDeviceUtil(context, ble).buildAreaNetwork(context, Support5GAndMac(false), tv(false), success, fail)
        waitFor { results.isNotEmpty() }
        assertEquals(listOf("fail 100"), results)

        // TV on 2.4 GHz, phone not on wifi: the phone joins the TV's WLAN
        results.clear()
        KolunScannerManager.getInstance().isWifiApOpen = KolunScannerManager.WIFI_AP_STATE_DISABLED
        CommonConstant.mRemoteIpAddress = "192.168.1.249"
        KolunPhoneConnectWifiDeviceUtil(context, ble).buildAreaNetwork(context, Support5GAndMac(false), tv(true), success, fail)
        shadowOf(wifiManager).setAddNetworkFailure()
        KolunPhoneConnectWifiDeviceUtil(context, ble).buildAreaNetwork(context, Support5GAndMac(false), tv(true), success, fail)
        assertEquals(listOf("success 104", "fail 101"), results)

        // phone on wifi, TV not: the phone's SSID and password from WifiConfigStore.xml go to the TV
        phoneOnWifi(true)
        sent.clear()
        results.clear()
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply { gateway = 0x0101A8C0 })
        systemFile("data/misc/apexdata/com.android.wifi/WifiConfigStore.xml", """
            <WifiConfigStoreData><NetworkList>
            <Network><WifiConfiguration><string name="SSID">&quot;Other&quot;</string>
            <string name="PreSharedKey">&quot;otherpass&quot;</string></WifiConfiguration></Network>
            <Network><WifiConfiguration><string name="SSID">&quot;Home&quot;</string>
            <string name="PreSharedKey">&quot;homepass&quot;</string></WifiConfiguration></Network>
            </NetworkList></WifiConfigStoreData>""")
        KolunPhoneConnectWifiDeviceUtil(context, ble).buildAreaNetwork(context, Support5GAndMac(false), tv(false), success, fail)
        assertEquals(listOf(false, "192.168.1.1", "\"Home\"", "\"homepass\""),
            sent.single().let { listOf(it.isNeedSetStaticIp, it.ip, it.ssid, it.pwd) })
        assertEquals("192.168.1.249", CommonConstant.mRemoteIpAddress)
        // a network whose password is not found fails
        systemFile("data/misc/apexdata/com.android.wifi/WifiConfigStore.xml", "<WifiConfigStoreData/>")
        KolunPhoneConnectWifiDeviceUtil(context, ble).buildAreaNetwork(context, Support5GAndMac(false), tv(false), success, fail)
        assertEquals(listOf("success 104", "fail 101"), results)
    }

    @Test
    @Config(shadows = [RefusingHotspotWifiManager::class])
    fun thirdBuildAreaNetReachesEachScenarioThroughItsCallbacks() {
        val util = ThirdPhoneConnectWifiDeviceUtil(ble)
        // both on wifi, TV on 5 GHz that the phone supports: the phone joins the TV's network
        phoneOnWifi(true)
        shadowOf(wifiManager).setIs5GHzBandSupported(true)
        util.buildAreaNet(context, tv(true, 5180), success, fail)
        shadowOf(connectivityManager).networkCallbacks.single().onAvailable(connectivityManager.activeNetwork!!)
        assertEquals(listOf("success 0"), results)
        shadowOf(wifiManager.connectionInfo).setInetAddress(InetAddress.getByName("192.168.1.20"))
        assertTrue(util.checkIsTvConnectPhoneAp(tv(true)))

        // TV only, on 2.4 GHz: the phone joins it, and the join fails
        phoneOnWifi(false)
        util.buildAreaNet(context, tv(true), success, fail)
        shadowOf(connectivityManager).networkCallbacks.last().onUnavailable()
        assertEquals(listOf("success 0", "fail 101"), results)

        // phone only, and neither: the phone opens its hotspot, which the platform refuses here
        results.clear()
        phoneOnWifi(true)
        util.buildAreaNet(context, tv(false), success, fail)
        phoneOnWifi(false)
        util.buildAreaNet(context, tv(false), success, fail)
        assertEquals(listOf("fail 100", "fail 100"), results)
    }
}

/** Robolectric does not shadow startLocalOnlyHotspot: this one reports the platform's refusal. */
@Implements(WifiManager::class)
class RefusingHotspotWifiManager : ShadowWifiManager() {
    @Implementation
    fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE)
    }
}
