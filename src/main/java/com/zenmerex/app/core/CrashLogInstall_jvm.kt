package com.zenmerex.app.core

import java.io.File

/** Подключает [CrashLog] как дефолтный UncaughtExceptionHandler: пишет файл крэша,
 *  затем передаёт исключение прежнему обработчику. */
fun CrashLog.install(dir: File, version: String, process: String? = null) {
    // The old handler is captured before it is replaced, so the chain keeps its earlier behaviour.
    val prev: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    // A write failure is swallowed so the previous handler still receives the exception.
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
        runCatching { write(dir, version, t.name, e, process = process) }
        prev?.uncaughtException(t, e)
    }
}
