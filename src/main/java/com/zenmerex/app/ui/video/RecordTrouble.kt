package com.zenmerex.app.ui.video

/**
 * Отчёт о невключении записи — по нему оверлей говорит по-русски.
 */
enum class RecordTrouble { MicDenied, MicFailed, CameraDenied, CameraMissing }
