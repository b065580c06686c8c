/*
 * Opens a client TCP connection on its own thread, reports success through the handler, and hands
 * the socket's input stream to a P2pTcpSilentClientMsgThread that does all the reading. The output
 * stream is exposed for writes and stays null until the connection succeeds. The same teardown
 * path, errorHandle, handles both failure and an explicit stop, and its arg1 tells them apart.
 */
package com.obrevo.protocol.wifi.spec

import android.os.Handler
import android.os.Message

import com.obrevo.protocol.utils.LogUtil

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

class P2pTcpSilentClientSocketThread(
    private var fileStorePath: String,
    private var mtuSize: Int,
    private var msgHandler: Handler?,
    private var hostAddress: String,
    private var port: Int
) : Thread() {

    var mClientSocket: Socket? = null
    var mInStream: InputStream? = null
    private var p2PTcpSilentClientMsgThread: P2pTcpSilentClientMsgThread? = null
    var mOutStream: OutputStream? = null
        private set

    override fun run() {
        try {
            LogUtil.i("P2pTcpSilentClientSocketThread 端socket开始连接服务端......$hostAddress, $port")
            // The Socket constructor blocks until it connects or throws; a failure lands in the
            // catch and is reported with status 1.
            mClientSocket = Socket(hostAddress, port)

            if (mClientSocket!!.isConnected) {
                LogUtil.i("P2pTcpSilentClientSocketThread client端socket连接服务端成功！！")
                val msg = Message()
                msg.what = DeviceP2p.TCP_SILENT_SERVER_CLIENT_SOCKET_CONNECTED
                msgHandler?.sendMessage(msg)

                mOutStream = mClientSocket?.getOutputStream()
                mInStream = mClientSocket?.getInputStream()
                p2PTcpSilentClientMsgThread = P2pTcpSilentClientMsgThread(fileStorePath, mtuSize, mInStream!!, msgHandler)
                p2PTcpSilentClientMsgThread?.start()
            }
        } catch (ex: Exception) {
            try {
                // Status 1 marks a failure during connect or setup.
                errorHandle(1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * An external stop reports status 0, stops the reader, and closes the streams and the socket,
     * which also unblocks a read that is waiting.
     */
    override fun interrupt() {
        super.interrupt()
        if (p2PTcpSilentClientMsgThread != null && !p2PTcpSilentClientMsgThread!!.isInterrupted) {
            p2PTcpSilentClientMsgThread?.interrupt()
        }
        errorHandle(0)
    }

    /**
     * Sends DISCONNECTED before closing anything, and swallows close errors so that each resource
     * gets its chance to close.
     */
    private fun errorHandle(status: Int) {
        val msg = Message()
        msg.what = DeviceP2p.TCP_SILENT_SERVER_CLIENT_SOCKET_DISCONNECTED
        msg.arg1 = status
        msgHandler?.sendMessage(msg)
        LogUtil.e("client端socket异常，退出客户端端获取消息线程")

        p2PTcpSilentClientMsgThread?.interrupt()
        try {
            mOutStream?.close()
            mInStream?.close()
            mClientSocket?.close()
        } catch (ex: Exception) {
        }
    }
}
