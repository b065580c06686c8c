/*
 * Stand-in for the transfer side of the phone's Smart Connect service, which the phone's system
 * supplies; its BLE and Wi-Fi P2P work is not rebuilt. It keeps what it is told and the listeners
 * it is handed, through which a caller delivers what the service would report. Not the real
 * service: see README.
 */
package com.obrevo.protocol.nfbd

import android.bluetooth.le.ScanResult
import android.content.Context
import com.obrevo.protocol.utils.DeviceInfo
import com.obrevo.protocol.utils.SingleArgSingletonHolder

class TranFileTransferManager private constructor(context: Context) {
    companion object : SingleArgSingletonHolder<TranFileTransferManager, Context>(::TranFileTransferManager)

    var searchListener: ((ScanResult, DeviceInfo) -> Unit)? = null
        private set
    var connectListener: ((TranFileTransferController.MessageInfo) -> Unit)? = null
        private set
    var notifyListener: ((TranFileTransferController.MessageInfo) -> Unit)? = null
        private set

    var isScanning = false
        private set
    var advPid: String? = null
        private set
    var deviceName: String? = null
        private set
    var messagePort = 0
        private set
    var dataPort = 0
        private set
    var connectInfo: TranFileTransferController.SendFileInfo? = null
        private set

    /**
     * The service's send transfer state, as it reports it
     */
    var sndTransferState = 0

    /**
     * The other requests that it was given, by name and value
     */
    val requests = ArrayList<String>()

    fun onStartSearch(listener: (ScanResult, DeviceInfo) -> Unit) {
        searchListener = listener
        isScanning = true
    }

    fun onPauseSearch() {
        isScanning = false
    }

    fun onStopSearch() {
        isScanning = false
        searchListener = null
    }

    fun getScanningState(): Boolean = isScanning

    fun onStartConnect(ssid: String?, passwd: String?, listener: (TranFileTransferController.MessageInfo) -> Unit) {
        requests.add("onStartConnect $ssid")
        connectListener = listener
    }

    fun onStartConnect(info: TranFileTransferController.SendFileInfo, listener: (TranFileTransferController.MessageInfo) -> Unit) {
        connectInfo = info
        connectListener = listener
    }

    fun onRegisterNotify(listener: (TranFileTransferController.MessageInfo) -> Unit) {
        notifyListener = listener
    }

    fun onUnregisterNotify() {
        notifyListener = null
    }

    fun onGetSndTransferState(): Int = sndTransferState

    fun onSetAdvPidInfo(pid: String?) {
        advPid = pid
    }

    fun onSetDeviceName(name: String?) {
        deviceName = name
    }

    fun onSetServerPort(msgPort: Int, dataPort: Int) {
        messagePort = msgPort
        this.dataPort = dataPort
    }

    fun onStartResetConn(mode: Int) {
        requests.add("onStartResetConn $mode")
    }

    fun onClearConnectState(isActive: Boolean) {
        requests.add("onClearConnectState $isActive")
    }

    fun onStartAdvertisement() {
        requests.add("onStartAdvertisement")
    }

    fun onStopAdvertisement() {
        requests.add("onStopAdvertisement")
    }

    fun onStartCancelConn() {
        requests.add("onStartCancelConn")
    }

    fun onAcceptRequest() {
        requests.add("onAcceptRequest")
    }

    fun onRejectRequest() {
        requests.add("onRejectRequest")
    }

    fun onStartQrDisconnect() {
        requests.add("onStartQrDisconnect")
    }

    fun onStartDisconnect() {
        requests.add("onStartDisconnect")
    }

    fun onReviveService() {
        requests.add("onReviveService")
    }
}
