package com.obrevo.protocol.wifi.spec

import com.obrevo.protocol.model.SendDataModel
import com.obrevo.protocol.utils.LogUtil

/**
 * Runs as the single consumer of DeviceP2p.mArrayBlockingQueue, handing each queued Triple to the
 * device it names. Sending and parsing therefore happen one at a time, in the order they were
 * queued.
 */
internal object QueueHandleThreadLoop : () -> Unit {

    override fun invoke() {
        LogUtil.i("startQueueHandleThread thread start")
        // The running flag is checked only between items, because take() blocks until an item
        // arrives.
        while (DeviceP2p.mQueueHandleThreadRunning) {
            val info = DeviceP2p.mArrayBlockingQueue.take()
            if (info != null) {
                // 1: send queued TCP data, 2: parse received data
                when (info.first) {
                    1 -> {
                        val device = info.third ?: continue
                        device.sendTcpDataTruly(info.second as SendDataModel)
                    }
                    2 -> {
                        val device = info.third ?: continue
                        device.analysisReceiveData(info.second as ByteArray)
                    }
                }
            }
        }
        LogUtil.i("startQueueHandleThread thread finish")

    }
}
