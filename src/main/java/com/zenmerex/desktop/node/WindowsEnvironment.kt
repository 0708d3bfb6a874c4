package com.zenmerex.desktop.node

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.util.TreeMap

/**
 * The environment for processes spawned by the daemon on Windows: the inherited process
 * environment overlaid with the machine and user registry variables (machine first, then user,
 * `%VAR%`s expanded), and the WinINET system proxy when no proxy variable is set.
 *
 * [compose] is the pure merge; [forDaemon] reads the live registry and feeds it.
 */
internal object WindowsEnvironment {
    private const val MACHINE_KEY =
        "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment"
    private const val USER_KEY = "Environment"
    private const val INTERNET_KEY =
        "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"

    /**
     * Credential, endpoint, proxy and certificate variables that come only from the registry:
     * when neither the machine nor the user layer defines one, the inherited process value is
     * removed.
     */
    val FROM_REGISTRY = listOf(
        "ANTHROPIC_API_KEY",
        "ANTHROPIC_AUTH_TOKEN",
        "CLAUDE_CODE_OAUTH_TOKEN",
        "OPENAI_API_KEY",
        "CODEX_API_KEY",
        "GEMINI_API_KEY",
        "GOOGLE_API_KEY",
        "DASHSCOPE_API_KEY",
        "ANTHROPIC_BASE_URL",
        "OPENAI_BASE_URL",
        "CLAUDE_CONFIG_DIR",
        "CODEX_HOME",
        "HTTP_PROXY",
        "HTTPS_PROXY",
        "ALL_PROXY",
        "NO_PROXY",
        "NODE_EXTRA_CA_CERTS",
        "SSL_CERT_FILE",
        "SSL_CERT_DIR",
    )

    data class SystemProxy(val enabled: Boolean, val server: String?, val bypass: String?)

    fun proxyUrl(server: String?): String? {
        val raw = server?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // `ProxyServer` may hold per-protocol entries (`http=host:port;https=host:port`); the
        // https entry is preferred, then http. An address without a scheme gets `http://`.
        val address = if ('=' in raw) {
            val map = raw.split(';').mapNotNull {
                // Entries without `=` are skipped.
                val (scheme, host) = it.split('=', limit = 2)
                    .takeIf { p -> p.size == 2 }
                    ?: return@mapNotNull null
                scheme.trim().lowercase() to host.trim()
            }.toMap()
            // With per-protocol entries but neither https nor http (e.g. `ftp=h:21`), no system
            // proxy is used.
            map["https"] ?: map["http"] ?: return null
        } else raw
        return address.takeIf { it.contains("://") } ?: "http://$address"
    }

    /** `<local>` becomes the loopback names; a leading `*` is dropped from other entries. */
    fun bypassHosts(bypass: String?): List<String> =
        (bypass ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }.flatMap { entry ->
            if (entry.equals("<local>", ignoreCase = true)) listOf("localhost", "127.0.0.1", "::1")
            else listOf(entry.removePrefix("*"))
        }

    /** Pure merge of the inherited environment, the registry layers and the system proxy. */
    fun compose(
        current: Map<String, String>,
        machine: Map<String, String>,
        user: Map<String, String>,
        proxy: SystemProxy?,
        relayHosts: List<String>,
    ): TreeMap<String, String> {
        // Windows variable names are case-insensitive, so this ordering makes `Path` and `PATH`
        // the same key. Later registry values replace inherited ones whatever their case.
        val env = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply { putAll(current) }
        // `%VAR%` lookup: the inherited environment overlaid with the unexpanded machine and then
        // user values, Path excluded.
        val withoutPath = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        withoutPath.putAll(current)
        (machine + user).forEach { (name, value) ->
            if (!name.equals("Path", ignoreCase = true)) withoutPath[name] = value
        }
        // User values override machine values.
        listOf(machine, user).forEach { layer ->
            layer.forEach { (name, value) ->
                if (!name.equals("Path", ignoreCase = true)) {
                    // The lookup map holds user values over machine ones. A machine value naming a
                    // variable that the user layer also defines therefore expands to the user
                    // value.
                    env[name] = WindowsPath.expand(value, withoutPath)
                }
            }
        }
        // Managed keys absent from both registry layers are dropped from the inherited values.
        val registryKeys = (machine.keys + user.keys).map { it.uppercase() }.toSet()
        // `FROM_REGISTRY` names are uppercase, so registry names are uppercased before comparing.
        // Removal from `env` also matches any case.
        FROM_REGISTRY.filterNot { it in registryKeys }.forEach(env::remove)
        // The enabled system proxy is used only when no proxy variable is set already.
        val hasProxy = listOf("HTTPS_PROXY", "HTTP_PROXY", "ALL_PROXY").any { !env[it].isNullOrBlank() }
        val proxyUrl = proxy?.takeIf { it.enabled }?.server?.let(::proxyUrl)
        // The system bypass list is added only when the system proxy is actually applied.
        val proxyBypass = if (!hasProxy && proxyUrl != null) {
            env["HTTPS_PROXY"] = proxyUrl
            env["HTTP_PROXY"] = proxyUrl
            bypassHosts(proxy?.bypass)
        } else emptyList()
        // With any proxy in effect, relay hosts and loopback always bypass it.
        if (listOf("HTTPS_PROXY", "HTTP_PROXY", "ALL_PROXY").any { !env[it].isNullOrBlank() }) {
            // The existing entries come first. Duplicates are dropped case-insensitively, keeping
            // the first spelling.
            env["NO_PROXY"] = (
                env["NO_PROXY"].orEmpty().split(',').map(String::trim) +
                    proxyBypass +
                    relayHosts +
                    listOf("localhost", "127.0.0.1", "::1")
                ).filter { it.isNotEmpty() }.distinctBy { it.lowercase() }.joinToString(",")
        }
        return env
    }

    /** Live read of the current registry for the daemon. */
    fun forDaemon(runtimeDir: File?, relayHosts: List<String>): TreeMap<String, String> {
        val machine = registryValues(WinReg.HKEY_LOCAL_MACHINE, MACHINE_KEY)
        val user = registryValues(WinReg.HKEY_CURRENT_USER, USER_KEY)
        // Numbers are kept here because `ProxyEnable` is a DWORD. Without them it would be
        // missing, and the system proxy would never count as enabled.
        val inet = registryValues(WinReg.HKEY_CURRENT_USER, INTERNET_KEY, true)
        val proxy = SystemProxy(
            inet["ProxyEnable"] == "1",
            inet["ProxyServer"],
            inet["ProxyOverride"],
        )
        return compose(System.getenv(), machine, user, proxy, relayHosts).apply {
            // Path is skipped in `compose`, so PATH is set only here and replaces whatever Path
            // the merge carried.
            put("PATH", WindowsPath.forDaemon(runtimeDir))
        }
    }

    /** String values of a registry key (numbers too when [keepNumbers]); empty on any failure. */
    private fun registryValues(
        root: WinReg.HKEY,
        key: String,
        keepNumbers: Boolean = false,
    ): Map<String, String> =
        runCatching {
            // A missing key, a denied read or any other failure yields an empty layer instead of
            // an error.
            Advapi32Util.registryGetValues(root, key).mapNotNull { (name, value) ->
                val text = value as? String
                    ?: (value as? Number)?.takeIf { keepNumbers }?.toString()
                text?.let { name to it }
            }.toMap()
        }.getOrDefault(emptyMap())
}
