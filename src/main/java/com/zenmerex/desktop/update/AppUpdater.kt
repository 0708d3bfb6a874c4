/*
 * Keeps a Windows desktop install of ZenmeRex up to date from the update channel. It reads the
 * manifest, downloads an MSI newer than the running version, and verifies that MSI against the
 * channel's size and sha256. It then hands the MSI to a PowerShell script, which installs it after
 * the app has exited and restarts the app. check() runs on a timer or on demand, moves the shared
 * status flow through Checking, Downloading and Ready, and records the target entry and the
 * downloaded file. install() and prepared() re-verify that file through a cached key before use,
 * and download it again when it fails. The checkGate flag keeps check() and install's re-download
 * from both running at once, and the installing flag lets at most one install start until a
 * failure resets it.
 */
package com.zenmerex.desktop.update

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.core.update.UpdateErrors
import com.zenmerex.app.core.update.UpdateNotices
import com.zenmerex.app.platform.PlatformInfo
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Самообновление ZenmeRex по каналу [UpdateChannel]: раз в [CHECK_EVERY_MS] читает манифест,
 * качает MSI новее запущенной версии в [dir], сверяет его размер и sha256 с каналом и по [install]
 * ставит его скриптом PowerShell, закрыв ZenmeRex.
 */
class AppUpdater(
    private val scope: CoroutineScope,
    private val dir: File,
    /** Закрыть ZenmeRex перед установкой. */
    private val exit: () -> Unit,
) {
    companion object {
        /**
         * Name of the Task Scheduler task; each launch unregisters and re-registers it under this
         * same name, so only one such task exists at a time.
         */
        private const val TASK = "ZenmeRex Update"

        /** Отметка версии, с которой [followNode] уже отработал. */
        private const val NODE_FOLLOWED = "node-followed.txt"

        /**
         * Delay of 90 s between start() and the first check.
         */
        private const val FIRST_CHECK_MS = 90L * 1000L

        /**
         * Pause of 30 minutes between later checks.
         */
        private const val CHECK_EVERY_MS = 30L * 60L * 1000L

        /** Скрипт: ждёт конца ZenmeRex, тихо ставит MSI и, если ZenmeRex после этого не запущен, запускает его. */
        private const val SCRIPT = """
            # ZenmeRex: installs a new version once the running one has ended, and makes sure ZenmeRex runs afterwards.
            param([int]${'$'}AppPid, [string]${'$'}Msi, [string]${'$'}Log, [string]${'$'}Exe)
            function Say([string]${'$'}m) { Add-Content -Path "${'$'}Log.result" -Value "${'$'}(Get-Date -Format o) ${'$'}m" }
            function Ours { Get-Process ZenmeRex -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.Path -eq ${'$'}Exe } }
            if (-not (Test-Path -LiteralPath ${'$'}Msi)) { Say "no installer at ${'$'}Msi"; Start-Process -FilePath ${'$'}Exe -ArgumentList '--minimized'; exit 1 }
            try { Wait-Process -Id ${'$'}AppPid -Timeout 60 -ErrorAction Stop } catch { }
            # Every process of this install must be gone — the launcher too (it starts the app as a child of its own):
            # Windows Installer cannot replace a file in use without an administrator, and backs out the whole install.
            ${'$'}deadline = (Get-Date).AddSeconds(60)
            while ((Ours) -and (Get-Date) -lt ${'$'}deadline) { Start-Sleep -Seconds 1 }
            ${'$'}left = Ours
            if (${'$'}left) { Say "closing what is left: ${'$'}((${'$'}left | ForEach-Object { ${'$'}_.Id }) -join ',')"; ${'$'}left | Stop-Process -Force -ErrorAction SilentlyContinue }
            Start-Sleep -Seconds 3
            ${'$'}code = -1
            foreach (${'$'}attempt in 1..3) {
                ${'$'}p = Start-Process msiexec.exe -ArgumentList "/i `"${'$'}Msi`" /qn /norestart /l*v `"${'$'}Log`"" -Wait -PassThru
                ${'$'}code = ${'$'}p.ExitCode
                if (${'$'}code -eq 0 -or ${'$'}code -eq 3010) { break }
                Say "attempt ${'$'}(${'$'}attempt): msiexec ${'$'}code; running: ${'$'}((Get-Process ZenmeRex -ErrorAction SilentlyContinue | ForEach-Object { "${'$'}(${'$'}_.Id) ${'$'}(${'$'}_.Path)" }) -join '; ')"
                if (Select-String -LiteralPath ${'$'}Log -Pattern 'Action ended .*Ha(CheckCageIdle|ConfigureWindows).*Return value 3' -Quiet -ErrorAction SilentlyContinue) { break }
                Ours | Stop-Process -Force -ErrorAction SilentlyContinue
                Start-Sleep -Seconds 10
            }
            Say "msiexec ${'$'}code"
            # The installer starts ZenmeRex itself; after a failed install the old version is still there — start it.
            Start-Sleep -Seconds 20
            ${'$'}session = (Get-Process -Id ${'$'}PID).SessionId
            if (-not (Ours | Where-Object { ${'$'}_.SessionId -eq ${'$'}session })) { Start-Process -FilePath ${'$'}Exe -ArgumentList '--minimized' }
        """

        /** Строка обновления ZenmeRex для [UpdateNotices]; null, когда в канале нет версии новее [installed]. */
        fun line(
            status: Status,
            installed: String,
            waiting: String?,
            onDownload: () -> Unit = {},
            onOpenLog: (File) -> Unit = {},
            onUpdateNow: (() -> Unit)? = null,
            busy: (() -> Boolean)? = null,
            canHurry: Boolean = false,
            whose: (() -> List<String>)? = null,
            hurryLabel: String = "Прервать и обновить",
            onUpdate: () -> Unit,
        ): UpdateNotices.Item? {
            // A status that has read no version from the channel yields no line at all.
            val latest = status.latest ?: return null
            // An equal or older channel version also yields null, so the notice disappears once
            // the new version is the running one.
            if (!UpdateChannel.newer(latest, installed)) return null
            // going means the update is already under way, either because the caller passes a
            // waiting text or because the installer is running; the plain update action is then
            // withheld.
            val going = waiting != null || status.phase == Phase.Installing
            // A waiting text overrides every phase text. For example, Downloading with progress 42
            // and no message gives "Скачиваю · 42%".
            val note = waiting ?: when (status.phase) {
                Phase.Downloading ->
                    "Скачиваю" + (status.progress?.let { " · $it%" } ?: "") +
                        (status.message?.let { ". $it" } ?: "")
                Phase.Installing ->
                    "Устанавливаю — ZenmeRex перезапустится"
                // A message that already begins with "Не удалось" (such as failureText or
                // UpdateErrors text) is shown as is; any other message is wrapped, and a null
                // message becomes "нет связи".
                Phase.Failed ->
                    status.message?.takeIf { it.startsWith("Не удалось") }
                        ?: "Не удалось скачать: ${status.message ?: "нет связи"}"
                Phase.Ready ->
                    status.message ?: "Скачана и готова к установке"
                else -> null
            }
            // fetched and fetching decide whether the download action is offered: only when
            // neither holds, which covers the Idle and Failed phases.
            val fetched = status.phase == Phase.Ready || status.phase == Phase.Installing
            val fetching = status.phase == Phase.Downloading || status.phase == Phase.Checking
            // While downloading with an unknown total, progress is null in the status but shown as
            // 0.
            val progress = if (status.phase == Phase.Downloading) status.progress ?: 0 else null
            // Журнал неудачной установки открывается, только пока обновление готово и файл журнала есть.
            val log = status.failedLog
                ?.takeIf { status.phase == Phase.Ready && it.isFile }
                ?.let { file -> { onOpenLog(file) } }
            // The hurry action needs the update to be under way and allowed by the caller, and it
            // is hidden once msiexec has been handed the file.
            val hurry = going && canHurry && status.phase != Phase.Installing
            // Arguments up to log are positional, so their order must follow UpdateNotices.Item's
            // constructor.
            return UpdateNotices.Item(
                "app", "ZenmeRex", latest, status.notes, note,
                if (going) null else onUpdate,
                fetched,
                if (!fetching && !fetched) onDownload else null,
                progress,
                waiting != null && status.phase == Phase.Ready,
                log,
                onUpdateNow,
                busy,
                hurry,
                whose = whose,
                hurryLabel = hurryLabel,
            )
        }

        /**
         * The text readyStatus shows when the result log of an earlier install holds a failing
         * msiexec code.
         */
        fun failureText(version: String, code: Int): String =
            "Не удалось установить $version (код $code). Закройте ZenmeRex и запустите установщик вручную или пришлите журнал установки"

        /** Запускает powershell с [args] через задание Планировщика [task]; false, если это не вышло. */
        internal fun startThroughTaskScheduler(task: String, args: List<String>): Boolean = runCatching {
            // Arguments that start with "-" and contain no space pass bare, such as -File.
            // Anything else is wrapped in double quotes with inner double quotes dropped, so C:\a
            // b\x.ps1 becomes "C:\a b\x.ps1".
            fun quoted(a: String) = if (a.startsWith("-") && ' ' !in a) a else "\"" + a.replace("\"", "") + "\""
            // Makes a PowerShell single-quoted literal by doubling inner quotes, so it's becomes
            // 'it''s'.
            fun psQuote(s: String) = "'" + s.replace("'", "''") + "'"
            // The statements are joined with "; " into one command line, and the
            // ErrorActionPreference of Stop turns any failing cmdlet into a nonzero exit.
            val script = buildList {
                add("\$ErrorActionPreference = 'Stop'")
                add("\$me = [System.Security.Principal.WindowsIdentity]::GetCurrent().Name")
                add("\$a = New-ScheduledTaskAction -Execute 'powershell.exe' -Argument ${psQuote(args.joinToString(" ") { quoted(it) })}")
                // The task runs as the current user, interactively and without elevation, so the
                // script can start ZenmeRex in the user's session.
                add("\$p = New-ScheduledTaskPrincipal -UserId \$me -LogonType Interactive -RunLevel Limited")
                add("\$s = New-ScheduledTaskSettingsSet -AllowStartIfOnBatteries -DontStopIfGoingOnBatteries -ExecutionTimeLimit (New-TimeSpan -Minutes 30)")
                // Removing the old task first (ignoring its absence) and registering with -Force
                // replaces arguments from an earlier version's install.
                add("Unregister-ScheduledTask -TaskName '$task' -Confirm:\$false -ErrorAction SilentlyContinue")
                add("Register-ScheduledTask -TaskName '$task' -Action \$a -Principal \$p -Settings \$s -Force | Out-Null")
                // The stored arguments are read back and compared; a mismatch throws, which makes
                // the process exit nonzero and the method return false.
                add("if ((Get-ScheduledTask -TaskName '$task').Actions[0].Arguments -ne \$a.Arguments) { throw 'the task keeps other arguments' }")
                add("Start-ScheduledTask -TaskName '$task'")
            }.joinToString("; ")
            // -EncodedCommand takes Base64 of UTF-16LE text, which avoids quoting the whole script
            // on the command line.
            val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
            val p = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded,
            ).redirectErrorStream(true).start()
            // Output is read to the end before waiting; stderr is merged into it, so only one
            // stream needs draining.
            val out = p.inputStream.bufferedReader(Charsets.UTF_8).readText()
            // A timeout after 60 s or a nonzero exit logs the last 300 characters of output and
            // returns false; any thrown exception also ends in false through getOrDefault.
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                AppLog.w("Update", "Task Scheduler: ${out.trim().takeLast(300)}")
                false
            } else true
        }.getOrDefault(false)
    }

    /**
     * Set by install through compareAndSet, so a second call returns early. It is cleared only
     * when fetching or launching fails.
     */
    private val installing = AtomicBoolean(false)

    /** Ключ последней удачной проверки файла: версия, её sha256, длина и время изменения MSI. */
    @Volatile private var checkedKey: String? = null

    /**
     * Hook for starting the installer; it returns false when nothing was launched.
     */
    internal var launch: (UpdateChannel.Entry, File) -> Boolean = { entry, msi -> launchInstaller(entry, msi) }

    /**
     * A file matches only if it exists and both its length and its sha256 equal the channel
     * entry's values.
     */
    internal var verify: (UpdateChannel.Entry, File) -> Boolean = { entry, file ->
        file.isFile && file.length() == entry.size && UpdateChannel.sha256(file) == entry.sha256
    }

    /**
     * Hook for reading the channel manifest; check() calls it once per run.
     */
    internal var fetchManifest: suspend () -> UpdateChannel.Manifest = { UpdateChannel.fetch() }

    /** Вызывается один раз за версию ZenmeRex с узлом из канала; true — если удалось. */
    @Volatile var followNode: ((UpdateChannel.Entry) -> Boolean)? = null

    /**
     * Downloads into the given directory and returns the MSI file. Progress is done*100/total, so
     * 512 of 2048 bytes gives 25; a total of 0 or less gives null.
     */
    internal var fetchInstaller: suspend (UpdateChannel.Entry, File) -> File = { entry, to ->
        UpdateChannel.download(entry, to, retrying = ::retrying) { done, total ->
            _status.value = _status.value.copy(
                phase = Phase.Downloading,
                progress = if (total > 0L) (done * 100 / total).toInt() else null,
                message = null,
            )
        }
    }

    /** Замок на проверку и загрузку: два скачивания в один файл не идут одновременно. */
    private val checkGate = AtomicBoolean(false)

    /**
     * True from the moment install() claims the flag until a failure clears it.
     */
    val installingNow: Boolean get() = installing.get()

    /** sha256 считается заново, только когда меняется ключ файла. */
    private fun checked(entry: UpdateChannel.Entry, msi: File): Boolean {
        // For example, "2.4.0|<sha>|81234567|<mtime>"; a new version, hash, size or modification
        // time changes the key and forces hashing again.
        val key = "${entry.version}|${entry.sha256}|${msi.length()}|${msi.lastModified()}"
        // A key equal to the cached one skips the sha256 pass over the whole file.
        if (checkedKey == key) return true
        // An exception thrown by verify counts as a mismatch; only a match updates the cache.
        val matches = runCatching { verify(entry, msi) }.getOrDefault(false)
        if (matches) checkedKey = key
        return matches
    }

    /**
     * Готово ли обновление к установке прямо сейчас. Проверяется сам файл; если он пропал или не
     * совпадает с опубликованным, он удаляется и скачивается заново.
     */
    fun prepared(): Boolean {
        // Outside the Ready phase nothing is installable yet.
        if (_status.value.phase != Phase.Ready) return false
        // The channel target takes precedence over the stored download, and the file path is
        // rebuilt from entry.file.
        val entry = target ?: ready?.first ?: return false
        val msi = File(dir, entry.file)
        if (checked(entry, msi)) return true
        AppLog.w("Update", "${entry.file} is missing or not the published one: fetching it again")
        // The bad file is removed and ready cleared, so check() downloads again instead of
        // reporting Ready from the stale pair.
        runCatching { msi.delete() }
        ready = null
        // The new download runs in the background; callers get false now and see Ready again later
        // through status.
        checkNow()
        return false
    }

    /**
     * Called by UpdateChannel.download before it retries; a waitMs of 15000 is logged as 15 s, and
     * the phase stays as it is.
     */
    private fun retrying(e: Throwable, waitMs: Long) {
        AppLog.w("Update", "download broke off, going on in ${waitMs / 1000} s: ${UpdateErrors.detail(e)}")
        _status.value = _status.value.copy(message = UpdateErrors.resuming(e, waitMs))
    }

    /**
     * The single shared state read by the UI and written from check, install and the download
     * callbacks.
     */
    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status

    /** Запись узла для Windows из последнего прочитанного манифеста. */
    private val _channelNode = MutableStateFlow<UpdateChannel.Entry?>(null)
    /**
     * Updated on every successful manifest read, even when the app itself needs no update.
     */
    val channelNode: StateFlow<UpdateChannel.Entry?> = _channelNode

    /** Скачанное обновление: запись канала и путь к MSI. */
    private var ready: Pair<UpdateChannel.Entry, File>? = null

    /** Версия из канала, на которую метит обновление. */
    private var target: UpdateChannel.Entry? = null

    /**
     * Job of the last checkNow; it is used only to skip a new request while that job is active.
     */
    private var checking: Job? = null

    /** Самообновление доступно только под Windows и только в пакете jpackage. */
    val available: Boolean get() = PlatformInfo.isWindows && System.getProperty("jpackage.app-path") != null

    /**
     * Outside Windows or outside a jpackage package, start() does nothing, and old scripts and
     * logs are not cleaned either.
     */
    fun start() {
        if (!available) return
        // The loop runs on the given scope until that scope is cancelled: the first check after 90
        // s, then one every 30 minutes.
        scope.launch {
            delay(FIRST_CHECK_MS)
            while (isActive) {
                check()
                delay(CHECK_EVERY_MS)
            }
        }
        // Скрипты и журналы установки старше недели удаляются.
        dir.listFiles { f -> f.name.endsWith(".ps1") || f.name.endsWith(".log") }
            ?.forEach { if (System.currentTimeMillis() - it.lastModified() > 7 * 24 * 60 * 60 * 1000L) it.delete() }
    }

    /**
     * Один раз за версию ZenmeRex отдаёт [followNode] узел из канала. Отметка версии пишется
     * только после удачи, так что неудачная попытка повторится при следующей проверке.
     */
    private fun nodeAlongOnce(node: UpdateChannel.Entry) {
        // Without a callback nothing happens and no marker is written.
        val along = followNode ?: return
        val once = File(dir, NODE_FOLLOWED)
        val version = PlatformInfo.versionName
        // A missing or unreadable marker reads as null, so the hand-off is tried; a marker equal
        // to the running version skips it.
        if (runCatching { once.readText().trim() }.getOrNull() == version) return
        // An exception from the callback is logged and treated as a failed attempt.
        val took = runCatching { along(node) }.getOrElse {
            AppLog.w("Update", "could not take ZenmeRex on this computer along", it)
            false
        }
        if (!took) return
        AppLog.i("Update", "ZenmeRex $version's first run: ZenmeRex on this computer followed it (${node.version} in the channel)")
        // If writing the marker fails, the hand-off runs again at the next check.
        runCatching { once.writeText(version) }
    }

    /**
     * Код msiexec из последней строки о нём в журнале результата установки [version];
     * null при успехе (0 или 3010) и когда журнала нет.
     */
    fun failedCode(version: String): Int? = runCatching {
        // The last matching line is the script's closing "msiexec <code>" line. "msiexec 1603"
        // gives 1603, while "msiexec 0" and "msiexec 3010" give null. A missing file throws and
        // becomes null.
        File(dir, "install-$version.log.result").readLines()
            .lastOrNull { "msiexec" in it }
            ?.substringAfterLast("msiexec")?.trim()?.toIntOrNull()
            ?.takeIf { it != 0 && it != 3010 }
    }.getOrNull()

    /** Статус готового обновления; если прошлая установка этой версии не удалась — с её текстом и журналом. */
    private fun readyStatus(entry: UpdateChannel.Entry, now: Long): Status {
        // A past failure keeps the phase at Ready but adds failureText and the verbose msiexec log
        // that the script wrote for this version.
        val code = failedCode(entry.version)
        return if (code == null) {
            Status(
                phase = Phase.Ready,
                latest = entry.version,
                checkedAt = now,
                notes = entry.notes,
            )
        } else {
            Status(
                phase = Phase.Ready,
                latest = entry.version,
                message = failureText(entry.version, code),
                checkedAt = now,
                notes = entry.notes,
                failedLog = File(dir, "install-${entry.version}.log"),
            )
        }
    }

    /** Проверить обновления сейчас, если проверка ещё не идёт. */
    fun checkNow() {
        // A second request while a check job is running is dropped, as is any request on an
        // unsupported platform.
        if (checking?.isActive == true || !available) return
        checking = scope.launch { check() }
    }

    /**
     * Runs the whole check under checkGate. Any exception leaves Ready if the target version is
     * already downloaded, and Failed otherwise.
     */
    internal suspend fun check() {
        // Установка уже запущена: проверять нечего.
        if (_status.value.phase == Phase.Installing) return
        // Проверка или загрузка уже идёт.
        if (!checkGate.compareAndSet(false, true)) return
        try {
            // Checking clears the old message but keeps latest and notes until the manifest
            // answers.
            _status.value = _status.value.copy(phase = Phase.Checking, message = null)
            val manifest = fetchManifest()
            // Stored before the version comparison, so it also happens when no update is needed.
            _channelNode.value = manifest.nodeWindows
            val entry = manifest.appWindows
            val now = System.currentTimeMillis()
            // No app entry, or one not newer than the running version, sets Idle. Only in this
            // branch is the node handed to followNode.
            if (entry == null || !UpdateChannel.newer(entry.version, PlatformInfo.versionName)) {
                _status.value = Status(phase = Phase.Idle, latest = entry?.version, checkedAt = now)
                manifest.nodeWindows?.let(::nodeAlongOnce)
                return
            }
            // Set before downloading, so prepared, install and the error branch know which version
            // is meant.
            target = entry
            // A download of another version is forgotten once the channel moves on.
            if (ready?.first?.version != entry.version) ready = null
            // A kept download whose file still exists is reported Ready without hashing; install
            // and prepared verify it before use.
            if (ready?.first?.version == entry.version && ready?.second?.isFile == true) {
                _status.value = readyStatus(entry, now)
                return
            }
            // A fresh Status drops any earlier message and failed log.
            _status.value = Status(
                phase = Phase.Downloading, latest = entry.version, progress = 0, checkedAt = now, notes = entry.notes,
            )
            // Download progress and retry messages reach the status through fetchInstaller and
            // retrying while this call suspends.
            val msi = fetchInstaller(entry, dir)
            // Установщики других версий больше не нужны.
            dir.listFiles { f -> f.name.endsWith(".msi") && f.name != msi.name }?.forEach { it.delete() }
            // Stored only after a full download, and only then are MSI files of other versions
            // deleted.
            ready = entry to msi
            _status.value = readyStatus(entry, now)
            AppLog.i("Update", "ZenmeRex ${entry.version} is ready to install")
        } catch (e: Exception) {
            AppLog.w("Update", "update check failed: ${UpdateErrors.detail(e)}", e)
            // The phase still says Downloading if the failure came during the download, so the
            // message names the step that failed.
            val what = if (_status.value.phase == Phase.Downloading) "скачать обновление"
            else "проверить обновления"
            // Уже скачанное обновление нужной версии остаётся готовым и после сбоя.
            val phase = if (ready != null && ready?.first?.version == target?.version) Phase.Ready else Phase.Failed
            // copy keeps latest and notes from before the failure.
            _status.value = _status.value.copy(phase = phase, progress = null, message = UpdateErrors.text(what, e, retrying = false))
        } finally {
            // Always released, so the next timer tick or install() can take the gate.
            checkGate.set(false)
        }
    }

    /**
     * Поставить обновление: закрыть ZenmeRex и отдать MSI скрипту. Если файла нет или он не
     * совпадает с опубликованным, он сначала скачивается заново.
     */
    fun install() {
        // With neither a target nor a download there is nothing to install.
        val entry = target ?: ready?.first ?: return
        // Only the first caller proceeds; the flag stays set while the installer runs.
        if (!installing.compareAndSet(false, true)) {
            AppLog.i("Update", "the installer is on its way already")
            return
        }
        // The path comes from the entry's file name, the same way check() stores downloads.
        val msi = File(dir, entry.file)
        // A verified file, cached or freshly hashed, is launched at once on the calling thread.
        if (checked(entry, msi)) {
            start(entry, msi)
            return
        }
        AppLog.w("Update", "${entry.file} is missing or not the published one: fetching it again")
        // The UI switches to Downloading right away, before the gate is free.
        _status.value = _status.value.copy(
            phase = Phase.Downloading, latest = entry.version, progress = 0, message = null,
        )
        scope.launch {
            // Ждём, пока идущая проверка освободит замок.
            while (!checkGate.compareAndSet(false, true)) delay(200)
            try {
                val msi = fetchInstaller(entry, dir)
                // The new file is hashed directly rather than through checked, so it does not
                // depend on the cached key.
                if (!verify(entry, msi)) throw IOException("${entry.file}: файл обновления не совпал с опубликованным")
                ready = entry to msi
                start(entry, msi)
            } catch (e: Exception) {
                AppLog.w("Update", "could not fetch the installer: ${UpdateErrors.detail(e)}", e)
                _status.value = _status.value.copy(
                    phase = Phase.Failed, progress = null,
                    message = UpdateErrors.text("скачать обновление", e, retrying = false),
                )
                // Clearing the flag lets a later install() try again.
                installing.set(false)
            } finally {
                // Released after the launch or after the failure.
                checkGate.set(false)
            }
        }
    }

    /**
     * The phase is set to Installing before the launch. A false result clears the flag, and
     * launchInstaller has already set the phase back to Ready.
     */
    private fun start(entry: UpdateChannel.Entry, msi: File) {
        _status.value = _status.value.copy(phase = Phase.Installing, message = null)
        // A launch that returns true leaves installing set, because the process is about to exit.
        if (!launch(entry, msi)) installing.set(false)
    }

    /**
     * Sets the download, target and Ready status together, without a manifest read or a download.
     */
    internal fun markReady(entry: UpdateChannel.Entry, msi: File) {
        ready = entry to msi
        target = entry
        _status.value = readyStatus(entry, System.currentTimeMillis())
    }

    private fun launchInstaller(entry: UpdateChannel.Entry, msi: File): Boolean {
        // jpackage sets this property to the packaged executable; the script needs it to restart
        // the app.
        val exe = System.getProperty("jpackage.app-path") ?: run {
            // Without the packaged executable path the script could not restart ZenmeRex, so
            // nothing is launched.
            _status.value = _status.value.copy(phase = Phase.Ready)
            return false
        }
        try {
            // The log name matters: the script appends its own notes to this path plus ".result",
            // which failedCode reads back.
            val script = File(dir, "install-${entry.version}.ps1")
            val log = File(dir, "install-${entry.version}.log")
            // Скрипт пишется в UTF-8 с BOM и с переводами строк CRLF.
            script.writeText("\uFEFF" + SCRIPT.trimIndent().replace("\n", "\r\n") + "\r\n")
            // The named arguments fill the script's param block. The script waits for this pid,
            // closes remaining processes from the same exe path, runs msiexec up to three times,
            // and then starts the exe if it is not running in the script's own session.
            val args = listOf(
                "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
                "-File", script.path,
                "-AppPid", ProcessHandle.current().pid().toString(),
                "-Msi", msi.path, "-Log", log.path, "-Exe", exe,
            )
            // If the task cannot be registered or verified, PowerShell runs as a direct child, and
            // its output goes to an .out file next to the log.
            if (!startThroughTaskScheduler(TASK, args)) {
                AppLog.w("Update", "Task Scheduler did not take the installer; starting it directly")
                ProcessBuilder(listOf("powershell.exe") + args)
                    .redirectErrorStream(true)
                    .redirectOutput(File(dir, "install-${entry.version}.out"))
                    .start()
            }
            AppLog.i("Update", "installing ${entry.version}; ZenmeRex closes for it")
            // Если [exit] не закрыл приложение за 30 с, процесс завершается принудительно.
            Thread {
                Thread.sleep(30_000)
                exitProcess(0)
            }.apply { isDaemon = true }.start()
            // exit() runs on the calling thread after the installer process is already started.
            exit()
            return true
        } catch (e: Exception) {
            // Failing to write the script or start PowerShell keeps the update Ready and shows the
            // error message.
            AppLog.w("Update", "could not start the installer", e)
            _status.value = _status.value.copy(phase = Phase.Ready, message = "Не удалось запустить установку: ${e.message}")
            return false
        }
    }

    /**
     * Immutable snapshot published through status; updates replace it with copy or with a new
     * instance.
     */
    data class Status(
        val phase: Phase = Phase.Idle,
        /** Последняя прочитанная из канала версия — не обязательно новее установленной. */
        val latest: String? = null,
        /** 0..100 во время скачивания. */
        val progress: Int? = null,
        val message: String? = null,
        val checkedAt: Long? = null,
        /** Описание новой версии из канала. */
        val notes: String? = null,
        /** Журнал неудачной установки этой версии. */
        val failedLog: File? = null,
    )

    /**
     * check() moves Idle or Failed to Checking, then to Downloading and to Ready. Installing is
     * set by start and blocks further checks. Errors lead to Failed, or back to Ready when the
     * download is still usable.
     */
    enum class Phase {
        Idle,
        Checking,
        Downloading,
        Ready,
        Installing,
        Failed,
    }
}
