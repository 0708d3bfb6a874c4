/*
 * Builds rows of a voice settings screen: model and voice rows, a voice list with preview, delete
 * and upload actions, a seed picker, preview phrase fields and a card picker. Every change follows
 * one pattern: set busy and clear the error, launch the controller call in the given coroutine
 * scope, then write status or error, clear busy and bump reload so that anything keyed on it is
 * read again. The caller owns the MutableState holders for status, cards, error, busy and reload,
 * and all the helpers share them. Preview playback is matched to a voice by the key "preview:"
 * plus its id.
 */
package com.zenmerex.app.ui.chat

// Stays out of the build: parts of the first commit's VoiceViews.kt that nothing calls and that use
// names defined nowhere in the project (AssistRow, TextFieldRow, MachineModels.Model.ready,
// probeVoice, applySelectedVoice, onCardPicked, saveCardChoice, and ChatController members such as
// setVoiceModelVoice, setVoiceCatalog, setVoiceOther). VoiceContent in VoiceViews.kt draws the voice
// settings.

@Composable
private fun ListenGroup(
    controller: ChatController,
    voiceId: String,
    model: MachineModels.Model,
    models: List<MachineModels.Model>,
) {
    // phrase starts as a test phrase mixing Russian and English. Being remembered, edits survive
    // recomposition but start over if the group leaves composition.
    var phrase by remember {
        mutableStateOf("В старом замке на горе висел тяжёлый замок. Hello, this is a short English sentence.")
    }
    // speakerState and speakerMetrics may be null. Then speaking and measured are null, the button
    // shows as not playing and no metrics line is built.
    val speakerState = controller.speakerState
    val speaking = speakerState?.collectAsState()?.value
    val speakerMetrics = controller.speakerMetrics
    val measured = speakerMetrics?.collectAsState()?.value
    // Playback state and metrics belong to this voice only when they carry its preview key.
    val key = "preview:$voiceId"
    // Busy for another voice's preview leaves this button on "Прослушать".
    val playing = (speaking as? Speaker.State.Busy)?.key == key
    // For example, measured = ("preview:v1", m) with voiceId v1 gives a line from the matching
    // model's display name, or m.model when no listed model has that id, plus m.firstMs and m.rtf.
    // A pair with any other key gives null.
    val line = measured?.takeIf { it.first == key }?.second?.let { m ->
        MachineModels.metricsLine(models.firstOrNull { it.id == m.model }?.name ?: m.model, m.firstMs, m.rtf)
    }

    // line stays null until a preview of this particular voice has been measured.
    Group(subtitle = line) {
        // When the model is not ready, this warning row shows and the listen button below is
        // disabled.
        if (!model.ready) {
            AssistRow(
                body = "На сервере не прошла проверка готовности этой модели. Выберите другую (см. блок «Модель») — проверка запускается заново.",
                hue = Hue.Orange,
            )
        }
        // Edits go straight into phrase with no length cap, unlike listenGroupRows, which cuts
        // text at PHRASE_LIMIT.
        TextFieldRow(
            title = "Тестовая фраза",
            subtitle = "Русский и English попеременно — так своё окружение слушают лучше всего.",
            value = phrase,
            onValue = { phrase = it },
            maxLines = 4,
        )
        // The button is enabled only with a ready model and a non-blank phrase. The same click
        // stops playback when playing and otherwise starts a preview of phrase for voiceId.
        TextButton(
            enabled = model.ready && phrase.isNotBlank(),
            onClick = {
                if (playing) controller.stopSpeaking()
                else controller.speakPreview(voiceId, phrase)
            },
        ) { Text(if (playing) "Стоп" else "Прослушать") }
    }
}


/**
 * The coroutine body launched by onRecheck: it re-probes the voice, then clears busy, then bumps
 * reload.
 */
private suspend fun recheck(
    controller: ChatController, status: MutableState<MachineTts.Status>, error: MutableState<String?>,
    busy: MutableState<Boolean>, reload: MutableIntState,
) {
    // probeVoice receives status and error, so its result is in those holders before busy is
    // cleared below.
    probeVoice(controller, status, error)
    busy.value = false
    // Bumped last, so anything keyed on it re-reads only after status and busy have settled.
    reload.intValue++
}

/**
 * The coroutine body launched by onPickVoice. It applies the picked voice, re-probes, then shows
 * the apply message, clears busy and bumps reload, in that order.
 */
private suspend fun applyPicked(
    controller: ChatController, picked: String, c: MachineTts.Cards,
    status: MutableState<MachineTts.Status>, cards: MutableState<MachineTts.Cards>,
    error: MutableState<String?>, busy: MutableState<Boolean>, reload: MutableIntState,
) {
    // Uses the downloaded list from the cards snapshot taken at pick time, not the current value
    // of cards.
    val msg = applySelectedVoice(controller, picked, c.downloaded, cards)
    probeVoice(controller, status, error)
    // Set after the probe so a message from applying the voice is not replaced by whatever the
    // probe writes to the error.
    if (msg != null) error.value = msg
    busy.value = false
    reload.intValue++
}


/** Marks the sheet busy, clears the error and re-reads the voice status in the background. */
private fun onRecheck(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    controller: ChatController, status: MutableState<MachineTts.Status>,
    reload: MutableIntState,
) {
    // Set before launching, so the sheet shows busy and drops the old error at once.
    busy.value = true
    error.value = null
    // recheck clears busy when it finishes, so nothing here resets it.
    scope.launch { recheck(controller, status, error, busy, reload) }
}

/** Marks the sheet busy, clears the error and applies the picked voice in the background. */
private fun onPickVoice(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    controller: ChatController, c: MachineTts.Cards, status: MutableState<MachineTts.Status>,
    cards: MutableState<MachineTts.Cards>, reload: MutableIntState, picked: String,
) {
    // Same order as onRecheck: busy and error are set synchronously, before the launch.
    busy.value = true
    error.value = null
    // c is the cards snapshot taken at the click, passed through to applyPicked.
    scope.launch { applyPicked(controller, picked, c, status, cards, error, busy, reload) }
}

/**
 * Содержимое группы голосового раздела: строки до, строка модели голоса (или
 * «Повторить» при ошибке), строки между и карточки, если они есть.
 */
@Composable
private fun ColumnScope.voiceContentBody(
    rowsBefore: @Composable () -> Unit,
    s: MachineTts.Status?,
    onModel: () -> Unit,
    again: String?,
    recheck: () -> Unit,
    rowsBetween: @Composable () -> Unit,
    busy: MutableState<Boolean>,
    cards: MutableState<MachineTts.Cards?>,
    scope: CoroutineScope,
    controller: ChatController,
    error: MutableState<String?>,
    status: MutableState<MachineTts.Status?>,
    reload: MutableIntState,
) {
    // rowsBefore and rowsBetween are caller slots, so the order is rows before, then the model row
    // or the retry row, then rows between, then the cards.
    rowsBefore()
    // With status null or not Ready and again null, neither the model row nor the retry row is
    // shown.
    if (s?.state == MachineTts.State.Ready) {
        // Выбранная модель, иначе первая из списка.
        val model = s.models.firstOrNull { it.id == s.model } ?: s.models.firstOrNull()
        // The value is null when the model list is empty.
        NavRow(
            "\u041c\u043e\u0434\u0435\u043b\u044c \u0433\u043e\u043b\u043e\u0441\u0430",
            icon = Icons.Outlined.GraphicEq,
            value = model?.name,
            hue = Hue.Pink,
            onTap = onModel,
        )
    } else if (again != null) {
        // Shown only while the status is not Ready, and disabled while a change is in progress.
        ActionRow(again, Icons.Outlined.Refresh, enabled = !busy.value, onClick = recheck)
    }
    rowsBetween()

    // Карточки показываются, только если список не пуст.
    cards.value?.takeIf { it.list.isNotEmpty() }?.let { c ->
        val onPick: (String) -> Unit = remember(scope, controller, c) {
            { id -> onCardPicked(scope, busy, error, controller, c, status, cards, reload, id) }
        }
        // CardRow gets the snapshot c and a callback remembered on scope, controller and c, so a
        // new cards snapshot also replaces the captured callback.
        CardRow(c, onPick)
    }
}

/** Группа с одной строкой «Повторить». */
@Composable
private fun ColumnScope.RetryGroup(again: String, recheck: () -> Unit, busy: MutableState<Boolean>) {
    // The same enabled rule as the retry row in voiceContentBody: it is disabled while busy.
    ActionRow(again, Icons.Outlined.Refresh, enabled = !busy.value, onClick = recheck)
}

@Composable
private fun ListenRow(
    controller: ChatController,
    s: MachineTts.Status,
    selected: MutableState<String>,
    model: MachineModels.Model,
) {
    // Previews the voice whose id is in selected, and passes the status's model list, which is
    // used only to name models in the metrics line.
    ListenGroup(controller, selected.value, model, s.models)
}

/**
 * Запускает смену настройки голоса: блокирует кнопки, сбрасывает ошибку и
 * выполняет [call] в [scope].
 */
private fun voiceChangeAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<MachineTts.Status?>,
    reload: MutableIntState,
    call: suspend () -> Result<MachineTts.Status>,
) {
    // Buttons are disabled before the coroutine starts, so a second tap cannot launch a parallel
    // change. The old error is cleared so it does not stay on screen during the new attempt.
    busy.value = true
    error.value = null
    scope.launch {
        // On success the returned status replaces the current one, and reload is bumped so
        // dependent data is fetched again. On failure status and reload stay as they were.
        call().fold(
            onSuccess = {
                status.value = it
                reload.intValue += 1
            },
            onFailure = { error.value = it.message },
        )
        // Reached after either outcome, so the buttons unlock whether the call succeeded or
        // failed.
        busy.value = false
    }
}

/**
 * Each voicePick helper only wraps one controller call. Locking, error handling and reload come
 * from change, which has the call shape of voiceChangeAction.
 */
private fun voicePickModel(
    change: (suspend () -> Result<MachineTts.Status>) -> Unit,
    controller: ChatController,
    model: String,
) = change { controller.setVoiceModel(model) }

/**
 * Wraps the call the same way as voicePickModel, with the voice settings object passed along with
 * the model.
 */
private fun voicePickModelVoice(
    change: (suspend () -> Result<MachineTts.Status>) -> Unit,
    controller: ChatController,
    model: String,
    voice: JsonObject,
) = change { controller.setVoiceModelVoice(model, voice) }

/**
 * The same wrapping again, with a catalogue name as the only argument.
 */
private fun voicePickCatalog(
    change: (suspend () -> Result<MachineTts.Status>) -> Unit,
    controller: ChatController,
    name: String,
) = change { controller.setVoiceCatalog(name) }

/**
 * The same wrapping again, with one model string as the argument.
 */
private fun voicePickOther(
    change: (suspend () -> Result<MachineTts.Status>) -> Unit,
    controller: ChatController,
    model: String,
) = change { controller.setVoiceOther(model) }

/** Строка «Голос» с именем выбранного голоса. */
@Composable
private fun ColumnScope.VoiceRows(
    s: MachineTts.Status,
    onVoices: () -> Unit,
    selected: MutableState<String>,
) {
    // If no voice has the selected id, the row shows no value.
    val voice = s.voices.firstOrNull { it.id == selected.value }
    // Tapping the row calls onVoices, and the value is the selected voice's display name.
    NavRow(
        "\u0413\u043e\u043b\u043e\u0441",
        icon = Icons.Outlined.RecordVoiceOver,
        value = voice?.name,
        hue = Hue.Pink,
        onTap = onVoices,
    )
}

/** Подтверждённое удаление голоса: закрывает запрос и удаляет голос в [scope]. */
private fun voiceDeleteConfirmed(
    scope: CoroutineScope,
    removingVoice: MutableState<MachineTts.Voice?>,
    busy: MutableState<Boolean>,
    v: MachineTts.Voice,
    controller: ChatController,
    error: MutableState<String?>,
    selected: MutableState<String>,
    reload: MutableIntState,
) {
    // The confirmation closes before the request is sent.
    removingVoice.value = null
    // busy is set only after the prompt closes. Unlike voiceChangeAction, the old error is not
    // cleared before the delete starts.
    busy.value = true
    scope.launch {
        // The selection is cleared only when the deleted voice was the selected one.
        controller.deleteVoice(v.id).fold(
            onSuccess = { if (selected.value == v.id) selected.value = "" },
            onFailure = { error.value = it.message },
        )
        busy.value = false
        // Unlike voiceChangeAction, reload is bumped after a failure too, so the list is refreshed
        // either way.
        reload.intValue += 1
    }
}

/** Иконка пробного прослушивания голоса или его остановки. */
@Composable
private fun voicePlayIcon(playing: Boolean, v: MachineTts.Voice) {
    // Both the icon and its description follow playing, and the play description includes the
    // voice name.
    Icon(
        if (playing) Icons.Outlined.Stop else Icons.Outlined.PlayArrow,
        if (playing) "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c" else "\u041f\u043e\u0441\u043b\u0443\u0448\u0430\u0442\u044c \u00ab${v.name}\u00bb",
    )
}

/**
 * Setting removingVoice to a voice opens the confirmation, and voiceDeleteConfirmed sets it back
 * to null.
 */
private fun voiceSelect(v: MachineTts.Voice, removingVoice: MutableState<MachineTts.Voice?>) {
    // This only marks the voice for confirmation. Deletion happens in voiceDeleteConfirmed.
    removingVoice.value = v
}

/** Иконка «Удалить голос». */
@Composable
private fun voiceDeleteIcon(v: MachineTts.Voice) {
    Icon(Icons.Outlined.DeleteOutline, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0433\u043e\u043b\u043e\u0441 \u00ab${v.name}\u00bb")
}

// ── ◆ Строки настроек ─────────────────────────────────────────────────────

@Composable
private fun ColumnScope.seedGroupRows(
    seed: MutableState<Int?>,
    number: MutableState<String>,
    onChange: (Int?) -> Unit,
) {
    // Option values match seed != null: false is random, true is constant.
    val options = listOf(
        Option(false, "Случайное", "каждая фраза немного по-своему"),
        Option(true, "Постоянное", "одинаково, по номеру варианта"),
    )
    // Switching to constant reuses the typed number if seedOf accepts it, otherwise 1; switching
    // to random clears the seed.
    PickerRow(
        title = "Звучание",
        options = options,
        selected = seed.value != null,
        onSelect = {
            val next = if (it) MachineTts.seedOf(number.value) ?: 1 else null
            seed.value = next
            onChange(seed.value)
        },
    )
    // The number is kept while hidden, so switching back restores it.
    if (seed.value != null) {
        // Typed text keeps digits only, so "12a3" becomes "123". When seedOf returns null, the
        // previous seed stays and onChange is not called.
        AppTextField(
            value = number.value,
            onValueChange = { typed ->
                // Только цифры, не больше девяти.
                number.value = typed.filter { it.isDigit() }.take(9)
                MachineTts.seedOf(number.value)?.let { seed.value = it; onChange(it) }
            },
            placeholder = { Text("1–999999999") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

/**
 * Preview controls for one voice: a phrase field capped at PHRASE_LIMIT and a play or stop row.
 * Whether audio is playing comes in as speaking, not from matching a key here.
 */
@Composable
private fun ColumnScope.listenGroupRows(
    speaking: Boolean,
    model: MachineModels.Model,
    controller: ChatController,
    selectedVoice: String,
    phrase: MutableState<String>,
) {
    // For example, pasting 500 characters keeps only the first 400.
    AppTextField(
        value = phrase.value,
        onValueChange = { phrase.value = it.take(PHRASE_LIMIT) },
        placeholder = { Text("Текст пробы") },
        maxLines = 4,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
    )
    RowDivider()
    // The row stays enabled while speaking, so playback can be stopped even when the model is not
    // Ready.
    ActionRow(
        title = if (speaking) "Остановить" else "Прослушать «${model.name}»",
        icon = if (speaking) Icons.Outlined.Stop else Icons.Outlined.PlayArrow,
        enabled = model.state == MachineModels.State.Ready || speaking,
        onClick = {
            if (speaking) controller.stopSpeaking()
            else controller.previewVoice(selectedVoice, phrase.value)
        },
    )
}

// ── ◆ Карточки ────────────────────────────────────────────────────────────

/** Сообщает о выборе, только если выбрана другая карточка. */
private fun cardRowPicked(c: MachineTts.Cards, onPick: (String) -> Unit, picked: String) {
    // Picking the current card again does not call onPick.
    if (picked == c.choice) return
    // For example, with choice "auto", picking "auto" returns at once, and picking a card's
    // description calls onPick with it.
    onPick(picked)
}

/**
 * Longer or pasted preview text is cut to this many characters.
 */
private const val PHRASE_LIMIT = 400

/**
 * Lists every voice with select and preview actions, plus a remove action for non-builtin ones,
 * and ends with an upload row. Here selected holds a nullable id and is read and written only
 * through selectedVoiceId and setSelectedVoiceId.
 */
@Composable
private fun ColumnScope.voiceList(
    status: MachineTts.Status,
    platform: ChatPlatform,
    scope: CoroutineScope,
    controller: ChatController,
    selected: MutableState<String?>,
    speaking: Speaker.State,
    removingVoice: MutableState<MachineTts.Voice?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    reload: MutableIntState
) {
    // Dividers go only between voice rows, not before the first.
    status.voices.forEachIndexed { i, v ->
        if (i > 0) RowDivider()
        // The local selection is updated before the controller call, so the checkmark moves at
        // once.
        ChoiceRow(
            title = v.name,
            subtitle = v.subtitle,
            selected = selectedVoiceId(selected) == v.id,
            onClick = {
                setSelectedVoiceId(selected, v.id)
                controller.setTtsVoice(v.id)
            },
            actions = {
                // A voice preview is spoken under the key "preview:<voice id>".
                val busyState = speaking as? Speaker.State.Busy
                val playing = busyState?.key == "preview:${v.id}"
                IconButton(
                    icon = { previewIcon(playing, v) },
                    onClick = { if (playing) controller.stopSpeaking() else controller.previewVoice(v.id) }
                )
                if (!v.builtin) {
                    // Only non-builtin voices get a remove button.
                    IconButton(icon = { removeIcon(v) }, onClick = { removeVoice(v, removingVoice) })
                }
            }
        )
    }
    // This divider separates the voice list from the upload action.
    RowDivider()
    // The upload row is disabled while busy, and the file picker's callback receives the chosen
    // name and bytes.
    ActionRow(
        title = "Добавить голос из файла…",
        icon = Icons.Outlined.UploadFile,
        enabled = !isBusy(busy),
        onClick = {
            platform.pickVoiceFile { name, bytes ->
                setBusy(busy, true); setError(error, null)
                // Busy is set and the error cleared before launching, so the upload action is
                // disabled at once and an old error does not linger.
                scope.launch {
                    // Nothing after this launch clears busy; uploadVoiceFile receives busy
                    // together with selected, error and reload.
                    uploadVoiceFile(controller, name, bytes, selected, error, busy, reload)
                }
            }
        }
    )
}

/**
 * A picker of cards with an "auto" option listed first. A different pick sets busy, clears the
 * error and saves in the background.
 */
@Composable
private fun ColumnScope.cardPicker(
    c: MachineTts.Cards,
    scope: CoroutineScope,
    controller: ChatController,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<MachineTts.Status?>,
    cards: MutableState<MachineTts.Cards?>,
    reload: MutableIntState
) {
    // Each card uses its description as both id and label, so cards with the same description
    // can't be told apart. Picking the current choice returns early without a save.
    PickerRow(
        label = "Видеокарта",
        options = listOf(
            Option("auto", "Автоматически", "дискретная, если есть"),
        ) + c.list.map { card ->
            Option(card.description, card.description, card.subtitle)
        },
        // Falls back to "auto" when the saved choice is not among the listed cards.
        selected = if (c.list.any { it.description == c.choice }) c.choice else "auto",
        onSelected = { picked ->
            if (picked == c.choice) return@PickerRow
            setBusy(busy, true); setError(error, null)
            scope.launch {
                // saveCardChoice receives the snapshot c along with the state holders, just as
                // applyPicked does for a picked voice.
                saveCardChoice(controller, picked, c, status, cards, error, busy, reload)
            }
        }
    )
}

