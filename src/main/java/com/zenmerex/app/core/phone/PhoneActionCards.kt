/*
 * Maps a phone-action request, together with its local and chat-reported outcome, to a card with a
 * kind, title, subtitle and button labels. A busy note comes first. Then the status decides, with
 * the phone's local state winning over the reported result. With no status at all, the deadline
 * and canAct choose between Expired, Elsewhere and Ask.
 */
package com.zenmerex.app.core.phone

/** What a phone-action card says and offers, worked out from the request and what became of it. */
object PhoneActionCards {
    /**
     * Doing comes only from a note, and Elsewhere only from an unsettled request this device
     * cannot act on.
     */
    enum class Kind { Ask, Doing, Done, Unconfirmed, Declined, Failed, Cancelled, Expired, Elsewhere }

    /** [primary] and [secondary] are button labels; null hides the button. */
    data class Card(
        val kind: Kind,
        val title: String,
        val subtitle: String?,
        val primary: String?,
        val secondary: String?,
    )

    /**
     * The card of [request] at [now]. The phone's own [local] state wins over a [result] reported
     * in the chat; a request nobody settled is asked about while it is alive and [canAct], and only
     * shown otherwise.
     */
    fun card(
        request: PhoneActions.Request,
        now: Long,
        assistantChat: Boolean,
        canAct: Boolean,
        local: PhoneLocal?,
        result: PhoneActions.Result?,
        deviceId: String?,
        note: PhoneNote?,
        label: String?,
    ): Card {
        /**
         * The label comes from the caller first, then the local state, then the reported result.
         */
        val what = PhoneActions.summary(request.action, label = label ?: local?.label ?: result?.label)
        val asker = if (assistantChat) "Ассистент" else "Агент"
        /**
         * A busy note wins over any status, so a request being run again after a failure shows
         * Doing.
         */
        if (note?.doing == true) return Card(Kind.Doing, what.replaceFirstChar { it.uppercase() }, note.why, null, null)
        val status = local?.status ?: result?.status
        /**
         * A missing confirmed flag counts as confirmed.
         */
        val confirmed = local?.confirmed ?: result?.confirmed ?: true
        /**
         * True only when this phone holds no local state and the result names a device. A null own
         * deviceId with any reported device counts as elsewhere.
         */
        val elsewhere = local == null && result?.deviceId != null && result.deviceId != deviceId
        val where = result?.device?.takeIf { elsewhere }?.let { "на «$it»" }
        val detail = local?.detail ?: result?.detail
        /**
         * Joined with " · ", so a device "X" and a detail "d" give "на «X» · d"; with both null
         * the subtitle is null.
         */
        val subtitle = listOfNotNull(where, detail).joinToString(" · ").ifEmpty { null }
        /**
         * Undo needs canAct, a result that is not from another device, and an undo recorded
         * locally.
         */
        val undo = if (canAct && !elsewhere && local?.undo != null) "Отменить" else null
        return when (status) {
            PhoneActions.Status.Done ->
                if (confirmed) Card(Kind.Done, "Сделано: $what", subtitle, undo, null)
                else Card(Kind.Unconfirmed, "Выполнено, но не подтверждено: $what", subtitle, undo, null)
            // Opened uses the Done kind, with a default subtitle when there is nothing else to
            // show.
            PhoneActions.Status.Opened -> Card(Kind.Done, "Открыто: $what", subtitle ?: "Закончить нужно на телефоне", undo, null)
            PhoneActions.Status.Declined -> Card(Kind.Declined, "Отказались: $what", subtitle, null, null)
            // The retry button is offered only while now is before the deadline.
            PhoneActions.Status.Failed -> Card(Kind.Failed, "Не получилось: $what", subtitle, if (canAct && now < request.deadline) PhoneActions.verb(request.action) else null, null)
            PhoneActions.Status.Cancelled -> Card(Kind.Cancelled, "Отменено: $what", subtitle, null, null)
            null -> when {
                // The deadline is checked before canAct, so an expired request reads as expired on
                // every device.
                now >= request.deadline -> Card(Kind.Expired, "Не успели: $what", "$asker просил это сделать", null, null)
                // Without the means to act, the question is still shown but offers no buttons.
                !canAct -> Card(Kind.Elsewhere, PhoneActions.question(request.action, label = label), request.reason ?: "Сделать это можно на телефоне", null, null)
                else -> Card(Kind.Ask, PhoneActions.question(request.action, label = label), request.reason, PhoneActions.verb(request.action), "Не надо")
            }
        }
    }
}
