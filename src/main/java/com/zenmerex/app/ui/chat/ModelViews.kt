package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.voice.MachineModels
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.ConfirmRemoveGroup
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SliderRow
import com.zenmerex.app.ui.SwitchRow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.roundToInt

/**
 * Shared rendering for the machine model catalogs: states, selection,
 * install/remove and tunable parameters.
 *  - [ModelSettings] inlines the catalog.
 *  - [ModelRow] keeps a section to one summary row and opens the catalog in a sheet.
 */

/**
 * The inline model catalog: model choice with state notices, the ACTIVE model's
 * tunable parameters, and the removal of a non-default model. [extra] renders
 * feature-specific controls under the selected model. [listed] shows the
 * choices as a list of rows instead of a one-line picker.
 */
@Composable
fun ModelSettings(
    title: String,
    models: List<MachineModels.Model>,
    selected: String?,
    speaking: String?,
    enabled: Boolean,
    onPick: (String) -> Unit,
    onValues: (String, JsonObject) -> Unit,
    onReset: (String) -> Unit,
    onRemove: (String) -> Unit,
    doing: String = "говорит",
    listed: Boolean = false,
    extra: @Composable (MachineModels.Model) -> Unit = {},
) {
    // Without this guard, models.first() would throw on an empty list.
    if (models.isEmpty()) return
    // A null or unknown selection falls back to the first model.
    val current = models.firstOrNull { it.id == selected } ?: models.first()
    val speakingModel = models.firstOrNull { it.id == speaking }
    Group(
        subtitle = if (speaking != null && speaking != current.id && speakingModel != null)
            "Пока «${current.name}» не готова, $doing «${speakingModel.name}»."
        else null,
    ) {
        if (listed) {
            for (model in models) {
                ChoiceRow(model.name, model.stateLine, selected = model.id == current.id, enabled = enabled) {
                    // A tap on the already selected row sends nothing, so the Retry notice is the
                    // only way to re-pick the current model.
                    if (model.id != current.id) onPick(model.id)
                }
            }
        } else {
            // The picker is not disabled itself; while disabled, a choice is dropped here.
            PickerRow(
                title,
                models.map { Option(it.id, it.name, it.stateLine) },
                current.id,
            ) { if (enabled) onPick(it) }
        }
    }
    // Install / failure / unavailable is only shown for the SELECTED model.
    when (current.state) {
        MachineModels.State.Installing ->
            Notice(text = current.stateLine)
        MachineModels.State.Failed ->
            Notice(
                text = current.stateLine, isError = true, actionLabel = "Повторить",
                onAction = { if (enabled) onPick(current.id) },
            )
        MachineModels.State.Unavailable ->
            // The one state the settings can't fix themselves.
            Notice(text = current.stateLine, isError = true)
        else -> Unit
    }
    // The ACTIVE model's tunable knobs, plus its removal when it isn't the
    // first model of the list.
    val params = current.visibleParams
    if (params.isNotEmpty()) {
        Group("Настройки «${current.name}»") {
            params.forEachIndexed { index, param ->
                if (index > 0) RowDivider(true)
                // A key with no stored value shows the parameter's default.
                val value = current.values[param.key] ?: param.default
                ParamRow(param, value, enabled) {
                    // Only the changed key is sent, not the full set of values.
                    onValues(current.id, JsonObject(mapOf(param.key to it)))
                }
            }
            RowDivider()
            ActionRow(
                "Сбросить",
                Icons.Outlined.Refresh,
                enabled = enabled,
            ) { onReset(current.id) }
        }
    }
    // Runs for the current model whether or not it has parameters, and before the removal row.
    extra(current)
    // Removal never applies to the first model of the list.
    if (current.id != models.first().id && current.state in setOf(
            MachineModels.State.Ready, MachineModels.State.Failed, MachineModels.State.Installing,
        )
    ) {
        // Keyed per model, so one model's confirmation never stays armed for another.
        var remove by remember(current.id) { mutableStateOf(false) }
        val label = "Удалить «${current.name}» с компьютера"
        if (remove) {
            // Both confirm and cancel disarm first, so the group returns to the plain action row.
            ConfirmRemoveGroup(
                label,
                { remove = false; onRemove(current.id) },
                { remove = false },
                text = "Модель уйдёт с компьютера; понадобится — скачается снова.",
                heading = "Удалить модель?",
            )
        } else Group {
            // Tapping only arms the confirmation; onRemove runs from the confirm action.
            ActionRow(label, Icons.Outlined.DeleteOutline, destructive = true, enabled = enabled) {
                remove = true
            }
        }
    }
}

/**
 * One terse row per section, opening the catalog in a sheet. [error] is shown
 * as an error notice under the catalog.
 */
@Composable
fun ModelRow(
    title: String,
    icon: ImageVector,
    hue: Hue,
    models: List<MachineModels.Model>,
    selected: String?,
    speaking: String?,
    enabled: Boolean,
    onPick: (String) -> Unit,
    onValues: (String, JsonObject) -> Unit,
    onReset: (String) -> Unit,
    onRemove: (String) -> Unit,
    doing: String = "говорит",
    error: String? = null,
    extra: @Composable (MachineModels.Model) -> Unit = {},
) {
    if (models.isEmpty()) return
    var sheet by remember { mutableStateOf(false) }
    val current = models.firstOrNull { it.id == selected } ?: models.first()
    NavRow(
        title, detail = current.name, icon = icon, hue = hue,
        subtitle = current.stateLine.takeIf {
            // A Ready model, or a blank state line, shows no subtitle.
            it.isNotBlank() && current.state != MachineModels.State.Ready
        },
    ) { sheet = true }
    if (sheet) {
        AdaptiveSheet(onDismissRequest = { sheet = false }) {
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 20.dp),
            ) {
                AppText(
                    title,
                    modifier = Modifier.padding(horizontal = 4.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Inside the sheet, choices are always shown as rows. The error is not passed in,
                // so it appears below the catalog only in the sheet.
                ModelSettings(
                    title, models, selected, speaking, enabled,
                    onPick, onValues, onReset, onRemove, doing,
                    listed = true, extra = extra,
                )
                if (error != null) Notice(text = error, isError = true)
            }
        }
    }
}

@Composable
private fun ParamRow(
    param: MachineModels.Param,
    value: JsonPrimitive,
    enabled: Boolean,
    onChange: (JsonPrimitive) -> Unit,
) {
    // An unknown kind renders nothing.
    when (param.kind) {
        "choice" -> PickerRow(
            param.label,
            param.options.map { Option(it.first, it.second) },
            MachineModels.text(value) ?: "",
            subtitle = param.hint,
        ) { if (enabled) onChange(JsonPrimitive(it)) }

        "number" -> {
            // A number without bounds is treated as ranging over 0..1.
            val min = (param.min ?: 0.0).toFloat()
            val max = (param.max ?: 1.0).toFloat()
            val step = param.step?.toFloat()
            // A step sets the resolution of the slider: min and max divided
            // into steps give the INTERNAL (step-1) slider steps, so the thumb
            // moves one value at a time instead of floating between them.
            val sliderSteps = if (step != null && step > 0f) {
                ((max - min) / step).roundToInt() - 1
            } else 0
            // The fallback order is stored value, then default, then min.
            val raw = (MachineModels.number(value) ?: MachineModels.number(param.default) ?: min)
                .toFloat()
            SliderRow(
                param.label, raw, min..max,
                valueText = { MachineModels.numberText(param, it.toDouble()) },
                subtitle = param.hint,
                steps = sliderSteps.coerceIn(0, 200),
                enabled = enabled,
            ) { snapped ->
                val v = if (step != null && step > 0f) {
                    // Snaps to a grid anchored at min, not at zero: with min 0.5, step 0.25 and a
                    // thumb at 0.8, (0.3 / 0.25) rounds to 1, giving 0.75. This also covers steps
                    // beyond the 200 cap, where the slider alone would not land on the grid.
                    min + ((snapped - min) / step).roundToInt() * step
                } else snapped
                // Whole-number steps stay integral; the rest round to three
                // places to drop the float noise the slider produces.
                val out = if ((param.step ?: 0.0) >= 1.0) {
                    // This tests the Double param.step, so step 1.0 keeps integers. Otherwise a
                    // slider value like 0.30000001 becomes 300 / 1000.0 = 0.3.
                    v.roundToInt().toDouble()
                } else {
                    (v * 1000).roundToInt() / 1000.0
                }
                onChange(JsonPrimitive(out))
            }
        }

        "bool" -> SwitchRow(
            param.label,
            subtitle = param.hint,
            checked = MachineModels.bool(value) ?: false,
            enabled = enabled,
            onCheckedChange = { onChange(JsonPrimitive(it)) },
        )

        "text" -> {
            val committed = MachineModels.text(value) ?: ""
            // Keyed on the committed value: when a new value arrives, any uncommitted edit is
            // replaced by it.
            var draft by remember(value) { mutableStateOf(committed) }
            // Only a focused-to-unfocused transition commits, so a first report of "unfocused"
            // never sends the draft.
            var hadFocus by remember { mutableStateOf(false) }
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                AppTextField(
                    draft,
                    {
                        // Input beyond maxLength (200 when unset) is cut off, including pasted
                        // text.
                        draft = it.take(param.maxLength ?: 200)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged {
                            // Commit when the field loses focus, not on every
                            // keystroke. A new `value` re-keys the draft above,
                            // so it is not cleared here.
                            if (hadFocus && !it.isFocused && draft != committed) {
                                onChange(JsonPrimitive(draft))
                            }
                            hadFocus = it.isFocused
                        },
                    enabled = enabled,
                    label = { AppText(param.label) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = { if (draft != committed) onChange(JsonPrimitive(draft)) },
                    ),
                )
                AppText(
                    param.hint,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                )
            }
        }
        else -> {}
    }
}
