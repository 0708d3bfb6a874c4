/*
 * Checks that the local Windows user is present before the app unlocks, using Windows Hello when
 * available and falling back to the Windows password otherwise. The caller gets a label from
 * method() and a reason from unavailable(), and confirm() gives the verdict. refresh() and
 * confirm() both store the last Hello availability code in a companion field, so every instance
 * shares it. All native work is dispatched to the single companion thread, and the password
 * fallback runs there too because confirm calls it inside withContext.
 */
package com.zenmerex.desktop.lock

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.lock.UserCheck
import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Window
import java.util.concurrent.Executors
import kotlin.NoWhenBranchMatchedException
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * window supplies the owner of the native dialogs, and a failure to resolve it only leaves them
 * without a parent. hello is a factory that is called again on each refresh and confirm. When
 * windows is false, every operation ends early.
 */
class WindowsUserCheck(
    private val window: () -> Window?,
    private val prompt: PasswordPrompt = CredUiPrompt,
    private val hello: () -> Hello = { WindowsHello },
    private val windows: Boolean = PlatformInfo.isWindows,
) : UserCheck {

    // availability and verify return codes that are compared with the companion constants. A null
    // or a thrown exception from either one is treated as no answer.
    interface Hello {
        fun availability(): Int?
        fun verify(
            hwnd: Pointer?,
            message: String,
            stillWanted: () -> Boolean,
        ): Int?
    }

    // Given carries the password in native Memory together with its character count. password()
    // clears that memory after the logon check, even if the check throws.
    sealed interface Prompted {
        class Given(
            val user: String,
            val domain: String?,
            val password: Memory,
            val passwordChars: Int,
        ) : Prompted
        data class Failed(val code: Int) : Prompted
        data object Cancelled : Prompted
    }

    // authError is 0 on the first ask and ERROR_LOGON_FAILURE on each retry after a rejected
    // password.
    interface PasswordPrompt {

        fun ask(
            hwnd: Pointer?,
            message: String,
            authError: Int,
        ): Prompted
    }

    // The value is backed by the companion's volatile field. null means that availability was
    // never queried or that the query threw.
    private var helloKnown: Int?
        get() = known
        set(value) {
            known = value
        }

    // Picks one of three labels from the cached code: one for VERIFIED, one for null, and one for
    // any other code.
    override fun method(): String? {
        if (!windows) return null
        return when (helloKnown) {
            VERIFIED ->
                "Windows Hello (\u041f\u0418\u041d, \u043e\u0442\u043f\u0435\u0447\u0430\u0442\u043e\u043a \u0438\u043b\u0438 \u043b\u0438\u0446\u043e)"
            else ->
                if (helloKnown == null) "Windows Hello \u0438\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c Windows"
                else "\u043f\u0430\u0440\u043e\u043b\u044c Windows"
        }
    }

    override fun unavailable(): String? = if (windows) {
        null
    } else {
        "\u0411\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u0432 Windows"
    }

    // Runs the query on the native thread. A thrown exception stores null rather than keeping the
    // old value.
    override suspend fun refresh() {
        if (!windows) return
        helloKnown = withContext(comThread) {
            runCatching { hello().availability() }.getOrNull()
        }
    }

    override suspend fun confirm(reason: String): UserCheck.Result {
        unavailable()?.let { return UserCheck.Result.Unavailable(it) }
        // The parent handle is taken before switching threads. A failure yields null and the
        // dialogs open without an owner.
        val parent = window()?.let { w -> runCatching { Native.getComponentPointer(w) }.getOrNull() }
        return withContext(comThread) {
            hello()
                .let { h ->
                    val availability = runCatching { h.availability() }
                        .onFailure { AppLog.w("AppLock", "Windows Hello: no answer", it) }
                        .getOrNull()
                    helloKnown = availability
                    // Any code other than VERIFIED, including null, gives null here, so the elvis
                    // at the end falls through to the password prompt.
                    if (availability != VERIFIED) {
                        AppLog.i("AppLock", "Windows Hello not available ($availability): the Windows password")
                        null
                    } else {
                        // The stillWanted callback always returns true, so this side never
                        // withdraws the request.
                        runCatching { h.verify(parent, reason) { true } }
                            .onFailure { AppLog.w("AppLock", "Windows Hello failed", it) }
                            .getOrNull()
                            .also { AppLog.i("AppLock", "Windows Hello: $it") }
                            ?.let {
                                // A verdict that maps to null falls through to the password
                                // prompt. For example, if verify returns 3 or throws, the user is
                                // then asked for the Windows password.
                                when (it) {
                                    VERIFIED -> UserCheck.Result.Confirmed
                                    CANCELED -> UserCheck.Result.Refused()
                                    DEVICE_BUSY -> UserCheck.Result.Refused(
                                        "Windows Hello \u0437\u0430\u043d\u044f\u0442 \u2014 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437"
                                    )
                                    RETRIES_EXHAUSTED -> UserCheck.Result.Refused(
                                        "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u043f\u043e\u043f\u044b\u0442\u043e\u043a Windows Hello \u2014 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435"
                                    )
                                    else -> null
                                }
                            }
                    }
                }
                ?: password(parent, reason)
        }
    }

    private suspend fun password(parent: Pointer?, reason: String): UserCheck.Result {
        var authError = 0
        // Allows three prompts. For example, wrong, wrong, right confirms on the third pass, and
        // three wrong passwords leave the loop for the final refusal.
        repeat(3) {
            // Returns before showing another prompt if the calling coroutine was cancelled.
            if (!currentCoroutineContext().isActive) return UserCheck.Result.Refused()
            val given = prompt.ask(parent, reason, authError)
            if (given == Prompted.Cancelled) return UserCheck.Result.Refused()
            if (given is Prompted.Failed) {
                AppLog.w("AppLock", "the Windows credential window failed: ${given.code}")
                return UserCheck.Result.Refused(
                    "\u041e\u043a\u043d\u043e Windows \u0434\u043b\u044f \u043f\u0430\u0440\u043e\u043b\u044f \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u043e\u0441\u044c (\u043a\u043e\u0434 ${given.code})"
                )
            }
            // Failed and Cancelled have returned by this point, so this narrows given to Given for
            // the reads below.
            if (given !is Prompted.Given) throw NoWhenBranchMatchedException()
            val code = try {
                Logon.check(given.user, given.domain, given.password, given.passwordChars)
            } finally {
                given.password.clear()
            }
            AppLog.i("AppLock", "Windows password: ${if (code == 0) "confirmed" else "code $code"}")
            when (code) {
                0 -> return UserCheck.Result.Confirmed
                // -1: the credentials belong to another Windows account
                -1 -> return UserCheck.Result.Refused(
                    "Это другая учётная запись Windows — нужна та, под которой открыт ZenmeRex"
                )
                // Only a plain logon failure retries. The code is also passed to the next prompt
                // so it can report the error.
                ERROR_LOGON_FAILURE -> authError = code
                else -> return UserCheck.Result.Refused(
                    "Windows \u043d\u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u043b\u0430 \u043f\u0430\u0440\u043e\u043b\u044c (\u043a\u043e\u0434 $code)"
                )
            }
        }
        return UserCheck.Result.Refused("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c")
    }

    companion object {
        const val VERIFIED = 0
        const val DEVICE_BUSY = 4
        const val RETRIES_EXHAUSTED = 5
        const val CANCELED = 6

        const val ERROR_LOGON_FAILURE = 1326

        const val ERROR_CANCELLED = 1223

        @Volatile
        private var known: Int? = null

        // Windows Hello and credential calls all run on this one daemon thread.
        internal val comThread: ExecutorCoroutineDispatcher =
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "windows-user-check").apply { isDaemon = true }
            }.asCoroutineDispatcher()
    }
}
