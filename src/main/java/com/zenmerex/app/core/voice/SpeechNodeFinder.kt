/*
 * Picks the paired machine that handles speech (TTS for the Voice kind, STT for the others) and
 * transcribes audio through the chosen route. Status probes go through MachineStt and MachineTts
 * and are stored per machine with the probe time, so results from earlier probes steer later
 * picks. pick honours an explicit preference, then the chat's machine, then probes every
 * non-revoked machine concurrently and passes the nodes to SpeechNodes.pick. sttRoute turns a pick
 * plus the server config into an SttRoute with a note, and recognise transcribes through that
 * route.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.sync.HappierClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Finds the paired machine able to play or transcribe speech and recognises
 * with the chosen route: a machine, the server STT, or none.
 *
 * Machine STT and TTS status probes are cached per machine for a short time.
 */
class SpeechNodeFinder(private val client: HappierClient) {

    /**
     * Each map holds a machine id mapped to the probe time in milliseconds and the status, and is
     * a concurrent map because pick probes machines from parallel coroutines.
     */
    private val sttStatuses = ConcurrentHashMap<String, Pair<Long, MachineStt.Status>>()
    private val ttsStatuses = ConcurrentHashMap<String, Pair<Long, MachineTts.Status>>()

    private fun cachedSttStatus(machineId: String): MachineStt.Status? {
        val (at, status) = sttStatuses[machineId] ?: return null
        // A Ready or OldNode status is reused for 60 s and Unsupported for 10 minutes, while any
        // other state gets 0, so it is never served and is always probed again; for example, a
        // Ready status probed 30 s ago is returned, one probed 61 s ago is not.
        val ttl = when (status.state) {
            MachineStt.State.Ready, MachineStt.State.OldNode -> 60_000L
            MachineStt.State.Unsupported -> 10 * 60_000L
            else -> 0L
        }
        return if (System.currentTimeMillis() - at < ttl) status else null
    }

    suspend fun sttStatus(machineId: String, fresh: Boolean = false): MachineStt.Status {
        // With fresh set, the cache is skipped, but the new result is still stored.
        if (!fresh) cachedSttStatus(machineId)?.let { return it }
        return MachineStt.status(client, machineId).also {
            sttStatuses[machineId] = System.currentTimeMillis() to it
        }
    }

    suspend fun enableStt(machineId: String): MachineStt.Status =
        MachineStt.enable(client, machineId).also {
            // Storing the status returned by enable lets the next sttStatus call use it without
            // probing.
            sttStatuses[machineId] = System.currentTimeMillis() to it
        }

    /** Drops the cached STT status of a machine. */
    fun forgetStt(machineId: String) {
        sttStatuses.remove(machineId)
    }

    suspend fun ttsStatus(machineId: String, fresh: Boolean = false): MachineTts.Status {
        ttsStatuses[machineId]?.let { (at, status) ->
            val ttl = if (status.state == MachineTts.State.Ready) 60_000L else 15_000L
            if (!fresh && System.currentTimeMillis() - at < ttl) return status
        }
        return MachineTts.status(client, machineId).also {
            ttsStatuses[machineId] = System.currentTimeMillis() to it
        }
    }

    /** Probes of the candidate machines run concurrently. */
    suspend fun pick(
        kind: SpeechNodes.Kind,
        chatMachine: String?,
        fresh: Boolean = false,
    ): SpeechNodes.Pick {
        val preferred = client.speechNode(kind)
        // Revoked machines are excluded both from the preference check and from probing.
        val machines = client.machines.value.values.filter { !it.revoked }
        // A named preference wins only if that machine is active; otherwise every machine is
        // probed and SpeechNodes.pick still receives the preference.
        if (preferred != "auto") {
            machines.firstOrNull { it.id == preferred && it.active }
                ?.let { return SpeechNodes.Pick(it.id) }
        } else if (chatMachine != null && machines.any { it.id == chatMachine && it.active }) {
            // The chat's own machine is tried first; if it is ready, no other
            // machine is probed.
            if (pickAble(kind, fresh, chatMachine) == 2) {
                return SpeechNodes.Pick(chatMachine)
            }
        }
        val nodes = coroutineScope {
            machines.map { machine ->
                async {
                    // Inactive machines are not probed.
                    val able = if (!machine.active) 0 else pickAble(kind, fresh, machine.id)
                    // Accel is read from the TTS cache that pickAble has just filled; for an
                    // inactive machine it is whatever an earlier probe left, or null.
                    val accel =
                        if (kind == SpeechNodes.Kind.Voice) ttsStatuses[machine.id]?.second?.accel else null
                    SpeechNodes.Node(
                        machine.id, machine.host, machine.active,
                        able == 2, accel, able == 1,
                    )
                }
            }.awaitAll()
        }
        return SpeechNodes.pick(kind, preferred, chatMachine, nodes)
    }

    /** 2 — can use speech now; 1 — present, one step short; 0 — no speech. */
    private suspend fun pickAble(kind: SpeechNodes.Kind, fresh: Boolean, id: String): Int = try {
        // If a probe throws, the catch turns that into 0, so one failing machine does not fail the
        // whole pick.
        if (kind == SpeechNodes.Kind.Voice) {
            when (ttsStatus(id, fresh).state) {
                MachineTts.State.Ready -> 2
                MachineTts.State.Off, MachineTts.State.Failed, MachineTts.State.Preparing -> 1
                else -> 0
            }
        } else when (sttStatus(id, fresh).state) {
            MachineStt.State.Ready -> 2
            MachineStt.State.Off, MachineStt.State.Failed,
            MachineStt.State.Downloading -> 1
            else -> 0
        }
    } catch (e: Throwable) { 0 }

    /**
     * The STT route to transcribe with, together with the pick's note.
     */
    suspend fun sttRoute(
        server: SttRoute.Server?,
        chatMachine: String?,
        fresh: Boolean = false,
        words: SttWords = SttWords.dictation,
    ): Pair<SttRoute, String?> {
        val pick = pick(SpeechNodes.Kind.Stt, chatMachine, fresh)
        val machineId = pick.machineId
        if (machineId == null) {
            // With no machine picked, the route is Unavailable carrying the note only when a note
            // exists and no server is configured; otherwise SttRoutes.choose decides from the
            // server alone.
            return (if (pick.note != null && server == null) SttRoute.Unavailable(pick.note)
            else SttRoutes.choose(server, null, null, words)) to pick.note
        }
        // A machine missing from the map gets a fixed fallback host label.
        val host = client.machines.value[machineId]?.host ?: "компьютер"
        // This usually comes from the cache filled by pick, but with fresh set it probes the
        // machine a second time.
        val status = sttStatus(machineId, fresh)
        return SttRoutes.choose(
            server,
            machineId to host,
            status,
            words,
        ) to pick.note
    }

    /**
     * These helpers take the client explicitly and use neither the finder's instance nor its
     * caches.
     */
    companion object {
        /** Transcribes through [route] and strips phantom phrases from the text. */
        suspend fun recognise(
            client: HappierClient,
            route: SttRoute,
            file: File,
            language: String?,
            prompt: String?,
            fallbackModel: String? = null,
            onlyMe: Boolean = false,
        ): String = SpeechPhantoms.strip(
            recogniseRaw(client, route, file, language, prompt, fallbackModel, onlyMe),
            prompt,
        )

        /**
         * This dispatches on the route type; an Unavailable route throws SttException with the
         * route's message, so callers get an error instead of empty text.
         */
        private suspend fun recogniseRaw(
            client: HappierClient,
            route: SttRoute,
            file: File,
            language: String?,
            prompt: String?,
            fallbackModel: String?,
            onlyMe: Boolean,
        ): String = when (route) {
            is SttRoute.Machine ->
                MachineStt.transcribe(client, route.machineId, file, language, prompt, onlyMe)
            is SttRoute.Server -> {
                val server = route.config
                try {
                    SttClient.transcribe(
                        server.baseUrl, server.apiKey, server.model, language, file, prompt,
                    )
                } catch (e: SttException) {
                    // Retry once with the fallback model when the server does
                    // not know the configured one.
                    if (e.message?.contains("unknown model", ignoreCase = true) != true
                        || fallbackModel == null || fallbackModel == server.model
                    ) throw e
                    // For example, if the configured model "a" is unknown and the fallback is "b",
                    // the request is repeated with "b"; if the fallback is null or also "a", the
                    // first error is rethrown.
                    SttClient.transcribe(
                        server.baseUrl, server.apiKey, fallbackModel, language, file, prompt,
                    )
                }
            }
            is SttRoute.Unavailable -> throw SttException(route.message, false)
        }
    }
}
