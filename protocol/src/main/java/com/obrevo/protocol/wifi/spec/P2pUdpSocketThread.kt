/*
 * Receives UDP datagrams on the given socket and passes on only those whose sender's IPv4 address
 * matches targetIp, byte for byte. Each match goes to msgHandler as
 * UDP_SERVER_MSG_THREAD_RECEIVE_DATA, with a copy of the payload and its length. An IOException
 * ends the loop, and errorHandle then posts UDP_SERVER_MSG_THREAD_INTERRUPTED. An invalid targetIp
 * makes run return at once without posting anything.
 */
package com.obrevo.protocol.wifi.spec

import android.os.Handler
import android.os.Message

import com.obrevo.protocol.utils.DataTransformUtil
import com.obrevo.protocol.utils.LogUtil

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket

class P2pUdpSocketThread(
    targetIp: String,
    targetPort: Int,
    udpSocket: DatagramSocket?,
    msgHandler: Handler?,
) : Thread() {

    private var udpSocket: DatagramSocket? = udpSocket
    private var targetIp: String? = targetIp
    private var targetPort: Int = targetPort
    private var msgHandler: Handler? = msgHandler
    private val IP_BYTE_ARRAY_SIZE = 4
    /**
     * Reused for every datagram. A datagram longer than UDP_DEFAULT_MAX_MTU_SIZE is cut to this
     * size by DatagramPacket.
     */
    private var receivedBuffer = ByteArray(DeviceP2p.UDP_DEFAULT_MAX_MTU_SIZE)

    override fun run() {
        while (!interrupted()) {
            try {
                // The target address is parsed again on every pass. Null, or a result that is not
                // exactly 4 bytes, is treated as invalid.
                val targetIpInByteArray = targetIp?.let {
                    DataTransformUtil.ipStringToByteArray(
                        it
                    )
                }
                //如果IP非法，直接退出处理线程
                if (targetIpInByteArray == null || targetIpInByteArray.size != IP_BYTE_ARRAY_SIZE) {
                    LogUtil.e("targetIp 非法！！")
                    // Returning here skips errorHandle, so the handler gets no interrupted message
                    // in this case.
                    return
                }
                LogUtil.i("udp server端开始监听来自客户端的数据......")
                val udpPacket = DatagramPacket(receivedBuffer, DeviceP2p.UDP_DEFAULT_MAX_MTU_SIZE)
                // Blocks until a datagram arrives.
                udpSocket?.receive(udpPacket)

                // Holds 4 bytes for an IPv4 sender and 16 for IPv6. Senders that are not IPv4 are
                // skipped just below.
                val remoteIPInByteArray = udpPacket.address.address
                val remotePort = udpPacket.port
                LogUtil.i("udp server端监听到来自客户端的数据，客户端IP地址: ${udpPacket.address}, 客户端端口号: $remotePort")
                LogUtil.i("udp: 数据大小是：${udpPacket.length}, receivedBuffer大小是${receivedBuffer.size}, receivedBuffer是：")
                LogUtil.i("remoteIP address is :")
                DataTransformUtil.print(remoteIPInByteArray)
                LogUtil.i("targetIp address is :")
                DataTransformUtil.print(targetIpInByteArray)

                if (remoteIPInByteArray.size != IP_BYTE_ARRAY_SIZE) {
                    LogUtil.e("remoteIPInByteArray 非法！！ continue receive......")
                    continue
                }
                // Only the address is compared. remotePort is logged but plays no part in the
                // match.
                if (remoteIPInByteArray[0] == targetIpInByteArray[0]
                    && remoteIPInByteArray[1] == targetIpInByteArray[1]
                    && remoteIPInByteArray[2] == targetIpInByteArray[2]
                    && remoteIPInByteArray[3] == targetIpInByteArray[3]
                ) {

                    LogUtil.i("udp: 是目标client，送到handle接收数据")
                    //发送到接收消息handler
                    val receivedBuf = receivedBuffer.toList().subList(0, udpPacket.length)
                    val msg = Message()
                    msg.what = DeviceP2p.UDP_SERVER_MSG_THREAD_RECEIVE_DATA
                    msg.obj = receivedBuf.toByteArray()
                    msg.arg1 = udpPacket.length
                    msgHandler?.sendMessage(msg)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }

        //进入最后一次处理，消息处理线程退出
        errorHandle()
    }

    /**
     * Runs once after the loop ends, and only if run did not already return on an invalid target
     * address.
     */
    private fun errorHandle() {
        val msg = Message()
        msg.what = DeviceP2p.UDP_SERVER_MSG_THREAD_INTERRUPTED
        msgHandler?.sendMessage(msg)

        LogUtil.e("udp: server端监听socket异常，退出服务端获取消息线程")
    }
}
