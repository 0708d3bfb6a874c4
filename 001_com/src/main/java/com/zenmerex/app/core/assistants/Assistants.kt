package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.settings.AccountPins

object Assistants {


  /** Папка с папками ассистентов. */
  const val ROOT = "ZenmeRex/assistants"

  /**
   * Matches names ending in "-work": "-places-", any text, "-", an optional "task-", then "group-"
   * and an id of letters, digits, "_" or "-". The raw string needs ${'$'} to write the end anchor.
   * There is no start anchor, so "x-places-a-task-group-b_1-work" matches and
   * "x-places-a-group-b-work-old" does not.
   */
  private val PLACE_PROJECT = Regex("""-places-.+-(task-)?group-[A-Za-z0-9_-]+-work${'$'}""")

  private val TRANSLIT: Map<Char, String>

  const val SETTINGS_KEY = "homeagentAssistantsV1"

  const val META_KEY = "homeagentAssistantV1"
  private const val NAME_ROLE_DONE = "nameRoleSplitDone"

  private const val AGENTS_POINTER_MARK = "Этот файл — только указатель"
  const val ANSWER_FOR_OWNER = "answerForOwner"
  const val TRUST_ALL = "trustAll"
  const val PINNED = "pinned"

  /**
   * This is read once, when the object is first initialized. Reading a const val does not trigger
   * that initialization, because constants are inlined at compile time.
   */
  private val pins: AccountPins = ZenmeRexService.accountPins
  private const val BLANK_CHARACTER = "Помогаешь думать, планировать, вспоминать и доводить дела до конца. Говоришь живо и тепло: зовёшь человека по имени, радуешься вместе с ним, шутишь к месту и ставишь смайлики 🙂"

  /**
   * The two leading spaces make this a continuation line of a Markdown bullet, not a new item.
   */
  private const val MEMORY_REFRESH_LINE =
    "  разговор может продолжиться в свежем контексте, где из прошлого будут только твой характер, этот файл и последние реплики."

  /** Прежняя редакция [MEMORY_REFRESH_LINE]. */
  private const val OLD_MEMORY_REFRESH_LINE =
    "  разговор может продолжиться в свежем контексте, где из прошлого будут только яд" + "ро, этот файл и последние реплики."

  const val WORK_RULES_HEADING = "## Рабочие правила ZenmeRex"
  const val AGENTS_HEADING = "## Агенты и поручения"
  private const val LIMITS_BULLET =
    "- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку."
  private val AGENTS_TOOLS_BULLET: String
  private val OLD_AGENTS_TOOLS_BULLET: String
  /**
   * This line uses "session.spawn_new", while OLD_LINK_SPAWN_LINE uses "session_spawn_new"; that
   * is the only difference between them. It also starts with two spaces as a bullet continuation.
   */
  private const val LINK_SPAWN_LINE =
    "  `session.spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"

  /** Прежняя редакция [LINK_SPAWN_LINE]. */
  private const val OLD_LINK_SPAWN_LINE =
    "  `session_spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"
  private const val MEMORY_INDEX_LINE =
    "- В начале каждого разговора прочитай `memory/INDEX.md`, а нужные записи — целиком."

  const val MEMORY_V2_BULLET =
    "- Если в начале разговора блок памяти говорит «Память 2.0», твоя память — папка `memory-v2/` и инструменты памяти (`memory_search`, `memory_get_window`, `memory_write`, `memory_note_create`): всё ниже про `memory/` тогда делается ими."

  const val ACTION_TOOLS_DONE = "actionToolsDone"

  const val TASK_ONLY_BULLET =
    "- В поручении агенту — только задача, факты, ограничения и формат отчёта. Без имени человека, своего имени и роли, времени суток и того, где человек и чем занят. Другим ассистентам пиши как обычно, с контекстом."
  const val TASK_ONLY_DONE = "taskOnlyDone"

  const val WORK_FOLDER_BULLET =
    "- Папка агента: дай папку проекта (`path`) или не указывай `path` — ZenmeRex сам создаст агенту папку `ZenmeRex/work/<задача>`, названную по поручению. Свою папку и папки внутри неё агентам не давай: агент там станет вторым ассистентом, и ZenmeRex такой путь отклонит."
  const val WORK_FOLDER_DONE = "workFolderDone"

  const val WORK_FOLDER_CLI_BUILD = 40

  const val WORK_FOLDER_NODE_BUILD = 59

  private val OLD_LINK_BULLET =
    "- Агентам тоже можно отвечать из диалога — через `session_spawn_new` (свежая сессия агента, новая вкладка) и пошли через `session_send_message`. Если спавн присылает назад `sessionKey`, **сразу спроси и закрепи его в файле**: «у агента нет Этого, но его можно восстановить» — через `session_restore_sessions`. Если `session_spawn_new` не пришёл назад — агент занят: перепросить надолго ненужно, лучше подписаться через `session_notify_when_idle`."
  const val SERVICE_LINK_DONE = "serviceLinkDone"
  const val AGENTS_SECTION_DONE = "agentsSectionDone"
  const val CORE_HEADING = "## Ядро"

  // Начала абзацев, которые раньше вставлялись в раздел "## Ядро".
  private val INSERTED_CORE = listOf(
    "Все ассистенты — единое назначение",
    "Если примерно час в сообщениях ничего не нужно — больше ничего не пиши",
    "Глобальное правило ядра — если локально правил код",
  )

  private val PORTRAIT_HIDDEN: List<String>

  const val CHARACTER_RUNNER_BUILD = 29
  const val CORE_REWORK_DONE = "coreReworkDone"
  private const val CORE_SECTION_DONE = "coreSectionDone"
}
