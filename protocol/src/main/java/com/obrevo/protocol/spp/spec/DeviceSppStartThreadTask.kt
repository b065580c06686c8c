/*
 * Consumer loop that takes queued triples while DeviceSpp.mThreadRunning is true and hands each
 * payload to the object in its third slot; take() blocks, so the flag is rechecked only after an
 * item arrives.
 */
package com.obrevo.protocol.spp.spec

import com.obrevo.protocol.model.SendDataModel
import com.obrevo.protocol.utils.LogUtil

/**
 * spp 消息线程
 */
internal object DeviceSppStartThreadTask: () -> Unit {

    override fun invoke() {
        LogUtil.i("thread start")
        while (DeviceSpp.mThreadRunning){
            val item = DeviceSpp.mArrayBlockingQueue.take()
            if(item != null){
                // Tag 1 carries a SendDataModel and tag 2 a ByteArray; items with any other tag
                // are dropped.
                if(item.first == 1){
                    item.third?.sendDataTruly(item.second as SendDataModel)
                }

                if(item.first == 2){
                    item.third?.analysisReceiveData(item.second as ByteArray)
                }
            }
        }
        LogUtil.i("thread finish")
    }
}
