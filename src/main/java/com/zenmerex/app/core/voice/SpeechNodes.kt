package com.zenmerex.app.core.voice

/**
 * Узлы Голоса и Речи: на каком компьютере выбранной среды крутится локальный
 * голос и какой компьютер умеет распознавать речь. Чистая логика выбора узла и
 * падения с авто-выбором — отсюда отдельно от API и от экрана.
 */
object SpeechNodes {
  /** book-ключ настройки «где крутится голос». */
  const val VOICE_KEY = "homeagentVoiceNodeV1"

  /** book-ключ настройки «где распознаётся речь». */
  const val STT_KEY = "homeagentSttNodeV1"

  /** значение «выбирает среда сама» — не id узла, а отказ от ручного выбора. */
  const val AUTO = "auto"

  /** Что именно узел делает — от этого в сообщении «что случилось» меняется слово «читает/распознаёт». */
  enum class Kind(val of: String, val does: String) {
    Voice("голоса", "читает"),
    Stt("распознавания", "распознаёт"),
  }

  /**
   * Узел среды, как его видит телефон: связь с самой средой + доступность на ней.
   * [ready] — модель уже на этом компьютере работает; [canEnable] — модель
   * встроена, её можно включить; [accel] — `vulkan`/`cuda`, когда
   * речь расшифруется быстро.
   */
  data class Node(
    val machineId: String,
    val name: String,
    val online: Boolean,
    val ready: Boolean,
    val accel: String? = null,
    val canEnable: Boolean = false,
  )

  /**
   * Где реально пойдёт звук/расшифровка: узел и, когда он не «сам», короткая
   * причина для строки под выбором.
   */
  data class Pick(val machineId: String?, val note: String? = null)

  /**
   * Как выбрать узел, когда человек ничего не указал: среди узлов в сети сперва
   * готовые — узел этого чата, если он там есть, иначе первый по скорости. Если
   * готового нет, так же выбирается среди тех, что можно включить. Результат —
   * id одного из входящих узлов (кроме [except]) либо `null`.
   */
  fun auto(chatMachine: String?, nodes: List<Node>, except: String? = null): String? {
    val online = nodes.filter { it.online && it.machineId != except }
    /**
     * Enable-only nodes are considered only when no online node is ready.
     */
    return best(chatMachine, online.filter { it.ready }) ?: best(chatMachine, online.filter { it.canEnable })
  }

  /**
   * Куда реально пойдёт звук: указанный узел или «Авто», а когда указанный узел
   * не в сети — автовыбор среди остальных и строка, кто его заменяет, а если
   * замены нет — подсказка, что делать.
   *
   * @param chosen то, что хранится в настройке ([AUTO] или id узла);
   * `null`/пусто считаем [AUTO] — значение по умолчанию.
   */
  fun pick(kind: Kind, chosen: String?, chatMachine: String?, nodes: List<Node>): Pick {
    // With no online node that is ready or can be enabled, this falls back to the chat's machine
    // unchecked, and gives null when that is null too.
    if (chosen.isNullOrBlank() || chosen == AUTO) return Pick(auto(chatMachine, nodes) ?: chatMachine)
    val node = nodes.firstOrNull { it.machineId == chosen }
    // An online chosen node is kept even when it is neither ready nor able to enable.
    if (node?.online == true) return Pick(chosen)
    // An id missing from the list is treated like an offline node, under a generic name.
    val name = node?.name ?: "выбранный"
    val reserve = auto(chatMachine, nodes, except = chosen)
    val head = if (kind == Kind.Voice) "Выбранный компьютер «$name» не в сети" else "Компьютер ${kind.of} «$name» не в сети"
    // The reserve id came from nodes, so the name lookup below always finds it.
    return Pick(
      reserve,
      head + (reserve?.let { m ->
        val how = if (kind == Kind.Voice) "пока озвучивает" else kind.does
        " — $how «${nodes.first { it.machineId == m }.name}»"
      } ?: ". Включите его или выберите другой в настройках «Голос и речь»"),
    )
  }

  private fun best(chatMachine: String?, able: List<Node>): String? = when {
    // The chat's machine wins over any faster node in the same tier.
    able.any { it.machineId == chatMachine } -> able.first { it.machineId == chatMachine }.machineId
    else -> able.sortedWith(compareBy({ rank(it) }, { it.name })).firstOrNull()?.machineId
  }

  /**
   * Null or unknown accel ranks last; equal ranks sort by name, so cuda "B" precedes vulkan "A".
   */
  private fun rank(n: Node): Int = when (n.accel) {
    "cuda" -> 0
    "vulkan" -> 1
    else -> 2
  }
}
