package com.obrevo.protocol.spp.spec

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.obrevo.protocol.event.OnSppStatusChangeListener
import com.obrevo.protocol.model.SendDataModel
import com.obrevo.protocol.utils.DataTransformUtil
import com.obrevo.protocol.utils.FileTransfer
import com.obrevo.protocol.utils.LogUtil
import com.obrevo.protocol.wifi.spec.DeviceP2p.Companion.FRAME_HEAD_LENGTH
import com.obrevo.protocol.wifi.spec.DeviceP2p.Companion.HEADER_IDENTIFY
import com.obrevo.protocol.wifi.spec.DeviceP2p.Companion.VALUE_RECEIVER_ERROR
import java.io.File
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import kotlin.concurrent.thread

/**
 * SPP 协议：蓝牙串口上的服务端与客户端，帧格式与 DeviceP2p 相同
 */
abstract class DeviceSpp(val mContext: Context, private val mMtu: Int = SPP_DEFAULT_MTU) {
    companion object {
        const val SPP_DEFAULT_MTU = 1024

        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * handler各类消息值
         */
        const val SPP_SERVER_RECEIVE_DATA = 0x1000
        const val SPP_SERVER_MSG_THREAD_INTERRUPTED = 0x1100
        const val SPP_CLIENT_RECEIVE_DATA = 0x2000
        const val SPP_CLIENT_MSG_THREAD_INTERRUPTED = 0x2100
        const val SPP_SOCKET_CONNECTED = 0x3000
        const val SPP_SOCKET_DISCONNECTED = 0x3001
        const val SPP_RECEIVED_FILE = 0x5001

        /**
         * 数据阻塞队列 <flag, 数据, 设备>：1 待发送的 SendDataModel，2 收到的 ByteArray
         */
        val mArrayBlockingQueue = ArrayBlockingQueue<Triple<Int, Any, DeviceSpp?>>(1000)

        @Volatile
        var mThreadRunning = false
    }

    private var mOnSppStatusChangeListener: OnSppStatusChangeListener? = null
    private var mFileStorePath: String? = null
    private var mServerSocket: BluetoothServerSocket? = null
    private var mServerSocketThread: BluetoothServerSocketThread? = null
    private var mClientSocketThread: BluetoothClientSocketThread? = null

    /**
     * 接收数据缓存，用于拼包
     */
    private var mDataBuff: MutableList<Byte> = arrayListOf()

    private val mSppMessageHandle = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SPP_SOCKET_CONNECTED -> {
                    LogUtil.i("spp socket connected")
                    if (!mThreadRunning) {
                        mThreadRunning = true
                        thread(block = DeviceSppStartThreadTask)
                    }
                    mOnSppStatusChangeListener?.statusChange(OnSppStatusChangeListener.STATUS_CONNECT)
                }
                SPP_SOCKET_DISCONNECTED -> {
                    LogUtil.e("spp socket disconnected")
                    mOnSppStatusChangeListener?.statusChange(OnSppStatusChangeListener.STATUS_DISCONNECT)
                    mThreadRunning = false
                    mArrayBlockingQueue.add(Triple(0, Any(), null))
                }
                SPP_SERVER_RECEIVE_DATA, SPP_CLIENT_RECEIVE_DATA ->
                    mArrayBlockingQueue.add(Triple(2, msg.obj as ByteArray, this@DeviceSpp))
                SPP_RECEIVED_FILE ->
                    mOnSppStatusChangeListener?.onFileReceived(mFileStorePath!!, msg.obj as FileTransfer)
                SPP_SERVER_MSG_THREAD_INTERRUPTED, SPP_CLIENT_MSG_THREAD_INTERRUPTED ->
                    LogUtil.e("spp 获取消息线程退出！！")
            }
        }
    }

    fun setSppOnStatusChangeListener(onSppStatusChangeListener: OnSppStatusChangeListener) {
        mOnSppStatusChangeListener = onSppStatusChangeListener
    }

    /**
     * 各协议接收数据的后续工作逻辑实现
     */
    abstract fun workReceiveData(functionCode: Byte, dataPacketIndex: Int, isSubPacket: Boolean,
                                 isNeedResponse: Boolean, data: List<Byte>)

    private fun checkFileStorePath(fileStorePath: String): String {
        if (!File(fileStorePath).exists()) {
            LogUtil.e("Error: fileStorePath[$fileStorePath] not exists, now use default cache path!")
            return mContext.cacheDir.toString()
        }
        return fileStorePath
    }

    fun startSppServer(fileStorePath: String) {
        val filePath = checkFileStorePath(fileStorePath)
        try {
            mServerSocket = BluetoothAdapter.getDefaultAdapter()
                .listenUsingRfcommWithServiceRecord("obrevo spp", SPP_UUID)
            mFileStorePath = filePath
            mServerSocketThread = BluetoothServerSocketThread(filePath, mMtu, mServerSocket, mSppMessageHandle)
            mServerSocketThread?.start()
        } catch (e: Exception) {
            LogUtil.e("startSppServer fail: ${e.message}")
        }
    }

    fun stopSppServer() {
        mServerSocketThread?.interrupt()
        try {
            mServerSocket?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mServerSocket = null
        mServerSocketThread = null
    }

    fun connectSppDevice(device: BluetoothDevice, fileStorePath: String) {
        val filePath = checkFileStorePath(fileStorePath)
        try {
            mFileStorePath = filePath
            mClientSocketThread = BluetoothClientSocketThread(filePath, mMtu,
                device.createRfcommSocketToServiceRecord(SPP_UUID), mSppMessageHandle)
            mClientSocketThread?.start()
        } catch (e: Exception) {
            LogUtil.e("connectSppDevice fail: ${e.message}")
        }
    }

    fun stopSppClient() {
        mClientSocketThread?.interrupt()
        mClientSocketThread = null
    }

    /**
     * Sender传过来的需要发送的数据
     */
    fun sendData(funcCode: Byte, isResponseConfirmPacket: Boolean, isNeedResponseConfirm: Boolean, data: ByteArray) {
        mArrayBlockingQueue.add(Triple(1, SendDataModel(funcCode, isResponseConfirmPacket,
            isNeedResponseConfirm, data), this))
    }

    /**
     * 按MTU分包写到已连接的socket，除最后一包外都置分包标志位
     */
    internal fun sendDataTruly(sendDataModel: SendDataModel) {
        val outStream = mServerSocketThread?.outStream ?: mClientSocketThread?.outStream
        if (outStream == null) {
            LogUtil.e("sendDataTruly: spp is not connected")
            return
        }
        val data = sendDataModel.getSendArray()
        val maxDataLength = mMtu - FRAME_HEAD_LENGTH
        val packets = if (data.isEmpty()) listOf(data.asList()) else data.asList().chunked(maxDataLength)
        var flag = 0
        if (sendDataModel.isResponseConfirmPacket()) flag = flag or 0x01
        if (sendDataModel.isNeedResponseConfirm()) flag = flag or 0x04
        var sent = 0
        try {
            packets.forEachIndexed { index, packet ->
                val isSubPacket = index < packets.size - 1
                val frame = byteArrayOf(HEADER_IDENTIFY) + DataTransformUtil.toByteArray(packet.size, 2) +
                        byteArrayOf(sendDataModel.getFuncCode(), (if (isSubPacket) flag or 0x02 else flag).toByte(),
                            (index and 0xff).toByte()) + packet.toByteArray()
                outStream.write(frame)
                outStream.flush()
                sent += packet.size
                if (packets.size > 1) {
                    mOnSppStatusChangeListener?.onHugeDataSendPercent(sendDataModel.getFuncCode(), sent * 100 / data.size)
                }
            }
        } catch (e: Exception) {
            LogUtil.e("sendDataTruly: send error: ${e.message}")
        }
    }

    /**
     * 组装接收到的数据，跨读取拼包，一次读取中的多帧依次取出
     */
    internal fun analysisReceiveData(receiveData: ByteArray) {
        if (mDataBuff.isEmpty() && (receiveData.size < FRAME_HEAD_LENGTH || receiveData[0] != HEADER_IDENTIFY)) {
            //过来的数据，小于完整的一帧，或标志位错误，不处理了
            LogUtil.e("analysisReceiveData: not a frame head, drop ${receiveData.size} bytes")
            return
        }
        mDataBuff.addAll(receiveData.asList())
        while (mDataBuff.size >= FRAME_HEAD_LENGTH) {
            if (mDataBuff[0] != HEADER_IDENTIFY) {
                //上一个包没组装完，但是已经不再是完整包，就丢弃了
                mDataBuff.clear()
                return
            }
            val frameLength = DataTransformUtil.toInt(mDataBuff.subList(1, 3)) + FRAME_HEAD_LENGTH
            if (mDataBuff.size < frameLength) {
                return
            }
            val frame = mDataBuff.take(frameLength)
            mDataBuff = mDataBuff.drop(frameLength).toMutableList()
            workCompleteData(frame)
        }
    }

    private fun workCompleteData(frame: List<Byte>) {
        val functionCode = frame[3]
        val isSubPacket = (frame[4].toInt() and 0x02) != 0
        val isNeedResponse = (frame[4].toInt() and 0x04) != 0
        val dataPacketIndex = frame[5].toInt() and 0xff
        if (frame.size > mMtu) {
            LogUtil.e("The length of the data is wrong, packetDataLen is ${frame.size - FRAME_HEAD_LENGTH}")
            if (isNeedResponse) {
                //远程响应错误
                sendData(functionCode, true, false, byteArrayOf(dataPacketIndex.toByte(), VALUE_RECEIVER_ERROR))
            }
            return
        }
        workReceiveData(functionCode, dataPacketIndex, isSubPacket, isNeedResponse, frame.drop(FRAME_HEAD_LENGTH))
    }
}
