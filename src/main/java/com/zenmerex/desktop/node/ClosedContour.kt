package com.zenmerex.desktop.node

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.net.Tunnels
import com.zenmerex.app.core.update.UpdateChannel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Takes this computer from a fresh install to a working account: installs
 * the node when it is missing, starts the local server, creates or reuses
 * the account and enables the agents.
 *
 * The node download only runs when there is no usable node, and the stored
 * local secret is reused when one exists.
 */
class ClosedContour(
    private val node: NodeHost,
    private val relay: RelayHost,
    private val secret: SecretSlot,
    private val install: suspend (File) -> NodeHost.Installed,
    private val reconcile: suspend () -> Unit,
    private val signIn: suspend (Credentials) -> Unit,
    private val enableAgents: suspend () -> Unit,
    private val fetch: suspend () -> UpdateChannel.Manifest = { UpdateChannel.fetch() },
    private val download: suspend (UpdateChannel.Entry, File, (Long, Long) -> Unit) -> File =
        { entry, file, progress -> UpdateChannel.download(entry, file, progress = progress) },
    private val login: suspend (String, ByteArray, String?) -> Credentials =
        { url, secret, invite -> AuthService.loginWithSecret(url, secret, invite) },
    private val relayTimeoutMs: Long = 180_000,
) {
    /**
     * Thrown when the server already holds an account and this computer
     * has no secret for it.
     */
    class AlreadySetUp(message: String) : IllegalStateException(message)

    data class Progress(val step: Step, val text: String, val percent: Int? = null)

    data class Result(
        val credentials: Credentials,
        /** Non-null only when this call created the account. */
        val newSecret: ByteArray?,
        val publicUrl: String,
    )

    interface SecretSlot {
        fun read(): ByteArray?
        fun write(data: ByteArray)
    }

    /**
     * The address the server is reachable at, or null while the relay
     * has no configuration.
     */
    fun publicUrl(): String? = relay.config()?.publicUrl

    /**
     * Points this computer's traffic at the local server instead of the
     * public address.
     */
    fun useLocal() {
        relay.config()?.let { Tunnels.useLocal(it.nodeId, it.port) }
    }

    suspend fun setUp(progress: (Progress) -> Unit = {}): Result {
        // An installed node is reused only if the relay can run from it. Otherwise a new build is
        // downloaded.
        var inst = node.installed()?.takeIf(relay::has)
        if (inst == null) {
            progress(Progress(Step.Node, "Проверяю, что скачать"))
            val entry = fetch().nodeWindows
                ?: error("В обновлениях ZenmeRex нет версии для Windows")
            progress(Progress(Step.Node, "Скачиваю сервер и агентов для этого компьютера (${entry.version})", 0))
            val zip = download(entry, File(node.root, "downloads")) { done, total ->
                if (total > 0) {
                    progress(Progress(
                        Step.Node,
                        "Скачиваю сервер и агентов для этого компьютера (${entry.version})",
                        (done * 100 / total).toInt(),
                    ))
                }
            }
            progress(Progress(Step.Node, "Устанавливаю ${entry.version}"))
            inst = install(zip)
            zip.delete()
            // The installed version has to ship the server.
            check(relay.has(inst)) {
                "В этой версии ZenmeRex ${inst.version} ещё нет сервера — нужна новее"
            }
        }

        progress(Progress(Step.Identity, "Создаю адрес этого компьютера"))
        val nodeId = node.nodeId(inst)
        val cfg = relay.configure(nodeId)
        // Traffic is pointed at the local server before it starts, so the health checks and login
        // reach this computer.
        Tunnels.useLocal(cfg.nodeId, cfg.port)

        progress(Progress(Step.Server, "Запускаю сервер на этом компьютере"))
        relay.retry()
        try {
            reconcile()
            val deadline = System.currentTimeMillis() + relayTimeoutMs
            while (!relay.healthy(cfg)) {
                // A reported relay failure ends the wait at once instead of running to the
                // deadline.
                relay.failure()?.let { error(it.message) }
                if (System.currentTimeMillis() > deadline) {
                    // The minutes are rounded down: the default 180000 ms shows as 3.
                    error(
                        "Сервер на этом компьютере не запустился за ${relayTimeoutMs / 60_000} мин — " +
                            "подробности: «Этот компьютер» → «Открыть журнал»",
                    )
                }
                delay(500)
            }
        } catch (e: Exception) {
            // With no account secret and nothing using the relay, drop its
            // configuration and reconcile once more before failing.
            if (e !is CancellationException && secret.read() == null && !relay.inUse()) {
                relay.forget()
                // Failure here is swallowed, so the caller sees the original exception and not a
                // reconcile error.
                runCatching { reconcile() }
            }
            throw e
        }

        progress(Progress(Step.Account, "Создаю аккаунт"))
        val kept = secret.read()
        val creds: Credentials
        val made: Boolean
        if (kept != null) {
            // With a kept secret, a first-invite code means the account is created by this login.
            // Any other answer logs in without an invite, and `made` stays false.
            val invite = (relay.firstInvite(inst) as? RelayHost.FirstInvite.Code)?.code
            creds = login(cfg.publicUrl, kept, invite)
            made = invite != null
        } else {
            when (val firstInvite = relay.firstInvite(inst)) {
                is RelayHost.FirstInvite.AlreadySetUp -> throw AlreadySetUp(
                    "На этом компьютере уже есть аккаунт ZenmeRex — войдите в него ключом восстановления",
                )
                is RelayHost.FirstInvite.Code -> {
                    val fresh = Crypto.randomBytes(32)
                    // The secret is stored before logging in, so if the login fails, the next run
                    // takes the kept-secret branch and retries with the same bytes.
                    secret.write(fresh)
                    creds = login(cfg.publicUrl, fresh, firstInvite.code)
                    made = true
                }
            }
        }

        relay.markAccount()
        signIn(creds)
        progress(Progress(Step.Agents, "Подключаю агентов этого компьютера"))
        enableAgents()
        progress(Progress(Step.Done, "Готово"))

        return Result(
            credentials = creds,
            newSecret = if (made) secret.read() else null,
            publicUrl = cfg.publicUrl,
        )
    }

    companion object {
        /**
         * Whether the contour at [publicUrl] was left unfinished: nothing is
         * setting up, no account was made, nothing uses it, and it is not
         * among the recorded, non-empty [servers].
         */
        fun abandoned(
            publicUrl: String,
            settingUp: Boolean,
            accountMade: Boolean,
            servers: List<String>,
            inUse: Boolean,
        ): Boolean = !settingUp && !accountMade && !inUse && servers.isNotEmpty() && servers.none { it == publicUrl }
    }

    enum class Step { Node, Identity, Server, Account, Agents, Done }
}
