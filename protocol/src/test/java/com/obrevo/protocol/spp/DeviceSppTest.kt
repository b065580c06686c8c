package com.obrevo.protocol.spp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import com.obrevo.protocol.Recorder
import com.obrevo.protocol.assertFileReceiveRules
import com.obrevo.protocol.fileMessage
import com.obrevo.protocol.frame
import com.obrevo.protocol.posts
import com.obrevo.protocol.readExactly
import com.obrevo.protocol.spp.spec.BluetoothClientMsgThread
import com.obrevo.protocol.spp.spec.BluetoothServerMsgThread
import com.obrevo.protocol.spp.spec.BluetoothServerSocketThread
import com.obrevo.protocol.spp.spec.DeviceSpp
import com.obrevo.protocol.waitFor
import com.obrevo.protocol.wifi.spec.DeviceP2p
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceSppTest {
    private val context = RuntimeEnvironment.getApplication()
    private val recorder = Recorder()
    private val store = File(context.cacheDir, "store").apply { mkdirs() }
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")

    private val spp = object : DeviceSpp(context, 64) {
        override fun workReceiveData(functionCode: Byte, dataPacketIndex: Int, isSubPacket: Boolean,
                                     isNeedResponse: Boolean, data: List<Byte>) {
            recorder.receive(functionCode, data)
        }
    }.apply { setSppOnStatusChangeListener(recorder) }

    @Test
    fun serverReceivesFramesAndFile() {
        spp.startSppServer(store.path)
        val serverSocket = getField<BluetoothServerSocket>(spp, "mServerSocket")
        val socket = shadowOf(serverSocket).deviceConnected(device)
        waitFor { 100 in recorder.statuses }
        val feeder = shadowOf(socket).inputStreamFeeder
        val first = frame(0x21, "split".toByteArray())
        feeder.write(first.copyOf(7))
        feeder.write(first.copyOfRange(7, first.size))
        feeder.write(frame(0x22, "one".toByteArray()) + frame(0x23, "two".toByteArray()))
        waitFor { recorder.received.size == 3 }
        assertEquals(listOf(0x21 to "split", 0x22 to "one", 0x23 to "two"), recorder.received.toList())

        feeder.write(fileMessage("b.txt", "spp file".toByteArray()))
        waitFor { "${store.path}/b.txt" in recorder.files }
        assertEquals("spp file", File(store, "b.txt").readText())
    }

    @Test
    fun clientSendsFramesSplitByMtuAndAnswersOverlongFrame() {
        spp.connectSppDevice(device, store.path)
        waitFor { 100 in recorder.statuses }
        val socket = getField<BluetoothSocket>(getField(spp, "mClientSocketThread"), "clientSocket")
        val sink = shadowOf(socket).outputStreamSink
        val data = ByteArray(150) { it.toByte() }
        spp.sendData(0x31, false, true, data)
        assertEquals(frame(0x31, data.copyOf(58), 0x06, 0).toList(), sink.readExactly(64).toList())
        assertEquals(frame(0x31, data.copyOfRange(58, 116), 0x06, 1).toList(), sink.readExactly(64).toList())
        assertEquals(frame(0x31, data.copyOfRange(116, 150), 0x04, 2).toList(), sink.readExactly(40).toList())
        waitFor { recorder.percents.lastOrNull() == 100 }

        // a short head and a wrong header byte are dropped; data past the MTU asking for a response
        // is answered with an error response
        spp.analysisReceiveData(frame(0x21, "ab".toByteArray()).copyOf(4))
        spp.analysisReceiveData(byteArrayOf(0x11) + frame(0x21, "ab".toByteArray()).drop(1))
        spp.analysisReceiveData(frame(0x24, ByteArray(59), 0x04, 9))
        assertEquals(frame(0x24, byteArrayOf(9, DeviceP2p.VALUE_RECEIVER_ERROR), 0x01, 0).toList(),
            sink.readExactly(8).toList())
        assertTrue(recorder.received.isEmpty())
    }

    @Test
    fun readersKeepTheFileRules() {
        assertFileReceiveRules(store, { mtu, input, handler -> BluetoothServerMsgThread(store.path, mtu, input, handler) },
            4096, 20481, 4352)
        assertFileReceiveRules(store, { mtu, input, handler -> BluetoothClientMsgThread(store.path, mtu, input, handler) },
            8192, 20481, 8448)
    }

    @Test
    fun closedServerSocketEndsTheServerThread() {
        val closed = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("closed", DeviceSpp.SPP_UUID)
        closed.close()
        assertEquals(listOf("12289:"), posts { BluetoothServerSocketThread(store.path, 64, closed, it) })
    }
}
