package com.obrevo.protocol.utils

import android.util.Log

object LogUtil {
    private const val TAG = "obrevo"

    const val LEVEL_INFO = 1
    const val LEVEL_ALL = 2

    fun v(msg: String) {
        Log.v(TAG, msg)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
