/*
 * Runs a computer check remotely and turns its findings into user-facing Russian text. `run` first
 * asks the computer whether it supports `KIND`. It then starts the check as a `tool.systemTasks`
 * task and polls it with a cursor until the task gives a verdict. `parse` reads the verdict data
 * into `Finding`s, `items` maps those findings to `Item`s through `words`, and `summary` condenses
 * the items into one line. The only shared mutable state is `timing`, which the polling loop reads
 * on every pass.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.update.NodeModules
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.CancellationException
import kotlin.math.abs

/**
 * Проверка компьютера (machine.doctor.v1).
 *
 * Сами проверки идут на компьютере; клиент запускает их задачей `tool.systemTasks`,
 * опрашивает её до результата и пересказывает находки по-человечески.
 *
 * Повтор: флаг `recheck` уходит в запрос.
 */
object MachineDoctor {

    /** kind запроса проверки. */
    const val KIND = "machine.doctor.v1"

    /** Тяжесть для пользователя. */
    enum class Status { Ok, Info, Warn, Problem }

    /** Результат одной проверки на ПК; `data` — сырые измеренные поля. */
    data class Finding(
        val id: String,
        val status: Status,
        val cause: String?,
        val data: JsonObject?,
    )

    /** Одна находка на языке пользователя для списка. */
    data class Item(val id: String, val status: Status, val title: String, val text: String)

    /** Итог попытки запуска. */
    sealed interface Outcome {
        /** Проверка прошла — находки с компьютера. */
        data class Done(val checkedAt: Long, val platform: String, val findings: List<Finding>) : Outcome

        /** Компьютер не умеет эту проверку. */
        data object Unsupported : Outcome

        /** Не проверили (компьютер не ответил или вернул ошибку). */
        data class Failed(val message: String) : Outcome
    }

    // --- таймауты -------------------------------------------------------------

    /**
     * [pollMs] — пауза между опросами; [giveUpMs] — тишина дольше этого — «не удалось».
     */
    data class Timing(val pollMs: Long = 700, val giveUpMs: Long = 120_000)

    @Volatile
    internal var timing = Timing()

    /**
     * Shared retry hint. It ends several messages directly and is also passed as `retry` to
     * `FailureCauses.text`.
     */
    private const val AGAIN = "нажмите «Проверить снова»"

    /**
     * Builds the `capabilities.invoke` payload that addresses the system-tasks tool. `method` is
     * "start" or "poll", and `params` carries the spec or the task id and cursor.
     */
    private fun tasks(method: String, params: JsonObject) = jsonOf(
        "id" to "tool.systemTasks", "method" to method, "params" to params,
    )

    /**
     * Старт (recheck — передать в запрос) и опрос до результата. «Не удалось» —
     * только если компьютер не ответил на старт, вернул ошибку или молчит при
     * опросе дольше [Timing.giveUpMs].
     */
    suspend fun run(
        calls: AgentInstall.Calls,
        recheck: Boolean = false,
        clock: AgentInstall.Clock = AgentInstall.Clock(),
    ): Outcome {
        // Any exception other than cancellation turns into null, and a null result also falls to
        // the elvis, so both end as `Failed`. Cancellation is rethrown so that cancelling the
        // caller's coroutine stops the check instead of being reported as an unreachable computer.
        val detect = try {
            calls.call("capabilities.detect", jsonOf("requests" to JsonArray(listOf(AgentInstall.TASKS_REQUEST))), 30_000)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return Outcome.Failed("Компьютер не ответил. Проверьте, что он включён, и $AGAIN.")
        // `Unsupported` is returned only when detection did answer but the kinds listed in its
        // reply lack `KIND`. No task is started in that case.
        if (KIND !in AgentInstall.kindsOf(detect)) return Outcome.Unsupported

        // The `recheck` key is sent only when it is true. A first run sends an empty params
        // object.
        val params = if (recheck) jsonOf("recheck" to true) else jsonOf()
        val spec = jsonOf("protocolVersion" to 1, "kind" to KIND, "params" to params)
        // The start call gets the same 30 s timeout and the same exception handling as detection.
        val start = try {
            calls.call("capabilities.invoke", tasks("start", jsonOf("spec" to spec)), 30_000)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return Outcome.Failed("Компьютер не ответил. Проверьте, что он включён, и $AGAIN.")
        // The task id is accepted only when `ok` is exactly true. Otherwise the error message from
        // the reply is shown, or a generic text if none is present.
        val taskId = start.get("result").get("taskId").getStr()
            ?.takeIf { start.get("ok").getBool() == true }
            ?: return Outcome.Failed(start.get("error").get("message").getStr() ?: "Компьютер не начал проверку.")

        // Starts at 0 and follows the `nextCursor` of each successful poll. A reply without a
        // numeric `nextCursor` leaves the previous cursor in place.
        var cursor = 0L
        // Taken after start succeeded, so the give-up window counts from the start, not from
        // detection.
        var lastAlive = clock.now()
        while (true) {
            // A thrown call becomes null here. It is not an immediate failure: it counts as
            // silence in the branch below.
            val poll = try {
                calls.call(
                    "capabilities.invoke",
                    tasks("poll", jsonOf("taskId" to taskId, "cursor" to cursor)),
                    30_000,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Only a reply with `ok` exactly true counts as a sign of life. Silence means a null
            // reply, `ok` false, or `ok` missing. With defaults, the loop ends once more than
            // 120000 ms pass since the last such reply. Time spent inside calls that block up to
            // 30 s counts toward that window.
            if (poll.get("ok").getBool() == true) {
                lastAlive = clock.now()
                // The poll's own result wraps the task state. A nested `result` object appears
                // only once the task has finished.
                val res = poll.get("result")
                res.get("nextCursor").getLong()?.let { cursor = it }
                // A missing or non-object inner result means the task is still running. The loop
                // then skips straight to the pause and polls again.
                val inner = res.get("result") as? JsonObject
                if (inner != null) {
                    // ok:false внутри = ВЕРДИКТ, не отсутствие ответа.
                    if (inner["ok"].getBool() != true) {
                        // A failed verdict ends the loop at once. It is not retried, unlike
                        // silence.
                        return Outcome.Failed(inner["error"].get("message").getStr() ?: "Проверка не удалась.")
                    }
                    // A successful verdict goes to `parse`, which always yields `Done` even for
                    // malformed data.
                    return parse(inner["data"])
                }
            } else if (clock.now() - lastAlive > timing.giveUpMs) {
                return Outcome.Failed("Компьютер перестал отвечать. Проверьте, что он включён, и $AGAIN.")
            }
            // Reached after every pass that did not return, including successful polls with no
            // result yet. The polling rate is therefore at most one per `pollMs` plus call time.
            clock.sleep(timing.pollMs)
        }
    }

    /** Разбор ответа проверки; терпимый парсинг. */
    internal fun parse(data: JsonElement?): Outcome.Done {
        // A missing or non-numeric `checkedAt` becomes 0. A missing platform becomes empty text,
        // which `words` treats as not Windows.
        val checkedAt = data.get("checkedAt").getLong() ?: 0L
        val platform = data.get("platform").getStr().orEmpty()
        // Entries without a string `id` are dropped. A missing `findings` array gives an empty
        // list, not a failure.
        val findings = data.get("findings").getArr().orEmpty().mapNotNull { f ->
            val id = f.get("id").getStr() ?: return@mapNotNull null
            // Any status other than the three known words, including a missing one, becomes `Ok`,
            // and `items` later hides `Ok`. For example, {"id":"cpu","status":"bad"} never reaches
            // the user.
            val status = when (f.get("status").getStr()) {
                "warn" -> Status.Warn
                "problem" -> Status.Problem
                "info" -> Status.Info
                else -> Status.Ok
            }
            // `data` is kept only when it is a JSON object. Arrays and primitives become null, and
            // the helpers below accept null.
            Finding(id, status, f.get("cause").getStr(), f.get("data") as? JsonObject)
        }
        return Outcome.Done(checkedAt = checkedAt, platform = platform, findings = findings)
    }

    // --- представление --------------------------------------------------------

    /** Находки кроме Ok на языке пользователя, сначала самые серьёзные. */
    fun items(outcome: Outcome.Done): List<Item> =
        outcome.findings.filter { it.status != Status.Ok }
            .mapNotNull { words(it, outcome.platform) }
            .sortedByDescending { it.status }

    /** Непустая строка из поля JSON-объекта. */
    private fun JsonObject?.str(k: String): String? =
        (this?.get(k) as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { !it.isBlank() }

    /** Логическое значение из поля JSON-объекта. */
    private fun JsonObject?.bool(k: String): Boolean? =
        (this?.get(k) as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull()

    /** Число из поля JSON-объекта, усечённое до Long. */
    private fun JsonObject?.lng(k: String): Long? =
        (this?.get(k) as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()?.toLong()

    /**
     * Короткая понятная находка с тем, что делать. [platform] — из ответа
     * ("win32" — Windows). Неизвестная находка тихо пропускается.
     */
    internal fun words(f: Finding, platform: String): Item? {
        val d = f.data
        // The exact value "win32" only changes the advice in the clock message.
        val windows = platform == "win32"
        // Every item keeps the finding's id and status. Only the title and text are chosen per
        // case.
        fun item(title: String, text: String) = Item(f.id, f.status, title, text)
        return when (f.id) {
            "long-paths" -> item(
                title = "Длинные пути выключены",
                text = "Windows не разрешает пути длиннее 260 знаков — глубокие папки проектов и пакетов могут не открываться. " +
                    "Если появятся ошибки с путями, администратор может включить LongPathsEnabled.",
            )

            "cpu" -> item(
                title = "Процессор без AVX2",
                text = "Процессор не поддерживает инструкции AVX2: часть агентов ставится в упрощённой сборке, " +
                    "ускорение голоса и распознавания может быть недоступно.",
            )

            "gpu" -> {
                // The fallback name is used when `name` is missing or not a non-blank string.
                val name = d.str("name") ?: "Видеокарта NVIDIA"
                item(
                    title = "Драйвер видеокарты NVIDIA устарел",
                    text = "$name: драйвер ${d.str("driverVersion")}, а ускорению голоса и распознавания нужен " +
                        "${d.str("minDriverVersion")} или новее — без него они идут на процессоре, медленно. " +
                        "Обновите драйвер с сайта NVIDIA и нажмите «Проверить снова».",
                )
            }

            "tls" -> {
                // Picks the first host entry that has a non-blank string `code` and takes its
                // `host`. This gives null when there is no such entry or that entry has no host,
                // and the wording then falls back to a generic "server".
                val host = (d?.get("hosts") as? JsonArray)?.mapNotNull { it as? JsonObject }
                    ?.firstOrNull { it.str("code") != null }?.let { it.str("host") }
                // A `Problem` status is treated as certificate substitution. Any other shown
                // status (Warn or Info) is reported as unreachable servers.
                if (f.status == Status.Problem) {
                    item(
                        title = "Сертификаты подменяются",
                        text = FailureCauses.text(
                            FailureCauses.Cause.CertificateUntrusted,
                            title = host ?: "сервера",
                            retry = AGAIN,
                            host = host,
                        ),
                    )
                } else {
                    item(
                        title = "Серверы недоступны",
                        text = FailureCauses.text(
                            FailureCauses.Cause.NetworkUnreachable,
                            title = host ?: "сервер",
                            retry = AGAIN,
                            host = host,
                        ),
                    )
                }
            }

            "env-keys" -> {
                // Non-string names are dropped. An empty or missing list still produces the item,
                // with nothing between the colon and the period.
                val keys = (d?.get("names") as? JsonArray).orEmpty().mapNotNull { it.getStr() }
                item(
                    title = "Ключи агентов в переменных среды",
                    text = "В переменных среды компьютера: ${keys.joinToString(", ")}. " +
                        "Агенты берут такой ключ вместо подписки, и чаты идут по ключу. " +
                        "Чтобы работать по подписке — удалите переменную и перезапустите ZenmeRex на компьютере.",
                )
            }

            "vds" -> item(
                title = "Служба «Виртуальный диск» выключена",
                text = "Песочнице нужны виртуальные диски, а служба «Виртуальный диск» (vds) отключена. " +
                    "Попросите администратора включить её (тип запуска «Вручную») и нажмите «Проверить снова».",
            )

            "wmi" -> item(
                title = "WMI не отвечает",
                text = "Windows не ответила на запрос WMI — часть проверок и настройка песочницы могут не работать. " +
                    "Перезагрузите компьютер; если не поможет — попросите администратора проверить службу «Инструментарий управления Windows».",
            )

            "disk" -> {
                // Volumes that are not objects, or that lack a numeric `freeBytes`, are skipped. A
                // missing path is shown as "диск", and the entries are joined with "; ".
                val short = (d?.get("volumes") as? JsonArray).orEmpty().mapNotNull { v ->
                    val o = v as? JsonObject ?: return@mapNotNull null
                    val free = o.lng("freeBytes") ?: return@mapNotNull null
                    "${o.str("path") ?: "диск"} — свободно ${NodeModules.size(free)}"
                }.joinToString("; ")
                // `Problem` hands the volume line to `FailureCauses` as `detail`. Any other status
                // puts it at the start of the text. If no volume parsed, that start is empty and
                // the text begins with ". ".
                if (f.status == Status.Problem) {
                    item(
                        title = "Мало места на диске",
                        text = FailureCauses.text(
                            FailureCauses.Cause.DiskFull,
                            title = "ZenmeRex",
                            retry = AGAIN,
                            detail = short,
                        ),
                    )
                } else {
                    item(
                        title = "Места на диске впритык",
                        text = "$short. Обновления и агенты поместятся, но песочнице нужно 8 ГБ на системном диске, " +
                            "голосу и распознаванию — около 4 ГБ. Освободите место, если они нужны, и нажмите «Проверить снова».",
                    )
                }
            }

            "node" -> {
                // Shared by both branches. `Warn` means the installed Node.js may be too old for
                // user-installed npm tools, and any other status only notes its presence.
                val version = d.str("version") ?: "неизвестной версии"
                if (f.status == Status.Warn) {
                    item(
                        title = "Старый Node.js на компьютере",
                        text = "На компьютере стоит свой Node.js $version (${d.str("path")}). " +
                            "ZenmeRex запускает агентов своим Node.js, но то, что вы ставили сами через npm, " +
                            "может требовать Node.js 20 или новее. Обновите или удалите старый Node.js, если он не нужен.",
                    )
                } else {
                    item(
                        title = "Свой Node.js на компьютере",
                        text = "Node.js $version (${d.str("path")}). ZenmeRex запускает агентов своим, этот не мешает.",
                    )
                }
            }

            "proxy" -> {
                // The explicit server is preferred. A configured auto-config URL is the fallback,
                // and both may be null.
                val server = d.str("server") ?: d.str("autoConfigUrl")
                if (f.status == Status.Warn) {
                    item(
                        title = "Прокси системы не доходит до агентов",
                        text = "В настройках Windows задан прокси ($server), а агенты (Claude Code, Codex) видят " +
                            "только переменные среды HTTPS_PROXY. Если без прокси агенты не входят и не отвечают — " +
                            "задайте переменную HTTPS_PROXY с тем же адресом и перезапустите ZenmeRex на компьютере.",
                    )
                } else {
                    // Names the environment proxy when the data has one, otherwise the system
                    // proxy found above.
                    item(
                        title = "Прокси",
                        text = "Агенты выходят в сеть через прокси ${d.str("envProxy") ?: server}.",
                    )
                }
            }

            "microphone" -> item(
                title = "Микрофон запрещён для программ",
                text = "В Windows выключен доступ программ к микрофону — диктовка на этом компьютере не будет работать. " +
                    "Включите его: Параметры → Конфиденциальность → Микрофон, затем нажмите «Проверить снова».",
            )

            "xcode-tools" -> item(
                title = "Нет инструментов командной строки Xcode",
                text = "Без них на Mac не работают git и часть команд агентов. Поставьте их: " +
                    "xcode-select --install в Терминале, затем нажмите «Проверить снова».",
            )

            "admin" -> item(
                title = "Обычная учётная запись Windows",
                text = "У вас нет прав администратора. Без них не включатся песочница (её настройка — один шаг " +
                    "администратора) и работа без входа в Windows: Windows спросит пароль администратора. " +
                    "Попросите администратора компьютера выполнить эти шаги или дать вам права.",
            )

            "clock" -> {
                // The absolute skew in whole minutes, truncated. For example, `skewMs` = -185000
                // gives 185000 / 60000 = 3 minutes. A missing or non-numeric skew shows 0.
                val minutes = abs(d.lng("skewMs") ?: 0L) / 60_000
                item(
                    title = "Часы компьютера идут неверно",
                    text = "Часы расходятся с сервером на $minutes мин. С неверным временем не проходят проверки сертификатов " +
                        "и вход в агентов. " + (if (windows) "Включите «Установить время автоматически» в Параметры → Время и язык" else "Включите синхронизацию времени") +
                        " и нажмите «Проверить снова».",
                )
            }

            "powershell" -> when {
                // Branch order matters: an explicit `ran` of false wins over any status. A missing
                // `ran` is not false, so it falls through to the status checks.
                d.bool("ran") == false -> item(
                    title = "PowerShell запрещён на этом компьютере",
                    text = FailureCauses.text(
                        FailureCauses.Cause.Blocked,
                        title = "PowerShell",
                        retry = AGAIN,
                    ) + " ZenmeRex нужен PowerShell для службы, песочницы и проверок.",
                )

                // `Problem` means constrained language mode. Any other status is read as a strict
                // script execution policy set by group policy.
                f.status == Status.Problem -> item(
                    title = "PowerShell ограничен политикой",
                    text = "PowerShell работает в ограниченном режиме (${d.str("languageMode") ?: "не FullLanguage"}) — " +
                        "так бывает на рабочих компьютерах с AppLocker или WDAC. ZenmeRex не сможет останавливать " +
                        "зависшие процессы, настроить службу и песочницу. Попросите администратора разрешить " +
                        "PowerShell для ZenmeRex и нажмите «Проверить снова».",
                )

                else -> item(
                    title = "Политика запуска скриптов PowerShell",
                    text = "Групповая политика задаёт строгую политику запуска скриптов " +
                        "(${(d?.get("policies") as? JsonArray).orEmpty().mapNotNull { p -> (p as? JsonObject)?.let { "${it.str("scope")}: ${it.str("policy")}" } }.joinToString(", ")}). " +
                        "Служба «Работать без входа в Windows» может не установиться. Если она нужна — попросите администратора.",
                )
            }

            "overrides" -> {
                // Non-object entries are ignored. A path counts as broken only when `exists` is
                // explicitly false, so a missing or non-boolean `exists` is treated as present.
                val items = (d?.get("items") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
                val broken = items.filter { it.bool("exists") == false }
                // Any broken path switches the whole item to the error wording. That wording lists
                // only the broken entries and omits the working ones.
                if (broken.isNotEmpty()) {
                    item(
                        title = "Путь к агенту указывает в никуда",
                        text = "${broken.joinToString("; ") { "${it.str("name")} = ${it.str("path")}" }} — " +
                            "такого файла нет, и агент не запустится. Удалите переменную или исправьте путь и перезапустите ZenmeRex на компьютере.",
                    )
                } else {
                    // Reached when no entry is explicitly broken, including when the list is
                    // empty.
                    item(
                        title = "Пути к агентам заданы вручную",
                        text = "${items.joinToString("; ") { "${it.str("name")} = ${it.str("path")}" }}. " +
                            "ZenmeRex запускает эти копии, а не свои.",
                    )
                }
            }

            "onedrive" -> item(
                title = "Данные ZenmeRex в OneDrive",
                text = "Папка ${d.str("path")} синхронизируется OneDrive — он блокирует файлы во время " +
                    "синхронизации, и ZenmeRex может сбоить. Исключите эту папку из синхронизации OneDrive.",
            )

            "linger" -> item(
                title = "Службы останавливаются после выхода",
                text = "ZenmeRex остановится, когда вы выйдете из системы. Чтобы он работал всегда: loginctl enable-linger в терминале компьютера.",
            )

            "agent-settings" -> {
                // `str` works on a nullable receiver, so non-object entries and entries without a
                // non-blank `setting` fall out through `mapNotNull`.
                val names = (d?.get("items") as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject).str("setting") }
                item(
                    title = "Свои настройки агентов",
                    text = "В настройках агентов есть то, что меняет, куда они ходят или как входят: ${names.joinToString(", ")}. " +
                        "Если вход или чаты ведут себя странно — проверьте эти настройки.",
                )
            }

            else -> null
        }
    }

    /** Одна строка-сводка по числу проблем и предупреждений. */
    fun summary(items: List<Item>): String {
        // Only `Problem` and `Warn` are counted. A list made only of `Info` items therefore gets
        // the "nothing is in the way" line.
        val problems = items.count { it.status == Status.Problem }
        val warnings = items.count { it.status == Status.Warn }
        return when {
            // Branch order matters: the empty case is checked first, and any problem outranks
            // warnings in the wording.
            problems == 0 && warnings == 0 ->
                "Ничего не мешает ZenmeRex на этом компьютере"
            // The warning count is appended only when it is non-zero. For example, 2 problems and
            // 1 warning give "…: 2 проблемы, 1 предупреждение".
            problems > 0 ->
                "Есть что исправить: " +
                    plural(problems, "проблема", "проблемы", "проблем") +
                    (if (warnings > 0) ", ${plural(warnings, "предупреждение", "предупреждения", "предупреждений")}" else "")
            else ->
                "Можно работать, но стоит посмотреть: ${plural(warnings, "предупреждение", "предупреждения", "предупреждений")}"
        }
    }

    /** Число с русским окончанием: 1 проблема, 2 проблемы, 5 проблем. */
    private fun plural(n: Int, one: String, few: String, many: String): String {
        // The last two digits decide the form, so the teens 11–14 always take the "many" form.
        val m10 = n % 10
        val m100 = n % 100
        return "$n " + when {
            // Examples: 1 and 21 give the singular form, 11 gives "many", 22 gives "few", and 112
            // gives "many" because its last two digits are 12.
            m10 == 1 && m100 != 11 -> one
            m10 in 2..4 && m100 !in 12..14 -> few
            else -> many
        }
    }
}
