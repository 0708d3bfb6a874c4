package com.zenmerex.app.core.assistants

/** Настройки присутствия ассистента. */
data class PresenceLook(
    val form: PresenceLayout = PresenceLayout.Face,
    val scale: Float = 1f,
    val pillWay: PillWay = PillWay.Auto,
    val stand: PresenceStand = PresenceStand.Left,
    val shrink: Boolean = true,
    val backdrop: PresenceBackdrop = PresenceBackdrop.Light,
    val outfit: OutfitChoice = OutfitChoice.Season,
    /** Частицы у лица. */
    val particles: Boolean = true,
    val noise: Boolean = true,
    val shown: Boolean = false,
    /** Подсвечивать другие каналы, где есть новое. */
    val othersWithNews: Boolean = true,
    val incoming: PresenceIncoming = PresenceIncoming.Agreed,
    /** Тихий режим на срок: unix-мс; 0 = нет. */
    val quietUntil: Long = 0L,
    /** Тихий режим ночью. */
    val quietNight: Boolean = false,
    /** Ключи главных ассистентов. */
    val mains: Map<String, String> = emptyMap(),
) {
    /** Тихий режим действует сейчас (срок ещё не вышел, либо сейчас ночь). */
    fun quiet(now: Long = System.currentTimeMillis()): Boolean =
        quietUntil > now || (quietNight && QuietNight.covers(now))

    /** Наряд на сегодня. */
    fun outfitToday(): Outfit = Outfit.today(outfit)

    /**
     * Matching uses Assistants.avatarKey of each session, not a field on the assistant. When
     * nothing matches, the first assistant is returned. A stale or unknown key in mains therefore
     * still resolves to someone. Only an empty list gives null.
     */
    companion object {
        /** Ассистент с ключом [mainKey], а без совпадения — первый. */
        fun who(all: List<Assistants.Assistant>, mainKey: String?): Assistants.Assistant? =
            all.firstOrNull { Assistants.avatarKey(it.session) == mainKey } ?: all.firstOrNull()
    }
}
