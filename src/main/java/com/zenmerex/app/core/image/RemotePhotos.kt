package com.zenmerex.app.core.image

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Fotografias descarregadas do servidor e guardadas no aparelho, com novas tentativas
 * enquanto o servidor não as recusar.
 */
object RemotePhotos {

    /**
     * Directoria onde as fotografias são guardadas. Sem ela nada é guardado nem lido do disco.
     */
    @Volatile var dir: File? = null

    /**
     * A fotografia: a cópia do disco, se existir e não estiver vazia; senão, pedida com [fetch].
     *
     * Um 4xx (fora 408 e 429) é uma recusa e devolve null. Qualquer outro erro leva a uma nova
     * tentativa, sem fim, à espera de [pauses] entre elas (a última pausa repete-se).
     * Só a primeira falha fica registada.
     */
    suspend fun bytes(url: String, fetch: suspend (String) -> ByteArray, pauses: List<Long> = RETRY_PAUSES): ByteArray? {
        val cached = cachedFile(url)
        if (cached != null && cached.isFile) {
            val ondisk = runCatching { cached.readBytes() }.getOrNull()
            // An empty file counts as missing and is fetched again.
            if (ondisk != null && ondisk.isNotEmpty()) return ondisk
        }

        var attempt = 0
        while (true) {
            try {
                val data = fetch(url)
                if (cached != null) runCatching { writeReplacing(file = cached, bytes = data) }
                return data
            } catch (e: CancellationException) {
                // Rethrown first so cancelling the coroutine ends the endless retry loop; the
                // generic Exception catch below would otherwise swallow it.
                throw e
            } catch (e: HttpException) {
                // a recusa de uma fotografia não se resolve a tentar outra vez
                if (e.code in 400..499 && e.code != 408 && e.code != 429) {
                    AppLog.w("RemotePhotos", "a photo was refused: ${e.code}")
                    return null
                }
                if (attempt == 0) AppLog.w("RemotePhotos", "a photo did not load, trying again: ${e.code}")
            } catch (e: Exception) {
                if (attempt == 0) AppLog.w("RemotePhotos", "a photo did not load, trying again: ${e::class.simpleName}")
            }
            // The index is clamped, so once the list runs out the last pause repeats: with the
            // default pauses, attempt 7 waits pauses[4] = 60_000 ms. An empty list fails here.
            delay(pauses[attempt.coerceAtMost(pauses.size - 1)])
            attempt++
        }
    }

    /**
     * A fotografia guardada no disco, ou null se não houver directoria ou não se conseguir obtê-la.
     *
     * [refresh] apaga a cópia existente antes de a descarregar outra vez.
     */
    suspend fun file(
        url: String,
        fetch: suspend (String) -> ByteArray,
        refresh: Boolean = false,
        pauses: List<Long> = RETRY_PAUSES,
    ): File? {
        val cached = cachedFile(url) ?: return null
        // Deleted first so that bytes finds no copy on disk and fetches again.
        if (refresh) cached.delete()
        val data = bytes(url, fetch, pauses) ?: return null
        // The file is written only if bytes left none, for example because its own write failed.
        if (!cached.isFile) runCatching { writeReplacing(file = cached, bytes = data) }
        return cached.takeIf { it.isFile }
    }

    // o nome do ficheiro é o SHA-256 do URL, em hexadecimal
    private fun cachedFile(url: String): File? {
        val dir = dir ?: return null
        val name = Crypto.sha256(url.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir, name)
    }

    val RETRY_PAUSES = listOf<Long>(2_000, 5_000, 15_000, 30_000, 60_000)
}
