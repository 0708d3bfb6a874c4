/*
 * Lays out chat composer pieces in Compose: a band that stacks a queued strip, reply preview, hold
 * notice, attachment chips, formatting toolbar, a speaking or dictation row and suggestion lists
 * above either a compact row or the full field. There is also a microphone button whose long press
 * opens a menu of downloaded dictation models, a dark bold, italic, strike and inline-code popup,
 * a reply bubble with a clear button, and a row that swaps between a voice status row and the
 * rail, field, queue, attach and send controls. Every piece reads the shared controller and sends
 * edits, sends, picks and cancels back through its methods, so none of them keeps its own copy of
 * the draft.
 */
package com.zenmerex.app.ui.chat

// Stays out of the build: the parts of the first commit's Composer.kt that belong to composer
// variants no caller reaches and that call composables defined nowhere in the project
// (TelegramComposerRow, TelegramBandComposer, QueuedStrip, ReplyPreviewStrip, HeldStrip, ActionChip,
// FormattingToolbarRow, SpeakingStrip, LevelPulseAnimation, MentionSuggestions, ModelCatalog,
// ZenmeRexColorScheme, FormatButton, MessageReplyBubble, VoiceStatusRow, ComposerActionsRail,
// ComposerTextField, QueueToggleButton, SendAndQueueSplitButton). The built composer is
// Composer -> ComposerBody -> ComposerCardContent -> composerSendRow in Composer.kt.

// The band body of Composer(...), after the markdown transformation was remembered.
@Composable
private fun ComposerTelegramBand() {
    // The band is the trailing content of KeyboardImages, called with onImagesChanged; nothing
    // inside the band calls onImagesChanged itself.
    KeyboardImages(onImagesChanged) {
    // The whole band is one surface so the morph animates as a single slab.
    val containerAlpha by animateFloatAsState(
        targetValue = if (expanded) 1f else 0.35f,
        animationSpec = tween(180, easing = FastOutSlowInEasing),
        label = "composerBand",
    )
    // Band alpha animates from 0.35 to 1 over 180 ms as expanded flips, so the whole band fades
    // together.
    Surface(
        color = com.zenmerex.app.ui.theme.ChatColors.band().copy(alpha = containerAlpha),
        tonalElevation = 1.dp,
        modifier = modifier.fillMaxWidth(),
    ) {
        // Rows stack top to bottom in a fixed order: the above slot or the queued and reply
        // strips, the hold strip, attachment chips, formatting toolbar, speaking or dictation row,
        // both suggestion lists, and last the compact row or the full composer.
        Column(modifier = Modifier.fillMaxWidth()) {
            // peerName is read once per composition and is used only to label the reply preview
            // strip below.
            val peer = controller.peerName
            // A caller-supplied above slot replaces both the queued strip and the reply preview,
            // while the hold strip and all later rows are still drawn after it.
            if (above != null) {
                above()
            } else {
                // The strip appears while busy or while anything is pending; its own busy flag
                // follows starting, not the busy parameter.
                if (busy || pendingCount > 0) {
                    // For example busy true with starting null and pendingCount 0 still shows the
                    // strip, but with its own busy flag false; busy false with pendingCount 3
                    // shows it too, counting 3.
                    QueuedStrip(
                        busy = starting != null,
                        agent = controller.agentName,
                        pendingCount = pendingCount,
                        onOpenQueue = onOpenQueue,
                    )
                }
                // reply is a delegated state property, so the null check does not smart-cast; the
                // !! relies on the check just above.
                if (reply != null) {
                    // Both actions are passed straight through: the clear button calls
                    // controller.clearReply and tapping the quoted source calls onOpenReply.
                    ReplyPreviewStrip(
                        reply = reply!!,
                        peerName = peer,
                        onOpenSource = onOpenReply,
                        onClear = controller::clearReply,
                    )
                }
            }
            // Compared against the clock only at composition, so the strip goes away on the next
            // recomposition after holdUntil passes, not exactly at it.
            if (!expanded && holdUntil != null && holdUntil > System.currentTimeMillis()) {
                // holdUntil is a millisecond timestamp on the same clock as
                // System.currentTimeMillis in the check above. Like the chips and the toolbar, the
                // strip is drawn only when expanded is false.
                HeldStrip(holdUntil)
            }
            // Chips appear only when expanded is false, and the row scrolls sideways, so any
            // number of attachments still fits on one line.
            if (!expanded && attachments.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(androidx.compose.foundation.rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Single-line label with ellipsis, sized like body text.
                    val labelSize = MaterialTheme.typography.bodySmall.fontSize
                    // Example of a chip label: "x;attach-photo.png" becomes "photo.png". A label
                    // without ';' keeps all its text, so "attach-a.txt" becomes "a.txt".
                    attachments.forEach { a ->
                        // Name tail only, so a chip stays a small pill.
                        val nm = a.label.substringAfter(';', a.label).removePrefix("attach-")
                        // Tapping a chip removes that attachment by its token.
                        ActionChip(
                            onClick = { controller.removeAttachment(a.token) },
                            label = {
                                Text(
                                    "$nm ✕", fontSize = labelSize,
                                    maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                )
                            },
                        )
                    }
                }
            }
            // The toolbar gets the current text and writes through controller::setText, the same
            // setter the full composer field uses, so formatting lands in the draft that field
            // shows.
            if (!expanded && formatToolbar.visible) {
                FormattingToolbarRow(formatToolbar, text, controller::setText)
            }
            // Copied to a local so stt.state can be type-checked below.
            val stt = dictation
            // When not expanded, speaking takes precedence over dictation; when expanded the
            // dictation row shows even while speaking.
            if (!expanded && speaking != null) {
                // Stop goes through a safe call on controller.speaker, so when there is no speaker
                // the tap does nothing.
                SpeakingStrip(onStop = { controller.speaker?.stop() })
            } else if (stt != null) {
                // Any dictation state other than Recording still shows the transcript and both
                // buttons, only without the level graph.
                val rec = stt.state is com.zenmerex.app.core.voice.DictationState.Recording
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The level graph is drawn only while the dictation state is Recording.
                    if (rec) {
                        // Realtime level graph of the recorder's amplitudes.
                        val amps = controller.micAmps.takeIf { rec }?.collectAsState()
                        // The graph gets the amplitudes collected as state, so every new value
                        // that micAmps emits recomposes it.
                        LevelPulseAnimation(
                            active = rec,
                            amplitudes = amps?.value ?: controller.micAmps,
                        )
                    }
                    // A blank transcript falls back to the listening label; longer text is cut at
                    // two lines.
                    Text(
                        stt.text.ifBlank { com.zenmerex.app.core.i18n.Strings.composerListening },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Stop dictation and settle now.
                    IconButton(onClick = {
                        controller.endDictation()
                    }) {
                        // Finish is drawn at 22 dp in the primary colour, and cancel below it at
                        // 18 dp in the muted variant colour.
                        Icon(
                            Icons.Filled.Stop,
                            com.zenmerex.app.core.i18n.Strings.actionFinish,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                    // Cancel stops haptic feedback before discarding the dictation; the stop
                    // button above only ends it.
                    IconButton(onClick = {
                        haptics.stop()
                        controller.cancelDictation()
                    }) {
                        Icon(
                            Icons.Filled.Close,
                            com.zenmerex.app.core.i18n.Strings.actionCancel,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
            // Slash and mention suggestions share one list and show only when expanded; otherwise
            // they get an empty list.
            com.zenmerex.app.ui.slash.SlashSuggestions(
                matches = if (expanded) suggestions else emptyList(),
                onPick = { controller.pickSlashSuggestion(it) },
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            // It receives the same suggestions value as the slash list above, gated on expanded in
            // the same way, plus the controller. A pick here goes to controller.pickMention rather
            // than pickSlashSuggestion.
            MentionSuggestions(
                controller = controller,
                matches = if (expanded) suggestions else emptyList(),
                onPick = { controller.pickMention(it) },
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            // When expanded, the compact row with attach and mic is shown; otherwise the full band
            // composer with the field.
            if (expanded) {
                // Compact row: attach + mic; tapping the middle asks to expand.
                TelegramComposerRow(
                    stripVisible = true,
                    onExpand = { onExpandedChange?.invoke(true) },
                    onMic = onMic,
                    agentName = controller.agentName,
                    attachActions = attachActions,
                    onAttachLocalFiles = onAttach,
                    emoji = emoji,
                    onPickReply = onPickReply,
                )
            } else {
                // Full composer: field plus a bottom row with attach, an optional
                // reply-document handle and send/mic.
                TelegramBandComposer(
                    text = text,
                    onTextChange = controller::setText,
                    canSend = if (Platform.isAndroid) {
                        (text.isNotBlank() || attachments.isNotEmpty()) && !expanded
                    } else {
                        // Send is enabled when there is non-blank text or at least one attachment.
                        text.isNotBlank() || attachments.isNotEmpty()
                    },
                    onSend = { controller.send() },
                    enterToSend = enterToSend,
                    onPasteImage = onPasteFiles,
                    onOpenMedia = onAttach,
                    // Without a picker entry there is no document affordance.
                    onOpenDocs = onPickReply,
                    hasDocs = controller.replyTo.collectAsState().value != null,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    toolbar = formatToolbar,
                    forgeAgent = controller.agentName.takeIf {
                        // The agent name is passed only on desktop and only when the capabilities
                        // include "tunnel"; otherwise it is null.
                        Platform.isDesktop && controller.caps.capabilities.contains("tunnel")
                    },
                    // On desktop the morph handle needs an open chat.
                    onExpandedChange = onExpandedChange?.takeIf {
                        // On other platforms the callback is always passed; on desktop it is
                        // dropped while there is no agent name.
                        !Platform.isDesktop || controller.agentName != null
                    },
                    markdownTransform = markdown,
                    emoji = emoji,
                    isGenerating = busy,
                    // Default schedule time: the recorded reset while it still lies ahead.
                    scheduleAt = usageResetAt?.takeIf { ts -> ts > System.currentTimeMillis() },
                    onAttachEntry = controller::addAttachment,
                    requestFocus = requestInputFocus,
                    reportMetrics = enterToSend && Platform.isAndroid && expanded,
                    onMetricsChange = controller::updateDraftMetrics,
                )
            }
        }
    }
    }
}

// A microphone button over an on-device model catalogue.
@Composable
private fun MicButton(
    isRecording: Boolean,
    availability: VoiceAvailability,
    haptics: Haptics,
    onTap: () -> Unit,
    onDraftAppend: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only VoiceAvailability.Available enables the button. Any other availability disables it and
    // also marks it disabled in the semantics below.
    val enabled = availability is VoiceAvailability.Available
    // menu drives the DropdownMenu below: a long press sets it, and dismissing the menu or picking
    // a model clears it.
    var menu by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Slugs from the last ModelCatalog.getSeenModels read, starting empty. Like menu, it is
    // remembered, so it survives recompositions but starts over if the button leaves composition.
    var models by
        androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(emptyList<String>()) }
    // The Box is the parent of both the button and the DropdownMenu, so the menu opens anchored to
    // the button.
    Box(modifier) {
        // The label follows isRecording; for example true gives "Stop dictation". The icon below
        // switches between Stop and Mic on the same flag.
        val label = if (isRecording) "Stop dictation" else "Dictate"
        // The model list is refreshed only when dictation starts, not when it stops. A long press
        // always refreshes it before opening the menu.
        IconButton(
            modifier = Modifier.semantics {
                // The spoken description comes from label, so screen readers hear the action the
                // next tap performs.
                contentDescription = label
                // The button also gets enabled = enabled. This marks it disabled for accessibility
                // services whenever voice is not Available.
                if (!enabled) {
                    disabled()
                }
            },
            enabled = enabled,
            onClick = {
                if (!isRecording) models = ModelCatalog.getSeenModels()
                onTap()
            },
            onLongClick = {
                models = ModelCatalog.getSeenModels()
                menu = true
            },
        ) {
            // The description is null because the button's semantics already carry the label, so
            // it is not announced twice.
            Icon(
                imageVector = if (isRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                contentDescription = null,
            )
        }
        // The list below starts from models as read at the last tap or long press, and the
        // downloaded filter runs again on each composition of the open menu.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Keeps only slugs that findModel resolves and whose downloadSize passes
            // isModelDownloaded, so unknown slugs and models with no size are dropped.
            val downloaded = models.filter { slug -> ModelCatalog.findModel(slug)?.downloadSize?.let { ModelCatalog.isModelDownloaded(it) } == true }
            // With nothing downloaded, a disabled placeholder row stands in for the list. Its
            // click does nothing.
            if (downloaded.isEmpty()) {
                // The disabled row carries the test tag dictation_model_empty, which lets tests
                // find the empty state.
                DropdownMenuItem(
                    leadingIcon = {
                        Icon(Icons.Outlined.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
                    },
                    text = { AppText("No models yet", modifier = Modifier.testTag("dictation_model_empty"), color = MaterialTheme.colorScheme.onSurfaceVariant) },
                    onClick = {},
                    enabled = false,
                )
            } else {
                // The !! below relies on findModel returning the same result as in the filter
                // above, which kept only slugs it resolved. Each row reads as the display name
                // followed by the download size in parentheses.
                downloaded.forEach { modelSlug ->
                    val model = ModelCatalog.findModel(modelSlug)!!
                    // Tapping a row closes the menu and fires the haptic first. When
                    // App.transcriber is null, the model switch is skipped without any message.
                    DropdownMenuItem(
                        leadingIcon = {
                            Icon(Icons.Outlined.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
                        },
                        text = { AppText(model.displayName + " (" + model.downloadSize + ")") },
                        onClick = {
                            menu = false
                            composerBuzz(haptics)
                            App.transcriber?.switchModel(model)
                        },
                    )
                }
            }
        }
    }
}

// The dark popup row of FormattingBubble(...), inside its Popup.
@Composable
private fun FormattingBubbleDark() {
        // Always dark, to match the fixed dark background below whatever the app theme is.
        ZenmeRexColorScheme(isDark = true) {
            // The buttons run in the order bold, italic, strike, inline code, and each label is
            // styled with the effect it applies.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF1B1B19))
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each button passes onFormat a lambda that maps the value v through the matching
                // FormattingToolbar helper, so the popup never touches the text directly.
                FormatButton("B", FontWeight.Bold, FontStyle.Normal, TextDecoration.None) { onFormat { v -> FormattingToolbar.bold(v) } }
                FormatButton("I", FontWeight.Normal, FontStyle.Italic, TextDecoration.None) { onFormat { v -> FormattingToolbar.italic(v) } }
                FormatButton("S", FontWeight.Normal, FontStyle.Normal, TextDecoration.LineThrough) { onFormat { v -> FormattingToolbar.strikethrough(v) } }
                // Only the inline-code button sets monospace, and its label is "<>" instead of a
                // letter.
                FormatButton("<>", FontWeight.Normal, FontStyle.Normal, TextDecoration.None, monospace = true) { onFormat { v -> FormattingToolbar.inlineCode(v) } }
            }
        }
}

// The reply strip of ComposerCardContent(...), inside AnimatedVisibility(visible = reply != null).
@Composable
private fun ComposerReplyBubble() {
        // rt is a non-null local, so the sender name, body and click handler below all refer to
        // the same reply.
        reply?.let { rt ->
            MessageReplyBubble(
                reply = rt,
                senderName = controller.settings.replyQuoteSenderName(rt),
                body = rt.text,
                interactive = true,
                outgoing = false,
                onReplyClick = { onOpenReply(rt) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                trailing = {
                    // Cancels the reply.
                    IconButton(onClick = { controller.clearReply(); haptics.tick() }) {
                        // In the same click the tick follows controller.clearReply, so the haptic
                        // fires only after the clear call has returned.
                        Icon(Icons.Filled.Close, contentDescription = "Убрать ответ")
                    }
                },
            )
        }
}

// The row of ComposerCardContent(...), inside AnimatedContent(targetState = dictation::class) { target ->.
@Composable
private fun ComposerRailRow() {
        // Any non-Idle dictation kind, not one specific state, replaces the whole input row with
        // the voice status row.
        if (target != Dictation.Idle::class) {
            // This reads the live dictation, not the target class. Updates within the same kind
            // redraw the status row without re-running the fade.
            VoiceStatusRow(
                dictation = dictation,
                draft = text.annotatedString,
                onCancel = { controller.cancelRecording() },
            )
        } else Row(verticalAlignment = Alignment.Bottom) {
            // Children sit in this order from the start edge: rail, field, queue, attach, send.
            // The row aligns them to the bottom, so the buttons line up with the field's lower
            // edge when it is taller than they are.
            ComposerActionsRail(
                controller = controller,
                toolbar = toolbar,
                attachments = attachments,
                busy = busy,
                markdownVt = markdown,
                expanded = expanded,
            )

            // This branch is reached only when the dictation kind is Idle, yet the field still
            // receives dictation, speaking and starting.
            ComposerTextField(
                controller = controller,
                text = text,
                fieldFocus = fieldFocus,
                dictation = dictation,
                speaking = speaking,
                speakStarting = starting,
                emoji = emoji,
                haptics = haptics,
                onExpandedChange = onExpandedChange,
                onPickReply = onPickReply,
                enterToSend = enterToSend,
                onPasteFiles = onPasteFiles,
                expanded = expanded,
                requestInputFocus = requestInputFocus,
            )

            // The queue button opens the queue through onOpenQueue, the same callback the band's
            // queued strip uses.
            QueueToggleButton(pendingCount = pendingCount, onClick = onOpenQueue)

            // The attach menu takes attachActions and onAttach, the same pair the band's compact
            // row receives as attachActions and onAttachLocalFiles.
            Attachments.AttachMenu(actions = attachActions, onAttach = onAttach)

            // The open states of the delivery, send and schedule menus are passed in from the
            // caller rather than held by the button. That keeps whether each menu is open in the
            // caller's state.
            SendAndQueueSplitButton(
                controller = controller,
                delivery = delivery,
                holdUntilMillis = holdUntil,
                speaking = speaking,
                starting = starting,
                dictation = dictation,
                deliveryMenuOpen = deliveryMenuState,
                onMic = onMic,
                haptic = haptic,
                onExpandedChange = onExpandedChange,
                sendMenuOpen = sendMenuState,
                usageResetAt = usageResetAt,
                scheduleOpen = scheduleOpenState,
            )
        }
}
