package com.obrevo.protocol

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.obrevo.protocol.event.OnSppStatusChangeListener
import com.obrevo.protocol.model.BloodOxygen
import com.obrevo.protocol.model.BloodPressure
import com.obrevo.protocol.utils.FileTransfer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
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

/** Starts the thread that [create] makes, waits for it to end, and returns what it posted: "what:" and data or file name. */
fun posts(create: (Handler) -> Thread): List<String> {
    val posts = CopyOnWriteArrayList<String>()
    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            posts.add("${msg.what}:" + when (val obj = msg.obj) {
                is ByteArray -> String(obj.copyOfRange(6, obj.size))
                is FileTransfer -> obj.fileName
                else -> ""
            })
        }
    }
    val thread = create(handler).apply { start(); join(5000) }
    assertTrue("still running", !thread.isAlive)
    shadowOf(Looper.getMainLooper()).idle()
    return posts
}

/**
 * What each reader does with a file: it takes the file's size and no more, reads a frame after it on its own, keeps a
 * file whose MD5 does not match to itself, and posts [end] when a header is cut short, a name is refused, a read fails
 * or the stream ends.
 */
fun assertFileReceiveRules(store: File, reader: (Int, InputStream, Handler) -> Thread, data: Int, file: Int, end: Int) {
    fun read(mtu: Int, bytes: ByteArray) = posts { reader(mtu, ByteArrayInputStream(bytes), it) }
    val content = "file content".toByteArray()
    val next = frame(0x21, "next".toByteArray())
    // the first read holds the header alone (35 bytes), the next one the file and the frame
    assertEquals(listOf("$file:a.txt", "$data:next", "$end:"), read(35, fileMessage("a.txt", content) + next))
    assertEquals("file content", File(store, "a.txt").readText())
    // the first read holds the header, the file and more
    assertEquals("$file:c.txt", read(256, fileMessage("c.txt", content) + next).first())
    assertEquals("file content", File(store, "c.txt").readText())
    assertEquals(listOf("$data:next", "$end:"), read(35, fileMessage("b.txt", content).also { it[it.size - 1] = 0 } + next))
    assertEquals(listOf("$end:"), read(32, fileMessage("a.txt", content)))
    // a name leaving the store is refused, or cut to its last part
    assertEquals("$end:", read(256, fileMessage("../escape.txt", content)).last())
    assertTrue(!File(store.parentFile, "escape.txt").exists())
    assertEquals(listOf("$end:"), posts { reader(35, object : InputStream() {
        override fun read(): Int = throw IOException("connection reset")
    }, it) })
}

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
