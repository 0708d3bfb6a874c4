package com.zenmerex.app.ui.people

import java.io.File

/** People 的录音。 */
interface PeopleRecorder {
    /** 当前是否在录。 */
    val recording: Boolean

    /** 开始录音。 */
    fun start()

    /** 持麦克风执行 [begin]。 */
    fun withMicrophone(begin: () -> Unit)

    /** 当前麦克风电平。 */
    fun level(): Float

    /** 已录时长（ms）。 */
    fun elapsedMs(): Long

    /** 停止录音并返回录好的文件；null = 没录成。 */
    fun stop(): File?

    /** 取消录音。 */
    fun cancel()
}
