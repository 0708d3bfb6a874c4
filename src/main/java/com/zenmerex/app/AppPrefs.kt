/*
 * A typed settings layer over a key-value PrefStore: each property or getter reads one key with a
 * default, and each setter writes it through an editor that is usually applied asynchronously.
 * Most setters then call bump, which increments version and rebuilds the presenceLook snapshot so
 * observers re-read. Theme style slots (font, agent bubbles, glass) resolve to the active custom
 * theme's own style when one is active and to shared flat keys otherwise. Construction runs two
 * flag-guarded theme migrations in a fixed order. Several getters fall back to, or move values
 * from, older keys.
 */
package com.zenmerex.app

import com.zenmerex.app.core.assistants.OutfitChoice
import com.zenmerex.app.core.assistants.PillWay
import com.zenmerex.app.core.assistants.PresenceBackdrop
import com.zenmerex.app.core.assistants.PresenceIncoming
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.assistants.PresencePoint
import com.zenmerex.app.core.assistants.PresenceScale
import com.zenmerex.app.core.assistants.PresenceStand
import com.zenmerex.app.core.assistants.QuietNight
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.net.TunnelRoute
import com.zenmerex.app.core.outbox.storeOutbox
import com.zenmerex.app.core.plans.PlanView
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.core.player.SpeedStore
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.SttConfig
import com.zenmerex.app.core.voice.SttHints
import com.zenmerex.app.core.voice.TalkAudio
import com.zenmerex.app.core.voice.TalkEndpointer
import com.zenmerex.app.core.voice.TalkFillers
import com.zenmerex.app.ui.GlassKind
import com.zenmerex.app.ui.GlassMode
import com.zenmerex.app.ui.GlassPrefs
import com.zenmerex.app.ui.GlassZone
import com.zenmerex.app.ui.GlassZones
import com.zenmerex.app.ui.theme.Accent
import com.zenmerex.app.ui.theme.ChatLook
import com.zenmerex.app.ui.theme.ChatLooks
import com.zenmerex.app.ui.theme.CustomTheme
import com.zenmerex.app.ui.theme.CustomThemes
import com.zenmerex.app.ui.theme.DisplayPrefs
import com.zenmerex.app.ui.theme.GradientDirection
import com.zenmerex.app.ui.theme.InterfaceScale
import com.zenmerex.app.ui.theme.ReadyThemes
import com.zenmerex.app.ui.theme.TelegramThemes
import com.zenmerex.app.ui.theme.ThemeChoice
import com.zenmerex.app.ui.theme.ThemeStyle
import com.zenmerex.app.ui.video.VideoQuality
import com.zenmerex.app.ui.video.VideoSend

import kotlin.time.Clock
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Every knob the UI reads. Backed by the platform [PrefStore].

class AppPrefs(private val prefs: PrefStore, private val enterToSendDefault: Boolean = false) {
    /** Bumps on every preference change so reactive views can re-read
     *  their slice. */
    private val _version = MutableStateFlow(0)
    /**
     * Only setters that call bump increment this counter, so a property written without bump
     * (chatsPanelWidth, emoji recents, talk settings, drafts) does not notify observers.
     */
    val version: StateFlow<Int> = _version

    /** Snapshot of the presence look, re-read on every bump. */
    @Volatile private var presenceMains: Map<String, String> = emptyMap()
    /**
     * Built during construction, so presenceMains must be declared above it: readPresenceLook
     * reads that field, and a field declared later would still be unassigned here.
     */
    private val _presenceLook = MutableStateFlow(readPresenceLook())
    val presenceLook: StateFlow<PresenceLook> = _presenceLook

    /**
     * Runs after the fields above are set but before the fields below. The migrations only use
     * getters and direct edits and do not touch the later fields. migrateThemes must come first so
     * that themes it creates also receive a style from migrateThemeStyles.
     */
    init {
        migrateThemes()
        migrateThemeStyles()
    }

    /** Remembered playback speed per player kind. */
    val playerSpeeds: SpeedStore = object : SpeedStore {
        // The key is built from the enum name, so each PlayKind has its own key, and an unseen
        // kind reads 1f (normal speed). The setter does not bump.
        override fun speed(kind: PlayKind): Float =
            prefs.getFloat("player.speed.${kind.name}", 1f)

        override fun setSpeed(kind: PlayKind, speed: Float) {
            prefs.edit().putFloat("player.speed.${kind.name}", speed).apply()
        }
    }

    /** Set when editing a ready theme forked a copy: the copy's id and
     *  when it was made. */
    private val _themeCopied = MutableStateFlow<Pair<String, Long>?>(null)
    /**
     * The creation time is paired with the id so a listener can tell one fork event from another
     * when announcing it.
     */
    val themeCopied: StateFlow<Pair<String, Long>?> = _themeCopied

    /** Transient; never persisted. */
    @Volatile var dictationOwner: Any? = null

    /**
     * Every bump re-reads all presence settings, even when a non-presence key changed. Because
     * StateFlow conflates by equality, presenceLook emits only when the new snapshot differs from
     * the previous one.
     */
    private fun bump() {
        _version.value++
        _presenceLook.value = readPresenceLook()
    }

    // Theme
    var themeMode: ThemeMode
        get() = runCatching { ThemeMode.valueOf(prefs.getString("theme", ThemeMode.System.name)!!) }
            .getOrDefault(ThemeMode.System)
        set(v) {
            prefs.edit().putString("theme", v.name).apply()
            bump()
        }
    /**
     * Accent uses the same fallback: any unreadable stored value reads as Violet.
     */
    var accent: Accent
        get() =
            runCatching {
                    Accent.valueOf(prefs.getString("accent", Accent.Violet.name)!!)
                }
                .getOrDefault(Accent.Violet)
        set(v) {
            prefs.edit().putString("accent", v.name).apply()
            bump()
        }
    /**
     * migrateThemes removes this key, so after that migration the getter returns its default until
     * the setter writes it again.
     */
    var lightPalette: String
        get() = str("theme.light", "zenmerex")
        set(v) {
            setStr("theme.light", v)
        }
    /**
     * migrateThemes also removes this key.
     */
    var darkPalette: String
        get() = str("theme.dark", "zenmerex")
        set(v) {
            setStr("theme.dark", v)
        }
    /**
     * With no stored brand, the value follows accent.brandId, so changing accent changes the brand
     * until a brand is written explicitly.
     */
    var brandPalette: String
        get() = prefs.getString("theme.brand", null) ?: accent.brandId
        set(v) {
            setStr("theme.brand", v)
        }
    /** The interface font; an active custom theme's style overrides the
     *  common one. */
    var uiFont: String
        get() = ownStyle()?.font ?: str("theme.font", "inter")
        set(v) {
            setStyle({ it.copy(font = v) }) { setStr("theme.font", v) }
        }
    /** Custom themes, stored as JSON under `theme.custom` with extras under
     *  `theme.custom.extra`. */
    var customThemes: List<CustomTheme>
        get() = CustomThemes.fromJson(
            prefs.getString("theme.custom", null),
            prefs.getString("theme.custom.extra", null),
        )
        set(v) {
            writeThemes(prefs.edit(), v).apply()
            bump()
        }
    /** Writes the themes JSON pair onto an edit in progress, so a
     *  migration can update it together with other keys in one commit. */
    private fun writeThemes(e: PrefStore.Editor, v: List<CustomTheme>): PrefStore.Editor =
        e.putString("theme.custom", CustomThemes.toJson(v))
            .putString("theme.custom.extra", CustomThemes.extrasJson(v))
    /** Id of the applied custom theme, or null. */
    var activeCustomTheme: String?
        get() = prefs.getString("theme.active", null)?.takeIf { it.isNotBlank() }
        set(v) {
            setStr("theme.active", v ?: "")
        }
    /**
     * The chat look is encoded through ChatLooks, one key per light or dark mode. Both keys are
     * removed by migrateThemes.
     */
    var chatLookLight: ChatLook
        get() = ChatLooks.decode(prefs.getString("chat.look.light", null))
        set(v) {
            setStr("chat.look.light", ChatLooks.encode(v))
        }

    var chatLookDark: ChatLook
        get() = ChatLooks.decode(prefs.getString("chat.look.dark", null))
        set(v) {
            setStr("chat.look.dark", ChatLooks.encode(v))
        }

    /**
     * An unknown direction name falls back to Horizontal.
     */
    var bubbleDirection: GradientDirection
        get() =
            runCatching { GradientDirection.valueOf(str("chat.direction", "Horizontal")) }
                .getOrDefault(GradientDirection.Horizontal)
        set(v) {
            setStr("chat.direction", v.name)
        }

    /** Width of the chats panel, kept across restarts. */
    var chatsPanelWidth: Float
        get() = prefs.getFloat("shell.chatsPanelWidth", 300f)
        set(v) {
            prefs.edit().putFloat("shell.chatsPanelWidth", v).apply()
        }

    /** How plans are browsed. */
    var plansView: PlanView
        get() = PlanView.of(prefs.getString("plans.view", null))
        set(v) {
            setStr("plans.view", v.id)
        }

    /** Whether agent messages sit in chat bubbles — per theme while a
     *  custom theme is active, otherwise shared (`chat.agentBubbles`). */
    var agentBubbles: Boolean
        get() = ownStyle()?.agentBubbles ?: bool("chat.agentBubbles", true)
        set(v) {
            setStyle({ it.copy(agentBubbles = v) }) { setBool("chat.agentBubbles", v) }
        }

    // Glass settings: common, or the active custom theme's own copy.

    var glass: GlassPrefs
        get() = ownStyle()?.glass ?: glassPrefs("glass")
        set(v) {
            setStyle({ it.copy(glass = v) }) { setGlassPrefs("glass", v) }
        }
    var bubbleGlass: GlassPrefs
        get() = ownStyle()?.bubbleGlass ?: glassPrefs("glass.bubble")
        set(v) {
            setStyle({ it.copy(bubbleGlass = v) }) { setGlassPrefs("glass.bubble", v) }
        }

    /** Zones that have their own glass. The gate is its own key, so turning
     *  a zone back to inherit keeps the values it was tuned to. */
    var glassZones: GlassZones
        get() = ownStyle()?.glassZones ?: glassZonesPrefs()
        set(v) {
            setStyle({ it.copy(glassZones = v) }) { setGlassZonesPrefs(v) }
        }

    /**
     * Only zones whose ".own" flag is true enter the map, and their values come from the
     * "glass.zone.<Name>" prefix. A zone whose flag is false keeps its stored values but is left
     * out.
     */
    private fun glassZonesPrefs(): GlassZones {
        val own = GlassZone.entries.filter { bool("glass.zone.${it.name}.own", false) }
            .associateWith { glassPrefs("glass.zone.${it.name}") }
        return GlassZones(own)
    }

    /**
     * For a zone missing from v.own, only the flag is set to false and its tuned values stay
     * stored. Each zone present triggers a bump through setGlassPrefs, and one more bump follows
     * the loop.
     */
    private fun setGlassZonesPrefs(v: GlassZones) {
        for (z in GlassZone.entries) {
            val own = v.own[z]
            if (own != null) setGlassPrefs("glass.zone.${z.name}", own)
            prefs.edit().putBoolean("glass.zone.${z.name}.own", own != null).apply()
        }
        bump()
    }

    /** The style held in the common (non-theme) slots. */
    fun commonStyle(): ThemeStyle = ThemeStyle(
        str("theme.font", "inter"),
        bool("chat.agentBubbles", true),
        glassPrefs("glass"),
        glassPrefs("glass.bubble"),
        glassZonesPrefs(),
    )

    /**
     * Returns null when no theme is active or the active id is not a custom theme, for example a
     * preset id. A custom theme without a style of its own reads as commonStyle.
     */
    private fun ownStyle(): ThemeStyle? {
        val id = activeCustomTheme ?: return null
        val theme = customThemes.firstOrNull { it.id == id } ?: return null
        return theme.choice.style ?: commonStyle()
    }

    /** Writes a style slot: into the active custom theme if there is one,
     *  otherwise into the common slots. */
    private fun setStyle(change: (ThemeStyle) -> ThemeStyle, common: () -> Unit) {
        val id = activeCustomTheme
        val themes = customThemes
        if (id != null && themes.any { it.id == id }) {
            customThemes = themes.map {
                if (it.id != id) return@map it
                val style = it.choice.style ?: commonStyle()
                it.copy(choice = it.choice.copy(style = change(style)))
            }
            return
        }
        common()
    }

    /**
     * Each field reads "<k>.<field>". Unknown enum names fall back to Off and Regular. Opacity
     * defaults to 0.35 and frost to 0.5.
     */
    private fun glassPrefs(k: String): GlassPrefs = GlassPrefs(
            mode = runCatching { GlassMode.valueOf(str("$k.mode", GlassMode.Off.name)) }
                .getOrDefault(GlassMode.Off),
            kind = runCatching { GlassKind.valueOf(str("$k.kind", GlassKind.Regular.name)) }
                .getOrDefault(GlassKind.Regular),
            opacity = prefs.getFloat("$k.opacity", 0.35f),
            frost = prefs.getFloat("$k.frost", 0.5f),
            // The older on/off keys seed the defaults of the numeric ones.
            refraction = prefs.getFloat(
                "$k.edge",
                if (bool("$k.refraction", true)) 24f else 0f,
            ),
            highlights = prefs.getFloat(
                "$k.shine",
                if (bool("$k.highlights", true)) 0.5f else 0f,
            ),
            bend = prefs.getFloat(
                "$k.bend",
                if (str("$k.kind", GlassKind.Regular.name) == "Clear") 0.85f else 0.7f,
            ),
            dispersion = prefs.getFloat("$k.dispersion", 0f),
        )

    /**
     * All fields go out in one edit. Refraction and highlights are stored under "edge" and
     * "shine". The older "refraction" and "highlights" flags are left in place but stop mattering
     * once these keys exist, because they only seed defaults.
     */
    private fun setGlassPrefs(k: String, v: GlassPrefs) {
        prefs.edit()
            .putString("$k.mode", v.mode.name)
            .putString("$k.kind", v.kind.name)
            .putFloat("$k.opacity", v.opacity)
            .putFloat("$k.frost", v.frost)
            .putFloat("$k.edge", v.refraction)
            .putFloat("$k.shine", v.highlights)
            .putFloat("$k.bend", v.bend)
            .putFloat("$k.dispersion", v.dispersion)
            .apply()
        bump()
    }

    /** The applied theme choice: the active custom theme, else a matching
     *  Telegram preset, else the default in the chosen accent's brand — always with the current font. */
    fun themeChoice(): ThemeChoice {
        val active = activeCustomTheme
        val theme = when {
            active != null -> customThemes.firstOrNull { it.id == active }?.choice
                ?: TelegramThemes.preset(active)?.choice
            else -> null
        }
        return (theme ?: ThemeChoice(brand = brandPalette)).copy(font = uiFont)
    }

    /** True while the active theme is one of the custom themes. */
    val ownThemeActive: Boolean
        get() = activeCustomTheme?.let { id -> customThemes.any { it.id == id } } == true

    /** Edits the active custom theme. A ready theme is never edited: it is
     *  copied into a new custom theme, which becomes active. */
    fun editChoice(change: (ThemeChoice) -> ThemeChoice) {
        val id = activeCustomTheme
        val themes = customThemes
        val theme = id?.let { i -> themes.firstOrNull { it.id == i } }
        if (theme != null) {
            customThemes = themes.map { if (it.id == theme.id) it.copy(choice = change(it.choice)) else it }
            return
        }
        val source = ReadyThemes.find(id) ?: ReadyThemes.standard
        // The standard theme shows in the chosen accent's brand (see themeChoice), and so does its copy.
        val shown = if (source === ReadyThemes.standard) source.choice.copy(brand = brandPalette) else source.choice
        // The copy gets a new id and a name built from the ready theme's title and a suffix, made
        // unique by uniqueThemeName.
        val copy = CustomTheme(
            newThemeId(),
            uniqueThemeName(themes, "${ReadyThemes.title(source)} — моя"),
            change(shown.copy(style = commonStyle())).copy(font = "system"),
        )
        // The list is written before the id is activated. Each assignment bumps, so observers see
        // the new theme exist before it becomes active.
        customThemes = themes + copy
        activeCustomTheme = copy.id
        // Stays set until themeCopyTold clears it.
        _themeCopied.value = copy.id to Clock.System.now().toEpochMilliseconds()
    }

    /** Clears [themeCopied] once the copy has been announced. */
    fun themeCopyTold() {
        _themeCopied.value = null
    }

    /**
     * Stored and bumped here. Nothing else in this class reads this flag.
     */
    var themesSync: Boolean
        get() = prefs.getBoolean("themes.sync", false)
        set(v) {
            prefs.edit().putBoolean("themes.sync", v).apply()
            bump()
        }

    /** Edits the style of the active theme through [editChoice]. */
    fun editStyle(change: (ThemeStyle) -> ThemeStyle) {
        editChoice { choice ->
            val style = choice.style ?: commonStyle()
            choice.copy(style = change(style))
        }
    }

    /** Selecting "standard" clears the active theme. */
    fun selectTheme(id: String?) {
        activeCustomTheme = if (id == null || id == "standard") null else id
    }

    /** Saves the current look as a new custom theme and applies it. */
    fun createTheme(): CustomTheme {
        val themes = customThemes
        val theme = CustomTheme(
            newThemeId(),
            uniqueThemeName(themes, "Моя тема"),
            themeChoice().copy(font = "system", style = ownStyle() ?: commonStyle()),
        )
        customThemes = themes + theme
        activeCustomTheme = theme.id
        return theme
    }

    /** Names are trimmed to 60 characters; a blank name is ignored. */
    fun renameTheme(id: String, name: String) {
        val clean = name.trim().take(60)
        if (clean.isBlank()) return
        customThemes = customThemes.map { if (it.id == id) it.copy(name = clean) else it }
    }

    /** Deleting the active theme also deactivates it. */
    fun deleteTheme(id: String) {
        if (activeCustomTheme == id) activeCustomTheme = null
        customThemes = customThemes.filterNot { it.id == id }
    }

    /**
     * "t" is followed by the current epoch milliseconds in base 36 and the first four characters
     * of a random UUID string. For example, 1000 ms gives "trs" followed by four hex digits.
     */
    private fun newThemeId(): String =
        "t" + Clock.System.now().toEpochMilliseconds().toString(36) +
            Uuid.random().toString().take(4)

    /**
     * Example: if "A" and "A 2" are taken, the result is "A 3". If every suffix from 2 to 999 is
     * taken, first throws NoSuchElementException.
     */
    private fun uniqueThemeName(themes: List<CustomTheme>, base: String): String {
        val taken = themes.map { it.name }.toSet()
        if (base !in taken) return base
        return (2..999).map { "$base $it" }.first { it !in taken }
    }

    /** One-time carry-over from the flat theme keys into a custom theme,
     *  and of dynamic colour into a wallpaper-colours copy. */
    private fun migrateThemes() {
        // Every key this migration writes, including the v2 flag, goes out in one apply at the
        // end.
        if (prefs.getBoolean("theme.v2", false)) return
        val p = ReadyThemes
        var themes = customThemes
        var active = activeCustomTheme
        // The flat keys count only when nothing known is active: either no id, or an id matching
        // neither a custom theme nor a preset.
        if (active == null || (themes.none { it.id == active } && TelegramThemes.preset(active) == null)) {
            // No known theme is active: the flat keys become a custom theme,
            // unless they only hold the defaults.
            val current = ThemeChoice(
                lightPalette, darkPalette, brandPalette,
                lookLight = chatLookLight, lookDark = chatLookDark,
                direction = bubbleDirection,
            )
            // When the flat keys equal a default ThemeChoice, no theme is created and the active
            // id becomes null, even if it held an unknown id before.
            active = if (current == ThemeChoice()) {
                null
            } else {
                val entry = CustomTheme(
                    newThemeId(),
                    uniqueThemeName(themes, "Моя тема"),
                    current,
                )
                themes = themes + entry
                entry.id
            }
        }
        // With dynamic colour on, the chosen theme (custom, ready, or standard) is forked with
        // dynamic = true and the "system" font, and the fork becomes active. The same edit then
        // clears the dynamicColor flag.
        if (prefs.getBoolean("dynamicColor", false)) {
            val theme = themes.firstOrNull { it.id == active }
            val (name, choice) = theme?.let { it.name to it.choice } ?: run {
                val preset = p.find(active) ?: p.standard
                p.title(preset) to preset.choice
            }
            val forked = CustomTheme(
                newThemeId(),
                uniqueThemeName(themes, "$name — цвета обоев"),
                choice.copy(font = "system", dynamic = true),
            )
            themes = themes + forked
            active = forked.id
        }
        // Themes and the active id go out in one edit.
        writeThemes(prefs.edit(), themes)
            .putString("theme.active", active ?: "")
            .putBoolean("dynamicColor", false)
            .remove("theme.light")
            .remove("theme.dark")
            .remove("theme.brand")
            .remove("chat.look.light")
            .remove("chat.look.dark")
            .remove("chat.direction")
            .putBoolean("theme.v2", true)
            .apply()
    }

    /** Copies the common style into every custom theme that has none of
     *  its own. */
    private fun migrateThemeStyles() {
        if (prefs.getBoolean("theme.v3", false)) return
        val common = commonStyle()
        val themes = customThemes.map {
            if (it.choice.style == null) it.copy(choice = it.choice.copy(style = common)) else it
        }
        writeThemes(prefs.edit(), themes).putBoolean("theme.v3", true).apply()
    }

    /**
     * migrateThemes resets this flag to false after turning it into a dynamic-colour theme copy.
     */
    var dynamicColor: Boolean
        get() = prefs.getBoolean("dynamicColor", false)
        set(v) {
            prefs.edit().putBoolean("dynamicColor", v).apply()
            bump()
        }

    // Display
    private fun bool(key: String, def: Boolean) = prefs.getBoolean(key, def)
    /**
     * Applies and then bumps, so observers re-read after the write has been queued.
     */
    private fun setBool(key: String, v: Boolean) {
        prefs.edit().putBoolean(key, v).apply(); bump()
    }

    /**
     * Internal passthroughs to bool and setBool for callers outside this class. The setter bumps.
     */
    internal fun flag(key: String, def: Boolean) = bool(key, def)
    internal fun setFlag(key: String, v: Boolean) = setBool(key, v)

    /**
     * A null from the store is replaced by the default.
     */
    private fun str(key: String, def: String) = prefs.getString(key, def) ?: def
    private fun setStr(key: String, v: String) {
        prefs.edit().putString(key, v).apply(); bump()
    }

    /** Last-used Movies filter. */
    var movieFilter: String?
        get() = prefs.getString("movies.filter", null)
        set(v) { prefs.edit().putString("movies.filter", v).apply() }

    var movieGrid: Boolean
        get() = bool("movies.grid", true)
        set(v) { setBool("movies.grid", v) }

    var diffLineNumbers: Boolean
        get() = bool("diffLineNumbers", true)
        set(v) { setBool("diffLineNumbers", v) }
    var wrapDiffs: Boolean
        get() = bool("wrapDiffs", false)
        set(v) { setBool("wrapDiffs", v) }
    var expandTools: Boolean
        get() = bool("expandTools", false)
        set(v) { setBool("expandTools", v) }

    var compactTools: Boolean
        get() = bool("compactTools", true)
        set(v) { setBool("compactTools", v) }
    var developerMenu: Boolean
        get() = bool("developerMenu", false)
        set(v) { setBool("developerMenu", v) }

    /**
     * Each hidden-id set is replaced as a whole on every write, and the setter bumps.
     */
    var hiddenSpheres: Set<String>
        get() = prefs.getStringSet("hiddenSpheres", emptySet()) ?: emptySet()
        set(v) { prefs.edit().putStringSet("hiddenSpheres", v).apply(); bump() }
    var hiddenMachines: Set<String>
        get() = prefs.getStringSet("hiddenMachines", emptySet()) ?: emptySet()
        set(v) { prefs.edit().putStringSet("hiddenMachines", v).apply(); bump() }
    /**
     * The default comes from the constructor, so the stored value wins whenever one exists.
     */
    var enterToSend: Boolean
        get() = bool("enterToSend", enterToSendDefault)
        set(v) {
            setBool("enterToSend", v)
        }

    /** The quick reaction; ❤️ unless a valid one was chosen. */
    var quickReaction: String
        get() =
            str("quickReaction", "\u2764\uFE0F")
                .let { if (it in Reactions.QUICK) it else "\u2764\uFE0F" }
        set(v) {
            // Any string is stored. The getter shows ❤️ for a value not in Reactions.QUICK.
            setStr("quickReaction", v)
        }

    /** The display settings the chat canvas reads. */
    fun displayPrefs(): DisplayPrefs =
        DisplayPrefs(
            expandTools = expandTools,
            diffLineNumbers = diffLineNumbers,
            wrapDiffs = wrapDiffs,
            compactTools = compactTools,
            agentBubbles = agentBubbles,
            quickReaction = quickReaction,
            haptics = haptics,
        )

    /** Quality for video sent in chat; also pushed to [VideoSend]. */
    var videoQuality: VideoQuality
        get() = VideoQuality.of(str("send.videoQuality", "720"))
        set(v) {
            // The id is stored first, and then the global VideoSend.quality is updated. VideoSend
            // is only updated through this setter, never on read.
            setStr("send.videoQuality", v.id)
            VideoSend.quality = v
        }

    var foldersGrid: Boolean
        get() = bool("foldersGrid", true)
        set(v) {
            setBool("foldersGrid", v)
        }

    var foldersShowHidden: Boolean
        get() = bool("foldersShowHidden", false)
        set(v) {
            setBool("foldersShowHidden", v)
        }

    var foldersChatsBottom: Boolean
        get() = bool("foldersChatsBottom", false)
        set(v) {
            setBool("foldersChatsBottom", v)
        }

    var notifyPermissions: Boolean
        get() = bool("notifyPermissions", true)
        set(v) {
            setBool("notifyPermissions", v)
        }

    var notifyQuestions: Boolean
        get() = bool("notifyQuestions", true)
        set(v) {
            setBool("notifyQuestions", v)
        }

    var notifyLimits: Boolean
        get() = bool("notifyLimits", true)
        set(v) {
            setBool("notifyLimits", v)
        }

    var notifyErrors: Boolean
        get() = bool("notifyErrors", true)
        set(v) {
            setBool("notifyErrors", v)
        }

    var notificationPreview: Boolean
        get() = bool("notificationPreview", true)
        set(v) {
            setBool("notificationPreview", v)
        }

    /**
     * The string is stored as given. The default is "silent".
     */
    var foregroundNotifications: String
        get() = str("fgNotify", "silent")
        set(v) {
            setStr("fgNotify", v)
        }

    var resumePolicy: String
        get() = str("resumePolicy", "online_only")
        set(v) {
            setStr("resumePolicy", v)
        }

    /** Default agent for a new session. */
    var defaultAgent: String
        get() = str("lastAgent", "codex")
        set(v) {
            // This uses the same "lastAgent" key as lastAgent below. Writing either changes both,
            // but only this setter bumps.
            setStr("lastAgent", v)
        }

    /** Where files sent into a chat are uploaded. */
    var uploadLocation: String
        get() = str("uploadLocation", "workspace")
        set(v) {
            setStr("uploadLocation", v)
        }

    /** Folder for uploaded files; a blank value falls back to `.happier/uploads`. */
    var uploadDir: String
        get() = str("uploadDir", ".happier/uploads")
        set(v) {
            // A blank value is stored as the default folder, never as empty.
            setStr("uploadDir", v.ifBlank { ".happier/uploads" })
        }

    var secureScreen: Boolean
        get() = bool("secureScreen", false)
        set(v) {
            setBool("secureScreen", v)
        }

    // Onboarding
    var onboardingDone: Boolean
        get() = bool("onboarding.done", false)
        set(v) {
            setBool("onboarding.done", v)
        }

    var onboardingSetupPending: Boolean
        get() = bool("onboarding.setupPending", false)
        set(v) {
            setBool("onboarding.setupPending", v)
        }

    var savedChatFiles: String
        get() = str("people.savedFiles", "")
        set(v) {
            setStr("people.savedFiles", v)
        }

    var chatsHome: String
        get() = str("onboarding.chatsHome", "ours")
        set(v) {
            setStr("onboarding.chatsHome", v)
        }

    // App lock
    /** Falls back to "open" when the old `biometricLock` flag was set;
     *  writing a mode drops that flag. */
    var appLockMode: String
        get() =
            str(
                "appLock",
                if (bool("biometricLock", false)) "open" else "off",
            )
        set(v) {
            // The legacy biometricLock flag is removed in the same edit, so the getter's fallback
            // no longer applies after any write.
            prefs.edit().putString("appLock", v).remove("biometricLock").apply()
            bump()
        }
    /**
     * Idle minutes are stored as given, with no range check. The default is 5.
     */
    var appLockIdleMinutes: Int
        get() = prefs.getInt("appLockIdle", 5)
        set(v) {
            prefs.edit().putInt("appLockIdle", v).apply(); bump()
        }

    var textScale: Float
        get() = prefs.getFloat("textScale", 1f)
        set(v) {
            prefs.edit().putFloat("textScale", v).apply(); bump()
        }

    /** Interface scale, clamped by [InterfaceScale]. */
    var uiScale: Float
        get() = InterfaceScale.clamp(prefs.getFloat("uiScale", 1f))
        set(v) {
            // The value is clamped on write as well as on read, so the stored value always lies in
            // InterfaceScale's range.
            prefs.edit().putFloat("uiScale", InterfaceScale.clamp(v)).apply(); bump()
        }

    var haptics: Boolean
        get() = prefs.getBoolean("haptics", true)
        set(v) {
            prefs.edit().putBoolean("haptics", v).apply(); bump()
        }

    /** Channels the user has consented to for assistant use. */
    fun assistantConsent(channel: String): Boolean =
        channel in (prefs.getStringSet("assistantConsent", emptySet()) ?: emptySet())

    /**
     * Read-modify-write on the stored set. Adding a channel that is already there, or removing one
     * that is absent, leaves the set unchanged but still bumps.
     */
    fun setAssistantConsent(channel: String, on: Boolean) {
        val now = prefs.getStringSet("assistantConsent", emptySet()) ?: emptySet()
        prefs.edit().putStringSet("assistantConsent", if (on) now + channel else now - channel).apply()
        bump()
    }

    /**
     * An unknown stored name falls back to Delivery.Steer.
     */
    var busyDelivery: Delivery
        get() = runCatching { Delivery.valueOf(prefs.getString("busyDelivery", Delivery.Steer.name)!!) }
            .getOrDefault(Delivery.Steer)
        set(v) {
            prefs.edit().putString("busyDelivery", v.name).apply(); bump()
        }

    var showReasoning: Boolean
        get() = prefs.getBoolean("showReasoning", true)
        set(v) {
            prefs.edit().putBoolean("showReasoning", v).apply(); bump()
        }
    var notificationsEnabled: Boolean
        get() = prefs.getBoolean("notificationsEnabled", true)
        set(v) {
            prefs.edit().putBoolean("notificationsEnabled", v).apply(); bump()
        }

    var peopleShowTyping: Boolean
        get() = bool("peopleShowTyping", true)
        set(v) {
            setBool("peopleShowTyping", v)
        }

    // Emoji and reactions
    var emojiRecent: String
        get() = str("emoji.recent", "")
        set(v) {
            // The recents string is written without bump.
            prefs.edit().putString("emoji.recent", v).apply()
        }

    var emojiDocked: Boolean
        get() = bool("emoji.docked", false)
        set(v) {
            setBool("emoji.docked", v)
        }

    var chatSidePanels: Set<String>
        get() = prefs.getStringSet("chat.sidePanels", emptySet()) ?: emptySet()
        set(v) {
            prefs.edit().putStringSet("chat.sidePanels", v).apply(); bump()
        }

    var reactionRecent: String
        get() = str("reactions.recent", "")
        set(v) {
            prefs.edit().putString("reactions.recent", v).apply()
        }

    var emojiTones: String
        get() = str("emoji.tones", "")
        set(v) {
            prefs.edit().putString("emoji.tones", v).apply()
        }

    /** Stored in dp; 0 = nothing written yet. */
    var emojiKeyboardHeight: Int
        get() = prefs.getInt("emoji.keyboardDp", 0)
        set(v) {
            // The height is written without bump. A read of 0 means no height has been recorded.
            prefs.edit().putInt("emoji.keyboardDp", v).apply()
        }

    /**
     * Null removes the key rather than storing an empty value.
     */
    var pendingFriendLink: String?
        get() = prefs.getString("pendingFriendLinkV1", null)
        set(v) {
            val edit = prefs.edit()
            if (v == null) edit.remove("pendingFriendLinkV1") else edit.putString("pendingFriendLinkV1", v)
            edit.apply()
        }

    /**
     * Same null-removes pattern as pendingFriendLink.
     */
    var profilePromptLater: String?
        get() = prefs.getString("profilePromptLaterV1", null)
        set(v) {
            val edit = prefs.edit()
            if (v == null) edit.remove("profilePromptLaterV1") else edit.putString("profilePromptLaterV1", v)
            edit.apply()
        }

    var inboxFeedJson: String?
        get() = prefs.getString("inboxFeedV1", null)
        set(v) {
            prefs.edit().putString("inboxFeedV1", v).apply()
        }

    var notifyOnDone: Boolean
        get() = prefs.getBoolean("notifyOnDone", true)
        set(v) {
            prefs.edit().putBoolean("notifyOnDone", v).apply(); bump()
        }

    var backgroundLink: Boolean
        get() = prefs.getBoolean("backgroundLink", false)
        set(v) {
            prefs.edit().putBoolean("backgroundLink", v).apply(); bump()
        }

    var askedNotificationPermission: Boolean
        get() = prefs.getBoolean("askedNotif", false)
        set(v) {
            prefs.edit().putBoolean("askedNotif", v).apply()
        }

    var pinnedProjects: Set<String>
        get() = prefs.getStringSet("pinnedProjects", emptySet()) ?: emptySet()
        set(v) {
            prefs.edit().putStringSet("pinnedProjects", v).apply(); bump()
        }

    var collapsedProjects: Set<String>
        get() = prefs.getStringSet("collapsedProjects", emptySet()) ?: emptySet()
        set(v) {
            prefs.edit().putStringSet("collapsedProjects", v).apply(); bump()
        }

    var showTools: Boolean
        get() = prefs.getBoolean("showTools", true)
        set(v) {
            prefs.edit().putBoolean("showTools", v).apply(); bump()
        }

    /** Per-session auto-speak. */
    fun autoSpeak(sessionId: String): Boolean =
        prefs.getBoolean("autoSpeak.$sessionId", false)

    /**
     * Keyed per session. Entries are never removed here.
     */
    fun setAutoSpeak(sessionId: String, on: Boolean) {
        prefs.edit().putBoolean("autoSpeak.$sessionId", on).apply()
        bump()
    }

    /**
     * Read-all defaults to false per session.
     */
    fun ttsReadAll(sessionId: String): Boolean =
        prefs.getBoolean("ttsReadAll.$sessionId", false)

    /**
     * Stress defaults to true per session.
     */
    fun ttsStress(sessionId: String): Boolean =
        prefs.getBoolean("ttsStress.$sessionId", true)

    fun setTtsStress(sessionId: String, on: Boolean) {
        prefs.edit().putBoolean("ttsStress.$sessionId", on).apply()
        bump()
    }

    fun setTtsReadAll(sessionId: String, on: Boolean) {
        prefs.edit().putBoolean("ttsReadAll.$sessionId", on).apply()
        bump()
    }

    // Talk settings; the keys keep their `talk*` names.

    /** Falls back to the old `talkFillers` flag when no mode is stored. */
    fun talkFillers(): TalkFillers =
        TalkFillers.entries.firstOrNull { it.wire == prefs.getString("talkFillersMode", "") }
            ?: if (prefs.getBoolean("talkFillers", true)) TalkFillers.Rare else TalkFillers.Off

    /**
     * Once a valid mode string is stored, the old talkFillers flag is no longer consulted. Talk
     * setters do not bump.
     */
    fun setTalkFillers(mode: TalkFillers) {
        prefs.edit().putString("talkFillersMode", mode.wire).apply()
    }

    /**
     * Only the exact string "phone" selects Phone. Anything else, including the default, reads as
     * Clean.
     */
    fun talkMic(): TalkAudio.MicMode =
        if (prefs.getString("talkMic", "clean") == "phone") TalkAudio.MicMode.Phone else TalkAudio.MicMode.Clean

    fun setTalkMic(mode: TalkAudio.MicMode) {
        prefs.edit().putString("talkMic", mode.wire).apply()
    }

    fun talkBargeIn(): Boolean = prefs.getBoolean("talkBargeIn", true)
    fun setTalkBargeIn(on: Boolean) {
        prefs.edit().putBoolean("talkBargeIn", on).apply()
    }

    fun talkEchoCanceller(): Boolean = prefs.getBoolean("talkEchoCanceller", false)
    fun setTalkEchoCanceller(on: Boolean) {
        prefs.edit().putBoolean("talkEchoCanceller", on).apply()
    }

    /** Only values offered by [TalkEndpointer] count; anything else falls
     *  back to the default. */
    fun talkEndSilenceMs(): Int =
        prefs.getInt("talkEndSilenceMs", 1500).takeIf { it in TalkEndpointer.END_SILENCES_MS } ?: 1500

    /**
     * Any value is stored, but the getter returns 1500 for a value outside
     * TalkEndpointer.END_SILENCES_MS.
     */
    fun setTalkEndSilenceMs(ms: Int) {
        prefs.edit().putInt("talkEndSilenceMs", ms).apply()
    }

    /**
     * A stored value outside CONTINUES_MS reads as 2000.
     */
    fun talkContinueMs(): Int =
        prefs.getInt("talkContinueMs", 2000).takeIf { it in TalkEndpointer.CONTINUES_MS } ?: 2000

    fun setTalkContinueMs(ms: Int) {
        prefs.edit().putInt("talkContinueMs", ms).apply()
    }

    /**
     * Blank reads as null.
     */
    fun talkInput(): String? = prefs.getString("talkInput", null)?.takeIf { it.isNotBlank() }
    fun setTalkInput(name: String?) {
        prefs.edit().putString("talkInput", name).apply()
    }

    /**
     * Blank reads as null, as for the input device.
     */
    fun talkOutput(): String? = prefs.getString("talkOutput", null)?.takeIf { it.isNotBlank() }
    fun setTalkOutput(name: String?) {
        prefs.edit().putString("talkOutput", name).apply()
    }

    fun talkScreens(): Boolean = prefs.getBoolean("talkScreens", true)
    fun setTalkScreens(on: Boolean) {
        prefs.edit().putBoolean("talkScreens", on).apply()
    }

    fun talkOnlyMe(): Boolean = prefs.getBoolean("talkOnlyMe", true)
    fun setTalkOnlyMe(on: Boolean) {
        prefs.edit().putBoolean("talkOnlyMe", on).apply()
    }

    fun talkWholeScreen(): Boolean = prefs.getBoolean("talkWholeScreen", true)
    fun setTalkWholeScreen(on: Boolean) {
        prefs.edit().putBoolean("talkWholeScreen", on).apply()
    }

    /**
     * The count starts at 0. countTalkInterruptHint reads the current value and stores it plus
     * one.
     */
    fun talkInterruptHints(): Int = prefs.getInt("talkInterruptHints", 0)
    fun countTalkInterruptHint() {
        prefs.edit().putInt("talkInterruptHints", talkInterruptHints() + 1).apply()
    }
    /**
     * Stores 2, the same value as TALK_INTERRUPT_HINTS.
     */
    fun talkInterruptLearned() {
        prefs.edit().putInt("talkInterruptHints", 2).apply()
    }

    /**
     * The stored string and the caller's fallback layout are both handed to PresenceLayout.of.
     */
    fun presenceLayout(layout: PresenceLayout = PresenceLayout.Face): PresenceLayout =
        PresenceLayout.of(prefs.getString("presenceLayout", null), layout)

    fun setPresenceLayout(layout: PresenceLayout) {
        prefs.edit().putString("presenceLayout", layout.key).apply(); bump()
    }

    /**
     * PresenceScale.of is applied on both read and write.
     */
    fun presenceScale(): Float = PresenceScale.of(prefs.getFloat("presenceScale", 1f))

    fun setPresenceScale(scale: Float) {
        prefs.edit().putFloat("presenceScale", PresenceScale.of(scale)).apply(); bump()
    }

    /**
     * PillWay.of receives null when nothing is stored.
     */
    fun presencePillWay(): PillWay = PillWay.of(prefs.getString("presencePillWay", null))

    fun setPresencePillWay(way: PillWay) {
        prefs.edit().putString("presencePillWay", way.key).apply(); bump()
    }

    /** Presence settings, stored as strings under `presence.`; flags are
     *  "1" / "0". */
    internal fun presenceFlagOrNull(key: String): Boolean? =
        prefs.getString("presence.$key", null)?.let { it == "1" }
    /**
     * Flags are stored as the strings "1" and "0" under "presence.<key>". On read, any string
     * other than "1" counts as false.
     */
    internal fun setPresenceFlag(key: String, on: Boolean) {
        prefs.edit().putString("presence.$key", if (on) "1" else "0").apply(); bump()
    }
    /**
     * The default applies only when the key is missing.
     */
    private fun presenceFlag(key: String, def: Boolean) =
        presenceFlagOrNull(key) ?: def

    /**
     * A stored string that is not a number reads as null, just like a missing one.
     */
    internal fun presenceLongOrNull(key: String): Long? =
        prefs.getString("presence.$key", null)?.toLongOrNull()
    internal fun setPresenceLong(key: String, value: Long) {
        prefs.edit().putString("presence.$key", value.toString()).apply(); bump()
    }

    internal fun presenceStringOrNull(key: String): String? =
        prefs.getString("presence.$key", null)
    /**
     * Null is stored as an empty string, not removed, so presenceStringOrNull returns ""
     * afterwards.
     */
    internal fun setPresenceString(key: String, value: String?) {
        prefs.edit().putString("presence.$key", value ?: "").apply(); bump()
    }

    /** Whether the presence is shown; falls back to the old
     *  `presenceOverlay` flag. */
    fun presenceShown(): Boolean = presenceFlagOrNull("shown") ?: prefs.getBoolean("presenceOverlay", false)
    /**
     * Writes only the new "presence.shown" key. After that write the old presenceOverlay flag is
     * no longer read.
     */
    fun setPresenceShown(on: Boolean) = setPresenceFlag("shown", on)

    /**
     * Both deprecated names forward to presenceShown and setPresenceShown.
     */
    @Deprecated("HFORK-1119: one place", ReplaceWith("presenceShown()"))
    fun presenceOverlay(): Boolean = presenceShown()

    @Deprecated("HFORK-1119: one place", ReplaceWith("setPresenceShown(on)"))
    fun setPresenceOverlay(on: Boolean) = setPresenceShown(on)
    /**
     * Shrink defaults to true.
     */
    fun presenceShrink(): Boolean = presenceFlag("shrink", true)
    fun setPresenceShrink(on: Boolean) = setPresenceFlag("shrink", on)
    fun presenceOthersWithNews(): Boolean = presenceFlag("othersNews", true)
    fun setPresenceOthersWithNews(on: Boolean) = setPresenceFlag("othersNews", on)

    /**
     * PresenceIncoming.of receives null when nothing is stored.
     */
    fun presenceIncoming(): PresenceIncoming =
        PresenceIncoming.of(presenceStringOrNull("incoming"))

    fun setPresenceIncoming(v: PresenceIncoming) = setPresenceString("incoming", v.key)

    /**
     * 0 means no timed quiet for any positive clock value.
     */
    fun presenceQuietUntil(): Long = presenceLongOrNull("quietUntil") ?: 0L
    fun setPresenceQuietUntil(until: Long) = setPresenceLong("quietUntil", until)
    /**
     * presenceQuiet below relies on && binding tighter than ||. With quietUntil 0 and night quiet
     * on, it is true only when QuietNight.covers(now) is true.
     */
    fun presenceQuietNight(): Boolean = presenceFlag("quietNight", false)
    fun setPresenceQuietNight(on: Boolean) = setPresenceFlag("quietNight", on)

    /** Quiet until a set time, or at night when the night switch is on. */
    fun presenceQuiet(now: Long = System.currentTimeMillis()): Boolean =
        presenceQuietUntil() > now || presenceQuietNight() && QuietNight.covers(now)

    /** The main chat per account, cached in memory once read. */
    fun presenceMain(account: String): String? {
        // A cache hit skips the store, so values written to the key behind this class's back are
        // not seen.
        presenceMains[account]?.let { return it }
        // A blank or missing value is not cached and is looked up again on each call.
        val cached = presenceStringOrNull("main.$account")?.takeIf { it.isNotBlank() }
            ?: return null
        // The map is replaced, not mutated, and the field is volatile, so readers on other threads
        // see either the whole old map or the whole new map.
        presenceMains = presenceMains + (account to cached)
        return cached
    }

    /**
     * The cache is updated before the write because setPresenceString bumps, and the snapshot
     * rebuilt by that bump reads presenceMains. The new main is therefore already in it.
     */
    fun setPresenceMain(account: String, key: String?) {
        presenceMains = if (key.isNullOrBlank()) presenceMains - account
        else presenceMains + (account to key)
        setPresenceString("main.$account", key)
    }

    /** Snapshot of all presence-look prefs. */
    private fun readPresenceLook() = PresenceLook(
        presenceLayout(), presenceScale(), presencePillWay(),
        presenceStand(), presenceShrink(), presenceBackdrop(), presenceOutfit(),
        presenceParticles(), presenceNoise(), presenceShown(),
        presenceOthersWithNews(), presenceIncoming(), presenceQuietUntil(), presenceQuietNight(),
        presenceMains,
    )

    /**
     * PresenceBackdrop.of receives null when nothing is stored.
     */
    fun presenceBackdrop(): PresenceBackdrop =
        PresenceBackdrop.of(presenceStringOrNull("backdrop"))
    fun setPresenceBackdrop(v: PresenceBackdrop) = setPresenceString("backdrop", v.key)

    /**
     * PresenceStand.of receives null when nothing is stored.
     */
    fun presenceStand(): PresenceStand =
        PresenceStand.of(presenceStringOrNull("stand"))
    fun setPresenceStand(v: PresenceStand) = setPresenceString("stand", v.key)

    /**
     * Unlike most presence settings, the outfit lives in its own "presenceOutfit" key, not under
     * the "presence." prefix.
     */
    fun presenceOutfit(): OutfitChoice =
        OutfitChoice.of(prefs.getString("presenceOutfit", null))
    fun setPresenceOutfit(choice: OutfitChoice) {
        prefs.edit().putString("presenceOutfit", choice.key).apply(); bump()
    }

    /**
     * Only the "app" and "overlay" slots have legacy coordinates. The legacy keys are not removed
     * after the move.
     */
    fun presencePlace(slot: String): PresencePoint? {
        // Without a stored place, the old talkBubble/talkOverlay coordinates
        // are read once and moved to the new key.
        PresencePoint.decode(presenceStringOrNull("place.$slot"))?.let { return it }
        // Any other slot with no stored place returns null straight from inside the when.
        val legacy = when (slot) { "app" -> "talkBubble"; "overlay" -> "talkOverlay"; else -> return null }
        // -1 is the absence marker, and it fails the range check below.
        val x = prefs.getFloat("${legacy}X", -1f)
        val y = prefs.getFloat("${legacy}Y", -1f)
        // Both coordinates must lie in 0..1. For example, X = 0.4 with Y missing (-1) gives null
        // and writes nothing.
        if (x !in 0f..1f || y !in 0f..1f) return null
        // Writing the point under the new key makes the next call decode it directly.
        return PresencePoint(x, y).also { setPresencePlace(slot, it) }
    }

    /**
     * Coordinates are clamped into 0..1 before encoding, so an x of 1.3 is stored as 1.0. This
     * setter does not bump.
     */
    fun setPresencePlace(slot: String, point: PresencePoint) {
        prefs.edit()
            .putString(
                "presence.place.$slot",
                point.copy(x = point.x.coerceIn(0f, 1f), y = point.y.coerceIn(0f, 1f)).encode(),
            )
            .apply()
    }

    /**
     * Particles and noise both default to true.
     */
    fun presenceParticles(): Boolean = presenceFlag("particles", true)
    fun setPresenceParticles(on: Boolean) = setPresenceFlag("particles", on)
    fun presenceNoise(): Boolean = presenceFlag("noise", true)
    fun setPresenceNoise(on: Boolean) = setPresenceFlag("noise", on)

    /**
     * -1 marks an absent seed, so any stored negative seed also reads as null.
     */
    fun ttsSeed(sessionId: String): Int? =
        prefs.getInt("ttsSeed.$sessionId", -1).let { if (it >= 0) it else null }

    /**
     * Null removes the key. Either branch bumps afterwards.
     */
    fun setTtsSeed(sessionId: String, seed: Int?) {
        if (seed == null) prefs.edit().remove("ttsSeed.$sessionId").apply()
        else prefs.edit().putInt("ttsSeed.$sessionId", seed).apply()
        bump()
    }

    /**
     * A per-session voice id, or null when none has been stored.
     */
    fun ttsVoice(sessionId: String): String? =
        prefs.getString("ttsVoice.$sessionId", null)

    /**
     * Null removes the key.
     */
    fun setTtsVoice(sessionId: String, voiceId: String?) {
        if (voiceId == null) prefs.edit().remove("ttsVoice.$sessionId").apply()
        else prefs.edit().putString("ttsVoice.$sessionId", voiceId).apply()
        bump()
    }

    // Tunnel per host
    fun tunnelLink(host: String): String? = prefs.getString("tunnel.link.$host", null)

    /**
     * Null removes the stored link. Either branch bumps.
     */
    fun setTunnelLink(host: String, link: String?) {
        if (link == null) prefs.edit().remove("tunnel.link.$host").apply()
        else prefs.edit().putString("tunnel.link.$host", link).apply()
        bump()
    }

    /**
     * A tunnel is off for a host until it is switched on.
     */
    fun tunnelOn(host: String): Boolean =
        prefs.getBoolean("tunnel.on.$host", false)

    fun setTunnelOn(host: String, on: Boolean) {
        prefs.edit().putBoolean("tunnel.on.$host", on).apply(); bump()
    }

    /** The tunnel route for a host: only while its tunnel is on and the
     *  stored link is for that same host. */
    fun tunnelRoute(host: String): TunnelRoute? {
        // When the tunnel is off, the stored link is ignored and not parsed.
        if (!tunnelOn(host)) return null
        // A missing link returns null before parsing. A link that parses but names a different
        // host is also rejected, so a route always matches the host asked for.
        return TunnelRoute.parse(tunnelLink(host) ?: return null)
            ?.takeIf { it.host == host }
    }

    // Draft of an unsent message; an empty text removes it.
    fun draft(key: String): String = prefs.getString("draft_$key", "") ?: ""

    /**
     * Drafts are written without bump. The "draft_" prefix is shared with saveDictation.
     */
    fun setDraft(key: String, text: String) {
        if (text.isEmpty()) prefs.edit().remove("draft_$key").apply()
        else prefs.edit().putString("draft_$key", text).apply()
    }

    /**
     * The raw jobs JSON, or null when none is stored.
     */
    fun dictationJobs(): String? =
        prefs.getString("dictation_jobs", null)

    /** Writes the dictation jobs and, optionally, a draft in one synchronous
     *  commit. Returns false when the commit fails. */
    fun saveDictation(json: String?, draft: Pair<String, String>? = null): Boolean {
        // The jobs and the optional draft go onto one editor so they are committed together.
        val e = prefs.edit()
        // Null removes the jobs key.
        if (json == null) e.remove("dictation_jobs") else e.putString("dictation_jobs", json)
        // The pair is a draft key and its text. Empty text removes that draft, as in setDraft.
        draft?.let { (k, text) ->
            if (text.isEmpty()) e.remove("draft_$k") else e.putString("draft_$k", text)
        }
        // commit writes synchronously. A false result or a thrown exception both give false.
        return runCatching { e.commit() }.getOrDefault(false)
    }

    /**
     * Same as saveDictation with no draft.
     */
    fun setDictationJobs(json: String?): Boolean = saveDictation(json)

    // Offline outbox, per account.
    fun outbox(account: String): String? = prefs.getString("outbox_$account", null)
    /**
     * Storage goes through storeOutbox with the raw store and the draft keys, and nothing here
     * bumps.
     */
    fun setOutbox(account: String, json: String?, draftKeys: List<String> = emptyList()) {
        storeOutbox(prefs, account, json, draftKeys)
    }

    fun peopleOutbox(account: String): String? = prefs.getString("people_outbox_$account", null)
    /**
     * Both branches use commit, so the write finishes before this returns.
     */
    fun setPeopleOutbox(account: String, json: String?) {
        if (json == null) prefs.edit().remove("people_outbox_$account").commit()
        else prefs.edit().putString("people_outbox_$account", json).commit()
    }

    /** Combines the local STT settings (model defaulting to
     *  [DEFAULT_STT_MODEL]) with the account's. */
    fun resolveStt(fromAccount: SttConfig?): SttConfig =
        SttConfig.resolve(sttBaseUrl, sttApiKey, sttModel.ifBlank { DEFAULT_STT_MODEL }, fromAccount, DEFAULT_STT_URL)

    /**
     * Limits, default endpoints, and recognition vocabulary lists.
     */
    companion object {
        // markGameEndSeen keeps only this many ids, so the 201st mark drops the oldest one.
        const val GAME_ENDS_KEPT = 200

        // The default server address used by the app.
        const val DEFAULT_SERVER = "https://server.example"

        // Passed to SttConfig.resolve as the address to fall back to.
        const val DEFAULT_STT_URL = "https://server.example/stt/v1"

        // resolveStt uses this when the stored sttModel is blank.
        const val DEFAULT_STT_MODEL = "small"

        // The check used while upgrading the vocabulary: a stored list counts as default-like only
        // if it contains every one of these terms.
        private const val NEUTRAL_STT_VOCABULARY =
            "ZenmeRex, ChatGPT, Codex, Claude, Telegram, WhatsApp, GitHub, Windows, " +
                "Android, iPhone, Wi-Fi, Bluetooth, USB, PDF, API"

        /** The neutral terms plus [LOANWORDS]. */
        const val DEFAULT_STT_VOCABULARY =
            NEUTRAL_STT_VOCABULARY + ", ризонинг, деплой, мерж, промпт, коммит, релиз, фича, баг"

        // The same terms that close DEFAULT_STT_VOCABULARY. The upgrade appends whichever are
        // missing.
        private val LOANWORDS = listOf(
            "ризонинг", "деплой", "мерж", "промпт",
            "коммит", "релиз", "фича", "баг",
        )

        /** The revision a stored [sttVocabulary] is upgraded to. */
        const val STT_VOCABULARY_REVISION = 4

        /** An older default list; recognised and replaced during the upgrade. */
        private const val OWNERS_STT_VOCABULARY =
            "Happier, ZenmeRex, Codex, Claude, Claude Code, Android, Kotlin, Compose, " +
                "APK, GitHub, commit, push, pull request, merge, deploy, Docker, Caddy, " +
                "Nextcloud, Immich, Navidrome, Plane, CRM, ACME, MCP, Telegram, Timeweb, " +
                "API, JSON, UI, UX"
        // Extra word forms treated as part of the older default, so that a rebuild removes them
        // along with it.
        private val OWNERS_STT_VOCABULARY_FORMS = listOf(
            "Affiliate", "аффилиат", "аффилиата", "аффилиату", "аффилиатом",
            "аффилиате", "аффилиаты", "аффилиатов", "аффилиатка", "аффилиатки",
            "аффилиатке", "аффилиатку", "аффилиаткой",
        )

        // Splitting into terms is delegated entirely to SttHints.terms.
        private fun vocabularyTerms(list: String): List<String> = SttHints.terms(list)
    }

    // Speech recognition
    var sttBaseUrl: String
        get() = prefs.getString("sttBaseUrl", "") ?: ""
        set(v) {
            // Base URL, key, and model are trimmed on write and bumped.
            prefs.edit().putString("sttBaseUrl", v.trim()).apply(); bump()
        }

    var sttApiKey: String
        get() = prefs.getString("sttApiKey", "") ?: ""
        set(v) {
            // The API key is trimmed before it is stored.
            prefs.edit().putString("sttApiKey", v.trim()).apply(); bump()
        }

    var sttModel: String
        get() = prefs.getString("sttModel", "") ?: ""
        set(v) {
            // A blank model makes resolveStt use DEFAULT_STT_MODEL.
            prefs.edit().putString("sttModel", v.trim()).apply(); bump()
        }

    /** Comma-separated list of known models. */
    var sttModelsCache: List<String>
        get() = (prefs.getString("sttModelsCache", "") ?: "").split(',').filter { it.isNotBlank() }
        set(v) {
            // Models are joined with commas. An empty list stores "" and reads back empty, because
            // blank pieces are filtered out.
            prefs.edit().putString("sttModelsCache", v.joinToString(",")).apply()
        }

    /** A vocabulary stored at an older revision is upgraded once and
     *  written back at [STT_VOCABULARY_REVISION]. */
    var sttVocabulary: String
        get() {
            // With nothing stored, the default is returned without being written, so later default
            // changes still reach such users.
            val saved = prefs.getString("sttVocabulary", null) ?: return DEFAULT_STT_VOCABULARY
            // A missing revision reads as 0, so any list stored before revisions existed gets
            // upgraded.
            val revision = prefs.getInt("sttVocabularyRevision", 0)
            // Lists already at the current revision are returned unchanged, including any text the
            // user entered.
            if (revision >= STT_VOCABULARY_REVISION) return saved
            // Membership checks below are case-insensitive, so terms are compared in lower case.
            val terms = vocabularyTerms(saved)
            val lower = terms.map { it.lowercase() }.toSet()
            // A list still holding the whole older default is rebuilt from the
            // current default plus the user's own additions.
            val neutral =
                if (revision < 3 && lower.containsAll(vocabularyTerms(OWNERS_STT_VOCABULARY).map { it.lowercase() })) {
                    // The older default and its extra forms form the set of terms to drop.
                    val previous = (vocabularyTerms(OWNERS_STT_VOCABULARY) + OWNERS_STT_VOCABULARY_FORMS)
                        .map { it.lowercase() }.toSet()
                    // The current default terms start the rebuilt list.
                    val defaults = vocabularyTerms(DEFAULT_STT_VOCABULARY)
                    // The user's own additions are the terms found neither in that older set nor
                    // in the current defaults. These are placed after the defaults.
                    val own = terms.filter { term ->
                        term.lowercase() !in previous && defaults.none { d -> d.equals(term, true) }
                    }
                    (defaults + own).joinToString(", ")
                } else {
                    // Lists at revision 3 or later, or lists missing any older default term, are
                    // kept as written.
                    saved
                }
            // Lower-cased terms of the possibly rebuilt list, used to find what is missing.
            val have = vocabularyTerms(neutral).map { it.lowercase() }.toSet()
            // Lists that contain every neutral term get the missing loanwords appended.
            val isDefault = vocabularyTerms(NEUTRAL_STT_VOCABULARY).all { it.lowercase() in have }
            // Example: the list "X, Y," passes only if it holds every neutral term. Its trailing
            // comma is stripped, and each loanword it lacks is appended with ", ". Otherwise the
            // list is unchanged.
            val upgraded =
                if (!isDefault) {
                    neutral
                } else {
                    (listOf(neutral.trimEnd().trimEnd(',')).filter { it.isNotBlank() } +
                        LOANWORDS.filter { it.lowercase() !in have })
                        .joinToString(", ")
                }
            // The result is written back with the current revision, so the next read returns at
            // the revision check. The getter does not bump.
            prefs.edit().putString("sttVocabulary", upgraded)
                .putInt("sttVocabularyRevision", STT_VOCABULARY_REVISION).apply()
            return upgraded
        }
        set(v) {
            // A user-written list is stamped with the current revision, so the upgrade never
            // rewrites it.
            prefs.edit().putString("sttVocabulary", v)
                .putInt("sttVocabularyRevision", STT_VOCABULARY_REVISION).apply()
            bump()
        }

    /** Prepends new terms to the vocabulary, skipping ones already there
     *  (case-insensitive) and duplicates among the new ones. */
    fun addSttTerms(words: List<String>) {
        // Reading sttVocabulary may first run and store the upgrade.
        val raw = sttVocabulary
        val now = vocabularyTerms(raw)
        // Example: with the stored list "Kotlin, Gradle" and words [" gradle ", "Room", "room"],
        // only "Room" survives, and the new list is "Room, Kotlin, Gradle".
        val fresh = words.map { it.trim() }
            .filter { it.isNotEmpty() && now.none { old -> old.equals(it, true) } }
            .distinctBy { it.lowercase() }
        // When no new terms remain, nothing is written and there is no bump.
        if (fresh.isNotEmpty()) sttVocabulary =
            fresh.joinToString(", ").let { head ->
                if (raw.isBlank()) head else "$head, ${raw.trimStart()}"
            }
    }

    var sttLanguage: String
        get() = prefs.getString("sttLanguage", "auto") ?: "auto"
        set(v) {
            // The language is stored without trimming. The default is "auto".
            prefs.edit().putString("sttLanguage", v).apply(); bump()
        }

    /**
     * Failed audio is kept by default.
     */
    var keepFailedAudio: Boolean
        get() = prefs.getBoolean("keepFailedAudio", true)
        set(v) {
            prefs.edit().putBoolean("keepFailedAudio", v).apply(); bump()
        }

    // Launch
    var lastAgent: String
        get() = prefs.getString("lastAgent", "codex") ?: "codex"
        set(v) {
            // Shares the "lastAgent" key with defaultAgent, but writes without bump.
            prefs.edit().putString("lastAgent", v).apply()
        }

    /** Last target machine for a new chat. */
    var lastMachineId: String?
        get() = prefs.getString("lastMachineId", null)
        set(v) {
            // The machine id is written without bump.
            prefs.edit().putString("lastMachineId", v).apply()
        }

    /** Last directory for a new chat. */
    var lastDirectory: String?
        get() = prefs.getString("lastDirectory", null)
        set(v) {
            prefs.edit().putString("lastDirectory", v).apply()
        }

    /** The mode last started with, per agent. Falls back to "safe-yolo";
     *  a stored "default" only counts when it was picked explicitly. */
    fun lastPermission(agent: String): String =
        prefs.getString("perm_$agent", null)
            ?.takeIf { it != "default" || prefs.getBoolean("permPicked_$agent", false) }
            ?: "safe-yolo"

    /**
     * The picked flag is set in the same edit. Example: after choosing "default", lastPermission
     * returns "default". A "default" written without the flag reads as "safe-yolo".
     */
    fun setLastPermission(agent: String, v: String) {
        prefs.edit().putString("perm_$agent", v).putBoolean("permPicked_$agent", true).apply()
    }

    /**
     * Both launch switches are written without bump.
     */
    var launchHelpers: Boolean
        get() = prefs.getBoolean("launchHelpers", false)
        set(v) {
            prefs.edit().putBoolean("launchHelpers", v).apply()
        }

    var launchWriteAsMe: Boolean
        get() = prefs.getBoolean("launchWriteAsMe", false)
        set(v) {
            prefs.edit().putBoolean("launchWriteAsMe", v).apply()
        }

    /** Ids of game endings already seen, space-separated. */
    fun gameEndSeen(id: String): Boolean =
        prefs.getString("games.endSeen", null)?.split(' ')?.contains(id) == true

    /** Newest last; only the last [GAME_ENDS_KEPT] ids are kept. */
    fun markGameEndSeen(id: String) {
        // The id is filtered out first, so marking it again moves it to the end instead of
        // duplicating it.
        val was = prefs.getString("games.endSeen", null)?.split(' ')
            ?.filter { it.isNotBlank() && it != id } ?: emptyList()
        // Ids are joined with single spaces, and only the newest GAME_ENDS_KEPT are kept.
        prefs.edit().putString("games.endSeen", (was + id).takeLast(GAME_ENDS_KEPT).joinToString(" ")).apply()
    }

    /** Last-used model per agent. null = none. */
    fun lastModel(agent: String): String? = prefs.getString("model_$agent", null)
    /**
     * Per-agent model and effort are written without bump.
     */
    fun setLastModel(agent: String, v: String?) {
        prefs.edit().putString("model_$agent", v).apply()
    }

    /** Last-used effort per agent. null = none. */
    fun lastEffort(agent: String): String? = prefs.getString("effort_$agent", null)
    fun setLastEffort(agent: String, v: String?) {
        prefs.edit().putString("effort_$agent", v).apply()
    }

    /** Per-account machine filter (null = all). */
    fun machineFilter(account: String): String? = prefs.getString("machineFilter_$account", null)
    /**
     * Null removes the filter, which reads as "all machines". Either branch bumps.
     */
    fun setMachineFilter(account: String, machineId: String?) {
        if (machineId == null) prefs.edit().remove("machineFilter_$account").apply()
        else prefs.edit().putString("machineFilter_$account", machineId).apply()
        bump()
    }
}

/**
 * The same count that talkInterruptLearned stores.
 */
const val TALK_INTERRUPT_HINTS = 2

/**
 * Holds the same key string that writeThemes uses for the custom-theme extras.
 */
private const val THEME_EXTRAS = "theme.custom.extra"
