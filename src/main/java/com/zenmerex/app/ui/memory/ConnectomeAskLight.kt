package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.AreaLight
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

/** Спрашивает соседнюю сферу про состав подсвеченной области.
 *  Блоковой сфере рецепт не передаётся. Своя область без рецепта
 *  у неблоковой сферы сразу даёт Failed. Ошибка опроса не бросается,
 *  а превращается в ответ через AreaLight.answerOf. Ответ пишется,
 *  только если подсветка всё ещё та же (совпадает token). */
internal class ConnectomeAskLight(
    private val l: LitArea,
    private val s: AreaLight.Sphere,
    private val recipe: List<MemoryBlocks.Part>?,
    private val client: HappierClient,
    private val litState: MutableState<LitArea?>,
) {
    suspend operator fun invoke() {
        val answer = when {
            // A non-block sphere's own area needs a recipe; without one the server is never asked.
            l.own && !s.block && recipe == null ->
                AreaLight.Answer.Failed("состав области «${l.title}» не прочитался")
            else -> runCatching {
                // Block spheres always get null, even if a recipe exists.
                MemoryBlocks.members(client, s.machineId, s.key, l.area,
                    if (s.block) null else recipe)
            }.let(AreaLight::answerOf)
        }
        // A newer highlight carries another token; then this reply is stale and is dropped.
        litState.value?.takeIf { it.token == l.token }?.let {
            // Keyed by sphere key, so a repeated reply replaces the earlier one.
            litState.value = it.copy(answers = it.answers + (s.key to answer))
        }
    }
}
