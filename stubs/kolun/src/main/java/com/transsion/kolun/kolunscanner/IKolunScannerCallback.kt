/*
 * Stand-in for the callback interface of the phone's Kolun scanner service, which the phone's
 * system supplies. Not the real service: see README.
 */
package com.transsion.kolun.kolunscanner

import android.bluetooth.le.ScanResult

interface IKolunScannerCallback {
    fun onKolunDestory()

    fun needScanResult(): Boolean

    /**
     * callbackType below -100 reports a scan that failed to start: -100 - ScanCallback's error code
     */
    fun onScanResult(callbackType: Int, result: ScanResult?)

    abstract class Stub : IKolunScannerCallback
}
