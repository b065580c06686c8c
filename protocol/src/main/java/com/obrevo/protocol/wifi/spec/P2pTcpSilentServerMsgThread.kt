/*
 * Runs on its own thread, reading a client's TCP input stream in chunks of up to mtuSize bytes and
 * posting each outcome to msgHandler. A chunk of at least 30 bytes that starts with four fixed
 * marker bytes is a file header: analysisFile parses it, the body is then streamed from the same
 * input stream into a file under fileStorePath, and the MD5 from the header is checked before
 * TCP_SILENT_RECEIVED_FILE is posted. Any other chunk is posted raw as
 * TCP_SILENT_SERVER_MSG_THREAD_RECEIVE_DATA. End of stream, a bad header or any exception stops
 * the loop, and TCP_SILENT_SERVER_MSG_THREAD_INTERRUPTED is then posted.
 */
package com.obrevo.protocol.wifi.spec

import android.os.Handler
import android.os.Message

import com.obrevo.protocol.utils.DataTransformUtil
import com.obrevo.protocol.utils.FileTransfer
import com.obrevo.protocol.utils.LogUtil
import com.obrevo.protocol.utils.Md5Util

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class P2pTcpSilentServerMsgThread(
    private val fileStorePath: String,
    private val mtuSize: Int,
    private val mInStream: InputStream,
    private val msgHandler: Handler?,
) : Thread() {

    /**
     * Header layout read here: bytes 4 to 11 hold the file size, byte 12 the type, bytes 13 to 28
     * the 16-byte MD5 (turned into a hex string), byte 29 the name length, and the ASCII name
     * starts at byte 30.
     */
    private fun analysisFile(data: List<Byte>): FileTransfer? {
        // Reading index 29 relies on the caller having already checked that there are at least 30
        // bytes. The mask gives a name length from 0 to 255.
        val fileNameLength = data[29].toInt() and 0xff
        // The whole name must be in this chunk. For example, a name length of 10 needs at least 40
        // bytes.
        if (data.size < fileNameLength + 30) {
            LogUtil.e("Error: fileNameLength is " + fileNameLength + ", data size " + data.size + " != fileNameLength + 30 ")
            return null
        }
        val fileTransfer = FileTransfer()
        fileTransfer.fileSize = DataTransformUtil.toLong(data.subList(4, 12))
        fileTransfer.fileType = data[12]
        fileTransfer.md5 = DataTransformUtil.toHEXString(data.subList(13, 29))
        fileTransfer.fileName = DataTransformUtil.toASCIIString(data.subList(30, 30 + fileNameLength))
        return fileTransfer
    }

    override fun run() {
        val receivedBuffer = ByteArray(mtuSize)
        val buf = ByteArray(mtuSize)

        LogUtil.i("interrupted():" + isInterrupted)

        // The static interrupted() also clears the flag. The flag is only checked between reads,
        // so a blocked read is not stopped by it.
        while (!interrupted()) {
            try {
                val readSize = mInStream.read(receivedBuffer, 0, receivedBuffer.size)
                // End of stream: the peer has closed the connection
                if (readSize == -1) {
                    break
                }
                // Only the bytes filled by this read are kept, because the reused buffer can hold
                // stale bytes past readSize.
                val receivedBuf = receivedBuffer.toList().subList(0, readSize)

                LogUtil.i("readSize：is $readSize")
                if (receivedBuf.size >= 30 && receivedBuf[0] == 0xFD.toByte() && receivedBuf[1] == 0xEE.toByte() && receivedBuf[2] == 0x52.toByte() && receivedBuf[3] == 0x31.toByte()) {
                    LogUtil.i("P2pTcpSilentServerMsgThread： 收到文件发送标识，解出开始接收文件：")
                    val fileTransfer = analysisFile(receivedBuf)
                    if (fileTransfer == null) {
                        LogUtil.e("文件解析出错，请确认文件发送正确！")
                        // A malformed header ends the whole thread, not just this chunk.
                        break
                    }

                    LogUtil.i("P2pTcpSilentServerMsgThread: 待接收的文件[路径：" + fileStorePath + "]:" + fileTransfer.fileName + ',' + fileTransfer.fileSize + ',' + fileTransfer.md5)

                    // Only the last path component is used, so the file stays inside fileStorePath
                    val file = File(fileStorePath, File(fileTransfer.fileName).name)
                    val fileOutputStream = FileOutputStream(file)
                    var len = -1
                    var total = 0L
                    // Header length. For example, a name length of 10 gives 40 bytes, so file data
                    // starts at index 40 of this chunk.
                    val fileInfoLength = 30 + (receivedBuf[29].toInt() and 0xff)

                    if (readSize > fileInfoLength) {
                        // Bytes after the header in this same read are file data, capped at
                        // fileSize. For example, readSize 1024 with a 40-byte header writes 984
                        // bytes, or fewer for a smaller file.
                        total += minOf((readSize - fileInfoLength).toLong(), fileTransfer.fileSize)
                        fileOutputStream.write(receivedBuf.drop(fileInfoLength).toByteArray(), 0, total.toInt())
                    }
                    // Each read asks for no more than the bytes still missing, so bytes after the
                    // file stay in the stream for the next loop. An early end of stream leaves a
                    // short file, which then fails the MD5 check.
                    while (total < fileTransfer.fileSize && mInStream.read(buf, 0, minOf(buf.size.toLong(), fileTransfer.fileSize - total).toInt()).also { len = it } != -1) {
                        fileOutputStream.write(buf, 0, len)
                        total += len.toLong()
                        if (total == fileTransfer.fileSize) {
                            LogUtil.i("P2pTcpSilentServerMsgThread: 文件接收完毕============")
                            break
                        }
                    }
                    fileOutputStream.close()

                    val currentFileMd5 = Md5Util.getMd5(file)
                    // Plain string equality, so both MD5 strings must use the same hex letter
                    // case.
                    if (currentFileMd5 == fileTransfer.md5) {
                        LogUtil.i("P2pTcpSilentServerMsgThread: 文件校验成功，接收正确")
                    } else {
                        LogUtil.e("P2pTcpSilentServerMsgThread: 文件校验失败，接收到的文件的MD5码是：" + currentFileMd5 + ",文件的MD5码是：" + fileTransfer.md5)
                        // On a mismatch the file stays on disk, no message is posted, and reading
                        // goes on.
                        continue
                    }

                    val msg = Message()
                    msg.what = DeviceP2p.TCP_SILENT_RECEIVED_FILE
                    msg.obj = fileTransfer
                    msgHandler?.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = DeviceP2p.TCP_SILENT_SERVER_MSG_THREAD_RECEIVE_DATA
                    msg.obj = receivedBuf.toByteArray()
                    // arg1 is equal to the length of the array in obj.
                    msg.arg1 = readSize
                    msgHandler?.sendMessage(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                break
            }
        }

        // Sent on every exit from the loop, whether through end of stream, a bad header or an
        // exception.
        val msgEvent = Message()
        msgEvent.what = DeviceP2p.TCP_SILENT_SERVER_MSG_THREAD_INTERRUPTED
        msgHandler?.sendMessage(msgEvent)
    }
}
