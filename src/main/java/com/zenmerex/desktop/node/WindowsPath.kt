package com.zenmerex.desktop.node

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.util.TreeMap

/**
 * Composes the PATH handed to the daemon on Windows. Three sources are merged:
 *
 *  - machine PATH (HKLM Environment)
 *  - user PATH (HKCU Environment)
 *  - the current process PATH
 *
 * `%VAR%` placeholders in every source are expanded against the environment.
 * Well-known install dirs that exist are appended after the sources, and the
 * runtime dir, when given, comes last. Duplicates are dropped case-insensitively.
 */
object WindowsPath {
    private const val MACHINE_KEY = "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment"
    private const val USER_KEY = "Environment"

    /**
     * @param machine   Machine PATH — raw HKLM value, `%VAR%` placeholders kept.
     * @param user      User PATH — raw HKCU value, `%VAR%` placeholders kept.
     * @param current   The current process PATH; may contain `%VAR%` entries;
     *                  may be null.
     * @param env       Environment used to expand `%VAR%` references and to
     *                  locate the well-known install dirs.
     * @param exists    True when a directory is present on this machine.
     * @param runtimeDir Runtime dir appended last; skipped when null.
     * @return PATH string for the daemon's `PATH` variable.
     */
    fun compose(
        machine: String?,
        user: String?,
        current: String?,
        env: Map<String, String>,
        exists: (String) -> Boolean,
        runtimeDir: String?,
    ): String {
        // Windows variable names ignore case, so %appdata% and APPDATA resolve alike. Keys
        // differing only by case collapse into one.
        val vars = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply { putAll(env) }
        val out = ArrayList<String>()
        val seen = HashSet<String>()
        for (raw in listOf(machine, user, current)) {
            raw?.split(';')?.forEach { addDir(seen, out, expand(it, vars)) }
        }
        knownDirs(vars).filter { exists(it) }.forEach { addDir(seen, out, it) }
        // If runtimeDir already appeared earlier, deduplication keeps it there rather than last.
        runtimeDir?.let { addDir(seen, out, it) }
        return out.joinToString(";")
    }

    /** Expands `%VAR%` references (names matched case-insensitively), leaving unknown variables untouched. */
    fun expand(s: String, vars: Map<String, String>): String =
        Regex("%([^%;]+)%").replace(s) { m ->
            variable(vars, m.groupValues[1]) ?: m.value
        }

    /**
     * Well-known directories where CLI installers (npm, Node, WinGet, scoop,
     * chocolatey, opencode, bun) place their executables; entries whose base
     * variable is not set are skipped.
     */
    fun knownDirs(vars: Map<String, String>): List<String> {
        val profile = variable(vars, "USERPROFILE")
        return listOfNotNull(
            variable(vars, "APPDATA")?.let { "$it\\npm" },
            profile?.let { "$it\\.local\\bin" },
            variable(vars, "ProgramFiles")?.let { "$it\\nodejs" },
            variable(vars, "LOCALAPPDATA")?.let { "$it\\Microsoft\\WinGet\\Links" },
            profile?.let { "$it\\scoop\\shims" },
            variable(vars, "ProgramData")?.let { "$it\\chocolatey\\bin" },
            profile?.let { "$it\\.opencode\\bin" },
            profile?.let { "$it\\.bun\\bin" },
        )
    }

    /**
     * The PATH for the daemon: [compose] over the registry machine and user
     * PATH and the process PATH. Registry variables other than `Path` that are
     * missing from the process environment are added to the environment used
     * for expansion (user scope overrides machine scope), so references such
     * as `%APPDATA%` and `%LOCALAPPDATA%` resolve.
     */
    fun forDaemon(runtimeDir: File?): String {
        val env = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            .apply { putAll(System.getenv()) }
        val machineVars = registryValues(WinReg.HKEY_LOCAL_MACHINE, MACHINE_KEY)
        val userVars = registryValues(WinReg.HKEY_CURRENT_USER, USER_KEY)
        // With `+`, a user value replaces a machine value of the same name.
        for ((name, value) in machineVars + userVars) {
            // Process values win over registry ones. Path is never copied, so env["PATH"] holds
            // only the process value and does not repeat the registry PATHs.
            if (!name.equals("Path", ignoreCase = true) && !env.containsKey(name)) {
                env[name] = value
            }
        }
        // The registry map is case-sensitive, so the value may be stored as Path or PATH.
        val machine = machineVars
            .entries.firstOrNull { it.key.equals("Path", ignoreCase = true) }?.value
        val user = userVars
            .entries.firstOrNull { it.key.equals("Path", ignoreCase = true) }?.value
        return compose(
            machine = machine,
            user = user,
            current = env["PATH"],
            env = env,
            exists = { File(it).isDirectory },
            runtimeDir = runtimeDir?.path,
        )
    }

    /** Raw registry string values under [key] of [root]; empty when unreadable. */
    private fun registryValues(root: WinReg.HKEY, key: String): Map<String, String> =
        try {
            // Non-string values are dropped.
            Advapi32Util.registryGetValues(root, key)
                .mapNotNull { (name, value) -> (value as? String)?.let { name to it } }
                .toMap()
        } catch (e: Throwable) {
            // Any read failure yields no values, so compose still runs on the process PATH.
            emptyMap()
        }

    private fun addDir(seen: HashSet<String>, out: ArrayList<String>, dir: String) {
        // Surrounding quotes and trailing slashes are stripped so that "C:\bin\" and "\"C:\bin\""
        // both become C:\bin and dedupe as one entry.
        val trimmed = dir.trim().trim('"').trimEnd('\\', '/')
        if (trimmed.isEmpty()) return
        // Comparison is case-insensitive and the first occurrence keeps its position, so machine
        // entries beat user entries, which beat process entries.
        if (seen.add(trimmed.lowercase())) out += trimmed
    }

    /**
     * Exact match first. The scan covers callers passing a case-sensitive map to expand or
     * knownDirs.
     */
    private fun variable(vars: Map<String, String>, name: String): String? =
        vars[name] ?: vars.entries.firstOrNull { it.key.equals(name, true) }?.value
}
