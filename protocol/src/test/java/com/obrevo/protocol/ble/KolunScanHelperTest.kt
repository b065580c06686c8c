package com.obrevo.protocol.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KolunScanHelperTest {

    @Test
    fun resultsReachRegisteredCallbacksAndScanStopsWhenNoneIsLeft() {
        val context = RuntimeEnvironment.getApplication()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val first = ArrayList<String>()
        val second = ArrayList<String>()
        val firstCallback = object : KolunScanHelper.IkolunScanCallback {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                first.add(result.device.address)
                // a callback may unregister itself on its result; the others still get it
                KolunScanHelper.unregisterKolunCallback(this)
            }
        }
        val secondCallback = object : KolunScanHelper.IkolunScanCallback {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                second.add(result.device.address)
            }
        }
        KolunScanHelper.registerKolunCallback(context, firstCallback)
        KolunScanHelper.registerKolunCallback(context, secondCallback)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val tv = adapter.getRemoteDevice("00:11:22:33:44:55")
        scanner.scanCallbacks.forEach { it.onScanResult(1, ScanResult(tv, null, -40, 0)) }
        assertEquals(listOf(tv.address), first)
        assertEquals(listOf(tv.address), second)

        first.clear()
        second.clear()
        scanner.scanCallbacks.forEach { it.onScanResult(1, ScanResult(tv, null, -40, 0)) }
        assertEquals(listOf<String>() to listOf(tv.address), first to second)

        KolunScanHelper.stopKolunBleScan(context)
        assertEquals(1, scanner.scanCallbacks.size)
        KolunScanHelper.unregisterKolunCallback(secondCallback)
        KolunScanHelper.stopKolunBleScan(context)
        assertTrue(scanner.scanCallbacks.isEmpty())
    }
}
