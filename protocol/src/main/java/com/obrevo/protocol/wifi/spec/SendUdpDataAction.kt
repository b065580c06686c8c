package com.obrevo.protocol.wifi.spec

import com.obrevo.protocol.utils.DataTransformUtil
import com.obrevo.protocol.utils.LogUtil

internal class SendUdpDataAction(
        private val sendData: ByteArray,
        private val owner: DeviceP2p,
        private val remoteIp: String,
        private val remotePort: Int,
) : () -> Unit {

    override fun invoke() {
        // Send in datagrams of at most 65000 bytes
        var remainData = sendData.toList()
        while (remainData.size > 65000) {
            owner.finalSendUdpData(remoteIp, remotePort, remainData.take(65000).toByteArray())
            remainData = remainData.drop(65000)
        }

        LogUtil.i("sendUdpData: ${remoteIp}, ${remotePort}, data :")
        DataTransformUtil.print(remainData.toByteArray())

        owner.finalSendUdpData(remoteIp, remotePort, remainData.toByteArray())
    }
}
