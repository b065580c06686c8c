/*
 * Reads WPS attributes out of Wi-Fi scan information elements and keeps them for lookup. parse
 * accepts only elements with id 221 and checks that their first four bytes match WPS_HEADER.
 * saveData then reads the body one type-length-value record at a time into mResult, keyed by type
 * as hex text. mResult persists between parse calls, and getManufacturer reads from it.
 */
package com.obrevo.protocol.wifi

import android.net.wifi.ScanResult
import android.os.Build
import com.obrevo.protocol.utils.LogUtil
import java.lang.reflect.Field

/**
 * 信息元素解析
 */
class WiFiInfoElementParse {

    /**WPS 标识*/
    private val WPS_FLAG = 221

    private val WPS_HEADER = "0050F204"

    private val WPS_HEADER_SIZE = 4

    /**类型字节数*/
    private val TYPE_BYTE_SIZE = 2

    /**长度字节数*/
    private val LENGTH_BYTE_SIZE = 2

    /** 详情见 WPS手册 */
    /**版本标识*/
    private val VERSION = "104A"

    /**设置状态*/
    private val WIFI_PROTECTED_SETUP_STATE = "1044"

    /**制造商*/
    private val MANUFACTURER = "1021"

    /**设备名称标识*/
    private val DEVICE_NAME = "1011"

    /**缓存*/
    private val mResult = HashMap<String, ByteArray>()
    fun parse(info: ScanResult.InformationElement) {
        val data: ByteArray
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (info.id != WPS_FLAG) {
                return
            }
            // The copy is sized by the buffer's capacity and filled with one bulk get.
            data = ByteArray(info.getBytes().capacity())
            info.getBytes()[data, 0, info.getBytes().capacity()]
        } else {
            // Before R, the element's id and bytes are read by reflection on its declared fields.
            val idField: Field = ScanResult.InformationElement::class.java.getDeclaredField("id")
            val id = idField.getInt(info)
            val bytesField: Field =
                ScanResult.InformationElement::class.java.getDeclaredField("bytes")
            val bytes = bytesField[info] as ByteArray
            if (id != WPS_FLAG) {
                return
            }
            data = bytes
        }
        // The cache is cleared only for an element too short for a header. Non-WPS elements,
        // another vendor's included, leave it unchanged.
        if (data.size < WPS_HEADER_SIZE) {
            mResult.clear()
            return
        }
        val sb = StringBuilder()
        // The header is compared as upper-case hex text, two digits per byte.
        for (item in data.copyOfRange(0, WPS_HEADER_SIZE)) {
            sb.append("%02X".format(item))
        }
        if (sb.toString() == WPS_HEADER) {
            val bytes = data.copyOfRange(WPS_HEADER_SIZE, data.size)
            var index = 0
            // saveData returns the offset just past the record it read, and every error path
            // returns an offset at or past the end, so the loop ends.
            while (index < bytes.size) {
                index = saveData(bytes, index)
            }
        }
    }

    private var mSaveDataBuilder = StringBuilder()
    /**
     * Reads one record at index: two type bytes, two big-endian length bytes, then len value
     * bytes. For 10 21 00 03 41 42 43 at index 0, the type is "1021" and len is 3, so 41 42 43 is
     * stored and 7 is returned.
     */
    private fun saveData(data: ByteArray, index: Int): Int {
        var index = index
        mSaveDataBuilder.clear()
        if (index + TYPE_BYTE_SIZE + LENGTH_BYTE_SIZE > data.size) {
            LogUtil.e("InformationElementParse,error,data:${data.size},index:$index")
            return data.size
        }
        for (b in data.copyOfRange(index, index + TYPE_BYTE_SIZE)) {
            mSaveDataBuilder.append("%02X".format(b))
        }
        val type = mSaveDataBuilder.toString()
        index += TYPE_BYTE_SIZE
        mSaveDataBuilder.clear()
        for (b in data.copyOfRange(index, index + LENGTH_BYTE_SIZE)) {
            mSaveDataBuilder.append("%02X".format(b))
        }
        val len = mSaveDataBuilder.toString().toInt(16)
        index += LENGTH_BYTE_SIZE
        mSaveDataBuilder.clear()
        // A value that runs past the end is logged and not stored. A later record of the same type
        // replaces an earlier one.
        if (index + len <= data.size) {
            mResult[type] = data.copyOfRange(index, index + len)
        } else {
            LogUtil.e("InformationElementParse,error,type:$type,data:${data.size},index:${index + len}")
        }
        return index + len
    }

    /**
     * 获取制造商
     */
    fun getManufacturer(): String {
        // Returns an empty string when no manufacturer record has been stored.
        return mResult[MANUFACTURER]?.toString(Charsets.UTF_8) ?: ""
    }
}
