package com.zenmerex.app.core.setup

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement

/**
 * Every machine's setup plan: which providers were chosen, which were set aside, whether
 * the install was kicked off, and the pairing state in [Plan.phone].
 *
 * Persisted to a json file when [file] is given; writes are synchronized and replace the file.
 */
class SetupPlans(private val file: File?) {
    private val _plans = MutableStateFlow(load())
    val plans: StateFlow<Map<String, Plan>> = _plans

    /** One machine's plan; a machine with no answers yet has an empty [Plan]. */
    data class Plan(
        val chosen: Set<String> = emptySet(),
        val skipped: Set<String> = emptySet(),
        val started: Boolean = false,
        val phone: String? = null,
        val phoneName: String? = null,
    )

    /**
     * An unknown machine gets a fresh empty plan, and nothing is stored.
     */
    fun of(machineId: String): Plan = _plans.value[machineId] ?: Plan()

    /**
     * Apply [change] to that machine's plan and persist it synchronously.
     */
    fun update(machineId: String, change: (Plan) -> Plan) {
        /**
         * [change] may run more than once if another update races this one, so it must have no
         * side effects.
         */
        _plans.update { map ->
            val before = map[machineId] ?: Plan()
            map + (machineId to change(before))
        }
        /**
         * A failed write is only logged, and the in-memory plan keeps the change.
         */
        save()
    }

    /**
     * The phone signed in: recorded against every machine (this computer included) that has
     * no phone state yet. A plan that already has one keeps it.
     */
    fun signedInFromPhone() {
        // This computer gets a plan first, so it takes the signed-in phone state even if it had no
        // answers yet.
        _plans.update { all ->
            val thisMachine = all[THIS_COMPUTER] ?: Plan()
            (all + (THIS_COMPUTER to thisMachine)).mapValues { (_, plan) ->
                if (plan.phone == null) plan.copy(phone = PHONE_SIGNED_IN) else plan
            }
        }
        save()
    }

    private fun load(): Map<String, Plan> {
        val f = file?.takeIf { it.exists() } ?: return emptyMap()
        // An unreadable or malformed file counts as no plans.
        val element = runCatching { HJson.parseToJsonElement(f.readText()) }.getOrNull() ?: return emptyMap()
        // The "v" field is not checked, and a file without "machines" loads as no plans.
        val plans = element.get("machines").obj ?: emptyMap()
        return plans.mapValues { (_, value) ->
            Plan(
                chosen = value.get("chosen").arr.orEmpty().mapNotNull { it.str }.toSet(),
                skipped = value.get("skipped").arr.orEmpty().mapNotNull { it.str }.toSet(),
                started = value.get("started").bool == true,
                phone = value.get("phone").str,
                phoneName = value.get("phoneName").str,
            )
        }
    }

    /**
     * Writes are serialized, and each one writes the state current when it runs, not the state at
     * the time of the call.
     */
    @Synchronized
    private fun save() {
        val f = file ?: return
        val body = jsonOf(
            "v" to 1,
            "machines" to _plans.value.mapValues { (_, plan) ->
                jsonOf(
                    "chosen" to plan.chosen.sorted(),
                    "skipped" to plan.skipped.sorted(),
                    "started" to plan.started,
                    "phone" to plan.phone,
                    "phoneName" to plan.phoneName,
                )
            },
        )
        runCatching {
            f.writeReplacing(HJson.encodeToString(JsonElement.serializer(), body))
        }.onFailure { AppLog.w("SetupPlans", "the setup plans were not written to ${f.name}", it) }
    }

    companion object {
        const val THIS_COMPUTER = "this-computer"

        const val PHONE_JOINED = "joined"

        const val PHONE_ALREADY = "already"

        const val PHONE_SIGNED_IN = "signed-in"

        const val PHONE_SKIPPED = "skipped"
    }
}
