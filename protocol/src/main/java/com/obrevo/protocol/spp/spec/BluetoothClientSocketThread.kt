/*
 * Client connection thread for SPP. It blocks in connect on the given BluetoothSocket. On success
 * it exposes the socket streams, posts SPP_SOCKET_CONNECTED, and starts a BluetoothClientMsgThread
 * that reads into the same handler. Any exception during connect or setup, and any external
 * interrupt(), goes through errorHandle. That posts SPP_SOCKET_DISCONNECTED, interrupts the reader
 * and closes the streams and the socket.
 */
package com.obrevo.protocol.spp.spec

import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Message
import com.obrevo.protocol.utils.LogUtil
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class BluetoothClientSocketThread(
        fileStorePath: String,
        private var mtuSize: Int,
        private var clientSocket: BluetoothSocket?,
        private var msgHandler: Handler?) : Thread() {
    var mmInStream: InputStream? = null
    var outStream: OutputStream? = null
        private set
    private var bluetoothClientMsgThread: BluetoothClientMsgThread? = null
    private var fileStorePath: String? = fileStorePath
    override fun run() {
        try {
            LogUtil.i("client端socket开始连接服务端......")
            if (clientSocket == null) {
                LogUtil.i("clientSocket is null, now return")
                return
            }
            // BluetoothSocket.connect blocks until it connects or throws IOException, and the
            // catch below handles the throw.
            clientSocket!!.connect()
            // If the socket is not connected after connect returns, the thread ends without
            // posting any message.
            if (clientSocket!!.isConnected) {
                LogUtil.i("client端socket连接服务端成功！！")
                mmInStream = clientSocket?.inputStream
                outStream = clientSocket?.outputStream
                val msg = Message()
                // 连接成功
                msg.what = DeviceSpp.SPP_SOCKET_CONNECTED
                msgHandler?.sendMessage(msg)
                bluetoothClientMsgThread = BluetoothClientMsgThread(fileStorePath!!, mtuSize, mmInStream!!, msgHandler)
                bluetoothClientMsgThread?.start()
            }
        } catch (ex: Exception) {
            try {
                errorHandle()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * Thread.interrupt alone does not unblock socket I/O. Closing the socket in errorHandle is
     * what aborts a pending connect or read, and SPP_SOCKET_DISCONNECTED is posted even if no
     * connection was made.
     */
    override fun interrupt() {
        super.interrupt()
        errorHandle()
    }

    private fun errorHandle() {
        val msg = Message()
        // 连接失败
        msg.what = DeviceSpp.SPP_SOCKET_DISCONNECTED
        msgHandler?.sendMessage(msg)
        LogUtil.e("client端socket异常，退出客户端端获取消息线程")
        bluetoothClientMsgThread?.interrupt()
        // 关闭连接socket
        try {
            // The reader's stream is closed here too, which makes its blocking read fail and ends
            // that thread.
            outStream?.close()
            mmInStream?.close()
            clientSocket?.close()
        } catch (ex: Exception) {
        }
    }
}
