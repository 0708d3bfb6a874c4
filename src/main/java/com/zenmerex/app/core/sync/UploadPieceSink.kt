/*
 * Sends file pieces to a machine upload, one RPC per put, each encrypted with AES-GCM under a
 * fresh key that is sealed for the upload's recipient. A refused chunk throws and stops the
 * transfer.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.transfer.Transfers

/** Приёмник частей загрузки на машину: каждая часть шифруется своим ключом данных,
 *  а ключ запечатывается для получателя загрузки. */
class UploadPieceSink(
    private val up: HappierClient.MachineUpload,
    private val client: HappierClient,
    private val sessionId: String,
) : Transfers.PieceSink {
    override suspend fun position(offset: Long): Long? = null
    override suspend fun put(offset: Long, bytes: ByteArray): Long {
        // Offsets are expected on chunk boundaries, e.g. chunkSize 4096 and offset 8192 give index
        // 2.
        val index = (offset / up.chunkSize).toInt()
        val dataKey = Crypto.randomBytes(32)
        val nonce = Crypto.randomBytes(12)
        // The AAD ties the ciphertext to this upload id and chunk index, so authentication fails
        // if it is decrypted for another chunk.
        val aad = "0:${up.uploadId}:$index".encodeToByteArray()
        val payload = byteArrayOf(0) + Crypto.aesGcmEncrypt(dataKey, bytes, nonce, aad)
        val envelope = Crypto.sealDataKeyEnvelope(dataKey, up.recipient)
        val r = client.sessionRpc(
            sessionId, "daemon.bulkTransfer.upload.chunk",
            jsonOf(
                "uploadId" to up.uploadId,
                "index" to index,
                "payloadBase64" to B64.enc(payload),
                "encryptedDataKeyEnvelopeBase64" to B64.enc(envelope),
            ),
            60_000L,
        )
        // Only a literal true success passes; a missing or false flag throws with the server error
        // or a default message.
        if (r["success"].bool != true) {
            throw HappierClient.MachineUploadRefused(r["error"].str ?: "Ошибка загрузки части файла")
        }
        // The next offset, e.g. 8192 plus 4096 bytes gives 12288.
        return offset + bytes.size
    }
}
