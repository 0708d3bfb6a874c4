package com.zenmerex.desktop.lock

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinNT

/**
 * Checks a password with an interactive logon and makes sure it belongs to
 * the account this process runs as.
 */
internal object Logon {

    /** The password was right, but for a different account than the process's own. */
    const val OTHER_ACCOUNT = -1

    /**
     * ERROR_ACCOUNT_RESTRICTION, from winerror.h.
     *
     * With an empty password this is taken as a match when the named
     * account is the process's own.
     */
    private const val ERROR_ACCOUNT_RESTRICTION = 1327

    /**
     * Returns 0 on a match, OTHER_ACCOUNT for another account's valid password, or the Win32 error
     * from the logon.
     */
    fun check(user: String, domain: String?, password: Memory, passwordChars: Int): Int {
        val token = WinNT.HANDLEByReference()
        // 2 = LOGON32_LOGON_INTERACTIVE, 0 = LOGON32_PROVIDER_DEFAULT.
        if (!advapi.LogonUserW(
                WString(user), domain?.let { WString(it) }, password,
                2, 0, token)) {
            // Read straight after the failed logon, before other calls can change it.
            val err = Kernel32.INSTANCE.GetLastError()
            if (err == ERROR_ACCOUNT_RESTRICTION && passwordChars == 0) {
                // If the name can't be resolved, the original logon error is returned.
                val sid = accountSid(user, domain) ?: return err
                // Comparing SIDs, not names, lets "alice" and "PC\alice" for the same account both
                // match.
                return if (sid == currentSid()) 0 else OTHER_ACCOUNT
            }
            return err
        }
        return try {
            // Only the process's own account counts as a match.
            if (Advapi32Util.getTokenAccount(token.value).sidString == currentSid()) 0
            else OTHER_ACCOUNT
        } finally {
            // The logon token is closed whether the SID lookup succeeds or throws.
            Kernel32.INSTANCE.CloseHandle(token.value)
        }
    }

    private fun accountSid(user: String, domain: String?): String? {
        val name = if (domain.isNullOrEmpty() || domain == ".") user else "$domain\\$user"
        return try {
            Advapi32Util.getAccountByName(null, name).sidString
        } catch (e: Win32Exception) {
            null
        }
    }

    private fun currentSid(): String {
        val token = WinNT.HANDLEByReference()
        Advapi32.INSTANCE.OpenProcessToken(
            Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_QUERY, token)
        return try {
            Advapi32Util.getTokenAccount(token.value).sidString
        } finally {
            Kernel32.INSTANCE.CloseHandle(token.value)
        }
    }

    private interface LogonApi : Library {
        /**
         * The password goes in as a raw pointer to the caller's buffer, not as a String.
         */
        fun LogonUserW(
            user: WString,
            domain: WString?,
            password: Pointer,
            logonType: Int,
            provider: Int,
            token: WinNT.HANDLEByReference,
        ): Boolean
    }

    private val advapi: LogonApi by lazy { Native.load("advapi32", LogonApi::class.java) }
}
