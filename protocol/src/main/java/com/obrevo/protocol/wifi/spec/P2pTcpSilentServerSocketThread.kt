/*
 * Accepts client connections on the given server socket in a loop. For each connection it posts
 * TCP_SILENT_SERVER_CLIENT_SOCKET_CONNECTED, stores the socket's streams in mInStream and
 * mOutStream, and starts a P2pTcpSilentServerMsgThread to read the input. A later connection
 * overwrites these fields, so only the newest connection is tracked. When accept throws,
 * errorHandle posts the disconnect message, interrupts the newest message thread and closes its
 * streams and socket.
 */
package com.obrevo.protocol.wifi.spec

import android.os.Handler
import android.os.Message

import com.obrevo.protocol.utils.LogUtil

import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket

class P2pTcpSilentServerSocketThread(
    fileStorePath: String,
    private var mtuSize: Int,
    private var serverSocket: ServerSocket?,
    private var msgHandler: Handler?,
) : Thread() {

    private var fileStorePath: String? = fileStorePath
    private var clientSocket: Socket? = null
    /**
     * Written only after each accept. Until the first connection it is null.
     */
    var mInStream: InputStream? = null
    var mOutStream: OutputStream? = null
        private set
    private var p2PTcpSilentServerMsgThread: P2pTcpSilentServerMsgThread? = null

    override fun run() {
        while (!interrupted()) {
            try {
                LogUtil.i("P2pTcpSilentServerSocketThread server端开始监听来自客户端的socket连接......")
                // Blocks until a client connects. A null serverSocket throws here, the catch ends
                // the loop, and errorHandle runs.
                clientSocket = serverSocket!!.accept()
                LogUtil.i("P2pTcpSilentServerSocketThread server端监听到来自客户端的socket连接，socket连接建立成功，客户端IP地址 : " + clientSocket?.inetAddress?.hostAddress)

                var msg = Message()
                msg.what = DeviceP2p.TCP_SILENT_SERVER_CLIENT_SOCKET_CONNECTED
                msgHandler?.sendMessage(msg)

                mInStream = clientSocket?.getInputStream()
                mOutStream = clientSocket?.getOutputStream()

                // The message thread shares this socket's input stream. Closing that stream in
                // errorHandle is what ends a read that is blocked in it.
                p2PTcpSilentServerMsgThread = P2pTcpSilentServerMsgThread(
                    fileStorePath!!,
                    mtuSize,
                    mInStream!!,
                    msgHandler,
                )
                p2PTcpSilentServerMsgThread?.start()

            } catch (e: Exception) {
                e.printStackTrace()
                break
            }
        }

        //进入最后一次处理，释放socket资源
        errorHandle()
    }

    private fun errorHandle() {
        val msg = Message()
        msg.what = DeviceP2p.TCP_SILENT_SERVER_CLIENT_SOCKET_DISCONNECTED
        msgHandler?.sendMessage(msg)

        LogUtil.e("P2pTcpSilentServerSocketThread server端监听socket异常，退出服务端获取消息线程")

        // This only sets the flag. The blocked read in the message thread ends when the streams
        // and socket are closed below.
        p2PTcpSilentServerMsgThread?.interrupt()

        // Close failures are swallowed, so errorHandle always returns normally.
        try {
            mOutStream?.close()
            mInStream?.close()
            clientSocket?.close()
        } catch (_: Exception) {

        }
    }
}
