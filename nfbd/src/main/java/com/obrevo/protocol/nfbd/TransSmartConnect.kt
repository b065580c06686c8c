package com.obrevo.protocol.nfbd

import android.bluetooth.le.ScanResult
import android.content.Context
import com.obrevo.protocol.utils.DeviceInfo
import com.obrevo.protocol.utils.LogUtil
import com.obrevo.protocol.utils.SingleArgSingletonHolder

/**
 * TransSmartConnect: 负责Smart Connect功能打开/关闭、搜索设备/连接管理、Server建立等功能
 * SingleArgSingletonHolder：负责生成一个TransSmartConnect单例，不允许第二个实例生成
 */
class TransSmartConnect private constructor(private val mContext: Context) {
    /* STATE */
    var mCurrentState = 0
    var mPreviousState = 0
    /**
     * Set when a disable arrives while CONNECTING or CONNECTED. The later disconnect-complete or
     * disconnect-timeout event reads it to finish in OFF instead of IDLE, then clears it.
     */
    var mDisabling = false

    /* Managers */
    var mBluetoothManager: TranssionBluetoothManager? =
        TranssionBluetoothManager.getInstance(mContext.applicationContext)
    var mInterConnManager: TranFileTransferManager? =
        TranFileTransferManager.getInstance(mContext.applicationContext)

    /* Control information */
    var mBleScanCallback: ((ScanResult, DeviceInfo) -> Unit)? = null
    var mConnCallback: ((TranFileTransferController.MessageInfo) -> Unit)? = null
    var mConnReqCallback: ((TranFileTransferController.MessageInfo) -> Unit)? = null
    var mConnQrCallback: ((TranFileTransferController.MessageInfo) -> Unit)? = null
    var mMessagePort = 9888
    var mDataPort = 9889

    companion object : SingleArgSingletonHolder<TransSmartConnect, Context>(
        ::TransSmartConnect
    ) {
        /**
         * Keep this numeric order: the connect paths treat any value >= CONNECTING as busy.
         */
        const val SMART_CONN_STATE_OFF = 0
        const val SMART_CONN_STATE_PAUSE = 1
        const val SMART_CONN_STATE_IDLE = 2
        const val SMART_CONN_STATE_SEARCHING = 3
        const val SMART_CONN_STATE_CONNECTING = 4
        const val SMART_CONN_STATE_CONNECTED = 5
        const val SMART_CONN_STATE_DISCONNECTING = 6
    }

    /**
     * Re-entering the current state is a no-op and leaves mPreviousState untouched. So
     * mPreviousState always holds the state before the last real change.
     */
    private fun tranChangeState(toState: Int) {
        LogUtil.d("Current Object: $this")
        if (toState == mCurrentState) {
            LogUtil.d("Same state: $mCurrentState update, ignore")
            return
        } else {
            LogUtil.d("State is changing from $mCurrentState -> $toState")
        }
        mPreviousState = mCurrentState
        mCurrentState = toState
    }

    private fun tranNfbdDisableSmartConnect() {
        mBluetoothManager?.onSmartConnStateChanged(SMART_CONN_STATE_OFF)
    }

    private fun tranNfbdReenableSmartConnect() {
        mBluetoothManager?.onSmartConnStateChanged(SMART_CONN_STATE_PAUSE)
    }

    // Pause scanning when BLE Gatt gets connected during connecting
    private fun tranNfbdPauseScan() {
        mInterConnManager?.onPauseSearch()
    }

    fun tranNfbdEnableSmartConnect() {
        // Enable requests PAUSE, not IDLE. The local state reaches IDLE only when the enable event
        // (trannDir 6) arrives.
        mBluetoothManager?.onSetSmartConnState(SMART_CONN_STATE_PAUSE)
    }

    fun tranNfbdAutoSmartConnect() {
        mBluetoothManager?.onAutoSmartConnState()
    }

    fun tranNfbdGetSmartConnStatus(): Int {
        // Throws NullPointerException when mBluetoothManager is null instead of returning a state.
        return mBluetoothManager?.onGetSmartConnState()!!
    }

    /*
     * tranNfbdUpdateSmartConnState(): When restart or force disable
     * 1. Pause BLE gatt service
     * 2. Force Disable -> need gatt disconnect?
     * 3. Re-enable BLE Gatt service
     */
    fun tranNfbdUpdateSmartConnState(state: Int) {
        // Only IDLE changes the local state here; OFF and PAUSE rely on later manager messages.
        when (state) {
            SMART_CONN_STATE_OFF -> {
                // Do not handle any message
                mBleScanCallback = null
                // The scan callback is cleared before disabling, so results that still arrive are
                // dropped by the listener.
                tranNfbdDisableSmartConnect()
            }
            SMART_CONN_STATE_PAUSE -> {
                // Pause Smart Config (Restart Case)
                tranNfbdReenableSmartConnect()
            }
            SMART_CONN_STATE_IDLE -> {
                // Force restart
                mBluetoothManager?.onSmartConnStateChanged(state)
                // The manager is told IDLE while the local state becomes OFF. Search stays refused
                // until an enable event (trannDir 6) moves OFF to IDLE.
                tranChangeState(SMART_CONN_STATE_OFF)
            }
            else -> {
                // unknown state
            }
        }
    }

    fun tranNfbdWirelessStateChange() {
        mBluetoothManager?.onWirelessStateChanged()
    }

    fun tranNfbdGetCurrentState(): Int {
        return mCurrentState
    }

    /*
     * Start Smart Connect search
     * 1. check internal flag and decide whether forbidden search req ?
     * 2. set internal flag
     * 3. set activity flag
     */
    fun tranNfbdStartSearch(scanResultCallBack: (ScanResult, DeviceInfo) -> Unit) {
        LogUtil.i("Device start search, state: $mCurrentState")
        when (mCurrentState) {
            // OFF and PAUSE refuse search, although the connect methods accept them.
            SMART_CONN_STATE_PAUSE, SMART_CONN_STATE_OFF -> { // Inactive state
                LogUtil.w("Device is inactive state: $mCurrentState, search is forbidden")
                return
            }
            SMART_CONN_STATE_CONNECTED -> { // Already connected
                LogUtil.w("Device is Connected, Scan is forbidden")
                return
            }
            SMART_CONN_STATE_SEARCHING -> { // duplicate
                LogUtil.w("Device is scanning already")
                return
            }
            SMART_CONN_STATE_CONNECTING, SMART_CONN_STATE_DISCONNECTING -> {
                LogUtil.w("Device is connecting/disconnecting state: $mCurrentState, search is forbidden")
                return
            }
            else -> {
                if (mBleScanCallback == null || mBleScanCallback != scanResultCallBack) {
                    mBleScanCallback = scanResultCallBack // Update scanning callback
                }

                /* Update Scanning state */
                if (mCurrentState == SMART_CONN_STATE_IDLE) {
                    tranChangeState(SMART_CONN_STATE_SEARCHING)
                }
            }
        }

        LogUtil.i("Device activate search, state: $mCurrentState")
        // The listener reads mBleScanCallback at delivery time instead of capturing
        // scanResultCallBack. Once stop search or the OFF update clears the field, later results
        // are dropped.
        mInterConnManager?.onStartSearch { result, devinfo ->
            if (null != mBleScanCallback) {
                LogUtil.i("Found device Event: ${result.device.name}, ble mac: ${result.device.address}")
                mBleScanCallback?.invoke(result, devinfo)
            }
        }
    }

    fun tranNfbdStartAdvertisement() {
        mInterConnManager?.onStartAdvertisement()
    }

    fun tranNfbdStopAdvertisement() {
        mInterConnManager?.onStopAdvertisement()
    }

    fun tranNfbdStopSearch() {
        if (null != mBleScanCallback) {
            mBleScanCallback = null
        }

        mInterConnManager?.onStopSearch()

        // Only a plain search falls back to IDLE. Stopping while CONNECTING or CONNECTED leaves
        // the connection state alone.
        if (mCurrentState == SMART_CONN_STATE_SEARCHING) {
            tranChangeState(SMART_CONN_STATE_IDLE)
        }
    }

    /*
     * Start Smart Connect connecting via QR code information
     * 1. check internal flag and decide whether forbidden connect req ?
     * 2. set internal flag
     * 3. set activity flag
     */
    fun tranNfbdStartConnect(
        ssid: String?,
        passwd: String?,
        connResultCallBack: (TranFileTransferController.MessageInfo) -> Unit
    ) {

        // Relies on the constant order: CONNECTING, CONNECTED and DISCONNECTING (4, 5, 6) all
        // count as busy. OFF, PAUSE, IDLE and SEARCHING are accepted, unlike in
        // tranNfbdStartSearch.
        if (mCurrentState >= SMART_CONN_STATE_CONNECTING) {
            LogUtil.d("Device via QrCode is busy, state: $mCurrentState")
            return
        }

        // Only one connect callback is kept at a time, which lets tranNfbdStartDisconnect tell the
        // QR path from the BLE one.
        mConnCallback = null
        mConnQrCallback = connResultCallBack

        mInterConnManager?.onStartConnect(ssid, passwd) { message ->

            var isDisconnectRequired = false
            var isBlockedRequired = false

            when (message.trannDir) {
                1 -> {
                    tranChangeState(SMART_CONN_STATE_CONNECTED)
                }
                4 -> {
                    when (message.dataPort) {
                        0 -> {
                            isDisconnectRequired = true
                            mDisabling = false
                            tranChangeState(SMART_CONN_STATE_OFF)
                        }
                        1 -> {
                            LogUtil.i("QR Connect: Disconnect Successfully")
                            isDisconnectRequired = true
                            if (mDisabling) {
                                mDisabling = false
                                tranChangeState(SMART_CONN_STATE_OFF)
                            } else {
                                tranChangeState(SMART_CONN_STATE_IDLE)
                            }
                        }
                        4 -> {
                            LogUtil.w("QR P2p Available")
                            isBlockedRequired = true
                        }
                        10 -> {
                            LogUtil.i("QR P2p Disconnect successfully, Received WiFi Adapter Off event")
                            isDisconnectRequired = true
                            // Adapter-off moves the state to PAUSE. An enable event (trannDir 6,
                            // dataPort 1 or 4) brings PAUSE back to IDLE.
                            tranChangeState(SMART_CONN_STATE_PAUSE)
                        }
                        12 -> {
                            LogUtil.d("QR Got Bluetooth Adapter Off event")
                            isBlockedRequired = true
                        }
                        102 -> {
                            LogUtil.d("QR Connect->Smart Config Disabled, mCurrentState: $mCurrentState")
                            // Only an active or pending link needs to be torn down first.
                            // mDisabling makes its completion finish in OFF.
                            if (mCurrentState == SMART_CONN_STATE_CONNECTING || mCurrentState == SMART_CONN_STATE_CONNECTED) {
                                mDisabling = true
                                tranChangeState(SMART_CONN_STATE_DISCONNECTING)
                            } else {
                                tranChangeState(SMART_CONN_STATE_OFF)
                            }
                        }
                        else -> {
                            // Unlike the BLE and notify paths, an unknown event here leaves the
                            // state unchanged.
                            LogUtil.i("QR P2p Disconnect successfully, Unknown Event")
                        }
                    }
                }
                5 -> {
                    LogUtil.w("ConnectQR: Service was destroyed by android")
                }
                6 -> {
                    val event = message.dataPort
                    LogUtil.w("ConnectQR: Service was enable, event: $event, state: $mCurrentState")
                    when (event) {
                        1 -> {
                            LogUtil.w("ConnectQR: function was enabled")
                            if (mCurrentState == SMART_CONN_STATE_OFF || mCurrentState == SMART_CONN_STATE_PAUSE) {
                                tranChangeState(SMART_CONN_STATE_IDLE)
                            }
                        }
                        2 -> {
                            isBlockedRequired = true
                            LogUtil.w("ConnectQR: Bluetooth was enabled, ignore")
                        }
                        4 -> {
                            LogUtil.w("ConnectQR: Wifi was enabled, ignore")
                            if (mCurrentState == SMART_CONN_STATE_OFF || mCurrentState == SMART_CONN_STATE_PAUSE) {
                                tranChangeState(SMART_CONN_STATE_IDLE)
                            }
                        }
                        5 -> {
                            LogUtil.w("ConnectQR: Service was recovered")
                        }
                    }
                }
                7 -> {
                    isDisconnectRequired = true
                    if (mDisabling) {
                        mDisabling = false
                        tranChangeState(SMART_CONN_STATE_OFF)
                    } else {
                        tranChangeState(SMART_CONN_STATE_IDLE)
                    }
                    LogUtil.e("QR P2p Disconnect timeout")
                }
                8 -> {
                    isDisconnectRequired = true
                    tranChangeState(SMART_CONN_STATE_IDLE)
                    LogUtil.e("QR P2p Connect timeout")
                }
                9 -> {
                    isDisconnectRequired = true
                    tranChangeState(SMART_CONN_STATE_IDLE)
                    LogUtil.e("QR P2p Connect Failed")
                }
                else -> {
                    LogUtil.e("QR P2p Connect, Unknown Event Received")
                }
            }

            // Blocked events (P2P available, Bluetooth off, Bluetooth on) change no state and are
            // not forwarded to the caller.
            if (!isBlockedRequired) {
                mConnQrCallback?.invoke(message)
            }

            // The caller still gets the final message above before its callback is cleared. The
            // reset argument differs per path: 2 here, 1 for the BLE connect, 0 for notify.
            if (isDisconnectRequired) {
                mConnQrCallback = null
                mInterConnManager?.onStartResetConn(2)
            }
        }

        // This runs only after onStartConnect returns, so any state set by a message delivered
        // during that call is overwritten by CONNECTING.
        tranChangeState(SMART_CONN_STATE_CONNECTING)
    }

    /*
     * Start Smart Connect Connecting
     * 1. check internal flag and decide whether forbidden connect req ?
     * 2. set internal flag
     * 3. set activity flag
     */
    fun tranNfbdStartConnect(
        address: String,
        connResultCallBack: (TranFileTransferController.MessageInfo) -> Unit
    ) {

        if (mCurrentState >= SMART_CONN_STATE_CONNECTING) {
            LogUtil.d("Device via BLE is busy, state: $mCurrentState")
            return
        }

        mConnQrCallback = null
        mConnCallback = connResultCallBack

        val sndFileInfo = TranFileTransferController.SendFileInfo(address,
            "Connect Notification",
            1,
            0, "share", 51888)

        mInterConnManager?.onStartConnect(sndFileInfo) { message ->
            var isResetRequired = false
            var isDisconnectRequired = false
            var isCallCloseRequired = false
            var isBlockedRequired = false
            when (message.trannDir) {
                -1 -> {
                    LogUtil.d("Connect Reject: maybe failed, enter state: $mCurrentState")
                    isResetRequired = true
                    tranChangeState(SMART_CONN_STATE_IDLE)
                    LogUtil.d("Connect Reject: maybe failed, exit: $mCurrentState")
                }
                1 -> {
                    // The active side passes true here, and the passive side passes false on its
                    // CONNECTED event.
                    mInterConnManager?.onClearConnectState(true)
                    tranChangeState(SMART_CONN_STATE_CONNECTED)
                }
                10 -> {
                    LogUtil.w("Connect: BLE Gatt Connected, request stop scan")
                    // Not forwarded to the caller; it only pauses scanning while the GATT link is
                    // up.
                    isBlockedRequired = true
                    tranNfbdPauseScan()
                }
                4 -> {
                    when (message.dataPort) {
                        -2, 0 -> {
                            isResetRequired = true
                            tranChangeState(SMART_CONN_STATE_IDLE)
                        }
                        1 -> {
                            LogUtil.d("Connect->Smart Config Disabled, mCurrentState: $mCurrentState")
                            when (mCurrentState) {
                                SMART_CONN_STATE_CONNECTED, SMART_CONN_STATE_CONNECTING -> {
                                    mDisabling = true
                                    tranChangeState(SMART_CONN_STATE_DISCONNECTING)
                                }
                                SMART_CONN_STATE_SEARCHING, SMART_CONN_STATE_IDLE -> {
                                    isCallCloseRequired = true
                                    tranChangeState(SMART_CONN_STATE_OFF)
                                }
                                else -> {
                                    tranChangeState(SMART_CONN_STATE_IDLE)
                                }
                            }
                        }
                        3 -> {
                            LogUtil.w("P2p disconnect callback, active Mode")
                        }
                        5 -> {
                            LogUtil.w("P2p disconnect successfully, active Mode")
                            isDisconnectRequired = true
                            if (!mDisabling) {
                                tranChangeState(SMART_CONN_STATE_IDLE)
                            } else {
                                mDisabling = false
                                tranChangeState(SMART_CONN_STATE_OFF)
                            }
                        }
                        6 -> {
                            LogUtil.w("Connect Remote Device Timeout, Active mode")
                            isResetRequired = true
                            tranChangeState(SMART_CONN_STATE_IDLE)
                        }
                        9, 10 -> {
                            isDisconnectRequired = true
                            tranChangeState(SMART_CONN_STATE_PAUSE)
                        }
                        11 -> {
                            LogUtil.w("Disconnect Remote P2P Device Timeout, Active mode")
                            isDisconnectRequired = true
                            if (!mDisabling) {
                                tranChangeState(SMART_CONN_STATE_IDLE)
                            } else {
                                mDisabling = false
                                tranChangeState(SMART_CONN_STATE_OFF)
                            }
                        }
                        12 -> {
                            LogUtil.w("Connect->Notify: P2p is connecting, got BT OFF event")
                        }
                        14 -> {
                            LogUtil.e("P2p found empty device list, active Mode")
                            isDisconnectRequired = true
                            tranChangeState(SMART_CONN_STATE_IDLE)
                        }
                        15 -> {
                            isCallCloseRequired = true
                            isDisconnectRequired = true
                            mDisabling = false
                            tranChangeState(SMART_CONN_STATE_OFF)
                        }
                        else -> {
                            tranChangeState(SMART_CONN_STATE_IDLE)
                        }
                    }
                }
                5 -> {
                    LogUtil.w("Connect: Service was destroyed by android")
                }
                6 -> {
                    val event = message.dataPort
                    LogUtil.w("Connect: Service was enable, event: $event, state: $mCurrentState")
                    when (event) {
                        1 -> {
                            LogUtil.w("Connect: function was enabled")
                            if (mCurrentState == SMART_CONN_STATE_OFF || mCurrentState == SMART_CONN_STATE_PAUSE) {
                                tranChangeState(SMART_CONN_STATE_IDLE)
                            }
                        }
                        2, 4 -> {
                            if (mCurrentState == SMART_CONN_STATE_OFF || mCurrentState == SMART_CONN_STATE_PAUSE) {
                                tranChangeState(SMART_CONN_STATE_IDLE)
                            }
                        }
                        5 -> {
                            LogUtil.w("Connect: Service was recovered")
                        }
                    }
                }
                else -> {
                    // no thing to do
                }
            }

            if (!isBlockedRequired) {
                mConnCallback?.invoke(message)
            }

            // Any reset, disconnect or close outcome drops mConnCallback and resets with 1. The
            // GATT-connected event sets none of these flags.
            if (isResetRequired || isDisconnectRequired || isCallCloseRequired) {
                mConnCallback = null
                mInterConnManager?.onStartResetConn(1)
            }
        }

        // Same ordering as the QR path: CONNECTING is set after the listener is installed, and it
        // replaces any state a message set before onStartConnect returned.
        tranChangeState(SMART_CONN_STATE_CONNECTING)
    }

    /*
     * Start Smart Connect API - Register Request -> Notify <- Confirm -> Connect
     * 1. check internal flag and decide whether forbidden connect req ?
     * 2. set internal flag
     * 3. set activity flag
     */
    fun tranNfbdRegisterNotify(connReqCallback: (TranFileTransferController.MessageInfo) -> Unit) {
        mConnReqCallback = connReqCallback
        mInterConnManager?.onRegisterNotify { message ->
            var isResetRequired = false
            var isDisconnectRequired = false
            var isCallCloseRequired = false
            when (message.trannDir) {
                2 -> {
                    tranChangeState(SMART_CONN_STATE_CONNECTED)
                    mInterConnManager?.onClearConnectState(false)
                }
                3 -> {
                    LogUtil.i("Get Remote Connect Notification")
                    // A remote request enters CONNECTING from any state. tranNfbdAcceptReq and
                    // tranNfbdRefuseReq act only in that state.
                    tranChangeState(SMART_CONN_STATE_CONNECTING)
                }
                4 -> {
                    when (message.dataPort) {
                        -2, -1, 0 -> {
                            isResetRequired = true
                            tranChangeState(SMART_CONN_STATE_IDLE)
                        }
                        1 -> {
                            LogUtil.d("Notify->Smart Config Disabled, mCurrentState: $mCurrentState")
                            when (mCurrentState) {
                                SMART_CONN_STATE_CONNECTED, SMART_CONN_STATE_CONNECTING -> {
                                    mDisabling = true
                                    tranChangeState(SMART_CONN_STATE_DISCONNECTING)
                                }
                                SMART_CONN_STATE_SEARCHING, SMART_CONN_STATE_IDLE -> {
                                    isCallCloseRequired = true
                                    tranChangeState(SMART_CONN_STATE_OFF)
                                }
                                else -> {
                                    tranChangeState(SMART_CONN_STATE_IDLE)
                                }
                            }
                        }
                        3 -> {
                            LogUtil.w("P2p Disconnect Callback, Passive Mode")
                        }
                        5 -> {
                            LogUtil.w("P2p Disconnect Successfully, Passive Mode")
                            isDisconnectRequired = true
                            if (!mDisabling) {
                                tranChangeState(SMART_CONN_STATE_IDLE)
                            } else {
                                mDisabling = false
                                tranChangeState(SMART_CONN_STATE_OFF)
                            }
                        }
                        6 -> {
                            isResetRequired = true
                            tranChangeState(SMART_CONN_STATE_IDLE)
                            LogUtil.w("Connect Remote Device Timeout, Passive mode")
                        }
                        9, 10 -> {
                            isDisconnectRequired = true
                            tranChangeState(SMART_CONN_STATE_PAUSE)
                        }
                        11 -> {
                            LogUtil.w("Disconnect Remote P2P Device Timeout, Passive mode")
                            isDisconnectRequired = true
                            if (!mDisabling) {
                                tranChangeState(SMART_CONN_STATE_IDLE)
                            } else {
                                mDisabling = false
                                tranChangeState(SMART_CONN_STATE_OFF)
                            }
                        }
                        12 -> {
                            LogUtil.w("Notify: P2p is Connecting, got BT OFF event")
                        }
                        13 -> {
                            LogUtil.w("P2p Disconnect, request conflict with device, Passive Mode")
                            isDisconnectRequired = true
                            tranChangeState(SMART_CONN_STATE_IDLE)
                        }
                        15 -> {
                            isCallCloseRequired = true
                            isDisconnectRequired = true
                            mDisabling = false
                            tranChangeState(SMART_CONN_STATE_OFF)
                        }
                        16 -> {
                            isDisconnectRequired = true
                            tranChangeState(SMART_CONN_STATE_IDLE)
                        }
                        17 -> {
                            LogUtil.w("Disconnect Remote BLE Device Timeout(Reject), Passive mode")
                            isDisconnectRequired = true
                            tranChangeState(SMART_CONN_STATE_IDLE)
                        }
                        else -> {
                            tranChangeState(SMART_CONN_STATE_IDLE)
                        }
                    }
                }
                5 -> {
                    LogUtil.w("Notify: Service was destroyed by android")
                }
                6 -> {
                    val event = message.dataPort
                    LogUtil.w("Notify: Service was enable, event: $event, state: $mCurrentState")
                    when (event) {
                        1 -> {
                            LogUtil.w("Notify: function was enabled")
                            if (mCurrentState == SMART_CONN_STATE_OFF || mCurrentState == SMART_CONN_STATE_PAUSE) {
                                tranChangeState(SMART_CONN_STATE_IDLE)
                            }
                        }
                        2, 4 -> {
                            if (mCurrentState == SMART_CONN_STATE_OFF || mCurrentState == SMART_CONN_STATE_PAUSE) {
                                tranChangeState(SMART_CONN_STATE_IDLE)
                            }
                        }
                        5 -> {
                            LogUtil.w("Notify: Service was recovered")
                        }
                    }
                }
                else -> {
                    // no thing to do
                }
            }

            // Unlike the connect paths, every notify message is forwarded and nothing is blocked.
            mConnReqCallback?.invoke(message)

            // isCallCloseRequired is not checked here. A disable while SEARCHING or IDLE therefore
            // clears the callback without a reset, unlike the BLE path.
            if (isResetRequired || isDisconnectRequired) {
                mInterConnManager?.onStartResetConn(0)
            }

            // The request callback survives ordinary disconnects and resets. It is dropped only on
            // a close (a disable while SEARCHING or IDLE, or event 15). After that, messages still
            // drive the state but reach no caller until re-registered.
            if (isCallCloseRequired) {
                mConnReqCallback = null
            }
        }
    }

    /*
     * Stop Smart Connect API - Register Request -> Notify <- Confirm -> Connect
     * 1. Clear request callback
     * 2. Unregister notify from manager
     */
    fun tranNfbdUnregisterNotify() {
        mConnReqCallback = null
        mInterConnManager?.onUnregisterNotify()
    }

    /*
     * Stop Smart Connect API
     * 1. check internal flag and current state
     * 2. set interface
     */
    fun tranNfbdStartDisconnect() {
        LogUtil.i("User Request Disconnect, state: $mCurrentState")
        when (mCurrentState) {
            SMART_CONN_STATE_DISCONNECTING -> {
                LogUtil.i("Disconnecting is already running")
                return
            }
            SMART_CONN_STATE_CONNECTING -> {
                // The non-null callback identifies which path is active. A QR callback wins, then
                // the BLE connect callback, then the incoming-request callback.
                if (mConnQrCallback == null) {
                    if (mConnCallback != null) {
                        // A send transfer state of 0 drops the BLE callback and returns to IDLE
                        // without sending a cancel. If mInterConnManager is null, the comparison
                        // is false, so the cancel is a no-op but the state still becomes
                        // DISCONNECTING.
                        if (mInterConnManager?.onGetSndTransferState() == 0) {
                            mConnCallback = null
                            tranChangeState(SMART_CONN_STATE_IDLE)
                            return
                        }
                        mInterConnManager?.onStartCancelConn()
                    } else if (mConnReqCallback != null) {
                        mInterConnManager?.onRejectRequest()
                    } else {
                        // With no connect or request callback there is nothing to cancel, so the
                        // state stays CONNECTING.
                        return
                    }
                } else {
                    mInterConnManager?.onStartQrDisconnect()
                }
            }
            SMART_CONN_STATE_CONNECTED -> {
                if (mConnQrCallback == null) {
                    mInterConnManager?.onStartDisconnect()
                } else {
                    mInterConnManager?.onStartQrDisconnect()
                }
            }
            else -> {
                // In other states only the BLE connect callback is dropped. The QR and request
                // callbacks are kept, and the state is unchanged.
                mConnCallback = null
                return
            }
        }

        // A later disconnect-complete or timeout event moves DISCONNECTING to IDLE, or to OFF when
        // mDisabling is set.
        tranChangeState(SMART_CONN_STATE_DISCONNECTING)
    }

    fun tranNfbdStartCancel() {
        // Cancel is limited to CONNECTING, so it never tears down an established link.
        if (mCurrentState == SMART_CONN_STATE_CONNECTING) {
            tranNfbdStartDisconnect()
        }
    }

    /*
     * Accept Smart Connect API
     * 1. check internal flag and current state
     * 2. set interface
     */
    fun tranNfbdAcceptReq() {
        if (mCurrentState != SMART_CONN_STATE_CONNECTING) {
            LogUtil.e("Error Accept: state: $mCurrentState is not in connecting state")
            return
        }

        // The state is not changed here; CONNECTED comes from the notify event with trannDir 2.
        mInterConnManager?.onAcceptRequest()
    }

    /*
     * Refuse Smart Connect API
     * 1. check internal flag and current state
     * 2. set interface
     * 3. set activity flag
     */
    fun tranNfbdRefuseReq() {
        if (mCurrentState != SMART_CONN_STATE_CONNECTING) {
            LogUtil.e("Error Refuse: state: $mCurrentState is not in connecting state")
            return
        }

        mInterConnManager?.onRejectRequest()
        // Refusing moves to DISCONNECTING, and only a later notify event leaves it.
        tranChangeState(SMART_CONN_STATE_DISCONNECTING)
    }

    /*
     * Set content to advertisement information
     */
    fun tranNfbdSetAdvMode(pid: String?) {
        mInterConnManager?.onSetAdvPidInfo(pid)
    }

    /*
     * Set current device name
     */
    fun tranNfbdSetDevName(name: String?) {
        mInterConnManager?.onSetDeviceName(name)
    }

    /*
     * Set Server port information, which is used for connection
     */
    fun tranNfbdSetPort(msgPort: Int, dataPort: Int) {
        // The ports are stored locally before being forwarded; 9888 and 9889 remain until this is
        // called.
        mMessagePort = msgPort
        mDataPort = dataPort
        mInterConnManager?.onSetServerPort(msgPort, dataPort)
    }

    /*
     * Get scaning info from manager
     */
    fun tranNfbdGetScanningState(): Boolean? {
        return mInterConnManager?.getScanningState()
    }

    fun tranNfbdReviveService() {
        mInterConnManager?.onReviveService()
    }
}
