package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.AudioRecorder
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.core.voice.TalkAudio
import com.zenmerex.app.ui.files.RemoteFiles

import java.io.File

/** Окружение экрана чата: куда писать спул вложений, как создавать рекордер и получать удалённые файлы. */
class ChatEnv(
    val spoolDir: java.io.File,
    /** Создаёт рекордер на момент записи. */
    val newRecorder: () -> AudioRecorder,
    /** Даёт файловый движок. */
    val remoteFiles: () -> RemoteFiles?,
    /** Проигрыватель речи; null — его нет. */
    val speaker: Speaker? = null,
    /** Создаёт звук разговорного режима; null — его нет. */
    val talkAudio: (() -> TalkAudio)? = null,
    /** Держатель разговора; null — его нет. */
    val talkKeeper: TalkKeeper? = null,
)
