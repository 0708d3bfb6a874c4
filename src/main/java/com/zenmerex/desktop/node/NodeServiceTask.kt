package com.zenmerex.desktop.node

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.PlatformInfo
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Runs the node as a Windows Task Scheduler task: a supervisor script
 * (`run.ps1`) starts a private copy of the app and starts it again when it
 * ends.
 */
object NodeServiceTask {

    const val BY = "service"

    /**
     * The same task uninstall.ps1 removes: path \HomeAgent\ and name Node.
     */
    private const val TASK = """\HomeAgent\Node"""
    private const val ALIVE = "service.alive"
    private const val RESTART = "service-restart"
    private const val STOP = "service-stop"

    /** How fresh the last heartbeat must be for the service to count as alive. */
    private const val FRESH_MS = 20_000L

    /**
     * The same values as the HealthySeconds and Tries defaults in run.ps1.
     */
    const val HEALTHY_SECONDS = 120
    const val TRIES = 3

    fun dir(nodeDir: File): File = File(nodeDir, BY)

    /**
     * Whether this is an installed Windows copy (started by its jpackage
     * launcher) rather than a development run.
     */
    val available: Boolean
        get() = PlatformInfo.isWindows &&
            System.getProperty("jpackage.app-path") != null

    /** Writes the heartbeat: time, pid and version. */
    fun beat(nodeDir: File) {
        // A heartbeat that cannot be written is skipped. The next beat tries again.
        runCatching {
            writeAtomically(
                File(nodeDir, ALIVE),
                "${System.currentTimeMillis()} ${ProcessHandle.current().pid()} ${PlatformInfo.versionName}",
            )
        }
    }

    /** Whether a restart was requested (the request is consumed) or a stop is pending. */
    fun takeRestartRequest(nodeDir: File): Boolean {
        val request = File(nodeDir, RESTART)
        // The restart request is deleted here, so it is reported once. The stop file is left for
        // run.ps1 to remove, so this stays true while a stop is pending.
        if (request.exists()) {
            request.delete()
            return true
        }
        return File(nodeDir, STOP).exists()
    }

    /**
     * The version in the last heartbeat if the heartbeat is fresh enough.
     */
    fun aliveVersion(nodeDir: File): String? = runCatching {
        val parts = File(nodeDir, ALIVE).readText().trim().split(' ')
        val at = parts[0].toLong()
        // The heartbeat reads "time pid version". For example, if it was written at 1000 and read
        // at 15000, the age of 14000 ms is under FRESH_MS and the version is returned. A missing
        // file or a malformed line gives null.
        parts[2].takeIf { System.currentTimeMillis() - at < FRESH_MS }
    }.getOrNull()

    fun alive(nodeDir: File): Boolean = aliveVersion(nodeDir) != null

    /** Whether the task is registered in Task Scheduler at all. */
    fun installed(): Boolean {
        if (!available) return false
        return try {
            val process = ProcessBuilder("schtasks.exe", "/query", "/tn", TASK)
                .redirectErrorStream(true).start()
            process.inputStream.readBytes()
            // The output is drained so the process can finish. Exit code 0 means the task exists,
            // and a timeout counts as not installed.
            process.waitFor(20, TimeUnit.SECONDS) && process.exitValue() == 0
        } catch (_: Throwable) {
            false
        }
    }

    /** Starts the registered task now. */
    @Throws(IOException::class, InterruptedException::class)
    fun startRegistered() {
        val process = ProcessBuilder("schtasks.exe", "/run", "/tn", TASK)
            .redirectErrorStream(true).start()
        // A timeout and a nonzero exit are both reported as failure.
        if (!(process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0)) {
            error("Планировщик не смог запустить узел ZenmeRex")
        }
    }

    /**
     * Copies this installed app (launcher, `app` and `runtime`) into the
     * service directory as `app-<version>` unless it is already there, makes
     * it `current` and rewrites the scripts.
     */
    fun prepareCopy(nodeDir: File): File {
        val launcher = File(
            checkNotNull(System.getProperty("jpackage.app-path")) { "Неустановленная версия приложения" },
        )
        val image = launcher.parentFile
        val base = dir(nodeDir).apply { mkdirs() }
        val name = "app-${PlatformInfo.versionName}"
        val target = File(base, name)
        // A copy counts as present only when its launcher file exists.
        if (!File(target, launcher.name).isFile) {
            // Copied into a ".part" directory first, so a half-made copy is never started.
            val staging = File(base, "$name.part")
            // Removes a staging directory left by an interrupted copy.
            staging.deleteRecursively()
            listOf(launcher.name, "app", "runtime").forEach { entry ->
                File(image, entry).copyRecursively(File(staging, entry), overwrite = true)
            }
            // A target without a launcher is an incomplete copy. It is removed so the rename does
            // not meet an existing directory.
            target.deleteRecursively()
            check(staging.renameTo(target)) { "Не удалось подготовить копию для службы" }
        }
        switchTo(base, name)
        writeScripts(base)
        return target
    }

    /**
     * Points the supervisor at [name]. The copy it ran before becomes
     * `previous` and [name] goes on `trial`; every other `app-` copy is
     * deleted.
     */
    internal fun switchTo(base: File, name: String) {
        val was = read(File(base, "current"))
        // 'previous' and 'trial' are set only when moving away from a different copy that still
        // exists. Preparing the same version again leaves any trial untouched.
        if (was != null && was != name && File(base, was).isDirectory) {
            writeAtomically(File(base, "previous"), was)
            // run.ps1 goes back to 'previous' if the copy on trial keeps failing early.
            writeAtomically(File(base, "trial"), name)
        }
        writeAtomically(File(base, "current"), name)

        // The new copy and the fallback are kept. ".part" directories are skipped, and a deletion
        // that fails is ignored.
        val keep = setOfNotNull(name, read(File(base, "previous")))
        base.listFiles { d ->
            d.isDirectory && d.name.startsWith("app-") && d.name !in keep && !d.name.endsWith(".part")
        }.orEmpty().forEach { runCatching { it.deleteRecursively() } }
    }

    /** The copies the supervisor gave up on. */
    fun bad(nodeDir: File): Set<String> = runCatching {
        // Each line is trimmed and a leading BOM is removed. A missing file gives an empty set.
        File(dir(nodeDir), "bad").readLines()
            .map { it.trim().removePrefix("\uFEFF") }
            .filter { it.isNotEmpty() }
            .toSet()
    }.getOrDefault(emptySet())

    /**
     * If the supervisor gave up on this version, the version the service runs
     * instead (`?` if unknown); otherwise null.
     */
    fun refused(nodeDir: File): String? {
        val mine = "app-${PlatformInfo.versionName}"
        if (mine !in bad(nodeDir)) return null
        // Gives "?" when 'current' cannot be read.
        val instead = read(File(dir(nodeDir), "current"))?.removePrefix("app-") ?: "?"
        return instead
    }

    private fun read(f: File): String? = runCatching {
        f.readText().removePrefix("\uFEFF").trim().takeUnless { it.isEmpty() }
    }.getOrNull()

    /**
     * If the service runs a different version, prepares a copy of this one and
     * asks the service to restart on it.
     */
    fun follow(nodeDir: File) {
        val running = aliveVersion(nodeDir) ?: return
        if (running == PlatformInfo.versionName) return
        if (!available) return
        // A version the supervisor already put in 'bad' is not offered again. Otherwise each start
        // of this version would send the service back to a copy it rejected.
        if ("app-${PlatformInfo.versionName}" in bad(nodeDir)) {
            AppLog.w(
                "NodeService",
                "${PlatformInfo.versionName} did not run in the service before: " +
                    "it stays on $running",
            )
            return
        }
        try {
            prepareCopy(nodeDir)
            // The request is written only after prepareCopy succeeded, so the restart always lands
            // on a finished copy.
            File(nodeDir, RESTART).writeText(PlatformInfo.versionName)
            AppLog.i(
                "NodeService",
                "asked the service to move from $running to ${PlatformInfo.versionName}",
            )
        } catch (e: Throwable) {
            AppLog.w("NodeService", "could not prepare the service's copy", e)
        }
    }

    fun install(nodeDir: File) {
        // A leftover stop file would make run.ps1 exit on its first loop, so it is cleared before
        // installing.
        File(nodeDir, STOP).delete()
        if (!isAdministrator) {
            error(NEEDS_ADMIN)
        }
        val target = prepareCopy(nodeDir)
        val user = currentUser()
        runElevated(File(target.parentFile, "install.ps1"), "-User", user)
        if (!installed()) {
            // Checks that the task really exists.
            error(
                "Служба не установилась: Windows не дала разрешения или задача не создалась. " +
                    "Для службы нужны права администратора Windows",
            )
        }
        AppLog.i("NodeService", "installed for $user")
    }

    fun uninstall(nodeDir: File) {
        // Asks the running service to stop and waits until its heartbeat goes stale.
        File(nodeDir, STOP).writeText("stop")
        // Polls every 500 ms for up to 20 s, which matches FRESH_MS. Uninstalling goes ahead even
        // if the heartbeat is still fresh.
        val end = System.currentTimeMillis() + 20_000
        while (alive(nodeDir) && System.currentTimeMillis() < end) Thread.sleep(500)

        val stage = dir(nodeDir).apply { mkdirs() }
        // The scripts are rewritten so uninstall.ps1 exists even when this copy never installed.
        writeScripts(stage)
        runElevated(File(stage, "uninstall.ps1"))
        if (installed()) error("Служба осталась в планировщике — Windows не дала разрешения")
        AppLog.i("NodeService", "uninstalled")
    }

    /** The current account as `DOMAIN\user`; the computer name stands in for a missing domain or a workgroup. */
    private fun currentUser(): String {
        val domain = System.getenv("USERDOMAIN")
            ?.takeIf { it.isNotBlank() && !it.equals("WORKGROUP", ignoreCase = true) }
            ?: System.getenv("COMPUTERNAME")
        return "$domain\\${System.getProperty("user.name")}"
    }

    /** Runs a PowerShell script; when not elevated, through a UAC prompt (Start-Process -Verb RunAs). */
    private fun runElevated(script: File, vararg args: String) {
        val call = listOf(
            "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
            "-File", script.path,
        ) + args

        if (elevated()) {
            val process = ProcessBuilder(call).redirectErrorStream(true).start()
            // The output is read to the end before waiting, so a full pipe cannot stall the child
            // while the wait runs.
            val out = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(5, TimeUnit.MINUTES)) error("PowerShell не ответил")
            if (process.exitValue() != 0) {
                error("Не получилось: ${out.trim().takeLast(300)}")
            }
            return
        }

        // Not elevated: an outer PowerShell starts the script elevated and returns its exit code.
        val inner = (
            listOf(
                "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", "\"${script.path}\"",
            ) + args.map { "\"$it\"" }
            ).joinToString(" ")
        // The command is passed Base64 encoded as UTF-16LE, which -EncodedCommand requires. This
        // keeps the quoted inner arguments from being split or re-quoted by the outer command
        // line.
        val command =
            "\$p = Start-Process powershell.exe -Verb RunAs -Wait -PassThru " +
                "-WindowStyle Hidden -ArgumentList ${quote(inner)}; exit \$p.ExitCode"
        val process = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive", "-EncodedCommand",
            Base64.getEncoder().encodeToString(command.toByteArray(Charsets.UTF_16LE)),
        ).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(5, TimeUnit.MINUTES)) error("Windows не ответила")
        if (process.exitValue() != 0) {
            // Only the last line of the output is shown.
            val tail = out.trim().lines().last().take(200).ifEmpty { "код ${process.exitValue()}" }
            error("Не получилось ($tail)")
        }
    }

    /**
     * Checked once per process. It is always false outside an installed Windows copy.
     */
    val isAdministrator: Boolean by lazy {
        if (!available) return@lazy false
        runCatching {
            val process = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive",
                "-Command", "$ADMIN_CHECK",
            ).redirectErrorStream(true).start()
            val out = process.inputStream.bufferedReader().readText()
            process.waitFor(30, TimeUnit.SECONDS) && parseAdministrator(out)
        }.getOrDefault(false)
    }

    internal fun parseAdministrator(output: String): Boolean =
        output.trim().equals("True", ignoreCase = true)

    /**
     * Any failure counts as not elevated, which sends runElevated through the UAC prompt.
     */
    private fun elevated(): Boolean = runCatching {
        val process = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive",
            "-Command",
            "([Security.Principal.WindowsPrincipal][Security.Principal.WindowsIdentity]::GetCurrent())" +
                ".IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator)",
        ).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        process.waitFor(30, TimeUnit.SECONDS) && out.trim().equals("True", ignoreCase = true)
    }.getOrDefault(false)

    /**
     * Makes a PowerShell single-quoted literal: "it's" becomes 'it''s'.
     */
    private fun quote(s: String): String = "'" + s.replace("'", "''") + "'"

    /**
     * Rewriting run.ps1 with different text makes a running supervisor start the new script on its
     * next loop and end itself, since it compares the file's hash with the one it started with.
     */
    internal fun writeScripts(base: File) {
        // The supervisor Task Scheduler starts: it runs the copy named in 'current'.
        putScript(
            base,
            "run.ps1",
            """
            # ZenmeRex: the node's background service. Task Scheduler starts this with Windows; it runs the copy of the
            # app that 'current' names as the node and starts it again when it ends. 'service-stop' ends both.
            # A copy on trial ('trial', HFORK-207) that ends with an error before HealthySeconds, Tries times running, is
            # left for the one before ('previous') and written into 'bad'.
            param([int]${'$'}HealthySeconds = 120, [int]${'$'}Tries = 3)
            ${'$'}base = ${'$'}PSScriptRoot
            ${'$'}node = Split-Path -Parent ${'$'}base
            ${'$'}me = (Get-FileHash -LiteralPath ${'$'}PSCommandPath).Hash
            function Say([string]${'$'}m) { Add-Content -Path "${'$'}base\run.log" -Value "$(Get-Date -Format o) ${'$'}m" -ErrorAction SilentlyContinue }
            function First([string]${'$'}f) { Get-Content -LiteralPath "${'$'}base\${'$'}f" -ErrorAction SilentlyContinue | Select-Object -First 1 }
            # TickCount is available on Windows PowerShell 5 and does not query WMI.
            Say "supervisor started, uptimeMs=$([BitConverter]::ToUInt32([BitConverter]::GetBytes([Environment]::TickCount), 0))"
            ${'$'}fails = 0
            ${'$'}failsOf = ${'$'}null
            while (${'$'}true) {
              if (Test-Path "${'$'}node\service-stop") { Remove-Item "${'$'}node\service-stop" -Force -ErrorAction SilentlyContinue; break }
              # A newer ZenmeRex wrote a newer script: it goes on in that one.
              if ((Get-FileHash -LiteralPath ${'$'}PSCommandPath).Hash -ne ${'$'}me) {
                Say "run.ps1 changed: going on in the new one"
                & powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File ${'$'}PSCommandPath
                break
              }
              ${'$'}cur = First 'current'
              ${'$'}trial = First 'trial'
              if (${'$'}cur -ne ${'$'}failsOf) { ${'$'}fails = 0; ${'$'}failsOf = ${'$'}cur }
              if (${'$'}cur) {
                ${'$'}exe = Join-Path ${'$'}base "${'$'}cur\HomeAgent.exe"
                if (Test-Path ${'$'}exe) {
                  # Waits for the app itself: Start-Process -Wait would also wait for the daemon it leaves behind.
                  Say "starting ${'$'}cur"
                  ${'$'}p = Start-Process -FilePath ${'$'}exe -ArgumentList '--node-service' -PassThru -WindowStyle Hidden
                  Say "service launcher pid $(${'$'}p.Id)"
                  ${'$'}null = ${'$'}p.Handle
                  ${'$'}started = Get-Date
                  while (-not ${'$'}p.WaitForExit(5000)) {
                    if (${'$'}trial -eq ${'$'}cur -and ((Get-Date) - ${'$'}started).TotalSeconds -ge ${'$'}HealthySeconds) {
                      Remove-Item "${'$'}base\trial" -Force -ErrorAction SilentlyContinue
                      ${'$'}trial = ${'$'}null
                      Say "${'$'}cur works"
                    }
                  }
                  ${'$'}lived = [int]((Get-Date) - ${'$'}started).TotalSeconds
                  if (${'$'}trial -eq ${'$'}cur -and ${'$'}p.ExitCode -ne 0 -and ${'$'}lived -lt ${'$'}HealthySeconds) {
                    ${'$'}fails++
                    Say "${'$'}cur ended with $(${'$'}p.ExitCode) after ${'$'}lived s on trial (${'$'}fails of ${'$'}Tries)"
                    ${'$'}prev = First 'previous'
                    if (${'$'}fails -ge ${'$'}Tries -and ${'$'}prev -and (Test-Path (Join-Path ${'$'}base "${'$'}prev\HomeAgent.exe"))) {
                      Add-Content -LiteralPath "${'$'}base\bad" -Value ${'$'}cur
                      Set-Content -LiteralPath "${'$'}base\current" -Value ${'$'}prev
                      Remove-Item "${'$'}base\trial" -Force -ErrorAction SilentlyContinue
                      Say "back to ${'$'}{prev}: ${'$'}{cur} does not run"
                    }
                  }
                }
              }
              Start-Sleep -Seconds 5
            }
        """,
        )

        // install.ps1 is the bundled node-register.ps1.
        val url = NodeServiceTask::class.java.getResource("/node-register.ps1")!!
        // The bundled BOM is dropped because putScript adds its own.
        val register = url.readBytes().let { String(it, Charsets.UTF_8).removePrefix("\uFEFF") }
        putScript(base, "install.ps1", register)

        // uninstall.ps1 removes the task.
        putScript(
            base,
            "uninstall.ps1",
            """
            Unregister-ScheduledTask -TaskPath '\HomeAgent\' -TaskName 'Node' -Confirm:${'$'}false -ErrorAction SilentlyContinue
        """,
        )
    }

    private fun putScript(base: File, name: String, text: String) {
        // Written with a BOM and CRLF line endings.
        val body = text.trimIndent().replace("\n", "\r\n")
        // Windows PowerShell 5 reads a UTF-8 file without a BOM in the ANSI code page. The BOM
        // makes non-ASCII text read correctly.
        File(base, name).writeText("\uFEFF$body\r\n")
    }

    const val ADMIN_CHECK =
        "[bool]([Security.Principal.WindowsIdentity]::GetCurrent().Claims | " +
            "Where-Object { \$_.Value -eq 'S-1-5-32-544' })"

    const val NEEDS_ADMIN =
        "Нужны права администратора Windows; без них ZenmeRex запускается сам " +
            "после входа в Windows"

    const val NEEDS_ADMIN_FOOTER =
        "Работа без входа в Windows — задача в планировщике, которую Windows разрешает " +
            "создать только администратору. У вас обычная учётная запись, поэтому ZenmeRex " +
            "сам запускается после вашего входа в Windows (автозапуск включён)."

    const val CREDENTIALS_NOTE =
        "В этом режиме ZenmeRex работает как служба Windows, без вашего пароля, и вход " +
            "Claude Code или Codex, сохранённый в Диспетчере учётных данных Windows, может быть ему " +
            "не виден. Если чаты просят войти — войдите заново на странице компьютера или выключите этот режим."
}
