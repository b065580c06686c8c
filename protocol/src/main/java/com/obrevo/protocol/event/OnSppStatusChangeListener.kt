/*
 * Defines the callbacks the protocol layer uses to report to the app. They cover connection state,
 * results of vehicle commands, live heart-rate, blood-pressure and blood-oxygen readings, incoming
 * dial requests, file-transfer progress and received files. The companion holds the codes passed
 * to statusChange, grouped by hundreds: 1xx for Bluetooth connection steps and 2xx for pushed
 * phone actions.
 */
package com.obrevo.protocol.event

import com.obrevo.protocol.model.BloodOxygen
import com.obrevo.protocol.model.BloodPressure
import com.obrevo.protocol.utils.FileTransfer

/**
 * 给APP层的回调
 */
interface OnSppStatusChangeListener {

    //监听K电手机端连接状况
    fun statusChange(statusCode: Int)

    //APP全车控回报业务命令执行结果
    fun statusCommandExecuteResult(function: Byte, resultCode: Int)

    //	回报 心跳
    fun onRealtimeReportHeartRate(heartRate: Int)

    // 回报血压
    fun onRealtimeReportBloodPressure(bloodPressure: BloodPressure)

    //回报血氧
    fun onRealtimeReportBloodOxygen(bloodOxygen: BloodOxygen)

    //收到接电话指令
    fun onDail(dailNumber: String)

    //文件传输百分比回调,用来计算传输情况
    fun onHugeDataSendPercent(function: Byte, percent: Int)

    //收到文件
    fun onFileReceived(filePath: String, fileTranser: FileTransfer)

    companion object {
        /**
         * 蓝牙连接状态 1xx
         */
        const val STATUS_CONNECT = 100
        const val STATUS_DISCONNECT = 101
        const val STATUS_SERVICES_DISCOVERED_SUCCESS = 102
        const val STATUS_DESCRIPTOR_WRITE_SUCCESS = 103

        /**
         * 推送 接听电话、拍照、寻车
         */
        const val STATUS_CALL_IN_REJECT = 200
        const val STATUS_PHONE_SCREEN_ON = 201
        const val STATUS_PHONE_SCREEN_OFF = 202
        const val STATUS_CLOSE_FIND_PHONE = 203

        const val STATUS_TAKE_PHOTO = 204
        const val STATUS_EXIT_TAKE_PHOTO = 205
        const val STATUS_FIND_PHONE = 206

        // 218 is in the 2xx group but signals a failed command rather than a pushed action.
        const val STATUS_COMMAND_EXECUTE_FAIL = 218
    }
}
