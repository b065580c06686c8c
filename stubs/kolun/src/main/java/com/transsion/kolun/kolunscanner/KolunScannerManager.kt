/*
 * Stand-in for the phone's Kolun scanner service, a privileged system service that the phone
 * supplies. It does the service's work with Android's own APIs: a BLE scan, the soft AP state and
 * its broadcast, reading system files and joining a WLAN. Not the real service: see README.
 */
package com.transsion.kolun.kolunscanner

import android.app.ActivityThread
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class KolunScannerManager private constructor() {
    companion object {
        const val WIFI_AP_STATE_DISABLED = 11
        const val WIFI_AP_STATE_ENABLED = 13

        /**
         * Setting: the folder that system paths are read under
         */
        const val ROOT_PROPERTY = "kolun.root"

        private val instance = KolunScannerManager()

        @JvmStatic
        fun getInstance(): KolunScannerManager = instance
    }

    /**
     * One callback per calling package: a later registration replaces the earlier
     */
    private val mCallbacks = ConcurrentHashMap<String, IKolunScannerCallback>()
    private var mScanContext: Context? = null

    private val mScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            notifyResult(callbackType, result)
        }

        override fun onScanFailed(errorCode: Int) {
            notifyResult(-100 - errorCode, null)
        }
    }

    /**
     * The system's soft AP state: 13 on, 11 off
     */
    var isWifiApOpen = WIFI_AP_STATE_DISABLED

    var apSsid: String? = null
        private set
    var apPassword: String? = null
        private set
    var apIs5G = false
        private set

    private fun notifyResult(callbackType: Int, result: ScanResult?) {
        mCallbacks.values.filter { it.needScanResult() }.forEach { it.onScanResult(callbackType, result) }
    }

    private fun leScanner(context: Context) =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner

    fun registerKolunCallback(context: Context, startScan: Boolean, callback: IKolunScannerCallback) {
        mCallbacks[context.packageName] = callback
        if (!startScan || mScanContext != null) {
            return
        }
        val scanner = leScanner(context)
        if (scanner == null) {
            notifyResult(-100 - ScanCallback.SCAN_FAILED_INTERNAL_ERROR, null)
            return
        }
        scanner.startScan(mScanCallback)
        mScanContext = context
    }

    fun stopKolunBleScan(context: Context) {
        mScanContext?.let { leScanner(it)?.stopScan(mScanCallback) }
        mScanContext = null
        mCallbacks.remove(context.packageName)
    }

    fun startSoftAp(open5G: Boolean, ssid: String?, pwd: String?) {
        apIs5G = open5G
        apSsid = ssid
        apPassword = pwd
        isWifiApOpen = WIFI_AP_STATE_ENABLED
        ActivityThread.currentApplication().sendBroadcast(
            Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", WIFI_AP_STATE_ENABLED))
    }

    /**
     * The file's text, or "" when it cannot be read
     */
    fun readFileUserSystemPermission(path: String): String {
        return try {
            File(System.getProperty(ROOT_PROPERTY, "/"), path).readText()
        } catch (e: Exception) {
            ""
        }
    }

    fun connectWlanAndSetStaticIp(ip: String, gatewayIp: String, ssid: String, pwd: String): Boolean {
        val wifiManager = ActivityThread.currentApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val config = WifiConfiguration().apply {
            SSID = "\"${ssid.trim('"')}\""
            preSharedKey = "\"${pwd.trim('"')}\""
        }
        val netId = wifiManager.addNetwork(config)
        return netId != -1 && wifiManager.enableNetwork(netId, true)
    }
}
