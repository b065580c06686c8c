/*
 * Runs a framed byte protocol over Wi-Fi TCP sockets, in the server role (device) or the client
 * role, and adds a separate UDP receive and send path. Outgoing payloads go through sendData into
 * a shared blocking queue. One consumer thread splits each payload into frames: a 0xee header
 * byte, a 2-byte data length, the function code, a flag byte, a packet index and up to
 * DATA_MAX_LENGTH data bytes. When the payload asks for it, that thread waits for confirm packets
 * and retries. Incoming chunks reach the socket Handlers, then analysisReceiveData stitches stream
 * chunks into whole frames. workCompleteData decodes each frame, records confirms in
 * mHugeDataModel, gathers multi-packet file or thumbnail data and passes the result to the
 * abstract workReceiveData. The companion state (queue, DATA_MAX_LENGTH, huge-data model and
 * buffers) is shared by every instance, and writes happen only after a Handler has handled the
 * connect message.
 */
package com.obrevo.protocol.wifi.spec

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Message
import com.obrevo.protocol.event.OnSppStatusChangeListener
import com.obrevo.protocol.model.HugeDataModel
import com.obrevo.protocol.model.SendDataModel
import com.obrevo.protocol.utils.DataTransformUtil
import com.obrevo.protocol.utils.FileTransfer
import com.obrevo.protocol.utils.LogUtil
import com.obrevo.protocol.utils.WifiSwitch
import java.io.File
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.util.concurrent.ArrayBlockingQueue
import kotlin.concurrent.thread

/**
 * 功能码是一个byte, 0-255
 */
abstract class DeviceP2p(val mIpAddress: String?,
                         val mPort: Int,
                         val mContext: Context) {
    /**
     * Holds state shared by all instances, including the send/receive queue, the frame size limits
     * and the reassembly buffers, so two live connections read and write the same values.
     */
    companion object {
        /**
         * obrevo 协议 版本标志
         */
        const val OBREVO_VERSION: Byte = 0x10.toByte()

        /**
         * obrevo 分包发送，包头标志位 0xee
         */
        const val HEADER_IDENTIFY: Byte = 0xee.toByte()

        /**
         * 设备接收完成，回复表示接收成功
         */
        const val VALUE_RECEIVER_SUCCESS: Byte = 0x00.toByte()

        /**
         * 远程接收失败，请重传数据
         */
        const val VALUE_RECEIVER_ERROR:Byte = 0x01.toByte()

        /**
         * flag 请求回执信号
         */
        private const val FLAG_SEND = 0x01

        /**
         * flag 请求接收有回执
         */
        private const val FLAG_RECEIVE = 0x02

        /**
         * 默认的指令发送间隔 ms
         */
        private const val DEFAULT_SEND_INTERVAL = 200L

        /**
         * 接收失败后重传的次数
         */
        private const val RESEND_TIME = 10

        /**
         * 接收失败，重传的时间间隔(ms)
         */
        private const val RESEND_DELAY = 50L

        /**
         * wifi开启超时时间次数
         */
        const val WIFI_ENABLE_TIMEOUT = 6

        /**
         * wifi开启间隔 ms
         */
        const val WIFI_ENABLE_DELAY_INTERVAL = 100L

        /**
         * Used as the frame size when setTcpMTUSize was never called: DATA_MAX_LENGTH becomes
         * 65000 - 6 = 64994 data bytes per frame.
         */
        const val TCP_DEFAULT_MAX_MTU_SIZE = 65000
        /**
         * finalSendUdpData refuses any datagram longer than this.
         */
        const val UDP_DEFAULT_MAX_MTU_SIZE = 65000
        /**
         * tcp心跳发送间隔 秒
         */
        const val TCP_HEARTBEAT_INTERVAL = 30

        /**
         * Maximum data bytes per frame. It starts at 15, and each connect overwrites it with the
         * MTU minus FRAME_HEAD_LENGTH. The sender uses it to split payloads. The receiver uses it
         * to reject oversized frames and to count received file bytes.
         */
        var DATA_MAX_LENGTH = 15
        /**
         * Six header bytes, as read by workCompleteData: index 0 header flag, 1-2 data length, 3
         * function code, 4 flag bits, 5 packet index.
         */
        var FRAME_HEAD_LENGTH = 6
        /**
         * For these two function codes, workCompleteData collects sub-packet data in mHugeDataBuf
         * and delivers it once, instead of delivering each frame.
         */
        var SET_FILE_TRANSPORT_FUN: Byte = 0x70.toByte()
        var SET_THUMBNAIL_INFO: Byte = 0x78.toByte()

        /**
         * handler各类消息值
         */
        const val TCP_SILENT_SERVER_MSG_THREAD_RECEIVE_DATA = 0x1000
        /**
         * Sent by the server socket thread when its reading loop ends; the server handler only
         * logs it.
         */
        const val TCP_SILENT_SERVER_MSG_THREAD_INTERRUPTED = 0x1001
        /**
         * Both the server and the client handler treat this value as "socket connected", so the
         * client thread posts the server-named constant too.
         */
        const val TCP_SILENT_SERVER_CLIENT_SOCKET_CONNECTED = 0x1002
        /**
         * Both handlers treat this as "socket lost". The client handler also reads arg1 from it to
         * decide whether to reconnect.
         */
        const val TCP_SILENT_SERVER_CLIENT_SOCKET_DISCONNECTED = 0x1003

        /**
         * Client counterpart of the receive message: arg1 is -1 when nothing was read, otherwise
         * obj carries the bytes.
         */
        const val TCP_SILENT_CLIENT_MSG_THREAD_RECEIVE_DATA = 0x1004
        /**
         * Logged by the client handler when the client reading loop ends.
         */
        const val TCP_SILENT_CLIENT_MSG_THREAD_INTERRUPTED = 0x1005
        /**
         * obj is a FileTransfer, which is passed to the listener together with mFileStorePath.
         */
        const val TCP_SILENT_RECEIVED_FILE = 0x5000

        /**
         * Handled by mP2pUdpMessageHandle: arg1 is the byte count in obj, or -1 when nothing was
         * read.
         */
        const val UDP_SERVER_MSG_THREAD_RECEIVE_DATA = 0x3000
        /**
         * Only logged by the UDP handler.
         */
        const val UDP_SERVER_MSG_THREAD_INTERRUPTED = 0x3001
        /**
         * The UDP handler shown here does not handle the two client-side UDP values.
         */
        const val UDP_CLIENT_MSG_THREAD_RECEIVE_DATA = 0x3002
        const val UDP_CLIENT_MSG_THREAD_INTERRUPTED = 0x3003

        /**
         * 数据阻塞队列 <flag, 数据, 设备>
         */
        val mArrayBlockingQueue = ArrayBlockingQueue<Triple<Int, Any, DeviceP2p?>>(1000)

        /**
         * Chooses the output stream for every write: true uses the server thread's stream, false
         * uses the client thread's. Only startTcpServer sets it here.
         */
        var mIsDevice = false
        /**
         * Chooses how the queue thread sends. Before the connect handler sets it, payloads go out
         * raw through sendTcpDataFast. After that they are framed by sendTcpDataTruly. Disconnect
         * clears it.
         */
        var mIsMTUSet = false
            private set

        /**
         * 判断是否封装成大数据的标记
         */
        var mHugeDataModel = HugeDataModel(0xff.toByte(), true, -1, 0)

        /**
         * Collects the data bytes of file-transport and thumbnail sub-packets until a frame
         * without the sub-packet bit ends the run.
         */
        var mHugeDataBuf: MutableList<Byte> = arrayListOf()

        /**
         * Records the progress of an unfinished file transfer: the function code of the last
         * sub-packet received for it.
         */
        var mContinueSendfunctionCode: Byte = 0x00
        /**
         * Four bytes copied once from data offsets 1-4 (frame bytes 7-10) of the first sub-packet.
         * They are zeroed when the final packet arrives.
         */
        var mContinueSendwholePackageSizeByteArray = byteArrayOf(0x00, 0x00, 0x00, 0x00)
        /**
         * Grows by DATA_MAX_LENGTH per sub-packet, not by the real data count. Example: three
         * sub-packets with DATA_MAX_LENGTH 64994 give 194982.
         */
        var mContinueSendreceivedPackageSize = 0
        /**
         * Signed byte copy of the last sub-packet index; -1 means no transfer is open.
         */
        var mContinueSendlastReceivedPackageIndex: Byte = -1

        /**
         * Set once the four size bytes are captured. While it is true, a frame with index 0 does
         * not clear mHugeDataBuf, so an index that wraps from 255 back to 0 in the middle of a
         * transfer keeps the collected data.
         */
        var isStorageFileSize = false

        /**
         * True from the first startQueueHandleThread until the connection count falls back to
         * zero.
         */
        var mQueueHandleThreadRunning = false

        /**
         * 连接计数，为0时队列处理线程停止运行
         */
        var mConnectNum = 0

        /**
         * Starts the queue consumer with a reference count. Every connect raises mConnectNum, and
         * only the first caller starts a thread. The thread takes triples: 1 means send a
         * SendDataModel through the given instance, 2 means parse received bytes, and any other
         * value (the 0 exit mark) ends the loop. Example: two connects give a count of 2, and one
         * disconnect leaves 1, so the thread keeps running.
         */
        fun startQueueHandleThread() {
            mConnectNum += 1
            if (mQueueHandleThreadRunning) {
                return
            }
            // The flag is set before the old exit marks are purged and the thread starts, so a
            // second caller returns early instead of starting a second consumer.
            mQueueHandleThreadRunning = true
            // a thread that stopped on the flag leaves its exit mark, which must not stop the new one
            mArrayBlockingQueue.removeAll { it.first == 0 }
            thread {
                LogUtil.i("startQueueHandleThread thread start")
                while (true) {
                    // take blocks until an item arrives, so an idle thread waits here and does no
                    // polling.
                    val triple = mArrayBlockingQueue.take()
                    when (triple.first) {
                        1 -> {
                            val sendDataModel = triple.second as SendDataModel
                            // The connect handler sets mIsMTUSet only after computing
                            // DATA_MAX_LENGTH, so framing always uses the size of the current
                            // connection.
                            when (mIsMTUSet) {
                                true -> triple.third?.sendTcpDataTruly(sendDataModel)
                                else -> triple.third?.sendTcpDataFast(sendDataModel.getSendArray())
                            }
                        }
                        // Received chunks are parsed on this thread in arrival order, between
                        // sends. A send that is waiting for confirms delays them.
                        2 -> {
                            triple.third?.analysisReceiveData(triple.second as ByteArray)
                        }
                        else -> {
                            LogUtil.i("startQueueHandleThread: To exit the queue....")
                            break
                        }
                    }
                    // The flag is also checked after each item, so a stop request takes effect
                    // even while the exit mark is still further back in the queue. That mark stays
                    // behind, which is why startQueueHandleThread removes it.
                    if (!mQueueHandleThreadRunning) break
                }
                LogUtil.i("startQueueHandleThread thread over")
            }

        }

        /**
         * Lowers the connection count. Only when it reaches zero does it clear the flag and add
         * the exit mark, which wakes a thread blocked in take.
         */
        fun tryStopQueueHandleThread() {
            mConnectNum -= 1
            if (mConnectNum == 0) {
                mQueueHandleThreadRunning = false
                mArrayBlockingQueue.add(Triple(0, Any(), null))
            }
        }
    }

    /**
     * 接收数据缓存，用于拼包
     */
    private var mDataBuff: MutableList<Byte> = arrayListOf()

    /**
     * 上一包是否已完整处理
     */
    private var mIsLastBuffPackageOk = true

    /**
     * Set by the connect and disconnect handlers. Every write path and sendTcpDataTruly check it
     * before touching a stream.
     */
    var mIsSocketConnected = false
        private set

    /**
     * Receives connect and disconnect status, received files and send-progress percentages.
     */
    var mOnTcpStatusChangeListener: OnSppStatusChangeListener? = null

    /**
     * Set by startUdpReceive and invoked on the Handler's thread with only the valid bytes of each
     * datagram.
     */
    private var mUdpReceiveCallBack: ((ByteArray) -> Unit)? = null

    /**
     * 保持心跳包的发送执行状态
     */
    private var mHeartBeatSendThreadRunning = false

    /**
     * 记录上次发送TCP消息的时间,用于判断快到心跳包发送时间节点
     */
    var mLastSendTimeStamp: Long = 0

    /**
     * 启动心跳包发送线程，每秒检查一次是否需要发送心跳包
     */
    private fun startHeartBeatSendThread() {
        // Returns early so that a reconnect cannot start a second heartbeat thread.
        if (mHeartBeatSendThreadRunning) {
            return
        }
        mHeartBeatSendThreadRunning = true
        thread {
            LogUtil.i("startHeartBeatSendThread thread start")
            var heartBeatSendTimeStamp: Long
            var intervalTime = 0
            // Resetting the time here makes the first heartbeat come no sooner than
            // TCP_HEARTBEAT_INTERVAL seconds after connect.
            mLastSendTimeStamp = System.currentTimeMillis()
            while (mHeartBeatSendThreadRunning) {
                heartBeatSendTimeStamp = System.currentTimeMillis()
                // Elapsed time in whole seconds since the last client write. finalSendTcpData
                // refreshes mLastSendTimeStamp, so normal traffic postpones the heartbeat.
                // Example: a last send 29.9 s ago gives 29, so no heartbeat.
                intervalTime = ((heartBeatSendTimeStamp - mLastSendTimeStamp) / 1000).toInt()
                //如果当前时间减去上次发送消息的时间大于心跳发送间隔，则间隔时间超时
                if (intervalTime >= TCP_HEARTBEAT_INTERVAL) {
                    LogUtil.i("startHeartBeatSendThread: send heart beat now")
                    //心跳包发送 byteArrayOf(0x00)
                    p2pTcpClientSendData(byteArrayOf(0x00))
                    mLastSendTimeStamp = heartBeatSendTimeStamp
                }
                //间隔30秒发一次，每秒判断一次是否发心跳包
                for (i in 0 until TCP_HEARTBEAT_INTERVAL) {
                    if (!mHeartBeatSendThreadRunning) break
                    // The one-second steps only let a stop be noticed within a second. The elapsed
                    // check runs once per 30-second pass, so a heartbeat can come anywhere from 30
                    // to nearly 60 seconds after the last send.
                    Thread.sleep(1000L)
                }
            }
            LogUtil.i("startHeartBeatSendThread thread finish")
        }

    }

    /**
     * Only clears the flag; the thread leaves its sleep loop within about a second.
     */
    private fun tryStopHeartBeatSendThread() {
        mHeartBeatSendThreadRunning = false
    }

    /**
     * Replaces any earlier listener; there is a single listener per instance.
     */
    fun setTcpOnStatusChangeListener(onTcpStatusChangeListener: OnSppStatusChangeListener) {
        mOnTcpStatusChangeListener = onTcpStatusChangeListener
    }

    /**
     * 各协议接收数据的后续工作逻辑实现
     */
    abstract fun workReceiveData(functionCode: Byte, dataPacketIndex: Int, isSubPacket: Boolean,
                                 isNeedResponse: Boolean, data: List<Byte>)

    /**
     * 组装接收到的数据
     * 上一个包头 + 这一个包包头 < FRAME_HEAD_LENGTH 时先缓存
     * 数据包长度分三种情况，1、大于长度，先取走一个完整包。2、小于长度为不完整数据，重组。3、等于长度为完整数据
     */
    @Synchronized
    internal fun analysisReceiveData(receiveData: ByteArray) {
        // Synchronized because two threads call it: the queue thread for ordinary chunks, and the
        // Handler's thread directly for frames of the current huge-data function code.
        val dataList = receiveData.asList()
        // An empty chunk is dropped before any state changes, so a partial frame in the buffer
        // survives it.
        if (receiveData.isEmpty()) {
            //数据是空包，不要加入缓存
            LogUtil.e("receiveData size is 0")
            return
        }
        // Clean state: nothing is buffered and the last frame was completed. A chunk shorter than
        // a header, or one that does not start with 0xee, is ignored.
        if (mIsLastBuffPackageOk && mDataBuff.isEmpty()) {
            if (receiveData.size < FRAME_HEAD_LENGTH) {
                //过来的数据，小于完整的一帧
                return
            }
            if (receiveData[0] != HEADER_IDENTIFY) {
                //标志位错误，不是自定义协议通讯，不处理了
                return
            }
            mDataBuff.addAll(dataList)
            // Data length from header bytes 1-2. The full frame length is this plus 6. Example: a
            // length of 4 needs 10 bytes. A 10-byte chunk is handled at once. A 13-byte chunk
            // handles 10 and keeps 3. An 8-byte chunk waits for more.
            val completeDataLength = DataTransformUtil.toInt(mDataBuff.subList(1, 3))
            when {
                mDataBuff.size == completeDataLength + FRAME_HEAD_LENGTH -> {
                    //mDataBuff的大小刚刚好
                    workCompleteData(mDataBuff.toList())
                    mDataBuff.clear()
                    mIsLastBuffPackageOk = true
                }
                // The remaining bytes are not parsed in this call. They stay in mDataBuff with the
                // flag false and are joined with the next chunk.
                mDataBuff.size > completeDataLength + FRAME_HEAD_LENGTH -> {
                    //mDataBuff的大小大于一个完整包，说明下一包还有，先取走一个完整的就行
                    workCompleteData(mDataBuff.toList().take(completeDataLength + FRAME_HEAD_LENGTH))
                    //把剩下的数据加入缓存，再进行判断
                    mDataBuff =
                        mDataBuff.toList().drop(completeDataLength + FRAME_HEAD_LENGTH).toMutableList()
                    mIsLastBuffPackageOk = false
                }
                mDataBuff.size < completeDataLength + FRAME_HEAD_LENGTH -> {
                    //说明接下来的一包还有，只有暂时放在mDataBuff，等待下一包
                    mIsLastBuffPackageOk = false
                }
            }

        } else if (mIsLastBuffPackageOk || mDataBuff.size <= 0) {
            // Reached when the buffer holds bytes although the flag says the last frame was done,
            // or the flag is false with an empty buffer. The buffer is reset and this chunk is
            // dropped.
            mDataBuff.clear()
            mIsLastBuffPackageOk = true
        } else {
            // Continuation: the buffered bytes plus this chunk are still shorter than a header, or
            // the buffer does not start with 0xee.
            if (mDataBuff.size + dataList.size < FRAME_HEAD_LENGTH
                || mDataBuff[0] != HEADER_IDENTIFY
            ) {
                //上一个包头 + 这一个包包头 < FRAME_HEAD_LENGTH
                if (mDataBuff.size + dataList.size in 1 until FRAME_HEAD_LENGTH
                    && mDataBuff[0] == HEADER_IDENTIFY
                ) {
                    //上一个包头不够，这一包继续add进去，等下一个
                    mDataBuff.addAll(dataList)
                    mIsLastBuffPackageOk = false
                } else {
                    //上一个包没组装完，但是已经不再是完整包，就丢弃了
                    mDataBuff.clear()
                    // Discarding the buffer and setting the flag returns the parser to the clean
                    // state, so the next chunk must start a new frame.
                    mIsLastBuffPackageOk = true

                }
            } else {
                LogUtil.i("analysisReceiveData: 上一包没组装完，mDataBuff.size is " + mDataBuff.size + " 本包继续add进mDataBuff")
                mDataBuff.addAll(dataList)
                // The length is read again from the joined buffer. When the buffer began with
                // fewer than three bytes, this is the first time both length bytes are present.
                val completeDataLength = DataTransformUtil.toInt(mDataBuff.subList(1, 3))
                LogUtil.i("$completeDataLength + $FRAME_HEAD_LENGTH is " + (completeDataLength + FRAME_HEAD_LENGTH))
                LogUtil.i("analysisReceiveData: 上一包没组装完，mDataBuff.size add datalist 后mDataBuff大小是 " + mDataBuff.size)
                // Same three-way split as the clean-state branch, applied to buffered plus new
                // bytes.
                when {
                    mDataBuff.size == completeDataLength + FRAME_HEAD_LENGTH -> {
                        //mDataBuff的大小刚刚好
                        LogUtil.i("analysisReceiveData: 2 mDataBuff大小刚好，直接workCompleteData")
                        // The flag is set before workCompleteData runs here, while the clean-state
                        // branch sets it afterwards.
                        mIsLastBuffPackageOk = true
                        workCompleteData(mDataBuff.toList())
                        mDataBuff.clear()
                    }
                    mDataBuff.size > completeDataLength + FRAME_HEAD_LENGTH -> {
                        LogUtil.i("analysisReceiveData: 2 mDataBuff大于一个完整包，说明下一包还有，先取走一个完整的workCompleteData, 取走的大小是： ${completeDataLength + FRAME_HEAD_LENGTH} ")
                        //mDataBuff的大小大于一个完整包，说明下一包还有，先取走一个完整的就行
                        workCompleteData(mDataBuff.toList().take(completeDataLength + FRAME_HEAD_LENGTH))
                        //把剩下的数据加入缓存，再进行判断
                        mDataBuff = mDataBuff.toList().drop(completeDataLength + FRAME_HEAD_LENGTH).toMutableList()
                        LogUtil.i("analysisReceiveData: 2 mDataBuff大于一个完整包，说明下一包还有，先取走一个完整的workCompleteData, 取走后mDataBuff大小是 ${mDataBuff.size}")
                        mIsLastBuffPackageOk = false
                    }
                    mDataBuff.size < completeDataLength + FRAME_HEAD_LENGTH -> {
                        LogUtil.i("analysisReceiveData: 2 mDataBuff小了，说明接下来的一包还有，等待下一包")
                        //说明接下来的一包还有，只有暂时放在mDataBuff，等待下一包
                        mIsLastBuffPackageOk = false
                    }
                }
            }
        }
    }

    /**
     * 传进来的数据均为完整的数据包
     */
    private fun workCompleteData(receiveData: List<Byte>) {
        // Takes exactly one frame. Shorter input cannot hold the six header bytes indexed below.
        if (receiveData.size < FRAME_HEAD_LENGTH) {
            LogUtil.e("receiveData's size is wrong, smaller than FRAME_HEAD_LENGTH")
            return
        }
        //包头标志位
        val packetHeaderFlag = receiveData[0]
        //功能码
        val functionCode = receiveData[3]
        //标识位
        val isResponseConfirmPacket = ((receiveData[4].toInt() and (1 shl 0)) shr 0) == 1
        // Flag byte bits: bit 0 marks a confirm packet, bit 1 a sub-packet with more to follow,
        // bit 2 a request for a confirm. Example: 0x06 is a sub-packet that wants a reply. The
        // sender's resend bit 3 is not read here.
        val isSubPacket = ((receiveData[4].toInt() and (1 shl 1)) shr 1) == 1
        val isNeedResponse = ((receiveData[4].toInt() and (1 shl 2)) shr 2) == 1

        //包序号
        val dataPacketIndex = receiveData[5].toInt() and 0xff
        if (packetHeaderFlag != HEADER_IDENTIFY) {
            //标志位错误，不是自定义协议通讯，不处理了
            LogUtil.e("This is not our packet, packetHeaderFlag is $packetHeaderFlag")
            return
        }
        //数据部分长度
        val completeDataLength = DataTransformUtil.toInt(mDataBuff.subList(1, 3))
        // Data longer than DATA_MAX_LENGTH, or a count that does not match the length read, ends
        // processing. If the sender asked for a confirm, an error confirm with this function code
        // and index is queued through sendData.
        if (completeDataLength != receiveData.size - FRAME_HEAD_LENGTH ||
            receiveData.size - FRAME_HEAD_LENGTH > DATA_MAX_LENGTH
        ) {
            LogUtil.i("The length of the data is wrong, packetDataLen is " + (receiveData.size - FRAME_HEAD_LENGTH))
            if (isNeedResponse) {
                //远程响应错误
                responseReceivedError(functionCode, dataPacketIndex)
            }
            return
        }
        // Confirm data is [packet index, status], where status 0x00 means received and 0x01 means
        // resend. The confirm frame still continues to workReceiveData below.
        if (isResponseConfirmPacket) {
            //数据第一位（包序号）
            val responseSuccessPackageIndex =
                receiveData[FRAME_HEAD_LENGTH + 0].toInt() and 0xff
            //数据第二位（包状态）  00:接收成功 01:请重发
            val respondReceivedSuccess = (receiveData[FRAME_HEAD_LENGTH + 1].toInt() and 0xff) == VALUE_RECEIVER_SUCCESS.toInt()
            // Only a confirm for the frame now being sent, with the same function code and the
            // same index, changes the success flag. handleTcpSendData's retry loop polls that
            // flag.
            if ((mHugeDataModel.getFuncCode().toInt() and 0xff == functionCode.toInt() and 0xff)
                && responseSuccessPackageIndex == mHugeDataModel.getDataPackageIndex()
            ) {
                if (respondReceivedSuccess) {
                    mHugeDataModel.setRemoteReceivedSuccess(true)
                    LogUtil.i("Success: in receive : mIsRemoteReceivedSuccess is ${mHugeDataModel.isRemoteReceivedSuccess()}")
                } else {
                    mHugeDataModel.setRemoteReceivedSuccess(false)
                    LogUtil.e("Error: in receive  : mIsRemoteReceivedSuccess is ${mHugeDataModel.isRemoteReceivedSuccess()}")
                }
            }

        }
        //特殊处理逻辑，文件传输，接收端来合成包
        val data = receiveData.drop(FRAME_HEAD_LENGTH)

        // File and thumbnail frames are collected into one payload. Every other code passes its
        // data straight through, frame by frame.
        when {
            //如果functionCode 为SET_FILE_TRANSPORT_FUN, 即文件传输方式直接接收即可,此数据包可能是大包也可能是正常数据
            (functionCode.toInt() and 0xff) == (SET_FILE_TRANSPORT_FUN.toInt() and 0xff) -> {

                // Index 0 starts a new transfer only if no size bytes are held yet. This clears
                // leftovers from a transfer that never finished.
                if (dataPacketIndex == 0 && !isStorageFileSize) {
                    mHugeDataBuf.clear()
                }
                // A frame without the sub-packet bit closes the transfer. The whole collected
                // payload is delivered together with that last frame's index and flags, and then
                // all continuation state is cleared.
                if (!isSubPacket) {
                    mHugeDataBuf.addAll(data)
                    workReceiveData(functionCode, dataPacketIndex, isSubPacket, isNeedResponse,
                        mHugeDataBuf.toList())
                    mContinueSendfunctionCode = 0x00
                    mContinueSendwholePackageSizeByteArray.fill(0x00)
                    mContinueSendreceivedPackageSize = 0
                    mContinueSendlastReceivedPackageIndex = -1
                    isStorageFileSize = false
                    mHugeDataBuf.clear()
                } else {
                    mContinueSendfunctionCode = functionCode
                    if (!isStorageFileSize) {
                        // Frame bytes 7-10 are data bytes 1-4 of the first sub-packet. They are
                        // captured once per transfer.
                        mContinueSendwholePackageSizeByteArray = byteArrayOf(
                            receiveData[7],
                            receiveData[8],
                            receiveData[9],
                            receiveData[10]
                        )
                        isStorageFileSize = true
                    }
                    mContinueSendreceivedPackageSize += DATA_MAX_LENGTH
                    mContinueSendlastReceivedPackageIndex = dataPacketIndex.toByte()
                    mHugeDataBuf.addAll(data)
                }
            }
            //如果functionCode 为设置缩略图信息, 即缩略图信息传输方式直接接收即可,此数据包可能是大包也可能是正常数据
            (functionCode.toInt() and 0xff) == (SET_THUMBNAIL_INFO.toInt() and 0xff) -> {

                // Thumbnail transfers always restart at index 0 and keep no continuation or size
                // bookkeeping.
                if (dataPacketIndex == 0) {
                    mHugeDataBuf.clear()
                }
                if (!isSubPacket) {
                    mHugeDataBuf.addAll(data)
                    workReceiveData(functionCode, dataPacketIndex, isSubPacket, isNeedResponse,
                        mHugeDataBuf.toList())
                    mHugeDataBuf.clear()
                } else {
                    mHugeDataBuf.addAll(data)
                }
            }

            else -> workReceiveData(functionCode, dataPacketIndex, isSubPacket, isNeedResponse, data)
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so an instance must
     * be created on a thread that has one, and every handleMessage body runs there.
     */
    private val mP2pUdpMessageHandle = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == UDP_SERVER_MSG_THREAD_RECEIVE_DATA){
                LogUtil.i("UDP收到对端发来的数据！！")
                // obj may be the socket thread's whole receive buffer, and arg1 is the valid
                // length. Example: a 1024-byte buffer with arg1 20 gives the callback 20 bytes.
                if (msg.arg1 == -1) {
                    LogUtil.i("UDP 接收数据已经取完，没有数据可取！！")
                } else {
                    val receivedMessage = msg.obj as ByteArray
                    val dataLength = msg.arg1
                    LogUtil.i("udp received dataLength is $dataLength, receivedMessage size is ${receivedMessage.size}")
                    mUdpReceiveCallBack?.invoke(receivedMessage.toList().subList(0, dataLength).toByteArray())
                }
            }
            if (msg.what == UDP_SERVER_MSG_THREAD_INTERRUPTED){
                LogUtil.e("UDP服务端获取消息线程退出！！")
            }
        }
    }

    /**
     * Server-side events. Unlike the client, a connect here starts no heartbeat, and a disconnect
     * triggers no reconnect.
     */
    private val mP2pTcpSilentServerMessageHandle = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == TCP_SILENT_SERVER_CLIENT_SOCKET_CONNECTED) {
                LogUtil.i("有客户端socket连接过来，连接成功！！")
                // Connect order matters: the connection is marked and the queue thread joined
                // before DATA_MAX_LENGTH is set and mIsMTUSet switches the queue to framed sends.
                // Example: setTcpMTUSize(1024) gives 1018 data bytes per frame.
                mIsSocketConnected = true
                startQueueHandleThread()
                if (mIsSetP2pTcpMtu) {
                    DATA_MAX_LENGTH = mP2pTcpMtu - FRAME_HEAD_LENGTH
                    LogUtil.i("Phone: now mP2pTcpMtu: $mP2pTcpMtu, new DATA_MAX_LENGTH: $DATA_MAX_LENGTH")
                } else {
                    DATA_MAX_LENGTH = TCP_DEFAULT_MAX_MTU_SIZE - FRAME_HEAD_LENGTH
                }
                mIsMTUSet = true
                mOnTcpStatusChangeListener?.statusChange(OnSppStatusChangeListener.STATUS_CONNECT)
            }
            if (msg.what == TCP_SILENT_SERVER_CLIENT_SOCKET_DISCONNECTED) {
                // A repeated disconnect is ignored, so the queue thread's count drops only once
                // per connection.
                if (!mIsSocketConnected) {
                    LogUtil.e("客户端socket连接断开、 不重回調")
                    return
                } else {
                    LogUtil.e("客户端socket连接断开！！")
                    mIsSocketConnected = false
                    mIsMTUSet = false
                    mOnTcpStatusChangeListener?.statusChange(OnSppStatusChangeListener.STATUS_DISCONNECT)
                    tryStopQueueHandleThread()
                    mIsSocketConnected = false
                }
            }
            if (msg.what == TCP_SILENT_SERVER_MSG_THREAD_RECEIVE_DATA) {
                if (msg.arg1 == -1) {
                    LogUtil.i("input数据已经取完，没有数据可取！！")
                } else {
                    val receivedData = msg.obj as ByteArray
                    // Chunks for the function code now being sent in pieces are parsed here and
                    // not queued. While the queue thread sleeps in handleTcpSendData's retry loop,
                    // a queued confirm would sit behind it until every retry had run out.
                    if (receivedData[0]== HEADER_IDENTIFY && receivedData[3] == mHugeDataModel.getFuncCode()) {
                        analysisReceiveData(receivedData)
                    } else {
                        mArrayBlockingQueue.add(Triple(2, receivedData, this@DeviceP2p))
                    }
                }
            }
            if (msg.what == TCP_SILENT_RECEIVED_FILE) {
                val fileTransfer = msg.obj as FileTransfer
                LogUtil.i("服务端收到客户端发来的文件！！文件[路径：$mFileStorePath]:[名称：${fileTransfer.getFileName()}]," +
                        "[类型：${fileTransfer.getFileType()}],[大小：${fileTransfer.getFileSize()}]")
                // mFileStorePath was set by startTcpServer before the server thread could report a
                // file.
                mOnTcpStatusChangeListener?.onFileReceived(mFileStorePath!!, fileTransfer)
            }
            if (msg.what == TCP_SILENT_SERVER_MSG_THREAD_INTERRUPTED) {
                LogUtil.e("服务端获取消息线程退出！！")
            }
        }
    }

    //////////////////////  TCP 服务器  ////////////////////////////////////////////////////////////////////////////


    private var mFileStorePath: String? = null
    /**
     * Passed to each socket thread at creation and used for DATA_MAX_LENGTH on connect, so it must
     * be set before the server or client starts.
     */
    private var mP2pTcpMtu: Int = TCP_DEFAULT_MAX_MTU_SIZE
    /**
     * Kept so stopTcpServer can close the listening socket.
     */
    private var mTcpSilentServerSocket: ServerSocket? = null
    private var mP2PTcpSilentServerSocketThread: P2pTcpSilentServerSocketThread? = null
    /**
     * Chooses between the caller's MTU and TCP_DEFAULT_MAX_MTU_SIZE when a connection comes up.
     */
    private var mIsSetP2pTcpMtu = false
    /**
     * Replaced on every startUdpReceive and closed by stopUdpReceive.
     */
    private var mUdpSocket: DatagramSocket? = null
    private var mP2PUdpSocketThread: P2pUdpSocketThread? = null

    /**
     * Takes effect for threads started later and for the next connect message.
     */
    fun setTcpMTUSize(mtu: Int) {
        mIsSetP2pTcpMtu = true
        mP2pTcpMtu = mtu
    }

    /**
     * Starts the device-side server: it enables Wi-Fi, falls back to the app cache directory when
     * the storage path is missing, marks this side as device and opens a ServerSocket on mPort.
     * Accepting and reading happen in P2pTcpSilentServerSocketThread, which reports through
     * mP2pTcpSilentServerMessageHandle.
     */
    fun startTcpServer(fileStorePath: String) {
        var filePath = fileStorePath
        // Returns with nothing started if Wi-Fi cannot be enabled.
        if (!WifiSwitch.autoEnableWifi()) {
            LogUtil.e("startP2pTcpServer: wifi开启超时，退出！")
            return
        }
        /********存储路径检验************/
        if (!File(fileStorePath).exists()) {
            //判断文件存不存在
            filePath = mContext.cacheDir.toString()
            LogUtil.e("Error: startTcpServer: fileStorePath[$fileStorePath] not exists, now use default cache path[$filePath]!")
        }

        LogUtil.i("启动P2p Tcp Server")
        // Set before the socket opens, so every later write uses the server stream even if opening
        // fails.
        mIsDevice = true

        try {
            LogUtil.i("startTcpServer")
            // A failure here, such as the port being in use, is only printed, and no thread is
            // started.
            mTcpSilentServerSocket = ServerSocket(mPort).apply { setReuseAddress(true) }
            mFileStorePath = filePath
            mP2PTcpSilentServerSocketThread = P2pTcpSilentServerSocketThread(filePath, mP2pTcpMtu,
                mTcpSilentServerSocket, mP2pTcpSilentServerMessageHandle)
            mP2PTcpSilentServerSocketThread?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces any running UDP receiver, then binds a new DatagramSocket on remotePort locally.
     * Received datagrams reach udpReceiveCallBack through mP2pUdpMessageHandle.
     */
    fun startUdpReceive(remoteIp: String, remotePort: Int, udpReceiveCallBack:(ByteArray) -> Unit) {
        if (!WifiSwitch.autoEnableWifi()) {
            LogUtil.e("startUdpReceive: wifi开启超时，退出！")
            return
        }
        LogUtil.i("检测是否UDP服务是否已开启 若开启直接关闭")
        // Stopping first closes an earlier socket bound to the same port before the new bind.
        stopUdpReceive()
        LogUtil.i("启动P2p Udp")
        mUdpReceiveCallBack = udpReceiveCallBack
        LogUtil.i("startUdpReceive $remotePort")
        // The socket and thread are created on a new thread, so mUdpSocket is still null for a
        // moment after this method returns.
        thread {
            try {
                mUdpSocket = DatagramSocket(remotePort).apply { setReuseAddress(true) }
                mP2PUdpSocketThread = P2pUdpSocketThread(remoteIp, remotePort, mUdpSocket, mP2pUdpMessageHandle)
                mP2PUdpSocketThread?.start()
            } catch (e:SocketException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Does nothing unless a receiver thread exists. Closing the socket after the interrupt makes a
     * receive blocked on it throw and return.
     */
    fun stopUdpReceive() {
        LogUtil.i("检查是否开启 UDP Receive")
        if (mP2PUdpSocketThread != null) {
            LogUtil.i("停止P2p UDP Receive")
            mP2PUdpSocketThread!!.interrupt()
            try {
                mUdpSocket?.close()
                mUdpSocket = null
                mP2PUdpSocketThread = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns at once; SendUdpDataAction runs on a new thread with this instance.
     */
    fun sendUdpData(remoteIp: String, remotePort: Int, sendData: ByteArray) {
        thread {
            SendUdpDataAction(sendData, this, remoteIp, remotePort).invoke()
        }
    }

    /**
     * Each datagram uses a fresh unbound socket that use closes after one send. Errors, including
     * a malformed address, are only printed.
     */
    internal fun finalSendUdpData(remoteIp: String, remotePort: Int, sendData: ByteArray) {
        try {
            // Oversized data is refused with a log, not split.
            if (sendData.size > UDP_DEFAULT_MAX_MTU_SIZE) {
                LogUtil.e("sendUdpData: Error: sendData.size(${sendData.size}) > UDP_DEFAULT_MAX_MTU_SIZE")
                return
            }
            LogUtil.i("sendUdpData: size ok ,now send")
            val sendSocket = DatagramSocket()
            // The IP string becomes raw address bytes, so getByAddress does no DNS lookup.
            val remoteInetAddress = InetAddress.getByAddress(DataTransformUtil.ipStringToByteArray(remoteIp))
            val sendPacket =
                DatagramPacket(sendData, sendData.size, remoteInetAddress, remotePort)
            sendSocket.apply { reuseAddress = true }.use { it.send(sendPacket) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Interrupts the server thread and closes its streams and the listening socket. The connection
     * flag and the queue count change only when the thread posts a disconnect message.
     */
    fun stopTcpServer() {
        LogUtil.i("停止P2p TCP Server")
        if (mP2PTcpSilentServerSocketThread != null) {
            mP2PTcpSilentServerSocketThread!!.interrupt()
            try {
                mP2PTcpSilentServerSocketThread?.mOutStream?.close()
                mP2PTcpSilentServerSocketThread?.mInStream?.close()
                mTcpSilentServerSocket?.close()
                mTcpSilentServerSocket = null
                mP2PTcpSilentServerSocketThread = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns null before startTcpServer or after stopTcpServer.
     */
    fun getServerOutStream(): OutputStream? {
        return mP2PTcpSilentServerSocketThread?.mOutStream
    }

    /**
     * Returns false when no client is connected or the write throws; the caller only logs the
     * failure.
     */
    private fun p2pTcpSilentServerSendData(data: ByteArray): Boolean {
        if (!mIsSocketConnected) {
            return false
        }
        val mmOutStream = mP2PTcpSilentServerSocketThread?.mOutStream
        try {
            mmOutStream?.apply {
                write(data)
                flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    //////////////////////////      TCP 客户端     ///////////////////////////////////////////////////////////////////////////////////
    private var mIsTcpSilentClientSocketConnected = false
    /**
     * Reading, connecting and reconnecting happen inside this thread. Only connectTcpServerSocket
     * replaces it.
     */
    private var mP2PTcpSilentClientSocketThread: P2pTcpSilentClientSocketThread? = null
    /**
     * Client-side events: a connect also starts the heartbeat, and a disconnect may reconnect.
     */
    private val mP2pTcpSilentClientMessageHandle = object : Handler() {
        @SuppressLint("HandlerLeak")
        override fun handleMessage(msg: Message) {
            if (msg.what == TCP_SILENT_SERVER_CLIENT_SOCKET_CONNECTED) {
                LogUtil.i("客户端socket连接成功！！")
                mIsSocketConnected = true
                startQueueHandleThread()
                // Only the client side sends heartbeats.
                startHeartBeatSendThread()
                if (mIsSetP2pTcpMtu) {
                    DATA_MAX_LENGTH = mP2pTcpMtu - FRAME_HEAD_LENGTH
                    LogUtil.i("Phone: now mP2pTcpMtu: $mP2pTcpMtu, new DATA_MAX_LENGTH: $DATA_MAX_LENGTH")
                } else {
                    DATA_MAX_LENGTH = TCP_DEFAULT_MAX_MTU_SIZE - FRAME_HEAD_LENGTH
                }
                mIsMTUSet = true
                mOnTcpStatusChangeListener?.statusChange(OnSppStatusChangeListener.STATUS_CONNECT)
            }
            // A lost connection stops the queue thread, the heartbeat and UDP reception, and then
            // reconnects only when arg1 is 1.
            if (msg.what == TCP_SILENT_SERVER_CLIENT_SOCKET_DISCONNECTED) {
                //已经连接过，表面连接已经断开，如果再收到socket断开消息，则不再回调
                if (!mIsSocketConnected) {
                    LogUtil.e("CLIENT_SOCKET_DISCONNECTED 客户端socket连接断开、 不重回調")
                    return
                }
                LogUtil.e("客户端socket连接断开！！")
                mIsSocketConnected = false
                mIsMTUSet = false
                mOnTcpStatusChangeListener?.statusChange(OnSppStatusChangeListener.STATUS_DISCONNECT)
                tryStopQueueHandleThread()
                tryStopHeartBeatSendThread()
                stopUdpReceive()
                // Gives the reconnect a path when no connect had set one, using the same cache
                // fallback as elsewhere.
                if (mFileStorePath == null) {
                    mFileStorePath = mContext.cacheDir.toString()
                }
                // Any arg1 other than 0 or 1 also leaves the connection down.
                when (msg.arg1) {
                    0 -> {/*服务端主动close，不重连*/
                    }
                    1 -> {
                        //如果是异常退出，则重新连接
                        connectTcpServerSocket(mFileStorePath!!)
                    }
                }
            }
            if (msg.what == TCP_SILENT_CLIENT_MSG_THREAD_RECEIVE_DATA) {
                LogUtil.i("客户端接收到服务端发来的数据！！")
                if (msg.arg1 == -1) {
                    LogUtil.i("input数据已经取完，没有数据可取！！")
                } else {
                    val receivedData = msg.obj as ByteArray
                    // Same routing as the server handler: chunks for the current huge-data code
                    // are parsed here, so confirms are seen while the queue thread waits.
                    if (receivedData[0] == HEADER_IDENTIFY && receivedData[3] == mHugeDataModel.getFuncCode()) {
                        analysisReceiveData(receivedData)
                    } else {
                        mArrayBlockingQueue.add(Triple(2, receivedData, this@DeviceP2p))
                    }
                }
            }
            if (msg.what == TCP_SILENT_RECEIVED_FILE) {
                val fileTransfer = msg.obj as FileTransfer
                LogUtil.i("客户端收到服务端发来的文件！！文件[路径：$mFileStorePath]:[名称：${fileTransfer.getFileName()}]," +
                        "[类型：${fileTransfer.getFileType()}],[大小：${fileTransfer.getFileSize()}]")
                mOnTcpStatusChangeListener?.onFileReceived(mFileStorePath!!, fileTransfer)
            }
            if (msg.what == TCP_SILENT_CLIENT_MSG_THREAD_INTERRUPTED) {
                LogUtil.e("客户端获取消息线程退出！！")
            }
        }
    }


    /**
     * Connects to mIpAddress:mPort from the constructor. A null address does nothing.
     */
    fun connectTcpServerSocket(fileStorePath: String) {
        LogUtil.i("connectP2pDevice: 该P2p已经连接，直接socket建立连接, mHostAddress is $mIpAddress")
        // Passing mIpAddress means the address check inside the callee always matches for this
        // path.
        mIpAddress?.also { tcpClientSilentSocketConnectServerSocket(fileStorePath, it, mPort) }
    }

    /**
     * Closes the streams and socket of the current client thread and drops it. Connection state is
     * updated only through a disconnect message from that thread.
     */
    fun stopTcpSilentClient() {
        LogUtil.i("stopClient：停止P2p Client")
        if (mP2PTcpSilentClientSocketThread != null) {
            mP2PTcpSilentClientSocketThread!!.interrupt()
            try {
                mP2PTcpSilentClientSocketThread?.mOutStream?.close()
                mP2PTcpSilentClientSocketThread?.mInStream?.close()
                mP2PTcpSilentClientSocketThread?.mClientSocket?.close()
                mP2PTcpSilentClientSocketThread?.mClientSocket = null

                mP2PTcpSilentClientSocketThread = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Always creates and starts a new client thread. Callers must stop any earlier thread first.
     */
    private fun tcpCliSilentSocketConnectServer(fileStorePath: String, hostAddress: String, port: Int) {
        var filePath = fileStorePath
        /********存储路径检验************/
        if (!File(fileStorePath).exists()) {
            //判断文件存不存在
            filePath = mContext.cacheDir.toString()
            LogUtil.e("Error: tcpCliSilentSocketConnectServer: fileStorePath[$fileStorePath] " +
                    "not exists, now use default cache path[$filePath]!")
        }
        LogUtil.i("tcpCliSilentSocketConnectServer, host is $hostAddress, port is $port")
        mFileStorePath = filePath
        // The current mP2pTcpMtu is copied into the thread, so a later setTcpMTUSize does not
        // affect this connection.
        mP2PTcpSilentClientSocketThread = P2pTcpSilentClientSocketThread(filePath, mP2pTcpMtu,
            mP2pTcpSilentClientMessageHandle, hostAddress, port)
        mP2PTcpSilentClientSocketThread?.start()
    }

    /**
     * Reuses an existing connected socket, rebuilds one that exists but is not connected, and
     * creates one when none exists. mIsTcpSilentClientSocketConnected is set as soon as a thread
     * is started, before its connect completes.
     */
    private fun tcpClientSilentSocketConnectServerSocket(fileStorePath: String, hostAddress: String,
                                                    port: Int) {
        try {
            // A hostAddress other than mIpAddress makes this call do nothing.
            if (mIpAddress == hostAddress) {
                if (mP2PTcpSilentClientSocketThread?.mClientSocket != null) {
                    if (mP2PTcpSilentClientSocketThread?.mClientSocket?.isConnected == true) {
                        LogUtil.i("mP2PTcpSilentClientSocketThread：客户端socket不为null且已经连接了,而且是目标设备，无需操作socket")
                        mIsTcpSilentClientSocketConnected = true
                    } else {
                        LogUtil.i("mP2PTcpSilentClientSocketThread：客户端socket不为null且未连接,是目标设备，需要重新连接socket")
                        stopTcpSilentClient()
                        tcpCliSilentSocketConnectServer(fileStorePath, hostAddress, port)
                        mIsTcpSilentClientSocketConnected = true
                    }
                } else {
                    LogUtil.i("mP2PTcpSilentClientSocketThread：客户端socket为null现在开始连接socket")
                    tcpCliSilentSocketConnectServer(fileStorePath, hostAddress, port)
                    mIsTcpSilentClientSocketConnected = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getClientOutStream(): OutputStream? {
        return mP2PTcpSilentClientSocketThread?.mOutStream
    }

    /**
     * Same contract as the server variant, but on the client stream. The heartbeat thread also
     * uses it to send its single byte.
     */
    private fun p2pTcpClientSendData(data: ByteArray): Boolean {
        if (!mIsSocketConnected) {
            return false
        }
        val mmOutStream = mP2PTcpSilentClientSocketThread?.mOutStream
        try {
            mmOutStream?.apply {
                write(data)
                flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Writes bytes with no framing, confirm handling or timestamp update. The queue thread uses it
     * before mIsMTUSet is set.
     */
    fun sendTcpDataFast(data: ByteArray) {
        LogUtil.i("finalSendData: mIsDevice is $mIsDevice ")
        if (mIsDevice) {
            LogUtil.i("finalSendData: Devices: now in finalSendData, send notify to phone, send data is:")
            if (!p2pTcpSilentServerSendData(data)) {
                LogUtil.e("finalSendData: Devices: send error!")
                return
            }
            LogUtil.i("finalSendData: Devices: send success!")
        } else {
            LogUtil.i("finalSendData: Phone: now in finalSendData, send data to phone, send data is:")
            if (!p2pTcpClientSendData(data)) {
                LogUtil.e("finalSendData: Phone: send error!")
                return
            }
            LogUtil.i("finalSendData: Phone: send success!")
        }
    }

    /**
     * 操作socket 发送data的数据，如果需要重发，第一次重发时添加重发标志位
     */
    private fun finalSendTcpData(data: ByteArray, isNeedResponseConfirm: Boolean) {
        // Writes one already built frame. When no confirm is needed, it marks the send as received
        // and records the frame's index, so the next sendTcpDataTruly counts on from it.
        LogUtil.i("finalSendData: mIsDevice is $mIsDevice ")
        if (mIsDevice) {
            LogUtil.i("finalSendData: Devices: now in finalSendData, send notify to phone, send data is:")
            if (!p2pTcpSilentServerSendData(data)) {
                LogUtil.e("finalSendData: Devices: send error!")
                return
            }
            LogUtil.i("finalSendData: Devices: send success!")
        } else {
            LogUtil.i("finalSendData: Phone: now in finalSendData, send data to phone, send data is:")
            if (!p2pTcpClientSendData(data)) {
                LogUtil.e("finalSendData: Phone: send error!")
                return
            }
            // Only client writes refresh the heartbeat timer, and only when they succeed.
            mLastSendTimeStamp = System.currentTimeMillis()
            LogUtil.i("finalSendData: Phone: send success!")
        }
        // A failed write has already returned above, so the index bookkeeping below runs only
        // after a successful write.
        if (!mIsSocketConnected) {
            LogUtil.e("finalSendData: Error: send error!!! mIsSocketConnected is $mIsSocketConnected !")
        } else {
            LogUtil.i("finalSendData: local send finish!")
            if (!isNeedResponseConfirm) {
                //假如不需要重发，直接置远程接收成功 置true 和 dataIndex
                mHugeDataModel.setRemoteReceivedSuccess(true)
                // Byte 5 is the packet index, masked to 0-255.
                mHugeDataModel.setDataPackageIndex(data[5].toInt() and 0xff)
                LogUtil.i("finalSendData: This send package does not need response, mHugeDataModel.dataPackageIndex is ${mHugeDataModel.getDataPackageIndex()}!")
            }
        }
    }

    /**
     * 如果是需要对端回复来确认是否继续发送的，则需要首先重置远端接收状态，
     * 待收到有效的接收成功后才继续发以后的包，否则重发
     */
    private fun handleTcpSendData(data: ByteArray, isNeedResponseConfirm: Boolean) {
        // Confirmed sends clear the success flag first and then retry until workCompleteData, on
        // the Handler's thread, sets it. There are at most RESEND_TIME sends, RESEND_DELAY apart,
        // about 500 ms in all.
        if (isNeedResponseConfirm) {
            var reSendTime = 0
            mHugeDataModel.setRemoteReceivedSuccess(false)
            // reSendTime++ counts attempts 1 to 10. The loop ends early once a matching confirm
            // has set the success flag.
            while (!mHugeDataModel.isRemoteReceivedSuccess() && reSendTime++ < RESEND_TIME) {
                // From the second attempt on, bit 3 (0x08) is set in the frame's flag byte. The
                // array is changed in place, so every later retry keeps the bit.
                if (reSendTime > 1) data[4] = (data[4].toInt() or (1 shl 3)).toByte()
                finalSendTcpData(data, isNeedResponseConfirm)
                Thread.sleep(RESEND_DELAY)
            }
            // After 10 unconfirmed attempts, the flag stays false. sendTcpDataTruly sees that and
            // stops the remaining frames of a huge-data send.
            if (mHugeDataModel.isRemoteReceivedSuccess()) {
                //能够退出while循环，说明接收成功或重发超过上限，因此判断 mHugeDataPackageIndex
                LogUtil.i("handleSendData: mHugeDataPackageIndex is ${mHugeDataModel.getDataPackageIndex()}")
                // Saves the confirmed index as the base for the next frame's index.
                mHugeDataModel.setDataPackageIndex(data[5].toInt() and 0xff)
                LogUtil.i("handleSendData: send success!!!")
            } else {
                //若已超过重发次数上限还未能正常发送，终止发送流程
                LogUtil.e("handleSendData: Error: send error by $RESEND_TIME times!!! Now stop send....")
                return
            }
        } else {
            //不需要对端确认，直接发送
            finalSendTcpData(data, isNeedResponseConfirm)
        }
    }

    /**
     * 数据超过DATA_MAX_LENGTH时分包发送，最后一包单独发送
     */
    fun sendTcpDataTruly(sendDataModel: SendDataModel) {
        // Splits a payload into full frames of DATA_MAX_LENGTH data bytes with the sub-packet bit
        // set, then one final frame with the rest. Example: 40 bytes at a limit of 15 give frames
        // of 15, 15 and 10. A payload of exactly 15 bytes, or an empty one, is sent as one final
        // frame.
        val sendData: MutableList<Byte> = arrayListOf()
        var remainSendData = sendDataModel.getSendArray().toMutableList()
        var packetIndex =0
        var hugeDataSendPercent = 0
        var bitFlag: Byte = 0x00
        // Flag bits: FLAG_SEND (bit 0) for a confirm packet, bit 2 to ask the receiver for a
        // confirm.
        if (sendDataModel.isResponseConfirmPacket())
            bitFlag = (bitFlag.toInt() or FLAG_SEND).toByte()
        if (sendDataModel.isNeedResponseConfirm())
            bitFlag = (bitFlag.toInt() or (1 shl 2)).toByte()
        // The connection is checked before each full frame, so a disconnect stops the rest of the
        // payload.
        while (remainSendData.size > DATA_MAX_LENGTH) {
            if (!mIsSocketConnected) {
                LogUtil.e("Error: sendDataTruly: GattConnect is $mIsSocketConnected, stop send data")
                return
            }
            // For the tracked huge-data function code, the packet index continues from
            // mHugeDataModel and wraps from 255 to 0. The send also stops here if the previous
            // frame was never confirmed.
            if (mHugeDataModel.getFuncCode().toInt() and 0xff == sendDataModel.getFuncCode().toInt()) {
                if (mHugeDataModel.isRemoteReceivedSuccess()) {
                    mHugeDataModel.setDataPackageIndex(
                        if (mHugeDataModel.getDataPackageIndex() == 255) 0
                        else mHugeDataModel.getDataPackageIndex() + 1
                    )
                    packetIndex = mHugeDataModel.getDataPackageIndex()
                    LogUtil.i("SendDataTruly: packetIndex: $packetIndex")
                } else {
                    /**
                     * 如果上次发送的包未收到远端接收成功，则直接退出发送
                     */
                    LogUtil.e("Error: sendDataTruly: the remote received failed, so stop send!!!")
                    return
                }
            }
            sendData.add(HEADER_IDENTIFY) //包头标志
            sendData.addAll(DataTransformUtil.toByteArray(DATA_MAX_LENGTH, 2).toMutableList()) //数据包长度
            sendData.add(sendDataModel.getFuncCode())
            // Clears bit 1 and then sets it. The result is the same as setting it.
            bitFlag = ((bitFlag.toInt() and (1 shl 1).inv()) or (1 shl 1)).toByte() //置分包标志位
            sendData.add(bitFlag) //添加标识位
            sendData.add(packetIndex.toByte())
            sendData.addAll(remainSendData.take(DATA_MAX_LENGTH)) //添加取下来的数据

            // Blocks this thread during any confirm retries, so frames leave strictly one after
            // another.
            handleTcpSendData(sendData.toByteArray(), sendDataModel.isNeedResponseConfirm())

            remainSendData = remainSendData.drop(DATA_MAX_LENGTH).toMutableList()
            // Progress counts only confirmed frames. Example: an offset of 30 with 10 bytes
            // remaining gives 30 / 40 = 75%.
            if (mHugeDataModel.getFuncCode().toInt() and 0xff == sendDataModel.getFuncCode().toInt() &&
                mHugeDataModel.isRemoteReceivedSuccess()) {
                mHugeDataModel.setDataSendOffset(mHugeDataModel.getDataSendOffset() + DATA_MAX_LENGTH)
                hugeDataSendPercent = ((mHugeDataModel.getDataSendOffset().toFloat() /
                        (mHugeDataModel.getDataSendOffset() + remainSendData.size).toFloat()) *
                        100).toInt()
                LogUtil.i("SendDataTruly: the sent data's percent is ================$hugeDataSendPercent%" +
                        "==================\nmHugeDataModel.dataSendOffset: ${mHugeDataModel.getDataSendOffset()}")
                //回复回调百分比
                mOnTcpStatusChangeListener?.onHugeDataSendPercent(sendDataModel.getFuncCode(), hugeDataSendPercent)
            }
            // Local index for codes that are not tracked; for the tracked code, the next pass
            // overwrites it from mHugeDataModel.
            packetIndex = if (packetIndex == 255) 0 else packetIndex + 1
            sendData.clear()
        }
        // The final frame goes through the same confirm gate as the full frames.
        if (mHugeDataModel.getFuncCode().toInt() and 0xff == sendDataModel.getFuncCode().toInt()) {
            if (mHugeDataModel.isRemoteReceivedSuccess()) {
                mHugeDataModel.setDataPackageIndex(
                    if (mHugeDataModel.getDataPackageIndex() == 255) 0
                    else mHugeDataModel.getDataPackageIndex() + 1
                )
                packetIndex = mHugeDataModel.getDataPackageIndex()
                LogUtil.i("SendDataTruly: final data, packetIndex: $packetIndex")
            } else {
                /**
                 * 如果上次发送的包未收到远端接收成功，则直接退出发送
                 */
                LogUtil.e("Error: sendDataTruly: the remote received failed, so stop send!!!")
                return
            }
        }
        sendData.add(HEADER_IDENTIFY) //包头标志
        sendData.addAll(DataTransformUtil.toByteArray(remainSendData.size, 2).toMutableList()) //数据包长度
        sendData.add(sendDataModel.getFuncCode())
        // Clears bit 1 so that the receiver treats this frame as the last one.
        bitFlag = ((bitFlag.toInt() and (1 shl 1).inv()) or (0 shl 1)).toByte() //清除分包标志位
        sendData.add(bitFlag) //添加标识位
        sendData.add(packetIndex.toByte())
        sendData.addAll(remainSendData) //添加取下来的数据

        // The final frame's length field holds the real remainder, from 0 up to DATA_MAX_LENGTH.
        handleTcpSendData(sendData.toByteArray(), sendDataModel.isNeedResponseConfirm())

        if (mHugeDataModel.getFuncCode().toInt() and 0xff == sendDataModel.getFuncCode().toInt() &&
            mHugeDataModel.isRemoteReceivedSuccess()) {
            // When the final frame is confirmed, progress is reported as 100% and the huge-data
            // model is reset for the next transfer.
            mHugeDataModel.setDataSendOffset(mHugeDataModel.getDataSendOffset() + remainSendData.size)
            hugeDataSendPercent = 100   //final
            LogUtil.i("SendDataTruly: the sent data's percent is ================$hugeDataSendPercent%" +
                    "==================\nmHugeDataModel.dataSendOffset: ${mHugeDataModel.getDataSendOffset()}")
            //回复回调百分比
            mOnTcpStatusChangeListener?.onHugeDataSendPercent(sendDataModel.getFuncCode(), hugeDataSendPercent)
            // reset runs only after a confirmed final frame, so a failed huge-data send leaves its
            // index and offset in the model.
            mHugeDataModel.reset()
        }
        sendData.clear()
        remainSendData.clear()
    }

    /**
     * Sender传过来的需要发送的数据
     * @param isResponseConfirmPacket 回复确认包,接收到消息后第一反应要回复，如果有的话
     * @param isNeedResponseConfirm   需要对端回复，即接收成功后，回复确认包
     */
    internal fun sendData(funcCode: Byte, isResponseConfirmPacket: Boolean,
                          isNeedResponseConfirm: Boolean, sendArray: ByteArray) {
        // Only queues the payload and returns; the queue thread sends it later, in order with
        // other sends and received chunks. ArrayBlockingQueue.add throws instead of blocking when
        // 1000 items are waiting.
        mArrayBlockingQueue.add(Triple(1, SendDataModel(funcCode, isResponseConfirmPacket,
            isNeedResponseConfirm, sendArray), this))
    }

    /**
     * 接收数据，发送成功，response
     */
    internal fun responseReceivedSuccess(funcCode: Byte, dataPacketNum: Int) {
        // Confirms a received frame with data [index, 0x00]. It is marked as a confirm packet that
        // wants no reply, so no reply loop can start.
        LogUtil.i("ResponseReceivedSuccess")
        sendData(funcCode, true, false, byteArrayOf(dataPacketNum.toByte(),
            VALUE_RECEIVER_SUCCESS))
    }

    /**
     * 接收数据，发送失败，response
     */
    internal fun responseReceivedError(funcCode: Byte, dataPacketNum: Int) {
        // Sends the matching negative confirm [index, 0x01]. The waiting sender then keeps its
        // success flag false and resends.
        LogUtil.e("ResponseReceivedError")
        sendData(funcCode, true, false, byteArrayOf(dataPacketNum.toByte(),
            VALUE_RECEIVER_ERROR))
    }

}
