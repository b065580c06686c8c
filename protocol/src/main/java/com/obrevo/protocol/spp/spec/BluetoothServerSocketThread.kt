/*
 * Accepts SPP clients on a server socket in a loop. For each accepted connection it stores the
 * socket's streams, starts a BluetoothServerMsgThread to read them and posts SPP_SOCKET_CONNECTED.
 * Each later accept replaces these fields, so they refer to the most recent client. When accept
 * throws, errorHandle posts SPP_SOCKET_DISCONNECTED, interrupts the last reader thread and closes
 * the last client's streams and socket.
 */
package com.obrevo.protocol.spp.spec

import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Message

import com.obrevo.protocol.utils.LogUtil

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * SPP 协议服务端
 */
class BluetoothServerSocketThread(fileStorePath:String,
                                  mtuSize: Int,
                                  private var serverSocket: BluetoothServerSocket?,
                                  private var msgHandler : Handler?) : Thread() {
    var mmInStream: InputStream? = null
    private var clientSocket: BluetoothSocket? = null
    /**
     * Used for writing to the connected client; it is null until the first accept returns.
     */
    var outStream: OutputStream? = null
        private set
    private var bluetoothServerMsgThread //服务端用以取发来的消息
            : BluetoothServerMsgThread? = null
    private var mtuSize = mtuSize
    private var fileStorePath: String? = fileStorePath
    override fun run() {
        while (!interrupted()) {
            try {
                LogUtil.i("server端开始监听来自客户端的socket连接......")
                //serverSocket 的accept()方法属阻塞方法
                clientSocket = serverSocket?.accept()
                mmInStream = clientSocket?.getInputStream()
                outStream = clientSocket?.getOutputStream()
                LogUtil.i("server端监听到来自客户端的socket连接，socket连接建立成功，启动服务端取消息线程")
                //启动服务端取消息线程
                bluetoothServerMsgThread = BluetoothServerMsgThread(
                    fileStorePath!!, mtuSize, mmInStream!!, msgHandler
                )
                bluetoothServerMsgThread?.start()
                val msg = Message()
                msg.what = DeviceSpp.SPP_SOCKET_CONNECTED
                msgHandler?.sendMessage(msg)
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }
        errorHandle()
    }

    private fun errorHandle() {
        val msg = Message()
        msg.what = DeviceSpp.SPP_SOCKET_DISCONNECTED
        msgHandler?.sendMessage(msg)
        LogUtil.e("server端监听socket异常，退出服务端获取消息线程")
        // The reader checks its interrupt flag only between reads, so a read already blocked keeps
        // waiting until its stream fails or closes.
        bluetoothServerMsgThread?.interrupt()
        try {
            outStream?.close()
            mmInStream?.close()
            clientSocket?.close()
        } catch (ignored: Exception) {
            //ignored
        }
    }
}
