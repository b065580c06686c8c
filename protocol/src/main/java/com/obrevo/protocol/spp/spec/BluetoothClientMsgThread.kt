/*
 * Reader thread for an SPP client stream. It turns each read into either a received file or a raw
 * data message for msgHandler. A read that starts with the four-byte file marker and holds at
 * least 30 bytes is parsed as a file header. The file body is then streamed into fileStorePath,
 * and an SPP_RECEIVED_FILE message is posted only if the MD5 matches. Any other read is posted as
 * SPP_CLIENT_RECEIVE_DATA. The loop ends on end of stream, IOException, interrupt, a bad header or
 * a rejected file name, and then always posts SPP_CLIENT_MSG_THREAD_INTERRUPTED.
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

class BluetoothClientMsgThread(
        private val fileStorePath: String,
        private val mtuSize: Int, private val mmInStream: InputStream, private val msgHandler: Handler?) : Thread() {

    /**
     * Header layout: bytes 4–11 are the file size, byte 12 is the type, bytes 13–28 are the MD5,
     * byte 29 is the name length, and the name starts at byte 30. Callers must pass at least 30
     * bytes so index 29 exists.
     */
    private fun analysisFile(data: List<Byte>): FileTransfer? {
        val fileTransfer: FileTransfer
        // The byte is masked to unsigned, so the name length is 0–255. For example, a length of 8
        // requires at least 38 bytes.
        val fileNameLength: Int = data[29].toInt() and 0xFF
        if (data.size < fileNameLength + 30) {
            LogUtil.e("Error: fileNameLength is $fileNameLength, data size ${data.size} != fileNameLength + 30 ")
            return null
        }
        fileTransfer = FileTransfer()
        fileTransfer.fileSize = DataTransformUtil.toLong(data.subList(4, 12))
        fileTransfer.fileType = data[12]
        fileTransfer.md5 = DataTransformUtil.toHEXString(data.subList(13, 29))
        fileTransfer.fileName = DataTransformUtil.toASCIIString(data.subList(30, 30 + fileNameLength))
        return fileTransfer
    }

    /**
     * The check walks up the ancestors of target. Only strict descendants count, so a target equal
     * to baseDir returns false.
     */
    private fun isInsideDir(baseDir: File, target: File): Boolean {
        var parent = target.parentFile
        while (parent != null) {
            if (parent == baseDir) return true
            parent = parent.parentFile
        }
        return false
    }

    override fun run() {
        var receivedBuffer = ByteArray(mtuSize)
        val buf = ByteArray(mtuSize)
        while (!interrupted()) {
            try {
                // Each read is handled as one packet, and the file marker is looked for only at
                // the start of a read.
                val readSize = mmInStream.read(receivedBuffer, 0, receivedBuffer.size)
                if (readSize == -1) {
                    break
                }
                val receivedBuf = receivedBuffer.toList().subList(0,readSize)
                LogUtil.i("readSize：is " + readSize)
                DataTransformUtil.print(receivedBuf.take(4).toByteArray())
                //文件传输：
                val length = receivedBuf.size
                //检查文件头标识 FD EE 52 31
                if (length >= 30 && receivedBuf[0] == 0xFD.toByte()
                        && receivedBuf[1] == 0xEE.toByte()
                        && receivedBuf[2] == 0x52.toByte()
                        && receivedBuf[3] == 0x31.toByte()) {
                    LogUtil.i("sppClientMsgThread： 收到文件发送标识，解出开始接收文件：")
                    val fileTransfer: FileTransfer? = analysisFile(receivedBuf)
                    if (fileTransfer == null) {
                        LogUtil.e("文件解析出错，请确认文件发送正确！")
                        break
                    }
                    LogUtil.i("sppClientMsgThread: 待接收的文件[路径：" + fileStorePath + "]:" + fileTransfer.fileName + ',' + fileTransfer.fileSize + ',' + fileTransfer.md5)
                    val file = File(fileStorePath, fileTransfer.fileName)
                    // Both sides are canonical, so ".." segments and symbolic links are resolved
                    // before the containment check. A name like "../x" is rejected.
                    val storeDir = File(fileStorePath, ".").canonicalFile
                    if (!isInsideDir(storeDir, file.canonicalFile)) {
                        LogUtil.e("文件名不合法：" + fileTransfer.fileName)
                        break
                    }
                    // FileOutputStream truncates any existing file with the same name.
                    val fileOutputStream = FileOutputStream(file)
                    var len = -1

                    //初始化已接收大小
                    var total: Long = 0

                    //提取首包剩余数据
                    val fileNameLength: Int = receivedBuf[29].toInt() and 0xFF
                    // File data in the first packet starts right after the name. With a name
                    // length of 8 the offset is 38, so a 100-byte read carries 62 file bytes.
                    val offset = 30 + fileNameLength
                    if (readSize > offset) {
                        // The count is capped at fileSize. For example, a 20-byte file in that
                        // same packet writes only 20 bytes.
                        total += minOf((readSize - offset).toLong(), fileTransfer.fileSize)
                        fileOutputStream.write(receivedBuf.drop(offset).toByteArray(), 0, total.toInt())
                    }
                    // Each read asks for at most the bytes still missing, so bytes after the file
                    // are not consumed. With a 512-byte buffer and 100 bytes left, the request is
                    // for 100. End of stream also ends the loop, leaving a short file.
                    while (total < fileTransfer.fileSize && mmInStream.read(buf, 0, minOf(buf.size.toLong(), fileTransfer.fileSize - total).toInt()).also { len = it } != -1) {
                        fileOutputStream.write(buf, 0, len)
                        total += len.toLong()
                        if (total == fileTransfer.fileSize) {
                            LogUtil.i("sppClientMsgThread: 文件接收完毕============")
                            break
                        }
                    }
                    fileOutputStream.close()
                    if (Md5Util.getMd5(file) == fileTransfer.md5) {
                        LogUtil.i("sppClientMsgThread: 文件校验成功，接收正确")
                    } else {
                        LogUtil.e("sppClientMsgThread: 文件校验失败，接收到的文件的MD5码是：" + Md5Util.getMd5(file)
                                + ",文件的MD5码是：" + fileTransfer.md5)
                        // On an MD5 mismatch no message is posted, the written file stays on disk,
                        // and reading resumes with the next packet.
                        continue
                    }
                    val msg = Message()
                    // 文件接收完成
                    msg.what = DeviceSpp.SPP_RECEIVED_FILE
                    msg.obj = fileTransfer
                    msgHandler?.sendMessage(msg)
                } else {
                    val msg = Message()
                    // 收到普通数据
                    msg.what = DeviceSpp.SPP_CLIENT_RECEIVE_DATA
                    msg.obj = receivedBuf.toByteArray()
                    // arg1 repeats the payload length, which equals the size of obj.
                    msg.arg1 = readSize
                    msgHandler?.sendMessage(msg)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }
        // This runs after every exit from the loop, including each break.
        val msgEvent = Message()
        // 读线程结束
        msgEvent.what = DeviceSpp.SPP_CLIENT_MSG_THREAD_INTERRUPTED
        msgHandler?.sendMessage(msgEvent)
    }

}
