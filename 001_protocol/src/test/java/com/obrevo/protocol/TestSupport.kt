package com.obrevo.protocol

import android.os.Looper
import com.obrevo.protocol.event.OnSppStatusChangeListener
import com.obrevo.protocol.model.BloodOxygen
import com.obrevo.protocol.model.BloodPressure
import com.obrevo.protocol.utils.FileTransfer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper until [condition] holds, for at most [millis]. */
fun waitFor(millis: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + millis
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("timed out", condition())
}

/** A frame: header, 2-byte length, function code, flags, packet index, data. */
fun frame(function: Int, data: ByteArray, flags: Int = 0, index: Int = 0): ByteArray =
    byteArrayOf(0xee.toByte(), (data.size shr 8).toByte(), data.size.toByte(), function.toByte(), flags.toByte(),
        index.toByte()) + data

/** A file transfer header (FD EE 52 31, size, type, md5, name length, name) followed by the content. */
fun fileMessage(name: String, content: ByteArray): ByteArray =
    byteArrayOf(0xFD.toByte(), 0xEE.toByte(), 0x52, 0x31) +
            ByteArray(8) { (content.size.toLong() shr (8 * (7 - it))).toByte() } + byteArrayOf(1) +
            MessageDigest.getInstance("MD5").digest(content) + byteArrayOf(name.length.toByte()) + name.toByteArray() +
            content

fun InputStream.readExactly(size: Int): ByteArray = ByteArray(size).also { DataInputStream(this).readFully(it) }

/** What a transport reported: status codes, percents, files and received data. */
class Recorder : OnSppStatusChangeListener {
    val statuses = CopyOnWriteArrayList<Int>()
    val percents = CopyOnWriteArrayList<Int>()
    val files = CopyOnWriteArrayList<String>()
    val received = CopyOnWriteArrayList<Pair<Int, String>>()

    fun receive(functionCode: Byte, data: List<Byte>) {
        received.add((functionCode.toInt() and 0xff) to String(data.toByteArray()))
    }

    override fun statusChange(statusCode: Int) {
        statuses.add(statusCode)
    }

    override fun onHugeDataSendPercent(function: Byte, percent: Int) {
        percents.add(percent)
    }

    override fun onFileReceived(filePath: String, fileTranser: FileTransfer) {
        files.add("$filePath/${fileTranser.fileName}")
    }

    override fun statusCommandExecuteResult(function: Byte, resultCode: Int) {}
    override fun onRealtimeReportHeartRate(heartRate: Int) {}
    override fun onRealtimeReportBloodPressure(bloodPressure: BloodPressure) {}
    override fun onRealtimeReportBloodOxygen(bloodOxygen: BloodOxygen) {}
    override fun onDail(dailNumber: String) {}
}
