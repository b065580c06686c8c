/*
 * Stand-in for the Bluetooth side of the phone's Smart Connect service, which the phone's system
 * supplies; its BLE work is not rebuilt. It keeps the smart-connect state it is told and records
 * the other requests. Not the real service: see README.
 */
package com.obrevo.protocol.nfbd

import android.content.Context
import com.obrevo.protocol.utils.SingleArgSingletonHolder

class TranssionBluetoothManager private constructor(context: Context) {
    companion object : SingleArgSingletonHolder<TranssionBluetoothManager, Context>(::TranssionBluetoothManager)

    var smartConnState = 0
        private set

    /**
     * The requests without a value that it was given, by name
     */
    val requests = ArrayList<String>()

    fun onSetSmartConnState(state: Int) {
        smartConnState = state
    }

    fun onSmartConnStateChanged(state: Int) {
        smartConnState = state
    }

    fun onGetSmartConnState(): Int = smartConnState

    fun onAutoSmartConnState() {
        requests.add("onAutoSmartConnState")
    }

    fun onWirelessStateChanged() {
        requests.add("onWirelessStateChanged")
    }
}
