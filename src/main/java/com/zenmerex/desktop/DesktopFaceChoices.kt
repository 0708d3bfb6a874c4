/*
 * Implements FaceChoices for one account by passing each call to DesktopPrefs with that account
 * and the caller's key. changes returns the prefs' own floatingVersion flow on every read, so all
 * instances share one flow whatever their account.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.ui.assistants.FaceChoices
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The face choices of the shared [FaceChoices] contract, kept in [DesktopPrefs]
 * per account and key.
 */
class DesktopFaceChoices(private val prefs: DesktopPrefs, private val account: String) :
    FaceChoices {
    override val changes: MutableStateFlow<Long>
        get() = prefs.floatingVersion

    /**
     * sortedBy is stable, so order within each group is kept: with avatar "a", packs [x (base
     * "b"), y (base "a")] become [y, x], and y's title gains " · как в чате".
     */
    override fun packs(avatar: String?): List<Pair<String, String>> =
        AssistantAvatars.floatingPacksFor(avatar)
            // packs based on the chat avatar come first
            .sortedBy { if (it.floatingBase == avatar) 0 else 1 }
            .map { it.id to if (it.floatingBase == avatar) "${it.title} · как в чате" else it.title }

    override fun pack(key: String, avatar: String?): String? =
        prefs.floatingAvatarFace(account, key, avatar)

    override fun setPack(key: String, pack: String?) =
        prefs.setFloatingAvatarPack(account, key, pack)

    override fun motion(key: String): Boolean =
        prefs.floatingAvatarMotion(account, key)

    override fun setMotion(key: String, on: Boolean) =
        prefs.setFloatingAvatarMotion(account, key, on)
}
