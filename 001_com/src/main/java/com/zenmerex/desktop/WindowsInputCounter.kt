package com.zenmerex.desktop

/**
 * The stage and Win32 code carried by a RawInputFailure win over the caller's stage. Other
 * failures report win32=none.
 */
internal fun rawInputDiagnostic(stage: String, failure: Throwable): String {
    val raw = failure as? RawInputFailure
    return "Raw Input stage=${raw?.stage ?: stage} win32=${raw?.code ?: "none"} exception=${failure::class.java.simpleName}"
}
