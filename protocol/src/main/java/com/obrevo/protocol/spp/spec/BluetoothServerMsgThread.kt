/*
 * Reads a connected Bluetooth input stream on its own thread and sorts each read chunk into a file
 * transfer or plain data for a Handler. A chunk that starts with the four-byte marker and holds at
 * least 30 bytes is parsed by analysisFile as a header. resolveInStorePath then checks the target
 * path, the rest of the file is streamed to disk, and the result is checked against the header's
 * MD5 before SPP_RECEIVED_FILE is posted. Any other chunk is posted as raw bytes with
 * SPP_SERVER_RECEIVE_DATA. When the loop ends, SPP_SERVER_MSG_THREAD_INTERRUPTED is posted.
 */
package com.obrevo.protocol.spp.spec

import android.os.Handler
import android.os.Message

import com.obrevo.protocol.utils.DataTransformUtil
import com.obrevo.protocol.utils.FileTransfer
import com.obrevo.protocol.utils.LogUtil
import com.obrevo.protocol.utils.Md5Util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class BluetoothServerMsgThread(private val fileStorePath : String,
                               private val mtuSize:Int,
                               private val mmInStream : InputStream,
                               private val msgHandler: Handler?) : Thread() {
    /**
     * Header layout: bytes 4 to 11 hold the size, 12 the type, 13 to 28 the 16 MD5 bytes (returned
     * as hex) and 29 the name length, with the name starting at 30. It returns null when the chunk
     * is shorter than the name it declares; for example, a length of 10 needs at least 40 bytes.
     */
    private fun analysisFile(data: List<Byte>): FileTransfer? {
        val fileNameLength = data[29].toUByte().toInt()
        if (data.size < fileNameLength + 30) {
            LogUtil.e("Error: fileNameLength is $fileNameLength, data size ${data.size} != fileNameLength + 30 ")
            return null
        }
        return FileTransfer().apply {
            fileSize = DataTransformUtil.toLong(data.subList(4, 12))
            fileType = data[12]
            md5 = DataTransformUtil.toHEXString(data.subList(13, 29))
            fileName = DataTransformUtil.toASCIIString(data.subList(30, 30+fileNameLength))
        }
    }

    /**
     * Canonicalises both paths, which resolves ".." and links, then walks up the target's parents.
     * The target is returned only when the store root is a proper ancestor, so a name like "../x"
     * or one resolving to the root itself yields null.
     */
    private fun resolveInStorePath(name: String): File? {
        val root = File(fileStorePath, ".").canonicalFile
        val target = File(fileStorePath, name).canonicalFile
        var parent = target.parentFile
        while (parent != null) {
            if (parent == root) {
                return target
            }
            parent = parent.parentFile
        }
        return null
    }

    override fun run() {
        var receivedBuffer = ByteArray(mtuSize)
        val buf = ByteArray(mtuSize)
        var len = 0
        var readSize: Int
        LogUtil.i("interrupted():" + isInterrupted)
        // Thread.interrupted() clears the interrupt flag as it tests it.
        while (!Thread.interrupted()) {
            try {
                readSize = mmInStream.read(receivedBuffer,0,receivedBuffer.size)
                if (readSize == -1) {
                    break
                }
                // receivedBuffer is reused on every pass, so only its first readSize bytes belong
                // to this chunk.
                val receivedBuf = receivedBuffer.toList().subList(0,readSize)
                LogUtil.i("readSize：is $readSize")
                DataTransformUtil.print(receivedBuf.take(4).toByteArray())
                if (receivedBuf.size >= 30
                    && receivedBuf[0] == 0xFD.toByte()
                    && receivedBuf[1] == 0xEE.toByte()
                    && receivedBuf[2] == 0x52.toByte()
                    && receivedBuf[3] == 0x31.toByte()
                ) {
                    LogUtil.i("sppServerMsgThread： 收到文件发送标识，解出开始接收文件：")
                    val fileTransfer = analysisFile(receivedBuf)
                    fileTransfer?.let {
                        LogUtil.i("sppServerMsgThread: 待接收的文件[路径：$fileStorePath]:${it.fileName},${it.fileSize},${it.md5}")
                    }?: run {
                        LogUtil.e("文件解析出错，请确认文件发送正确！")
                        break
                    }
                    val file = resolveInStorePath(fileTransfer!!.fileName) ?: run {
                        LogUtil.e("文件名不在存储路径内：${fileTransfer.fileName}")
                        break
                    }
                    val out = FileOutputStream(file)
                    var total = 0L
                    // Payload that follows the header in the first chunk is written now, capped at
                    // fileSize. For example, a name length of 10 gives a 40-byte header, and a
                    // 100-byte read with fileSize 20 writes just 20 bytes.
                    val fileInfoLength = 30 + receivedBuf[29].toUByte().toInt()
                    if (readSize>fileInfoLength) {
                        total += minOf((readSize - fileInfoLength).toLong(), fileTransfer.fileSize)
                        out.write(receivedBuf.drop(fileInfoLength).toByteArray(),0,total.toInt())
                    }
                    while (total < fileTransfer.fileSize) {
                        // Each read asks for no more than the bytes still missing, so bytes sent
                        // after the file stay in the stream for the next chunk; with 100 bytes
                        // left and an MTU of 512, at most 100 are read.
                        len = mmInStream.read(buf, 0, minOf(buf.size.toLong(), fileTransfer.fileSize - total).toInt())
                        if (len==-1) {
                            break
                        }
                        out.write(buf, 0, len)
                        total += len
                        if (total == fileTransfer.fileSize) {
                            LogUtil.i("sppServerMsgThread: 文件接收完毕============")
                            break
                        }
                    }
                    out.close()

                    if (Md5Util.getMd5(file) == fileTransfer.md5) {
                        LogUtil.i("sppServerMsgThread: 文件校验成功，接收正确")
                    } else {
                        LogUtil.e(
                            "sppServerMsgThread: 文件校验失败，接收到的文件的MD5码是："
                                    + Md5Util.getMd5(file) + ",文件的MD5码是：" + fileTransfer.md5
                        )
                        // On an MD5 mismatch the written file stays on disk and no message is
                        // posted, and the loop goes on to the next chunk.
                        continue
                    }

                    val msg = Message()
                    msg.what = DeviceSpp.SPP_RECEIVED_FILE
                    msg.obj = fileTransfer
                    msgHandler?.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = DeviceSpp.SPP_SERVER_RECEIVE_DATA
                    msg.obj = receivedBuf.toByteArray()
                    msg.arg1 = readSize
                    msgHandler?.sendMessage(msg)
                }

            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }
        val msgEvent = Message()
        msgEvent.what = DeviceSpp.SPP_SERVER_MSG_THREAD_INTERRUPTED
        msgHandler?.sendMessage(msgEvent)
    }
}
