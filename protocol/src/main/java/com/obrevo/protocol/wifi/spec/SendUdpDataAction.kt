package com.obrevo.protocol.wifi.spec

import com.obrevo.protocol.utils.DataTransformUtil
import com.obrevo.protocol.utils.LogUtil

/**
 * Sends a byte array to one remote UDP endpoint, split into datagrams that each stay within
 * DeviceP2p.UDP_DEFAULT_MAX_MTU_SIZE.
 */
internal class SendUdpDataAction(
        private val sendData: ByteArray,
        private val owner: DeviceP2p,
        private val remoteIp: String,
        private val remotePort: Int,
) : () -> Unit {

    override fun invoke() {
        // Send in datagrams of at most 65000 bytes
        var remainData = sendData.toList()
        // Take a 140000-byte payload with a limit of 65000: two full chunks go out in the loop,
        // then a final 10000-byte one. A payload of exactly the limit skips the loop, and an empty
        // one still sends one empty datagram.
        while (remainData.size > DeviceP2p.UDP_DEFAULT_MAX_MTU_SIZE) {
            owner.finalSendUdpData(remoteIp, remotePort, remainData.take(DeviceP2p.UDP_DEFAULT_MAX_MTU_SIZE).toByteArray())
            remainData = remainData.drop(DeviceP2p.UDP_DEFAULT_MAX_MTU_SIZE)
        }

        // Only the final chunk is logged.
        LogUtil.i("sendUdpData: ${remoteIp}, ${remotePort}, data :")
        DataTransformUtil.print(remainData.toByteArray())

        owner.finalSendUdpData(remoteIp, remotePort, remainData.toByteArray())
    }
}
