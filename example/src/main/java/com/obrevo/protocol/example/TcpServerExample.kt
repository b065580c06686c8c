package com.obrevo.protocol.example

import android.content.Context
import android.os.Looper
import com.obrevo.protocol.CommonConstant
import com.obrevo.protocol.event.OnSppStatusChangeListener
import com.obrevo.protocol.model.BloodOxygen
import com.obrevo.protocol.model.BloodPressure
import com.obrevo.protocol.utils.FileTransfer
import com.obrevo.protocol.wifi.spec.DeviceP2p
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest

/**
 * A DeviceP2p subclass starts its TCP server on 127.0.0.1; a plain socket peer sends one framed
 * message and one file, and what arrives is printed.
 */
@RunWith(RobolectricTestRunner::class)
class TcpServerExample {

    class PrintingDevice(context: Context, port: Int) : DeviceP2p("127.0.0.1", port, context) {
        var messages = 0

        override fun workReceiveData(functionCode: Byte, dataPacketIndex: Int, isSubPacket: Boolean,
                                     isNeedResponse: Boolean, data: List<Byte>) {
            println("workReceiveData: function 0x%02X, packet %d: %s".format(functionCode, dataPacketIndex,
                String(data.toByteArray())))
            messages++
        }
    }

    class PrintingListener : OnSppStatusChangeListener {
        var status = 0
        var file: File? = null

        override fun statusChange(statusCode: Int) {
            println("statusChange: $statusCode")
            status = statusCode
        }

        override fun onFileReceived(filePath: String, fileTranser: FileTransfer) {
            file = File(filePath, fileTranser.fileName)
            println("onFileReceived: ${file!!.path}, ${fileTranser.fileSize} bytes, md5 ${fileTranser.md5}: ${file!!.readText()}")
        }

        override fun statusCommandExecuteResult(function: Byte, resultCode: Int) {}
        override fun onRealtimeReportHeartRate(heartRate: Int) {}
        override fun onRealtimeReportBloodPressure(bloodPressure: BloodPressure) {}
        override fun onRealtimeReportBloodOxygen(bloodOxygen: BloodOxygen) {}
        override fun onDail(dailNumber: String) {}
        override fun onHugeDataSendPercent(function: Byte, percent: Int) {}
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        check(condition()) { "timed out" }
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        CommonConstant.mContext = context
        val port = ServerSocket(0).use { it.localPort }
        val store = File(context.cacheDir, "received").apply { mkdirs() }
        val device = PrintingDevice(context, port)
        val listener = PrintingListener()
        device.setTcpOnStatusChangeListener(listener)
        device.startTcpServer(store.path)

        Socket("127.0.0.1", port).use { peer ->
            waitFor { listener.status == OnSppStatusChangeListener.STATUS_CONNECT }
            val message = "hello tv".toByteArray()
            // frame: header, 2-byte length, function code, flags, packet index, data
            peer.getOutputStream().write(byteArrayOf(DeviceP2p.HEADER_IDENTIFY, 0, message.size.toByte(), 0x21, 0, 0) + message)
            waitFor { device.messages == 1 }

            val content = "a file from the phone".toByteArray()
            val name = "note.txt".toByteArray()
            val size = ByteArray(8) { (content.size.toLong() shr (8 * (7 - it))).toByte() }
            // file header: FD EE 52 31, 8-byte size, type, 16-byte md5, name length, name
            val header = byteArrayOf(0xFD.toByte(), 0xEE.toByte(), 0x52, 0x31) + size + byteArrayOf(1) +
                    MessageDigest.getInstance("MD5").digest(content) + byteArrayOf(name.size.toByte()) + name
            peer.getOutputStream().write(header + content)
            waitFor { listener.file != null }
        }
        device.stopTcpServer()
    }
}
