package com.obrevo.protocol.utils

/**
 * 字节与数值、字符串之间的转换，数值均为大端
 */
object DataTransformUtil {

    fun toLong(bytes: List<Byte>): Long {
        var value = 0L
        for (b in bytes) {
            value = (value shl 8) or (b.toLong() and 0xff)
        }
        return value
    }

    fun toInt(bytes: List<Byte>): Int {
        return toLong(bytes).toInt()
    }

    fun toByteArray(value: Int, size: Int): ByteArray {
        return ByteArray(size) { (value shr (8 * (size - 1 - it))).toByte() }
    }

    fun toHEXString(bytes: List<Byte>): String {
        return bytes.joinToString("") { "%02X".format(it) }
    }

    fun toASCIIString(bytes: List<Byte>): String {
        return String(bytes.toByteArray(), Charsets.US_ASCII)
    }

    /**
     * 点分十进制IPv4转4字节，格式不对返回null
     */
    fun ipStringToByteArray(ip: String): ByteArray? {
        val parts = ip.split('.')
        if (parts.size != 4) {
            return null
        }
        val bytes = ByteArray(4)
        for (i in parts.indices) {
            val part = parts[i].toIntOrNull()
            if (part == null || part !in 0..255) {
                return null
            }
            bytes[i] = part.toByte()
        }
        return bytes
    }

    fun print(bytes: ByteArray) {
        LogUtil.d(toHEXString(bytes.asList()))
    }
}
