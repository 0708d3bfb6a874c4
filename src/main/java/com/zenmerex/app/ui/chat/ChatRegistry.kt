package com.zenmerex.app.ui.chat

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ForwardedMessage
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.core.voice.SpeechNodeFinder
import com.zenmerex.app.core.voice.SttWords
import com.zenmerex.app.ui.people.PeopleOutbox
import com.zenmerex.app.ui.shell.IncomingShare
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * Владелец живых [ChatController] — по одному на session-id, плюс один
 * под "новый чат", у которого ещё нет id.
 */
class ChatRegistry(
    private val env: ChatEnv,
    private val prefs: AppPrefs,
    private val client: HappierClient,
    private val scope: CoroutineScope,
    private val outbox: OutboxSender? = null,
    private val isCurrentAccount: () -> Boolean = { true },
) {
    private val controllers = HashMap<String, ChatController>()
    private val recipients = HashMap<Any, String>()

    val talks = LiveTalks(client, prefs, scope, env.spoolDir, env.talkKeeper)

    /** Opens the answered call's chat as a talk on the host that shows talks; null while no call waits. */
    val requestOpenChat: (() -> Unit)?
        get() = LiveTalks.answered.value?.let { call ->
            { if (LiveTalks.answered.compareAndSet(call, null)) talks.askChat(forSession(call.sessionId)) }
        }

    /** Общий [AwayDictation], следящий за диктовкой каждого созданного контроллера. */
    val awayDictation = AwayDictation(scope)

    /** Регистрирует диктовку нового контроллера в [awayDictation]. */
    private fun made(c: ChatController): ChatController {
        // The session id is passed as a lambda because a new-chat controller gets its id only
        // later.
        awayDictation.watch(c.dictator) { c.sessionId.value }
        return c
    }

    /** Отдельные [Dictator] по ключу, не привязанные к контроллеру чата. */
    private val dictators = HashMap<String, Dictator>()

    /** Поиск узла распознавания речи, общий для всех [Dictator]. */
    private val speechNodes: SpeechNodeFinder by lazy { SpeechNodeFinder(client) }

    /** Возвращает [Dictator] для [key], создавая его при первом обращении. */
    fun dictation(key: String, words: SttWords, draft: () -> DictationDraft): Dictator = dictators.getOrPut(key) {
        Dictator(env.newRecorder(), prefs, client, scope, draft(), speechNodes, words = words)
    }

    private fun endOtherRecordings(current: Any) {
        // Identity comparison lets current be either a controller or a Dictator; the other list is
        // then stopped completely.
        controllers.values.forEach { if (it !== current && it.dictation.value is Dictation.Recording) it.onBackground() }
        dictators.values.forEach { if (it !== current && it.state.value is Dictation.Recording) it.onBackground() }
    }

    /**
     * Перед началом записи останавливает все остальные записи и забирает микрофон у [talks].
     */
    fun startDictation(d: Dictator, record: (() -> Unit) -> Unit) {
        d.onMicPressed {
            record {
                /**
                 * Other recordings stop only inside record, once recording actually begins. A
                 * refused record leaves them running.
                 */
                endOtherRecordings(d)
                talks.takeMicrophone()
                d.startDictation()
            }
        }
    }

    /** Пока false, входящие шеры не принимаются. */
    private var shareAttached = true
    val shareActive: Boolean
        get() = shareAttached && isCurrentAccount()
    val shareSpool: File get() = env.spoolDir
    val shareScope: CoroutineScope get() = scope
    fun activateShares() { shareAttached = true }
    fun deactivateShares() { shareAttached = false }

    /** The shell shows this registry: shares are taken again. */
    fun resume() = activateShares()

    /** The shell left: shares stop and every chat goes to the background. */
    fun pause() {
        deactivateShares()
        onBackground()
    }

    suspend fun createShareChat(machine: String, path: String): String {
        // Both checks are needed: shares must be attached for the current account, and the lock
        // must not be hiding content.
        if (!shareActive || AppLock.current?.contentHidden() == true) error("Откройте ZenmeRex заново")
        val info = client.machines.value[machine]
        if (info == null || !info.active) error("Компьютер не в сети")

        val c = made(ChatController(env, prefs, client, null, scope, outbox, talks))
        c.setLaunch { it.copy(machineId = machine, directory = path) }
        val sid = c.createShareSession()
        // The share chat gets its session id from createShareSession, so it is stored under that
        // id directly and never under "new".
        controllers[sid] = c
        return sid
    }

    suspend fun sendShare(share: IncomingShare, target: String, text: String): ForwardOutcome {
        val account = Accounts.idOf(client.creds)
        // The share is claimed for the current account before anything else, so a share taken
        // under one account is never sent from another.
        if (!shareActive || !share.claim(account) || AppLock.current?.contentHidden() == true) {
            return ForwardOutcome(false, "Аккаунт изменился или приложение заблокировано", false)
        }
        val session = client.sessions.value[target]
            ?: return ForwardOutcome(false, "Чат недоступен", false)
        val localId = share.deliveryId(account, target)
        if (People.isChat(session)) {
            val queued = PeopleOutbox.of(client).queue.value.any { it.localId == localId }
            if (queued) {
                return ForwardOutcome(true, "Сообщение уже в очереди")
            }
        }
        // Non-People chats can only be queued through outbox. Without it we give up here, before
        // takePreparedCopies consumes the share's files.
        if (!People.isChat(session) && outbox == null) {
            return ForwardOutcome(false, "Не удалось сохранить сообщение в очередь")
        }
        // Deduplication uses localId, which comes from account and target. A repeated send of the
        // same share to the same chat reports the existing queue entry.
        if (outbox?.find(localId) != null) {
            return ForwardOutcome(true, "Сообщение уже в очереди")
        }
        val files = share.takePreparedCopies(account)
        return try {
            if (People.isChat(session)) {
                PeopleOutbox.of(client).send(
                    PeopleOutbox.Outgoing(target, localId, text, drafts = files))
                ForwardOutcome(true, "Сообщение в очереди")
            } else {
                val attachments = files.map {
                    AttachmentRef(it.name, null, it.mimeType, it.sizeBytes, it.file.path)
                }
                val result = forSurface(target).forward(
                    target,
                    ForwardRef(
                        fromSessionId = null,
                        fromTitle = "",
                        items = listOf(
                            ForwardedMessage(
                                author = "",
                                text = "",
                                mine = true,
                                attachments = attachments,
                            ),
                        ),
                    ),
                    text,
                    ForwardOptions(true),
                    localId = localId,
                    queuedFiles = files.map { it.file.path },
                )
                // A failed forward leaves the prepared copies unused, so they are deleted.
                // NonCancellable lets the deletion finish even if the caller was cancelled.
                if (!result.ok) withContext(NonCancellable + Dispatchers.IO) {
                    files.forEach { it.file.delete() }
                }
                result
            }
        } catch (e: Exception) {
            // The same cleanup runs when an exception is thrown. The exception is then rethrown
            // unchanged.
            withContext(NonCancellable + Dispatchers.IO) { files.forEach { it.file.delete() } }
            throw e
        }
    }

    /** Пересылает [ref] в чат [target] через его контроллер. */
    suspend fun forward(target: String, ref: ForwardRef, comment: String, options: ForwardOptions): ForwardOutcome =
        forSurface(target).forward(target, ref, comment, options)

    /** The controller of an assistant's chat, shared with every surface that shows it. */
    fun openAssistantChat(sessionId: String): ChatController = forSurface(sessionId)

    /** Контроллер для [sessionId]; создаётся один раз и дальше переиспользуется. */
    fun forSurface(sessionId: String): ChatController =
        controllers.getOrPut(sessionId) { made(ChatController(env, prefs, client, sessionId, scope, outbox, talks)) }

    /**
     * Запоминает, какой чат показывает [surface]; прежний чат, который больше нигде не показан, покидается.
     */
    fun retainRecipient(surface: Any, sessionId: String) {
        val previous = recipients.put(surface, sessionId)
        // The previous chat is left only when no other surface still shows it.
        if (previous != null && previous != sessionId && previous !in recipients.values) {
            controllers[previous]?.leftChat()
        }
    }

    fun releaseRecipient(surface: Any) {
        val previous = recipients.remove(surface) ?: return
        if (previous !in recipients.values) controllers[previous]?.onBackground()
    }

    val speakerState: StateFlow<Speaker.State>?
        get() = env.speaker?.state

    fun startSurfaceDictation(sessionId: String) {
        val c = forSurface(sessionId)
        endOtherRecordings(c)
        c.onMicPressed(c::startDictation)
    }

    /**
     * Возвращаем [ChatController] на [sessionId], создаём его один раз и
     * переиспользуем для каждого перехода туда/обратно.
     */
    fun forSession(sessionId: String): ChatController {
        val c = forSurface(sessionId)
        leaveOthers(c)
        return c
    }

    private fun leaveOthers(current: ChatController) {
        controllers.values.forEach {
            // A controller still shown on any surface is kept. The "new" controller has a null id,
            // never matches, and so is left when another chat opens.
            if (it !== current && it.sessionId.value !in recipients.values) it.leftChat()
        }
    }

    /**
     * Возвращаем [ChatController] для "новый чат": прежний переиспользуется, пока у него
     * ещё нет session-id, иначе создаётся новый.
     */
    fun newChat(): ChatController {
        val existing = controllers["new"]
        // The "new" controller is reused only while it has no session id. Once it has one, a fresh
        // controller takes the "new" slot.
        if (existing != null && existing.sessionId.value == null) { leaveOthers(existing); return existing }
        val c = made(ChatController(env, prefs, client, null, scope, outbox, talks))
        controllers["new"] = c
        leaveOthers(c)
        return c
    }

    /**
     * Переносит контроллер, получивший session-id, под этот id и освобождает слот "new".
     */
    fun adopt(c: ChatController) {
        val sid = c.sessionId.value ?: return
        controllers[sid] = c
        // "new" is removed only if it still holds c, so a newer blank controller in that slot
        // survives.
        if (controllers["new"] === c) controllers.remove("new")
    }

    /** Переводит все контроллеры и диктовки в фон. */
    fun onBackground() {
        controllers.values.forEach { it.onBackground() }
        dictators.values.forEach { it.onBackground() }
    }

    /** Освобождает все контроллеры и диктовки; шеры больше не принимаются. */
    fun dispose() {
        // Shares are switched off first, so share calls fail while controllers are being disposed.
        shareAttached = false
        controllers.values.forEach { it.dispose() }
        dictators.values.forEach { it.dispose() }
    }
}
