package com.obrevo.protocol.nfbd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import com.obrevo.protocol.nfbd.TransSmartConnect.Companion.SMART_CONN_STATE_CONNECTED
import com.obrevo.protocol.nfbd.TransSmartConnect.Companion.SMART_CONN_STATE_CONNECTING
import com.obrevo.protocol.nfbd.TransSmartConnect.Companion.SMART_CONN_STATE_DISCONNECTING
import com.obrevo.protocol.nfbd.TransSmartConnect.Companion.SMART_CONN_STATE_IDLE
import com.obrevo.protocol.nfbd.TransSmartConnect.Companion.SMART_CONN_STATE_OFF
import com.obrevo.protocol.nfbd.TransSmartConnect.Companion.SMART_CONN_STATE_PAUSE
import com.obrevo.protocol.nfbd.TransSmartConnect.Companion.SMART_CONN_STATE_SEARCHING
import com.obrevo.protocol.nfbd.TranFileTransferController.MessageInfo
import com.obrevo.protocol.utils.DeviceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransSmartConnectTest {
    private val context = RuntimeEnvironment.getApplication()
    private val smartConnect = TransSmartConnect.getInstance(context)
    private val bluetooth = TranssionBluetoothManager.getInstance(context)
    private val transfer = TranFileTransferManager.getInstance(context)
    private val messages = ArrayList<Int>()
    private val onMessage = { message: MessageInfo -> messages.add(message.trannDir * 100 + message.dataPort); Unit }

    private fun state() = smartConnect.tranNfbdGetCurrentState()

    /** Enables Smart Connect the way the service answers it: the enable event moves OFF to IDLE. */
    @Before
    fun enable() {
        smartConnect.tranNfbdUpdateSmartConnState(SMART_CONN_STATE_IDLE)
        smartConnect.tranNfbdRegisterNotify(onMessage)
        smartConnect.tranNfbdEnableSmartConnect()
        assertEquals(SMART_CONN_STATE_PAUSE, bluetooth.onGetSmartConnState())
        transfer.notifyListener!!(MessageInfo(6, 1))
        assertEquals(SMART_CONN_STATE_IDLE, state())
        transfer.requests.clear()
        messages.clear()
    }

    @Test
    fun updateStateTellsTheServiceAndStatusIsTheServicesState() {
        smartConnect.tranNfbdUpdateSmartConnState(SMART_CONN_STATE_OFF)
        assertEquals(SMART_CONN_STATE_OFF, smartConnect.tranNfbdGetSmartConnStatus())
        smartConnect.tranNfbdUpdateSmartConnState(SMART_CONN_STATE_PAUSE)
        assertEquals(SMART_CONN_STATE_PAUSE, smartConnect.tranNfbdGetSmartConnStatus())
        smartConnect.tranNfbdUpdateSmartConnState(SMART_CONN_STATE_IDLE)
        assertEquals(SMART_CONN_STATE_IDLE, smartConnect.tranNfbdGetSmartConnStatus())
        assertEquals(SMART_CONN_STATE_OFF, state())
    }

    @Test
    fun searchDeliversResultsUntilStopAndIsRefusedWhenInactiveOrBusy() {
        val found = ArrayList<String>()
        smartConnect.tranNfbdStartSearch { result, _ -> found.add(result.device.address) }
        assertEquals(SMART_CONN_STATE_SEARCHING, state())
        val listener = transfer.searchListener!!
        val result = ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), null, -40, 0)
        listener(result, DeviceInfo())
        smartConnect.tranNfbdStopSearch()
        listener(result, DeviceInfo())
        assertEquals(listOf("00:11:22:33:44:55"), found)
        assertEquals(SMART_CONN_STATE_IDLE, state())

        for (refused in listOf(SMART_CONN_STATE_OFF, SMART_CONN_STATE_PAUSE, SMART_CONN_STATE_CONNECTING,
            SMART_CONN_STATE_CONNECTED)) {
            smartConnect.mCurrentState = refused
            smartConnect.tranNfbdStartSearch { _, _ -> }
            assertEquals(refused, state())
            assertNull(transfer.searchListener)
        }
    }

    @Test
    fun connectByQrAndByBleThenDisconnect() {
        smartConnect.tranNfbdStartConnect("Tv", "pass", onMessage)
        assertEquals(SMART_CONN_STATE_CONNECTING, state())
        val qrListener = transfer.connectListener!!
        // a second connect while busy is refused
        smartConnect.tranNfbdStartConnect("AA:BB:CC:DD:EE:FF", onMessage)
        assertTrue(transfer.connectListener === qrListener)
        qrListener(MessageInfo(1, 0))
        assertEquals(SMART_CONN_STATE_CONNECTED, state())
        smartConnect.tranNfbdStartDisconnect()
        assertEquals(SMART_CONN_STATE_DISCONNECTING, state())
        qrListener(MessageInfo(4, 1))
        assertEquals(SMART_CONN_STATE_IDLE, state())
        assertEquals(listOf("onStartConnect Tv", "onStartQrDisconnect", "onStartResetConn 2"), transfer.requests)

        transfer.requests.clear()
        smartConnect.tranNfbdStartConnect("AA:BB:CC:DD:EE:FF", onMessage)
        assertEquals("AA:BB:CC:DD:EE:FF", transfer.connectInfo!!.address)
        transfer.connectListener!!(MessageInfo(1, 0))
        assertEquals(SMART_CONN_STATE_CONNECTED, state())
        smartConnect.tranNfbdStartDisconnect()
        transfer.connectListener!!(MessageInfo(4, 5))
        assertEquals(SMART_CONN_STATE_IDLE, state())
        assertEquals(listOf("onClearConnectState true", "onStartDisconnect", "onStartResetConn 1"), transfer.requests)

        // a disable event while connected finishes in OFF once the link is down
        smartConnect.tranNfbdStartConnect("AA:BB:CC:DD:EE:FF", onMessage)
        transfer.connectListener!!(MessageInfo(1, 0))
        transfer.connectListener!!(MessageInfo(4, 1))
        assertEquals(SMART_CONN_STATE_DISCONNECTING, state())
        transfer.connectListener!!(MessageInfo(4, 5))
        assertEquals(SMART_CONN_STATE_OFF, state())
        assertEquals(listOf(100, 401, 100, 405, 100, 401, 405), messages)
    }

    @Test
    fun incomingRequestAcceptedOrRefused() {
        val notify = transfer.notifyListener!!
        notify(MessageInfo(3, 0))
        assertEquals(SMART_CONN_STATE_CONNECTING, state())
        smartConnect.tranNfbdAcceptReq()
        notify(MessageInfo(2, 0))
        assertEquals(SMART_CONN_STATE_CONNECTED, state())
        notify(MessageInfo(4, 16))
        assertEquals(SMART_CONN_STATE_IDLE, state())

        notify(MessageInfo(3, 0))
        smartConnect.tranNfbdRefuseReq()
        assertEquals(SMART_CONN_STATE_DISCONNECTING, state())
        assertEquals(listOf("onAcceptRequest", "onClearConnectState false", "onStartResetConn 0", "onRejectRequest"),
            transfer.requests)

        smartConnect.tranNfbdUnregisterNotify()
        notify(MessageInfo(4, 16))
        assertEquals(listOf(300, 200, 416, 300), messages)
        assertNull(transfer.notifyListener)
    }

    @Test
    fun settingsAndRequestsReachTheService() {
        smartConnect.tranNfbdSetAdvMode("pid-1")
        smartConnect.tranNfbdSetDevName("Phone")
        smartConnect.tranNfbdSetPort(7000, 7001)
        assertEquals(listOf("pid-1", "Phone", 7000, 7001),
            listOf(transfer.advPid, transfer.deviceName, transfer.messagePort, transfer.dataPort))
        smartConnect.tranNfbdStartSearch { _, _ -> }
        assertEquals(true, smartConnect.tranNfbdGetScanningState())
        smartConnect.tranNfbdStopSearch()
        assertEquals(false, smartConnect.tranNfbdGetScanningState())
        smartConnect.tranNfbdReviveService()
        assertEquals(listOf("onReviveService"), transfer.requests)
    }
}
