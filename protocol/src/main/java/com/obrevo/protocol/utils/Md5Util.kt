package com.obrevo.protocol.utils

import java.io.File
import java.security.MessageDigest

object Md5Util {

    /**
     * 文件的MD5，与 DataTransformUtil.toHEXString 同为大写十六进制
     */
    fun getMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var len: Int
            while (input.read(buffer).also { len = it } != -1) {
                digest.update(buffer, 0, len)
            }
        }
        return DataTransformUtil.toHEXString(digest.digest().asList())
    }
}
