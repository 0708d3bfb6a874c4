/*
 * Builds a shell command that runs an embedded Python probe on a machine, then turns the probe's
 * one-line JSON report, or a node's ready-made readings, into ProviderUsage snapshots plus a map
 * of error codes by provider. command() base64-encodes SCRIPT and passes only names from PROBED as
 * script arguments. parse() takes the last JSON-looking line of stdout and sends the claude and
 * codex sections to readings(), using the report's "at" as a fallback time. parseNode() sends a
 * node answer's "readings" to the same readings() but gives it no fallback time. errorText() turns
 * the codes collected in Result.errors into display text.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.QuotaMeter
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Лимиты подписок claude и codex, снятые на самой машине: скрипт пробы
 * запускается там, а его отчёт разбирается здесь в снимки [ProviderUsage].
 */
object UsageProbe {
    /**
     * Stamped as the source of every snapshot that readings() builds.
     */
    const val SOURCE = "machine"
    const val AGENT_USAGE = "zenmerex.neural.agent.usage"

    /** Провайдеры, которых спрашивает проба. */
    val PROBED = listOf("claude", "codex")

    /**
     * Скрипт пробы: читает локальные токены claude и codex, спрашивает их лимиты
     * и печатает отчёт одной строкой JSON. Зависимостей — только stdlib (urllib).
     * Выбор движков — аргументами; без аргументов спрашивает обоих.
     */
    val SCRIPT = """import json, os, sys, time, urllib.request, urllib.error
want = set(sys.argv[1:]) or {'claude', 'codex'}
def call(url, headers):
    req = urllib.request.Request(url, headers=headers)
    try:
        with urllib.request.urlopen(req, timeout=15) as r:
            return r.status, json.loads(r.read())
    except urllib.error.HTTPError as e:
        return e.code, None
    except Exception as e:
        return 0, type(e).__name__
def iso_ms(s):
    if not s: return None
    try:
        from datetime import datetime
        return int(datetime.fromisoformat(s.replace('Z', '+00:00')).timestamp() * 1000)
    except Exception:
        return None
out = {"v": 1, "at": int(time.time() * 1000)}
def claude():
    try:
        base = os.environ.get('CLAUDE_CONFIG_DIR') or os.path.expanduser('~/.claude')
        cred = json.load(open(os.path.join(base, '.credentials.json'))).get('claudeAiOauth') or {}
        tok = cred.get('accessToken')
        if not tok:
            out['claude'] = {"ok": False, "error": "no_login"}
        else:
            st, j = call('https://api.anthropic.com/api/oauth/usage', {'Authorization': 'Bearer ' + tok, 'anthropic-beta': 'oauth-2025-04-20', 'User-Agent': 'zenmerex-usage/1'})
            if st == 200 and isinstance(j, dict):
                w = []
                known = ['five_hour', 'seven_day']
                for k in known + sorted(x for x in j if x not in known and (x.startswith('five_hour_') or x.startswith('seven_day_'))):
                    v = j.get(k)
                    if isinstance(v, dict) and v.get('utilization') is not None:
                        w.append({"id": k, "usedPct": v.get('utilization'), "resetAt": iso_ms(v.get('resets_at'))})
                out['claude'] = {"ok": True, "plan": cred.get('subscriptionType'), "windows": w}
            else:
                out['claude'] = {"ok": False, "error": "token_expired" if st == 401 else ("http_%s" % st if st else str(j))}
    except FileNotFoundError:
        out['claude'] = {"ok": False, "error": "no_login"}
    except Exception as e:
        out['claude'] = {"ok": False, "error": type(e).__name__}
def codex():
    try:
        home = os.environ.get('CODEX_HOME') or os.path.expanduser('~/.codex')
        t = (json.load(open(os.path.join(home, 'auth.json'))).get('tokens') or {})
        if not t.get('access_token'):
            out['codex'] = {"ok": False, "error": "no_login"}
        else:
            st, j = call('https://chatgpt.com/backend-api/wham/usage', {'Authorization': 'Bearer ' + t['access_token'], 'ChatGPT-Account-Id': t.get('account_id') or '', 'User-Agent': 'zenmerex-usage/1'})
            if st == 200 and isinstance(j, dict):
                rl = j.get('rate_limit') or {}
                w = []
                for k in ('primary_window', 'secondary_window'):
                    v = rl.get(k)
                    if isinstance(v, dict) and v.get('used_percent') is not None:
                        ra = v.get('reset_at')
                        w.append({"id": k.split('_')[0], "usedPct": v.get('used_percent'), "windowSec": v.get('limit_window_seconds'), "resetAt": ra * 1000 if ra else None})
                out['codex'] = {"ok": True, "plan": j.get('plan_type'), "limitReached": rl.get('limit_reached'), "windows": w}
            else:
                out['codex'] = {"ok": False, "error": "token_expired" if st == 401 else ("http_%s" % st if st else str(j))}
    except FileNotFoundError:
        out['codex'] = {"ok": False, "error": "no_login"}
    except Exception as e:
        out['codex'] = {"ok": False, "error": type(e).__name__}
for name, read in (('claude', claude), ('codex', codex)):
    if name in want:
        read()
print(json.dumps(out))"""

    /** Команда по умолчанию — спросить всех из [PROBED]. */
    val command: String get() = command(PROBED)

    /**
     * Команда для прогона: только нужные движки (имена вне [PROBED] в аргументы
     * скрипта не попадают).
     */
    fun command(agents: Collection<String>): String {
        // The script is encoded from its UTF-8 bytes, so its quotes, newlines and percent signs
        // reach python3 untouched. Base64 output only uses letters, digits, "+", "/" and "=",
        // which the shell passes through echo unquoted.
        val b64 = Base64.getEncoder().encodeToString(SCRIPT.encodeToByteArray())
        // Only names listed in PROBED reach the shell line, so ["codex", "x"] yields "codex". An
        // empty result adds no arguments, and the script's `set(sys.argv[1:]) or {...}` then asks
        // both providers.
        val args = agents.filter { it in PROBED }.joinToString(" ")
        // `python3 -` reads the program from stdin, and the words after the dash become
        // sys.argv[1:] inside the script.
        return "echo $b64 | base64 -d | python3 - $args"
    }

    // Окна известной длины получают общие имена, прочие остаются как есть.
    private fun windowId(id: String, seconds: Long?): String = when (seconds) {
        // 18 000 s is five hours and 604 800 s is seven days. Only codex windows carry windowSec
        // in the script's report, so codex "primary" or "secondary" get these names, while claude
        // ids already arrive as five_hour or seven_day.
        18_000L -> "five_hour"
        604_800L -> "seven_day"
        else -> id
    }

    /** Текст для кода ошибки; неизвестные коды показываются как есть. */
    fun errorText(code: String?): String = when (code) {
        "no_login" -> "на компьютере нет входа"
        "token_expired" -> "доступ истёк — обновится при следующем запуске агента"
        "no_scope" -> "этот вход не может читать свои лимиты"
        "http_429" -> "провайдер временно не отдаёт лимиты"
        // Covers a provider with no code at all, as opposed to an unrecognised code, which falls
        // to the last branch.
        null -> "нет данных"
        else -> "ошибка: $code"
    }

    /**
     * errors is keyed by provider name, or by "probe" when the report itself could not be found or
     * parsed; in that case usage is empty.
     */
    data class Result(val usage: List<ProviderUsage>, val errors: Map<String, String>)

    fun parse(stdout: String, machineId: String, host: String?): Result {
        // Отчёт пробы — последняя строка, начинающаяся с «{».
        val line = stdout.lineSequence().lastOrNull { it.trimStart().startsWith("{") }
            ?: return Result(emptyList(), mapOf("probe" to "no_output"))
        /**
         * Malformed JSON is caught here and reported as "bad_output" instead of propagating an
         * exception.
         */
        val j = runCatching { HJson.parseToJsonElement(line) }.getOrNull()
            ?: return Result(emptyList(), mapOf("probe" to "bad_output"))
        /**
         * "at" is the probe machine's clock in milliseconds, set once per run. This side's current
         * time is used only when the report lacks it.
         */
        val at = j["at"].getLong() ?: System.currentTimeMillis()
        /**
         * Only PROBED keys are read, in that order. A provider the script was not asked for is
         * absent from the report, so it yields neither a snapshot nor an error. Script entries
         * carry no atMs, so `at` becomes every snapshot's fetchedAt.
         */
        return readings(PROBED.mapNotNull { p -> j[p]?.let { p to it } }, machineId, host, at)
    }

    /**
     * Разбирает ответ узла с готовыми показаниями; null, если ответ не `ok`
     * или показаний в нём нет.
     */
    fun parseNode(answer: JsonElement?, machineId: String, host: String?): Result? {
        // Comparing with `!= true` treats a missing or non-boolean "ok" the same as false.
        if (answer["ok"].getBool() != true) return null
        // "readings" must be an object keyed by provider. Every key is taken, including names
        // outside PROBED.
        val j = answer["readings"] as? JsonObject ?: return null
        // With askedAt null, an ok entry without its own atMs is dropped and produces no snapshot.
        return readings(j.entries.map { it.key to it.value }, machineId, host, null)
    }

    // Показания провайдеров → снимки и ошибки. Без atMs время берётся из askedAt,
    // а если нет и его, провайдер пропускается.
    private fun readings(
        entries: List<Pair<String, JsonElement>>,
        machineId: String,
        host: String?,
        askedAt: Long?,
    ): Result {
        val usage = mutableListOf<ProviderUsage>()
        val errors = mutableMapOf<String, String>()
        // Each window becomes a QuotaMeter. A window without a string id is skipped. A non-numeric
        // usedPct becomes null. resetAtMs wins over resetAt, and the script already writes resetAt
        // in milliseconds. The provider-level limitReached flag marks every meter of that provider
        // as "limit_reached".
        for ((provider, p) in entries) {
            // The code is recorded even for ok entries, so one provider can appear in both usage
            // and errors.
            p["error"].getStr()?.let { errors[provider] = it }
            // A failed entry with no code gets "unknown", so every non-ok provider has an entry in
            // errors.
            if (p["ok"].getBool() != true) {
                if (provider !in errors) errors[provider] = "unknown"
                continue
            }
            // The time is taken from the entry's atMs, then from askedAt. If neither exists, the
            // provider is skipped without recording an error.
            val at = p["atMs"].getLong() ?: askedAt ?: continue
            val meters = p["windows"].getArr().orEmpty().mapNotNull { w ->
                val rawId = w["id"].getStr() ?: return@mapNotNull null
                QuotaMeter(
                    id = windowId(rawId, w["windowSec"].getLong()),
                    label = rawId,
                    usedPct = (w["usedPct"] as? JsonPrimitive)?.doubleOrNull,
                    resetAt = w["resetAtMs"].getLong() ?: w["resetAt"].getLong(),
                    status = if (p["limitReached"].getBool() == true) "limit_reached" else "ok",
                    model = w["model"].getStr(),
                    share = w["share"]?.let { s ->
                        s["of"].getStr()?.let { of ->
                            QuotaMeter.Share(of, (s["usedPct"] as? JsonPrimitive)?.doubleOrNull, (s["allowancePct"] as? JsonPrimitive)?.doubleOrNull)
                        }
                    },
                )
            }
            // recordId joins provider and machine, for example "direct:codex:m1", giving one
            // record per provider per machine. staleAfterMs of 300 000 is five minutes.
            usage += ProviderUsage(
                recordId = "direct:$provider:$machineId",
                providerId = provider,
                plan = p["plan"].getStr(),
                accountLabel = null,
                meters = meters,
                fetchedAt = at,
                staleAfterMs = 300_000L,
                state = "loaded_data",
                source = SOURCE,
                host = host,
                machineId = machineId,
                error = p["error"].getStr(),
            )
        }
        return Result(usage, errors)
    }

}
