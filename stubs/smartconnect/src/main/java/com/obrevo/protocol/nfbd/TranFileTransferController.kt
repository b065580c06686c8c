/*
 * Stand-in for the message types of the phone's Smart Connect service, which the phone's system
 * supplies. Not the real service: see README.
 */
package com.obrevo.protocol.nfbd

class TranFileTransferController {

    /**
     * An event of the service: trannDir says what happened, dataPort carries its detail
     */
    class MessageInfo(val trannDir: Int, val dataPort: Int)

    /**
     * What a connect to a device sends with its request
     */
    class SendFileInfo(
        val address: String,
        val description: String,
        val fileCount: Int,
        val totalSize: Int,
        val shareType: String,
        val port: Int
    )
}
