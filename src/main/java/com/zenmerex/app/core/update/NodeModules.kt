/*
 * Reads and drives the modules on a remote computer through the `zenmerex.modules.*` RPC methods,
 * and turns the replies into display text. The status, install and cancel calls all go through
 * call, which skips inactive machines, sends the RPC and hands the JSON reply to parse. parse
 * produces a Status whose Ok case holds a list of Module records, and their derived flags decide
 * which actions apply. remove bypasses this path and throws instead of returning a Status. The
 * remaining helpers are stateless formatters for sizes, progress, sources, platforms and version
 * strings.
 */
package com.zenmerex.app.core.update

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.FailureCauses
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import kotlinx.serialization.json.JsonElement
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Модули на компьютере: состояние, установка, отмена и удаление через `zenmerex.modules.*`.
 */
object NodeModules {

    /** Номер версии конверта `zenmerex.modules.*`. */
    const val API: Int = 1

    /** Результат запроса к узлу. */
    sealed interface Status {
        /**
         * A successful reply, which also covers one that carries no `ok` field at all;
         * channelError and nodeVersion stay null when the node omits them.
         */
        data class Ok(
            val nodeVersion: String?,
            val channelError: String?,
            val modules: List<Module>,
            val contextRefreshTokens: Long? = null,
        ) : Status
        /** Узел не знает методов модулей. */
        data object OldNode : Status
        /**
         * The machine is inactive, or the call threw; error is null when the inactive check
         * short-circuited before any RPC.
         */
        data class Offline(val error: String? = null) : Status
        /** Узел ответил отказом. */
        data class Failed(val error: String) : Status
    }

    /**
     * One module as parse builds it from a reply; every field is read once there, and the getters
     * below derive from these fields only.
     */
    data class Module(
        val id: String,
        val title: String,
        val supported: Boolean,

        // ── Установлено ──────────────────────────────────────────────────────────────────────
        val installedVersion: String?,
        val installedParts: List<Part>,
        val bytesOnDisk: Long,

        // ── Канал ────────────────────────────────────────────────────────────────────────────
        val availableVersion: String?,
        val notes: String?,
        val downloadBytes: Long,
        val updateAvailable: Boolean,
        val compatible: Boolean,
        val minApp: String?,
        /** Требует ли доступная версия GPU. */
        val needsGpu: Boolean,

        // ── Обработка ────────────────────────────────────────────────────────────────────────
        val state: State,
        val done: Long,
        val total: Long,
        val errorCode: String?,
        val error: String?,

        /** Свободное место на диске узла. */
        val freeBytes: Long?,

        /** Сколько места нужно (из ошибки). */
        val needBytes: Long? = null,
        /** Сколько места свободно (из ошибки). */
        val roomFreeBytes: Long? = null,
        /** Стоит ли повторить попытку. */
        val retryable: Boolean = false,
    ) {
        /**
         * A module counts as installed with either a version or at least one part, so a parts-only
         * install with no version still qualifies.
         */
        val installed: Boolean get() = installedVersion != null || installedParts.isNotEmpty()
        val inChannel: Boolean get() = availableVersion != null

        /**
         * Idle and Failed both allow the action; only an active download or check blocks it.
         */
        val canInstall: Boolean get() =
            supported && compatible && inChannel && !installed &&
                state != State.Downloading && state != State.Checking
        val canUpdate: Boolean get() =
            supported && compatible && installed && updateAvailable &&
                state != State.Downloading && state != State.Checking

        /**
         * Requires bytes on disk, so a module reported as installed but occupying zero bytes
         * cannot be removed.
         */
        val canRemove: Boolean get() =
            installed && bytesOnDisk > 0 &&
                state != State.Downloading && state != State.Checking

        /** Не хватает ли свободного места для скачивания. */
        val short: Boolean get() =
            freeBytes != null && downloadBytes > 0 && freeBytes < downloadBytes

        /** Текст ошибки для пользователя; без известной причины — сообщение узла как есть. */
        val failure: String?
            get() {
                // With an unrecognised or absent code, the node's raw message is returned
                // unchanged, and that may be null.
                val cause = FailureCauses.of(errorCode) ?: return error
                // Extra room detail is built only for a full disk: exact numbers when the node
                // sent both, otherwise the text after the prefix of the message.
                val room =
                    if (cause != FailureCauses.Cause.DiskFull) null
                    else when {
                        needBytes != null && roomFreeBytes != null ->
                            "нужно ${size(needBytes)}, свободно ${size(roomFreeBytes)}"
                        // Без чисел берём хвост сообщения «мало места: …».
                        else -> error?.takeIf { it.startsWith("мало места: ") }?.removePrefix("мало места: ")
                    }
                // The action hint depends on the cause: a missing file suggests the update button,
                // and every other cause suggests downloading again.
                return FailureCauses.text(
                    cause,
                    "модуля «$title»",
                    if (cause == FailureCauses.Cause.FileMissing) "нажмите «Обновить»"
                    else "скачайте снова",
                    "обновлений",
                    room,
                )
            }
    }

    /**
     * A single installed piece of a module; accelOf inspects kind and id, and installedLine
     * inspects source.
     */
    data class Part(
        val id: String,
        val kind: String,
        val version: String,
        val size: Long,
        val source: String?,
    )

    enum class State {
        Idle,
        Downloading,
        Checking,
        Failed,
    }

    /**
     * An element without an id yields null and is dropped by mapNotNull; the other fields default
     * to kind "model", an empty version and size 0.
     */
    private fun part(e: JsonElement?): Part? {
        val id = getStr(get(e, "id")) ?: return null
        return Part(
            id,
            getStr(get(e, "kind")) ?: "model",
            getStr(get(e, "version")) ?: "",
            getLong(get(e, "size")) ?: 0,
            getStr(get(e, "source")),
        )
    }

    fun parse(r: JsonElement?): Status {
        // Only an explicit false counts as failure; a missing flag falls through to normal
        // parsing.
        if (getBool(get(r, "ok")) == false) {
            return Status.Failed(
                getStr(get(r, "error")) ?: getStr(get(r, "errorCode")) ?: "ошибка на компьютере"
            )
        }

        // Modules without an id are skipped, so the list can be shorter than the reply's array.
        val modules = getArr(get(r, "modules")).orEmpty().mapNotNull { m ->
            val id = getStr(get(m, "id")) ?: return@mapNotNull null
            // Defaults are chosen to be permissive: supported and compatible default to true,
            // updateAvailable defaults to false, and an unknown state string becomes Idle.
            // needsGpu is true for any string under available.requires.gpu.
            Module(
                id = id,
                title = getStr(get(m, "title")) ?: id,
                supported = getBool(get(m, "supported")) ?: true,

                installedVersion = getStr(get(get(m, "installed"), "version")),
                installedParts = getArr(get(get(m, "installed"), "parts")).orEmpty().mapNotNull { part(it) },
                bytesOnDisk = getLong(get(get(m, "installed"), "bytesOnDisk")) ?: 0,

                availableVersion = getStr(get(get(m, "available"), "version")),
                notes = getStr(get(get(m, "available"), "notes")),
                downloadBytes = getLong(get(get(m, "available"), "downloadBytes")) ?: 0,
                updateAvailable = getBool(get(m, "updateAvailable")) ?: false,
                compatible = getBool(get(m, "compatible")) ?: true,
                minApp = getStr(get(m, "minApp")),
                needsGpu = getStr(get(get(get(m, "available"), "requires"), "gpu")) != null,

                state = when (getStr(get(m, "state"))) {
                    "downloading" -> State.Downloading
                    "checking" -> State.Checking
                    "failed" -> State.Failed
                    else -> State.Idle
                },
                done = getLong(get(get(m, "progress"), "done")) ?: 0,
                total = getLong(get(get(m, "progress"), "total")) ?: 0,
                errorCode = getStr(get(get(m, "error"), "code")),
                error = getStr(get(get(m, "error"), "message")),

                freeBytes = getLong(get(m, "freeBytes")),
                needBytes = getLong(get(get(m, "error"), "needBytes")),
                roomFreeBytes = getLong(get(get(m, "error"), "freeBytes")),
                retryable = getBool(get(get(m, "error"), "retryable"))
                    // Без флага повторять стоит только при недоступной сети.
                    ?: (getStr(get(get(m, "error"), "code")) == "network-unreachable"),
            )
        }

        return Status.Ok(
            nodeVersion = getStr(get(get(r, "node"), "versionId")),
            channelError = getStr(get(get(r, "channel"), "error")),
            modules = modules,
            contextRefreshTokens = getLong(get(get(r, "node"), "contextRefreshTokens")),
        )
    }

    /**
     * Only status changes the 30 s default timeout, raising it to 45 s.
     */
    private suspend fun call(
        client: HappierClient,
        machineId: String,
        method: String,
        params: JsonElement,
        timeoutMs: Long = 30_000,
    ): Status {
        // Неактивный компьютер не опрашиваем.
        client.machines.value[machineId]?.let { if (!it.active) return Status.Offline() }
        return try {
            parse(client.machineRpc(machineId, method, params, timeoutMs))
        } catch (e: RpcException) {
            // RpcException is handled before the generic catch, so a method unknown to the node
            // maps to OldNode rather than Offline.
            if (MachineRetry.lacks(e)) Status.OldNode else Status.Offline(e.message)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates; without this the generic catch
            // below would turn it into Offline.
            throw e
        } catch (e: Exception) {
            Status.Offline(e.message)
        }
    }

    suspend fun status(client: HappierClient, machineId: String, refresh: Boolean = false): Status =
        call(client, machineId, "zenmerex.modules.status", jsonOf("refresh" to refresh), 45_000L)

    suspend fun install(
        client: HappierClient,
        machineId: String,
        module: String,
    ): Status = call(client, machineId, "zenmerex.modules.install", jsonOf("module" to module))

    suspend fun cancel(client: HappierClient, machineId: String, module: String): Status =
        call(client, machineId, "zenmerex.modules.cancel", jsonOf("module" to module))

    /** Удаляет модуль и возвращает число освобождённых байт. */
    suspend fun remove(client: HappierClient, machineId: String, module: String): Long {
        // Unlike call, this skips the active-machine check, and any RPC exception reaches the
        // caller directly.
        val r = client.machineRpc(machineId, "zenmerex.modules.remove", jsonOf("module" to module), 30_000L)
        // Here success needs an explicit true, which is stricter than parse, where only an
        // explicit false fails.
        if (getBool(get(r, "ok")) != true) {
            throw IllegalStateException(getStr(get(r, "error")) ?: "компьютер не удалил программу")
        }
        return getLong(get(r, "freedBytes")) ?: 0
    }

    /** Причина недоступности на платформе; null — доступно или платформа неизвестна. */
    fun unavailableOn(platform: String?): String? = when (platform) {
        "darwin" -> "Недоступно на macOS"
        "linux" -> "Недоступно на Linux"
        "win32", "windows" -> null
        else -> if (platform == null) null else "Недоступно на этом компьютере"
    }

    /** Ускорение установленного движка tts по его частям. */
    fun accelOf(mod: Module): String? {
        if (mod.id != "tts") return null
        // A part counts as an engine by kind or by id prefix; if any engine id contains "cuda" the
        // result is CUDA, otherwise any engine at all gives Vulkan.
        val engines = mod.installedParts.filter { it.kind == "engine" || it.id.startsWith("engine") }
        return when {
            engines.any { it.id.contains("cuda", ignoreCase = true) } -> "CUDA"
            engines.isNotEmpty() -> "Vulkan"
            else -> null
        }
    }

    /**
     * Example: version 1.0, CUDA engine, 1500000000 bytes and a Hugging Face source give
     * "Установлено: 1.0 · CUDA · 1,4 ГБ · Hugging Face". Duplicate and unknown sources are
     * dropped.
     */
    fun installedLine(mod: Module): String {
        val source = mod.installedParts.mapNotNull { sourceTitle(it.source) }.distinct()
        return buildString {
            append("Установлено: ")
            append(mod.installedVersion ?: "модели")
            accelOf(mod)?.let { append(" · $it") }
            if (mod.bytesOnDisk > 0) append(" · ${size(mod.bytesOnDisk)}")
            if (source.isNotEmpty()) append(" · ${source.joinToString(", ")}")
        }
    }

    /**
     * Integer percent, e.g. done 250 of total 1000 gives 25. coerceIn keeps it within 0..100 when
     * done exceeds total, and a zero total yields null, which also avoids division by zero.
     */
    fun progressLine(mod: Module): String? =
        if (mod.total > 0) "${(mod.done * 100 / mod.total).coerceIn(0, 100)} % · ${size(mod.done)} из ${size(mod.total)}"
        else null

    /**
     * Binary units with the Russian locale's decimal comma: 1500000000 bytes gives "1,4 ГБ". Below
     * 1 MiB the value rounds up to whole KB, so 1 byte shows as 1 КБ and 0 as 0 КБ.
     */
    fun size(bytes: Long): String {
        return when {
            bytes >= 1_073_741_824 -> "%.1f ГБ".format(Locale.forLanguageTag("ru"), bytes / 1.073741824E9)
            bytes >= 1_048_576 -> "%.1f МБ".format(Locale.forLanguageTag("ru"), bytes / 1.048576E6)
            else -> "${(bytes + 1023) / 1024} КБ"
        }
    }

    fun sourceTitle(source: String?): String? =
        when (source) {
            // Returning null here lets installedLine's mapNotNull drop the entry; unrecognised
            // sources pass through as their raw string.
            null, "unknown" -> null
            "mirror" -> "наше зеркало"
            "node" -> "в составе ZenmeRex"
            "huggingface" -> "Hugging Face"
            else -> source
        }

    /** Новее ли available, чем installed, в формате `X.Y.Z-wN`. */
    fun nodeNewer(installed: String?, available: String?): Boolean {
        // Both strings must match fully, or the answer is false. The four numbers are compared in
        // order as integers, so "1.2.3-w10" is newer than "1.2.3-w9", and equal versions give
        // false.
        val re = Regex("""^(\d+)\.(\d+)\.(\d+)-w(\d+)$""")
        val a = re.matchEntire(installed ?: return false)?.groupValues?.drop(1)?.map { p -> p.toInt() } ?: return false
        val b = re.matchEntire(available ?: return false)?.groupValues?.drop(1)?.map { p -> p.toInt() } ?: return false
        for (i in a.indices) if (a[i] != b[i]) return b[i] > a[i]
        return false
    }
}
