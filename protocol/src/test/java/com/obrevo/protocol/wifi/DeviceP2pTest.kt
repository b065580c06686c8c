/*
 * Drives DeviceP2p over loopback sockets: a TCP server and client, UDP receive and send, and the
 * frame parser fed by hand. Every delivered frame, status, percent and file lands in the shared
 * Recorder, which each test then polls with waitFor. The frame helper builds a six-byte head:
 * bytes 1 and 2 hold the payload length, byte 3 the function code, byte 4 the flags and byte 5 the
 * packet index. The payload follows the head, so a five-byte payload arrives as eleven bytes.
 * DeviceP2p keeps its huge-data model, queue and limits in static fields, so tests set them before
 * use.
 */
package com.obrevo.protocol.wifi

import com.obrevo.protocol.CommonConstant
import com.obrevo.protocol.Recorder
import com.obrevo.protocol.assertFileReceiveRules
import com.obrevo.protocol.fileMessage
import com.obrevo.protocol.frame
import com.obrevo.protocol.posts
import com.obrevo.protocol.model.HugeDataModel
import com.obrevo.protocol.readExactly
import com.obrevo.protocol.waitFor
import com.obrevo.protocol.wifi.spec.DeviceP2p
import com.obrevo.protocol.wifi.spec.P2pTcpSilentClientMsgThread
import com.obrevo.protocol.wifi.spec.P2pTcpSilentServerMsgThread
import com.obrevo.protocol.wifi.spec.P2pTcpSilentServerSocketThread
import com.obrevo.protocol.wifi.spec.P2pUdpSocketThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DeviceP2pTest {
    private val context = RuntimeEnvironment.getApplication()
    private val recorder = Recorder()
    private val store = File(context.cacheDir, "store").apply { mkdirs() }

    /**
     * Routes each frame that DeviceP2p hands to workReceiveData into the recorder as a function
     * code and payload pair.
     */
    inner class Device(port: Int) : DeviceP2p("127.0.0.1", port, context) {
        override fun workReceiveData(functionCode: Byte, dataPacketIndex: Int, isSubPacket: Boolean,
                                     isNeedResponse: Boolean, data: List<Byte>) {
            recorder.receive(functionCode, data)
        }
    }

    /**
     * Binds port 0 so the system picks a free port, then closes that socket and returns the number
     * for a device to bind.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Before
    fun setUp() {
        CommonConstant.mContext = context
        // The static model is replaced before each test because the client test swaps it and reads
        // its packet index.
        DeviceP2p.mHugeDataModel = HugeDataModel(0xff.toByte(), true, -1, 0)
    }

    @Test
    fun tcpServerReceivesFramesJoinedFileTransportAndFile() {
        val port = freePort()
        val device = Device(port)
        device.setTcpOnStatusChangeListener(recorder)
        device.startTcpServer(store.path)
        Socket("127.0.0.1", port).use { peer ->
            waitFor { 100 in recorder.statuses }
            val out = peer.getOutputStream()
            out.write(frame(0x21, "hello".toByteArray()))
            waitFor { 0x21 to "hello" in recorder.received }
            // SET_FILE_TRANSPORT_FUN in three packets, the first two flagged as sub-packets
            listOf("part1-", "part2-", "part3").forEachIndexed { index, part ->
                out.write(frame(0x70, part.toByteArray(), if (index < 2) 0x02 else 0, index))
                Thread.sleep(100)
            }
            // Only the joined payload of all three packets is expected, delivered once under
            // function code 0x70.
            waitFor { 0x70 to "part1-part2-part3" in recorder.received }
            out.write(fileMessage("a.txt", "file content".toByteArray()))
            // The file is written under the folder handed to startTcpServer and reported with its
            // full path.
            waitFor { "${store.path}/a.txt" in recorder.files }
            assertEquals("file content", File(store, "a.txt").readText())
        }
        device.stopTcpServer()
        waitFor { 101 in recorder.statuses }
    }

    @Test
    fun tcpClientSplitsByMtuAndCompletesConfirmedSend() {
        ServerSocket(0).use { server ->
            DeviceP2p.mIsDevice = false
            // without setTcpMTUSize the client reports the connection and frames what it sends too;
            // the exit mark of a queue thread that stopped on its flag does not stop the new one
            DeviceP2p.mArrayBlockingQueue.add(Triple(0, Any(), null))
            // This first client runs without an MTU, so the whole payload goes out as one frame.
            val plain = Device(server.localPort)
            plain.setTcpOnStatusChangeListener(recorder)
            plain.connectTcpServerSocket(store.path)
            server.accept().use { peer ->
                peer.soTimeout = 5000
                waitFor { 100 in recorder.statuses }
                plain.sendData(0x21, false, false, "plain".toByteArray())
                // Eleven bytes are the six-byte head plus the five payload bytes.
                assertEquals(frame(0x21, "plain".toByteArray()).toList(), peer.getInputStream().readExactly(11).toList())
                plain.stopTcpSilentClient()
                waitFor { 101 in recorder.statuses }
            }
            recorder.statuses.clear()
            val device = Device(server.localPort)
            device.setTcpOnStatusChangeListener(recorder)
            // With an MTU of 16, each packet carries at most 10 payload bytes after the head. The
            // 25 bytes below therefore go out as 10, 10 and 5, numbered 0 to 2, with the first two
            // flagged 0x02.
            device.setTcpMTUSize(16)
            device.connectTcpServerSocket(store.path)
            val peer = server.accept()
            waitFor { 100 in recorder.statuses }
            val input = peer.getInputStream()

            device.sendData(0x21, false, false, "0123456789abcdefghijKLMNO".toByteArray())
            assertEquals(frame(0x21, "0123456789".toByteArray(), 0x02, 0).toList(), input.readExactly(16).toList())
            assertEquals(frame(0x21, "abcdefghij".toByteArray(), 0x02, 1).toList(), input.readExactly(16).toList())
            assertEquals(frame(0x21, "KLMNO".toByteArray(), 0x00, 2).toList(), input.readExactly(11).toList())

            // the last packet's index is kept once it is written
            waitFor { DeviceP2p.mHugeDataModel.getDataPackageIndex() == 2 }

            // a confirmed send: the peer leaves the first packet unanswered once, then acknowledges each
            DeviceP2p.mHugeDataModel = HugeDataModel(0x30, true, -1, 0)
            val headers = CopyOnWriteArrayList<List<Byte>>()
            // Plays the peer: it reads four packets by the length in their head and records each
            // head. It answers every packet but the first with a 0x01-flagged frame holding that
            // packet's index and then 0.
            val acknowledger = thread {
                repeat(4) {
                    val header = input.readExactly(6)
                    input.readExactly(((header[1].toInt() and 0xff) shl 8) or (header[2].toInt() and 0xff))
                    headers.add(header.toList())
                    if (it > 0) peer.getOutputStream().write(frame(0x30, byteArrayOf(header[5], 0), 0x01))
                }
            }
            device.sendData(0x30, false, true, "0123456789abcdefghijKLMNO".toByteArray())
            waitFor { !acknowledger.isAlive && 100 in recorder.percents }
            // Index 0 appears twice because the unanswered first packet is sent again before 1 and
            // 2 follow.
            assertEquals(listOf(0, 0, 1, 2), headers.map { it[5].toInt() })
            // Every packet, resent or not, keeps function code 0x30. In the flag byte, 0x06 is
            // sub-packet plus need-response, 0x0E adds 0x08, and the last packet's 0x04 drops the
            // sub-packet flag.
            assertTrue(headers.all { it[3] == 0x30.toByte() })
            // the resend carries the resend flag
            assertEquals(listOf(0x06, 0x0E, 0x06, 0x04), headers.map { it[4].toInt() })
            peer.soTimeout = 300
            // After the last acknowledgment nothing more may arrive: end of stream or a 300 ms
            // timeout passes, but any extra byte fails.
            assertTrue("resent", try { input.read() == -1 } catch (e: SocketTimeoutException) { true })
            device.stopTcpSilentClient()
            waitFor { 101 in recorder.statuses }
            peer.close()
        }
    }

    @Test
    fun udpReceivesFromTargetOnlyAndSendsInPieces() {
        val port = freePort()
        val device = Device(port)
        val received = CopyOnWriteArrayList<String>()
        device.startUdpReceive("127.0.0.1", port, { received.add(String(it)) })
        DatagramSocket(InetSocketAddress("127.0.0.2", 0)).use { other ->
            DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { target ->
                waitFor {
                    // Both datagrams are resent on each poll, because any sent before the receive
                    // thread binds the port are lost.
                    other.send(DatagramPacket("other".toByteArray(), 5, InetAddress.getByName("127.0.0.1"), port))
                    target.send(DatagramPacket("mine".toByteArray(), 4, InetAddress.getByName("127.0.0.1"), port))
                    Thread.sleep(20)
                    "mine" in received
                }
            }
        }
        assertTrue("other" !in received)
        device.stopUdpReceive()

        // a port already in use is reported in the log, not thrown on the receive thread
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Any exception escaping the second receive thread is collected here, and the default
        // handler is restored afterwards.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        var inUse: DatagramSocket? = null
        // the stopped receive releases the port once its thread has left receive
        waitFor { inUse = inUse ?: runCatching { DatagramSocket(port) }.getOrNull(); inUse != null }
        inUse!!.use {
            // inUse still holds the port, so this receive cannot bind it.
            device.startUdpReceive("127.0.0.1", port, {})
            Thread.sleep(300)
        }
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
        assertEquals(listOf<Throwable>(), uncaught.toList())

        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { receiver ->
            receiver.soTimeout = 5000
            // 70000 bytes do not fit one datagram, so they go out as a 65000-byte piece followed
            // by the 5000-byte rest.
            device.sendUdpData("127.0.0.1", receiver.localPort, ByteArray(70000))
            val sizes = List(2) {
                DatagramPacket(ByteArray(65535), 65535).also { receiver.receive(it) }.length
            }
            assertEquals(listOf(65000, 5000), sizes)
        }
    }

    @Test
    fun frameReassemblyDropsBadHeadsAndAnswersOverlongFrame() {
        val device = Device(freePort())
        // a short head, then a wrong header byte, are dropped
        device.analysisReceiveData(frame(0x21, "ab".toByteArray()).copyOf(4))
        // The leading byte is swapped for 0x11.
        device.analysisReceiveData(byteArrayOf(0x11) + frame(0x21, "ab".toByteArray()).drop(1))
        // a frame split across two reads is joined
        val whole = frame(0x22, "joined".toByteArray())
        // Eight bytes hold the head and 2 of the 6 payload bytes. The second read completes the
        // frame, and only then is it delivered.
        device.analysisReceiveData(whole.copyOf(8))
        device.analysisReceiveData(whole.copyOfRange(8, whole.size))
        assertEquals(listOf(0x22 to "joined"), recorder.received.toList())

        // data past DATA_MAX_LENGTH asking for a response is answered with an error response
        DeviceP2p.DATA_MAX_LENGTH = 4
        // The queue is emptied so that the poll below returns the response to this frame.
        DeviceP2p.mArrayBlockingQueue.clear()
        // Flag 0x04 asks for a response, and 7 is the packet index. Seven payload bytes exceed the
        // limit of four.
        device.analysisReceiveData(frame(0x23, "toolong".toByteArray(), 0x04, 7))
        val response = DeviceP2p.mArrayBlockingQueue.poll()!!.second as com.obrevo.protocol.model.SendDataModel
        // The response payload echoes index 7, followed by VALUE_RECEIVER_ERROR.
        assertEquals(listOf<Byte>(7, DeviceP2p.VALUE_RECEIVER_ERROR), response.getSendArray().toList())
        // The overlong frame is not delivered, so only the joined frame remains.
        assertEquals(1, recorder.received.size)
    }

    @Test
    fun readersKeepTheFileRules() {
        // The shared file-receive checks run against both reader threads. Each thread is built
        // from the store folder and the MTU, stream and handler the helper passes, with number
        // arguments given per thread.
        assertFileReceiveRules(store, { mtu, input, handler -> P2pTcpSilentServerMsgThread(store.path, mtu, input, handler) },
            4096, 20480, 4097)
        assertFileReceiveRules(store, { mtu, input, handler -> P2pTcpSilentClientMsgThread(store.path, mtu, input, handler) },
            4100, 20480, 4101)
    }

    @Test
    fun closedSocketsEndTheirThreads() {
        val server = ServerSocket().apply { close() }
        // Each thread, handed an already closed socket, ends after posting a single message.
        assertEquals(listOf("4099:"), posts { P2pTcpSilentServerSocketThread(store.path, 256, server, it) })
        val udp = DatagramSocket().apply { close() }
        assertEquals(listOf("12289:"), posts { P2pUdpSocketThread("127.0.0.1", 0, udp, it) })
    }
}
