package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.zenmerex.app.ui.chat.ChatController
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// Section titles of each settings page, each with the extra words it can be found by.
private val PAGE_ITEMS: Map<AssistantPage, List<Pair<String, List<String>>>> = mapOf(
    AssistantPage.Main to listOf(
        "Имя" to listOf("переименовать", "назвать"),
        "Роль" to listOf("должность", "подпись"),
        "Аватар" to listOf("лицо", "картинка", "мордочка", "фото"),
        "Характер" to listOf("описание", "кто ты", "личность", "манера", "промпт"),
    ),
    AssistantPage.Model to listOf(
        "Модель" to listOf("провайдер", "claude", "codex", "opus", "sonnet", "сменить"),
        "Аккаунт" to listOf("подписка"),
        "Мышление" to listOf("рассуждение", "думает", "глубина"),
        "Сначала план" to listOf("план"),
        "Помощники" to listOf("субагенты", "помощники", "параллельно"),
        "Лимиты" to listOf("лимит", "сброс"),
    ),
    AssistantPage.Memory to listOf(
        "Блокнот фактов" to listOf("факты", "помнит", "коннектом", "воспоминания"),
        "Правила и дела" to listOf("правила", "дела", "сводки", "что помнит память"),
        "Вспоминать само" to listOf("память 2.0", "вспомнилось"),
        "Проверять перед поручением" to listOf("наблюдаю", "проверяю"),
        "Искать в прошлых разговорах" to listOf("память по переписке", "поиск по переписке", "прошлые чаты"),
    ),
    AssistantPage.Voice to listOf(
        "Озвучивать ответы" to listOf("голос", "вслух", "читать", "звук"),
        "Читать всё, включая код" to listOf("код", "ссылки"),
        "Голос ответов" to listOf("выбрать голос", "свой голос"),
        "Звучание" to emptyList(),
        "Видеокарта" to emptyList(),
    ),
    AssistantPage.Schedules to listOf(
        "Расписания" to listOf("напоминания", "повторять", "по времени", "каждый день"),
        "Сообщения на время" to listOf("отложенные", "позже"),
    ),
    AssistantPage.Rights to listOf(
        "Свобода действий" to listOf("разрешения", "полный доступ", "только чтение", "права"),
        "Отвечает за меня" to listOf("поручения", "решает"),
        "Принимать без подтверждения" to listOf("сообщения других чатов", "доверие"),
        "Песочница" to listOf("проба", "клетка"),
    ),
    AssistantPage.Groups to listOf(
        "Тег в группах" to listOf("@"),
        "Описание для групп" to listOf("карточка"),
        "По умолчанию в новых группах" to listOf("кому отвечает", "что видит", "двойник"),
    ),
    AssistantPage.Notify to listOf(
        "Уведомления" to listOf("звук", "без звука", "всегда уведомлять", "как везде"),
    ),
    AssistantPage.Expert to listOf(
        "Контекст" to listOf(
            "сжатие", "сжимать", "перерождение", "обновлять разговор", "длинный разговор", "окно", "для опытных",
        ),
        "Журнал обновлений разговора" to listOf("журнал"),
    ),
    AssistantPage.Sleep to listOf(
        "Когда ассистенты спят" to listOf("сон", "ночь", "ночью", "когда спят", "время сна", "04:00"),
        "Уснуть сейчас" to listOf("сон памяти"),
        "Как прошли ночи" to listOf("журнал ночей"),
    ),
)

const val RESTART = "Restart"

/**
 * The null default means no provider is installed, and readers must handle that case.
 */
val LocalAssistantChats: ProvidableCompositionLocal<((String) -> ChatController)?> = staticCompositionLocalOf { null }

val LocalAssistantRestart: ProvidableCompositionLocal<(() -> Unit)?> = staticCompositionLocalOf { null }

/**
 * This is true only inside this window's provider and false everywhere else.
 */
val LocalRestartInMenu: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

private val MAIN_WIDTH: Dp = 1080.dp

@Composable
fun AssistantSettingsWindow(
    assistants: List<Assistant>,
    selectedId: String,
    getChat: (String) -> ChatController,
    onPick: (String) -> Unit,
    onPage: (String) -> Unit,
    onRestart: () -> Unit,
    onSaveSettings: (Assistant) -> Unit,
    onDeleteAssistant: (Assistant) -> Unit,
    onSearchChange: (String) -> Unit,
    initialPage: AssistantPage = AssistantPage.Main,
    onClose: () -> Unit,
) {
    // The fallback keeps the window usable when selectedId names no assistant, but first() throws
    // on an empty list, so callers must pass at least one assistant.
    val selected = assistants.find { it.id == selectedId } ?: assistants.first()
    var page by remember { mutableStateOf(initialPage) }
    // The date is fixed when the window first composes and is not refreshed while it stays open.
    // LocalDate.toString gives the ISO year-month-day form that dailyUsage is keyed by.
    val today = remember { LocalDate.now().toString() }
    // This is null when nothing is recorded for today. Tabs show zero minutes in that case.
    val usage = dailyUsage[today]
    val frozen = OfflineReplay.isActive
    val controller = getChat(selectedId)

    Window(
        onCloseRequest = onClose,
        title = "Настройки ассистентов",
        state = rememberWindowState(width = 1180.dp, height = 720.dp),
    ) {
        if (!frozen) {
            // The effect is keyed on the first assistant's id, so the speech scope is rebuilt only
            // when that id changes. Disposing stops playback and clears the scope so speech cannot
            // outlive the window. In offline replay no scope is ever installed.
            DisposableEffect(assistants.firstOrNull()?.id) {
                // SupervisorJob keeps one failed speech job from cancelling the others started in
                // the same scope.
                controller.tts.scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
                onDispose {
                    controller.tts.stop()
                    controller.tts.scope = null
                }
            }
        }
        // Each provider reads the controller at call time, so a null chat gives empty search
        // results, no messages and "not sending" instead of failing.
        CompositionLocalProvider(
            LocalAggregatePush provides false,
            LocalChatSearch provides { q -> onSearchChange(q); controller.chat?.searchResults(q) ?: emptyList() },
            LocalChatMessages provides { controller.chat?.messages.orEmpty() },
            LocalChatSending provides { controller.chat?.isSending ?: false },
            LocalPendingToolPermission provides { controller.pendingPermission },
            LocalToolPermissionDecision provides { controller.resolvePermission(it) },
            LocalAssistantChats provides getChat,
            LocalAssistantRestart provides onRestart,
            LocalRestartInMenu provides true,
        ) {
        // safeDrawingPadding keeps the content clear of system bars and cutouts.
        Column(Modifier.fillMaxSize().background(MaterialTheme.colors.background).safeDrawingPadding()) {
            Header(MaterialTheme.colors.surface) { wide ->
                SettingsHeaderRow(
                    wide = wide,
                    onBack = if (page != AssistantPage.Main) ({ page = AssistantPage.Main }) else {
                        onClose
                    },
                ) {
                    EntitySelector(
                        current = assistants.find { it.id == selectedId } ?: assistants.first(),
                        all = assistants,
                        onSelect = { id -> onPick(id); page = AssistantPage.Main },
                        onDelete = onDeleteAssistant,
                        onClose = onClose,
                        usage = usage,
                        newItemLabel = "Новый AI-ассистент",
                    )
                }
            }
            // weight(1f) gives the row all the height left under the header.
            Row(Modifier.weight(1f)) {
                Column(Modifier.fillMaxHeight().width(232.dp).padding(horizontal = 12.dp)) {
                    AssistantSettingsVertical.forEach { g ->
                        GroupLabel(g.title)
                        g.items.forEach { i ->
                            NavButton(i, selected = page == i, onClick = { page = i; onPage(i.name) })
                        }
                    }
                }
                // A 1 dp divider at 15% alpha separates the navigation from the page body.
                Box(Modifier.fillMaxHeight().width(1.dp).background(MaterialTheme.colors.onBackground.copy(alpha = .15f)))
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())
                        .padding(start = 26.dp, end = 64.dp, top = 24.dp, bottom = 28.dp),
                ) {
                    val pageHeader = assistantPageHeaders[page]
                    pageHeader?.title?.let { SectionTitle(it) }
                    pageHeader?.subtitle?.let { SectionText(it) }
                    // The gap appears only when a subtitle exists, so pages without one do not get
                    // an empty space.
                    pageHeader?.subtitle?.let { Spacer(Modifier.height(14.dp)) }
                    when (page) {
                        AssistantPage.Main -> AssistantMainTab(
                            selected, usage, onClose,
                            onReset = if (selected.id == selectedId) controller::resetSession else null,
                        )
                        AssistantPage.Model -> AssistantModelTab(selected, usage, onSaveSettings, controller::resetSession)
                        AssistantPage.Memory -> AssistantMemoryTab(selected)
                        AssistantPage.Voice -> Box(Modifier.fillMaxWidth()) {
                            // Voice previews play through the selected controller's speech, so
                            // they stop when the window's effect disposes.
                            AssistantVoiceTab(selected, onSaveSettings, onSpeak = controller.tts::speak)
                        }
                        AssistantPage.Schedules -> SchedulesTab(selected)
                        AssistantPage.Rights -> AssistantRightsTab(selected, onSaveSettings)
                        AssistantPage.Groups -> GroupsTab(selected)
                        AssistantPage.Notify -> AssistantNotifyTab(selected, onSaveSettings)
                        AssistantPage.Expert -> ExpertTab(selected, onSaveSettings)
                        AssistantPage.Sleep -> SleepTab(selected)
                    }
                }
            }
        }
        }
    }
}

@Composable
private fun ColumnScope.AssistantMainTab(
    selected: Assistant,
    usage: DayUsage?,
    onClose: () -> Unit,
    onReset: (() -> Unit)?,
) {
    // Keying on selected.id discards unsaved edits when another assistant is picked, so the fields
    // do not carry over.
    var left by remember(selected.id) { mutableStateOf(selected.name) }
    var bio by remember(selected.id) { mutableStateOf(TextFieldValue(selected.bio)) }
    val bioImeBridge = rememberImeBridge()
    val bioPlaceholder = "Например: я фотоассистент, помогаю разобрать удалённое, найти фото " +
        "и знаю как работает ZenmeRex — спрашивайте любое"
    ImeAwareColumn(bot = 32.dp) {
        SectionTitle("Главное")
        SectionText("Имя, автоматические ворота и место памяти.")
        HeadlessField("Имя", left, onValueChange = { left = it }, placeholder = "Имя")
        Spacer(Modifier.height(10.dp))
        ButtonLikeRowWide(PrimaryButtonMode.Static) {
            PrimaryAction("Сохранить настройки") {
                // The name is written optimistically before the save is confirmed.
                saveAssistantSettings(selected.id) { optimistic(id, name = left) }
            }
        }
    }

    ScrollToViewport(enabled = bioImeBridge.active) {
        HeadlessField(
            "Краткое описание",
            bio,
            onValueChange = { bio = it },
            placeholder = bioPlaceholder,
            inputLines = 3,
            focusRequester = bioImeBridge.focusRequester,
            onNext = bioImeBridge.onNext,
        )
    }
    // Binding happens after the field is declared, so the bring-into-view request targets the
    // description field.
    bioImeBridge.Bind(rememberBringIntoViewRequester())

    SectionTitle("Связь")
    SectionText("В группах и чужих диалогах. В прямом чате тег не нужен.")
    var tag by remember(selected.id) { mutableStateOf(TextFieldValue(selected.telegramTag)) }
    val telegramImeBridge = rememberImeBridge()
    ImeAwareRow(bot = 32.dp) {
        ScrollToViewport(enabled = telegramImeBridge.active, modifier = Modifier.weight(1f)) {
            HeadlessField("Telegram", tag, onValueChange = { tag = it }, placeholder = "", focusRequester = telegramImeBridge.focusRequester)
        }
        SecondaryAction("Привязать") {
            // A null failure is ignored. Only a non-null failure is logged, tagged with the
            // assistant id.
            SaveSettingsWithReceipt(
                onFailure = { failure ->
                    if (failure != null) debugLog("Telegram bind failed for ${selected.id}: $failure")
                },
            ) { onSuccess -> saveAssistantSettings(selected.id, onSuccess) { optimistic(id, telegramTag = tag.text) } }
        }
    }


    SectionTitle("Хранилище мысли")
    SectionText("Тихий заход, тишина об ошибке, текст в файл личности/процесса. Единственное настоящее различие — прогресс/ошибка в бабл мессенджера.")
    ExpandableFieldGroup(
        "help",
        "Сценарии и сигналы",
        "когда ответ берётся из памяти и что тащим из журнала",
    ) {
        FactRow("", "что агенты пишут в хранилище", "пока разрешено — ничего не тащим; время перечитывать журнал memory_write — ничего")
        FactRow("", "как попадает ответ", "выбранное агрегирование дёргает фидер — в системный промт; не анализ логов каждый ход, только выбранный источник")
    }
    // value may be null before the settings have loaded, and ExtendedField receives that null.
    val extSettings = EngineSettings.get(selected.id).value?.extended
    ExtendedField(selected.id, extSettings)
    SourcesToggle(selected.id)
    LimitRow(
        "Лимит памяти", "stale_days", MEMORY_STALE_DAYS_DEFAULT,
        "паспорт не дублировать, дату проверки ставить только когда сверил с файлом, содержимое хранилища не блокирует и не откладывает ответ пользователю; после ответа — тихая синхронизация через файл личности/процесса и stamp, устарел помечается, скан не нужен",
        unit = "дней",
        note = "подтягивается из файла как только появился (и тогда подсказка исчезнет) — одно число сразу по всем, демону/changelog не надо трогать",
        selected = selected, usage = usage, onSave = onSaveSettings,
    )

    SectionTitle("Пометки ответа")
    SectionText("Кнопка помечает готовый ответ. Проверка меняет trust, способ получения, источник и дату.")
    SectionTitle("Запуск")
    SectionText("Контекст включается независимо от сохранения.")
    StartupContentField(selected)
    // The default is 15 and input is limited to 1..150. The quick picks are the default, the
    // extended depth and the ceiling.
    CountLimitRow(
        "Макс. фрагментов контекста",
        "Глубина как у ручного видения памяти. 15 быстро; 50 extended; потолок 150. Пусто = 15.",
        15, suffix = "", min = 1, max = 150, quick = listOf(15, 50, 150),
        selected = selected, usage = usage, onSave = onSaveSettings,
    )

    SectionTitle("Память")
    CountLimitRow("Свежий диалог", "", 50, "сообщ.", min = 1, max = 500,
        selected = selected, usage = usage, onSave = onSaveSettings)
    CountLimitRow("Резюме диалога", "", 12, "тыс. сим.", min = 1, max = 200,
        selected = selected, usage = usage, onSave = onSaveSettings)
    FactRow("Файл личности", "мысль", "")

    SectionTitle("Модель и опыт")
    // Zero means no daily limit. The maximum of 1440 equals the minutes in one day.
    CountLimitRow("Бюджет", "", 0, "минут/день", suffix = "0 = без лимита", min = 0, max = 1440,
        selected = selected, usage = usage, onSave = onSaveSettings)
    Text("Использовано: ${usage?.minutes ?: 0} мин", color = MaterialTheme.colors.onBackground.copy(alpha = .72f), fontSize = 14.sp)
    Spacer(Modifier.height(12.dp))
    FactRow("Провайдер / Модель", selected.provider, Models.ofProvider(selected.provider).joinToString(" → "))
    Spacer(Modifier.height(10.dp))
    ButtonLikeRowWide(PrimaryButtonMode.Static) { SecondaryAction("Сменить модель") {} }
    SectionTitle("Авто-log")
    SectionText("При закрытии: подчистить, выделить опыт, записать статистику.")
    MainStatsBlock(selected)
    ExpandableFieldGroup(
        "panel",
        "Основные настройки",
        null,
        initiallyExpanded = false,
        animateToggle = false,
        showChevron = false,
        modifier = Modifier.settingsChevronBeat(),
    ) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
        ) {
            // The reset card is shown only when the caller supplied a reset action.
            if (onReset != null) {
                SettingsCard("Новый разговор",
                    "ручной перезапуск: файл уже синхронен — сбрасываем чистый процесс, не зная о какой-то ошибке. " +
                        "Дальше в чате по-прежнему тихие переоткрытия при смене сигнатуры и обычные перезапуски по падению") {
                    DangerButton("Сбросить разговор и завести новый", onReset)
                }
            }
            // The assistant with id "Task" never gets a delete card here.
            if (selected.id != "Task") {
                DeletingAssistantCard(selected, onClose)
            }
        }
    }
}

/**
 * Because this is a snapshot state map, any composition that reads an entry recomposes when that
 * entry is put or replaced.
 */
val dailyUsage = mutableStateMapOf<String, DayUsage>(
    "2026-07-02" to DayUsage(279, sonnetMin = 210, opusMin = 69)
)

/**
 * minutes is the day's total. In the seeded entry 279 equals sonnetMin 210 plus opusMin 69.
 */
data class DayUsage(val minutes: Int, val tokens: Int = 0, val error: String? = null, val sonnetMin: Int = 0, val opusMin: Int = 0)

val ASSISTANT_BACKED_BY_INFO =
    "Подложка ассистента: покрупнее.\n\n" +
    "Claude → claude-code; Codex → codex-cli. " +
    "Прирост на claude-code — personal/Zero, преимуществ имён нет. ZenmeRex и Secrenox — не ассистенты тут: Secrenox кормится settings/agent.enabled, а tool-access ZenmeRex переехал в специалиста."
val DEFAULT_TELEGRAM_STATUS = "absence-label (не ник): «Работаю · 5м 0с», под ней заметка"

val DEFAULT_TELEGRAM_WORK_STATUS = "пусто: общий «🧠 Самара · ход» (реверс ZenmeRex.swift:17021-17040)"

val IDENTITY_TDD_ZENMEREX_ROLE = "образ процесса в Днях (этикетки Claude/Codex) — не дублируем тут"


/**
 * Every slug except "Coder" returns true.
 */
fun claudeCapableDemo(slug: String): Boolean = slug != "Coder"

data class AssistantSettingsGroup(val title: String, val items: List<AssistantPage>)

/**
 * Group order and item order here set the sidebar order. A page that is not listed cannot be
 * reached from the sidebar.
 */
val AssistantSettingsVertical = listOf(
    AssistantSettingsGroup("Настройки ассистента", listOf(AssistantPage.Main, AssistantPage.Model, AssistantPage.Memory, AssistantPage.Voice)),
    AssistantSettingsGroup("Поведение", listOf(AssistantPage.Rights, AssistantPage.Sleep, AssistantPage.Notify, AssistantPage.Expert)),
    AssistantSettingsGroup("Автоматизация и связи", listOf(AssistantPage.Schedules, AssistantPage.Groups)),
)

val CLAUDE_MONTHLY_INFO = "Extra usage включён, лимит вы ставите сами. Когда Anthropic добавляет " +
    "в модель фичу, недоступную на подписке, Claude Code включает её только при " +
    "extra usage — иначе у подписчика экран «/model is unavailable on your subscription»."
val EXPERT_CONTEXT_COMPRESSION_INFO = "Обрезка старых сообщений переехала сюда — была в памяти, но это " +
    "не воспоминания, а лимит окна. Экспертизой рождается не каждый ход; сложный тяжёлый разговор " +
    "— сверхсообщения, умеренно даунгрейдит."

/**
 * When a key repeats, mapOf keeps the last pair, so Sleep gets its later header.
 */
val assistantPageHeaders = mapOf(
    AssistantPage.Main to PageHeader("Основные настройки", "Имя, короткая подпись, путь ассистента и шаблон папки."),
    AssistantPage.Model to PageHeader("Модель и опыт", "Выбор продолжает завершённый ход, сбрасывает сессию и не архивирует прошлую."),
    AssistantPage.Memory to PageHeader("Хранилище мысли", "Тихий заход, тишина об ошибке, текст в файл личности/процесса — ниже расширение. Циклические настройки.Log — отдельно (журнал циклов), не здесь."),
    AssistantPage.Voice to PageHeader("Голос и видимость", "Общий плеер, параллельное прослушивание, пояснение рисунка, избранные голоса."),
    AssistantPage.Rights to PageHeader("Свобода действий", "Три свободы для каждой ручки + песочница. Без почему и диалогового права."),
    AssistantPage.Sleep to PageHeader("Сон ассистента", "Жёсткая причина «спят» — сегодняшний сон, не автоматизация."),
    AssistantPage.Schedules to PageHeader("Расписания", "Тихие сообщения на время: отложенные и регулярные. Сохранение боевое — файл и сервер, как диктовка; действие из чата, окна, голоса и памяти — с ответом «вот так задумано и когда исполнится»."),
    AssistantPage.Groups to PageHeader("Группы", "Контакт, открывающийся без тега тем ответом, который ушёл бы моей инструкцией, если бы меня позвали. Двойник — только для личных команд."),
    AssistantPage.Notify to PageHeader("Уведомления", "Тоны сохраняются здесь; без уведомлений тост не всплывает."),
    AssistantPage.Expert to PageHeader("Джедай", "Иерархия Search по префиксу к id, Сенсей из лога."),
    AssistantPage.Sleep to PageHeader("Сон ассистентов", "Дерево и SVG в плавном ряске. Сейчас окна спят. Сон недельных обновлений - параметры: время и обжим до полуночи."),
)

/**
 * The match is case-insensitive on the name or the extension. An empty q matches every item,
 * because every string contains "".
 */
fun filterAssistantQuickActions(items: List<ShelfFile>, q: String): List<ShelfFile> =
    items.filter { it.name.contains(q, ignoreCase = true) || it.ext.contains(q, ignoreCase = true) }

val RESTART_TDD_FLAT_PATH = "Sources/ZenmeRex/Assistants/TDD.md § «ChatSession.open — интент, не составная операция»"
