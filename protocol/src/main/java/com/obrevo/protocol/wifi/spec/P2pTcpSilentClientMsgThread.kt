/*
 * Receives a stream of TCP chunks on its own thread and either forwards each chunk to the handler
 * as raw data or, when a chunk opens with the four-byte file marker, switches into file-receive
 * mode. In file mode, analysisFile parses the header and resolveInStorePath picks the target file.
 * The thread then streams exactly fileSize bytes to disk, checks the MD5, and reports the result
 * through the handler. Every exit from the loop ends with a
 * TCP_SILENT_CLIENT_MSG_THREAD_INTERRUPTED message.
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

class P2pTcpSilentClientMsgThread(
        private val fileStorePath: String,
        private val mtuSize: Int,
        private val mInStream: InputStream,
        private val msgHandler: Handler?
) : Thread() {

    // Header: magic(4) | file size(8) | file type(1) | md5(16) | name length(1) | name
    private fun analysisFile(data: List<Byte>): FileTransfer? {
        // The caller only passes chunks of at least 30 bytes, so index 29 exists here; the name
        // length is read unsigned and ranges from 0 to 255.
        val fileNameLength = data[29].toUByte().toInt()
        // The whole name has to fit in this first chunk, because only the first read is parsed as
        // header; for example, a 20-byte name needs at least 50 bytes.
        if (data.size < fileNameLength + 30) {
            LogUtil.e("Error: fileNameLength is $fileNameLength, data size ${data.size} != fileNameLength + 30 ")
            return null
        }
        return FileTransfer().apply {
            fileSize = DataTransformUtil.toLong(data.subList(4, 12))
            fileType = data[12]
            md5 = DataTransformUtil.toHEXString(data.subList(13, 29))
            fileName = DataTransformUtil.toASCIIString(data.subList(30, 30 + fileNameLength))
        }
    }

    /**
     * Returns a File only when the name resolves, after canonicalisation, to a path strictly below
     * the store directory, so a name such as "../x", an absolute path elsewhere or an empty name
     * (which resolves to the directory itself) gives null.
     */
    private fun resolveInStorePath(fileName: String?): File? {
        val base = File(fileStorePath, ".").canonicalFile
        val target = File(fileStorePath, fileName).canonicalFile
        // The separator is appended so that a sibling directory whose name merely starts with the
        // store path's text does not pass the prefix test.
        val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        return if (target.path.startsWith(prefix) && target.path.length > prefix.length) {
            // The returned File is built from the name as given rather than from the canonical
            // path.
            File(fileStorePath, fileName)
        } else {
            null
        }
    }

    override fun run() {
        // The two buffers serve different reads: receivedBuffer holds the chunk being classified,
        // and buf holds file-body reads, so the header chunk stays intact while the body streams
        // in.
        val receivedBuffer = ByteArray(mtuSize)
        val buf = ByteArray(mtuSize)

        // interrupted() also clears the flag; this thread is ended by interrupt() or by the stream
        // closing, which makes read return -1 or throw.
        while (!interrupted()) {
            try {
                val readSize = mInStream.read(receivedBuffer, 0, receivedBuffer.size)
                if (readSize == -1) {
                    break
                }
                val receivedBuf = receivedBuffer.toList().subList(0, readSize)
                LogUtil.i("readSize：is $readSize")
                DataTransformUtil.print(receivedBuf.take(4).toByteArray())

                // Magic bytes marking the start of a file transfer
                if (receivedBuf.size >= 30 && receivedBuf[0] == 0xFD.toByte() && receivedBuf[1] == 0xEE.toByte()
                        && receivedBuf[2] == 0x52.toByte() && receivedBuf[3] == 0x31.toByte()) {
                    LogUtil.i("P2pTcpSilentServerMsgThread： 收到文件发送标识，解出开始接收文件：")
                    val fileTransfer = analysisFile(receivedBuf)
                    if (fileTransfer == null) {
                        LogUtil.e("文件解析出错，请确认文件发送正确！")
                        break
                    } else {
                        LogUtil.i("P2pTcpSilentServerMsgThread: 待接收的文件[路径：$fileStorePath]:${fileTransfer.fileName}," +
                                "${fileTransfer.fileSize},${fileTransfer.md5}")

                        val file = resolveInStorePath(fileTransfer.fileName)
                        if (file == null) {
                            LogUtil.e("文件名无效：${fileTransfer.fileName}")
                            break
                        }
                        val fileOutputStream = FileOutputStream(file)
                        var len: Int = -1
                        var total: Long = 0L
                        // This is the header length: 30 fixed bytes plus the name. With readSize
                        // 100 and a 10-byte name, it is 40, so 60 body bytes arrived with the
                        // header.
                        val fileInfoLength = 30 + receivedBuf[29].toUByte().toInt()
                        if (readSize > fileInfoLength) {
                            // The count is capped at fileSize, so any bytes in the first chunk
                            // that come after the file are dropped rather than written.
                            total += minOf((readSize - fileInfoLength).toLong(), fileTransfer.fileSize)
                            fileOutputStream.write(receivedBuf.drop(fileInfoLength).toByteArray(), 0, total.toInt())
                        }
                        // Each read asks for at most the bytes still missing, so the stream is
                        // never read past the end of this file into whatever follows it.
                        while (total < fileTransfer.fileSize && mInStream.read(buf, 0, minOf(buf.size.toLong(), fileTransfer.fileSize - total).toInt()).also { len = it } != -1) {
                            fileOutputStream.write(buf, 0, len)
                            total += len
                            if (total == fileTransfer.fileSize) {
                                LogUtil.i("P2pTcpSilentServerMsgThread: 文件接收完毕============")
                                break
                            }
                        }
                        fileOutputStream.close()
                        // The digest is compared as a string, so both sides have to use the same
                        // hex letter case for a match.
                        if (Md5Util.getMd5(file) == fileTransfer.md5) {
                            LogUtil.i("P2pTcpSilentServerMsgThread: 文件校验成功，接收正确")
                        } else {
                            LogUtil.e("P2pTcpSilentServerMsgThread: 文件校验失败，接收到的文件的MD5码是：" +
                                    "${Md5Util.getMd5(file)},文件的MD5码是：${fileTransfer.md5}")
                            // On a mismatch, the written file stays on disk and no RECEIVED_FILE
                            // message is sent; the loop then waits for the next chunk.
                            continue
                        }

                        val msg = Message()
                        msg.what = DeviceP2p.TCP_SILENT_RECEIVED_FILE
                        msg.obj = fileTransfer
                        msgHandler?.sendMessage(msg)
                    }
                } else {
                    // Any chunk without the marker is passed on whole, along with its length in
                    // arg1; chunk boundaries follow TCP reads, not message boundaries.
                    val msg = Message()
                    msg.what = DeviceP2p.TCP_SILENT_CLIENT_MSG_THREAD_RECEIVE_DATA
                    msg.obj = receivedBuf.toByteArray()
                    msg.arg1 = readSize
                    msgHandler?.sendMessage(msg)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                break
            }
        }

        val msgEvent = Message()
        msgEvent.what = DeviceP2p.TCP_SILENT_CLIENT_MSG_THREAD_INTERRUPTED
        msgHandler?.sendMessage(msgEvent)
    }
}
