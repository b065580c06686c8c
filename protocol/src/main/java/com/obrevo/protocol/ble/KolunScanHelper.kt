/*
 * Relays BLE scan results from the Kolun scanner service to every listener registered in this
 * process. The first registration also hooks a scanner stub into KolunScannerManager. Each result
 * the stub gets is logged and passed to notifyScanResult, which fans it out to a snapshot of
 * mCallbackList. Listeners leave through unregisterKolunCallback. The scan itself is stopped only
 * by stopKolunBleScan, and only once no listener is left.
 */
package com.obrevo.protocol.ble

import android.bluetooth.le.ScanResult
import android.content.Context
import com.transsion.kolun.kolunscanner.IKolunScannerCallback
import com.transsion.kolun.kolunscanner.KolunScannerManager
import com.obrevo.protocol.CommonConstant
import com.obrevo.protocol.utils.LogUtil

/**
 * Description :kolun 扫描帮助类，把kolun的ble扫描结果分发给已注册的回调
 */
object KolunScanHelper {
    private val mCallbackList = ArrayList<IkolunScanCallback>()

    /**
     * 注册 registerKolunCallback 扫描返回方法
     *
     * @param context 上下文
     * @param ikolunScanCallback 上层回调函数
     */
    @Synchronized
    fun registerKolunCallback(context: Context, ikolunScanCallback: IkolunScanCallback) {
        // A new scanner stub is registered with the manager on every call, even when the listener
        // is already in the list.
        KolunScannerManager.getInstance().registerKolunCallback(context, true, object : IKolunScannerCallback.Stub() {
            override fun onKolunDestory() {
            }

            override fun needScanResult(): Boolean {
                return true
            }

            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                // The detailed per-result log is written only when the debug level is at least
                // LogUtil.LEVEL_ALL.
                if (CommonConstant.DEBUG >= LogUtil.LEVEL_ALL) {
                    LogUtil.d("KolunScanHelper receive kolun scan result:${result?.device?.name} mCallbackList.size:${mCallbackList.size}")
                }
                // 小于 -100 的 callbackType 表示扫描启动失败的错误码
                if (callbackType < -100) {
                    LogUtil.e("KolunScanHelper start scan fail,error code:$callbackType ")
                }
                // Error codes are forwarded too, but they reach listeners only when result is
                // non-null.
                notifyScanResult(callbackType, result)
            }
        })
        LogUtil.i("KolunScanHelper registerKolunCallback")
        // Duplicates are dropped, so the list never holds the same listener twice.
        if (mCallbackList.contains(ikolunScanCallback)) {
            LogUtil.w("KolunScanHelper ikolunScanCallback is already added")
        } else {
            mCallbackList.add(ikolunScanCallback)
            LogUtil.v("KolunScanHelper add ikolunScanCallback")
        }
    }

    /**
     * 通知K电发送的ble扫描结果
     */
    @Synchronized
    private fun notifyScanResult(callbackType: Int, result: ScanResult?) {
        // The loop iterates over a copy, so a listener that unregisters from inside onScanResult
        // does not change the list being walked. A null result skips every listener, because the
        // interface takes a non-null ScanResult.
        mCallbackList.toList().forEach {
            it.onScanResult(callbackType, result ?: return@forEach)
        }
    }

    /**
     * 反注册kolun扫描代理
     */
    @Synchronized
    fun unregisterKolunCallback(scanCallback: IkolunScanCallback) {
        LogUtil.w("KolunScanHelper unregisterKolunCallback ikolunScanCallback")
        mCallbackList.remove(scanCallback)
    }

    /**
     * 结束kolun扫描
     */
    @Synchronized
    fun stopKolunBleScan(mContext: Context) {
        // A non-empty list means another caller still wants results, so the shared scan keeps
        // running. Callers must unregister before this call can stop the scan.
        if (mCallbackList.isEmpty()) {
            KolunScannerManager.getInstance().stopKolunBleScan(mContext)
            LogUtil.d("KolunScanHelper stopKolunBleScan")
        } else {
            LogUtil.d("KolunScanHelper another blescantools is scanning")
        }
    }

    /**
     *  BLE 扫描返回回调函数 (也是给外部调用的)
     */
    interface IkolunScanCallback {
        fun onScanResult(callbackType: Int, result: ScanResult)
    }
}
