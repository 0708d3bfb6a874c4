/*
 * Holds a fixed catalog of avatar packs, each tagged with a section, a color and the poses it has
 * files for. It turns a pack id plus a mood or extra pose into an ordered list of candidate asset
 * paths, from most specific to the Neutral file. It also decides which packs with a floating model
 * a given avatar may use, and picks a color for a name. The list `packs` is built once when the
 * object initializes, mostly through `posed`, which stamps a shared set of poses onto a base pack.
 * Every lookup goes through `pack(id)`, so an unknown or null id quietly yields no fallbacks and
 * no extra poses rather than failing.
 */
package com.zenmerex.app.core.assistants

object AssistantAvatars {
    /**
     * These values equal the ids of the two HK-47 packs at the end of `packs`, so
     * `pack(HK47_DEMO)` finds the first of them.
     */
    const val HK47_DEMO = "hk47-demo"
    const val HK47_STATES = "hk47-states"

    /**
     * `id` becomes the file suffix: pack "mint" with Happy resolves to "avatars/mint-happy.webp"
     * through `asset`.
     */
    enum class Mood(val id: String, val title: String) {
        Neutral("neutral", "Покой"),
        Happy("happy", "Радость"),
        Thinking("thinking", "Размышляет"),
        Caring("caring", "Забота"),
        /**
         * Packs built by `posed` have no still file for Speaking or Command; `stillFallbacks`
         * redirects both, while hk47-demo lists them as poses with sprite sheets.
         */
        Speaking("speaking", "Говорит"),
        Command("command", "Передача команды"),
        Approval("approval", "Одобрение"),
        Irony("irony", "Ирония")
    }

    /**
     * `frames` and `frameMs` give the playback length; `columns` and `cell` default to 4 and 256
     * when a pack does not set them.
     */
    data class Sprite(val path: String, val frames: Int, val frameMs: Int, val columns: Int = 4, val cell: Int = 256) {
        /**
         * `frames` is widened to Long before multiplying, so the product is computed as Long;
         * hk47-demo speech gives 16 × 90 = 1440 ms.
         */
        val durationMs: Long get() = frames.toLong() * frameMs
    }

    /** Раздел каталога аватаров. */
    enum class Section(val title: String) {
        /**
         * Fluffies is the default section of `Pack`, so `cloud` packs land here without naming it.
         */
        Fluffies("Пушистики"),
        Cats("Котики"),
        Dogs("Собаки"),
        Critters("Зверята"),
        Elements("Стихии"),
        Space("Космос"),
        Robots("Роботы"),
        Fantasy("Фэнтези"),
        Halloween("Хэллоуин")
    }

    /**
     * With only the first four arguments, a pack has no poses, no extras and no floating model, as
     * with mainecoon. `assetPaths` never reads `poses`, so such packs still get a path list.
     */
    data class Pack(
        val id: String,
        val title: String,
        val color: Long,
        val section: Section = Section.Fluffies,
        // Отобрано для витрины: попадает в [packsIn].
        val offered: Boolean = true,
        // Позы, для которых у пака есть файлы.
        val poses: List<Mood> = emptyList(),
        // Покадровые спрайты для поз с анимацией.
        val sprites: Map<Mood, Sprite> = emptyMap(),
        // Есть парящая модель (см. [floatingPacks]).
        val floating: Boolean = false,
        // Поза без своего файла → поза, чей файл подставляется в [assetPaths].
        val staticFallbacks: Map<Mood, Mood> = emptyMap(),
        // Допозы помимо основных [Mood]: id → название. Файлы — `<pack>-<id>`.
        val extraPoses: Map<String, String> = emptyMap(),
        // Если задан, парящая модель доступна только аватару с этим id (см. [floatingPacksFor]); null — всем.
        val floatingBase: String? = null
    )

    /**
     * Six still moods; Speaking and Command are left out because `stillFallbacks` covers them.
     * This value, `stillFallbacks` and `moodExtras` must stay declared above `packs`, since object
     * properties initialize in text order and `posed` reads them while `packs` is built.
     */
    private val stillPoses = listOf(Mood.Neutral, Mood.Happy, Mood.Thinking, Mood.Caring, Mood.Approval, Mood.Irony)

    /**
     * Applied in `assetPaths`: a request for Speaking loads the Happy file, and Command loads the
     * Approval file.
     */
    private val stillFallbacks = mapOf(Mood.Speaking to Mood.Happy, Mood.Command to Mood.Approval)

    /**
     * A linked map keeps insertion order, so extra poses iterate as listed. The one instance is
     * shared by every pack built with `posed`.
     */
    private val moodExtras = linkedMapOf(
        "surprised" to "Удивление", "sad" to "Грусть", "shy" to "Смущение",
        "bored" to "Скука", "annoyed" to "Недовольство"
    )

    /**
     * Order matters. `pack` returns the first entry with a matching id, and `letterColors` takes
     * the first eight entries (the cloud packs mint through tangerine). The two HK-47 packs build
     * their own maps and keep `floatingBase` null, so their floating model is offered to every
     * avatar, and `offered = false` keeps them out of `packsIn`.
     */
    val packs = listOf(
        // --- Пушистики ---
        cloud("mint", "Мята", 0xFF5CC8A8L),
        cloud("coral", "Коралл", 0xFFFF7F6BL),
        cloud("lavender", "Лаванда", 0xFFA98BE0L),
        cloud("sunny", "Солнце", 0xFFF2BE3CL),
        cloud("sky", "Небо", 0xFF5BB2F0L),
        cloud("pink", "Розовый", 0xFFF28AB8L),
        cloud("emerald", "Изумруд", 0xFF2EAD6BL),
        cloud("tangerine", "Мандарин", 0xFFFF9A3CL),
        cloud("cosmic", "Космическое облачко", 0xFF5B3FA8L),
        cloud("aurora", "Северное сияние", 0xFF3CC9B0L),

        // --- Котики ---
        posed(Pack("blackcat", "Чёрный кот", 0xFF3A3A44L, Section.Cats)),
        posed(Pack("gingercat", "Рыжий кот", 0xFFE9893AL, Section.Cats)),
        posed(Pack("siamese", "Сиамский кот", 0xFFC9A98AL, Section.Cats)),
        posed(Pack("british", "Британец", 0xFF8C98A8L, Section.Cats)),
        posed(Pack("calico", "Трёхцветная кошка", 0xFFD9A066L, Section.Cats)),
        Pack("mainecoon", "Мейн-кун", 0xFFA6784FL, Section.Cats),
        Pack("scottishfold", "Шотландская вислоухая", 0xFFB7B3AEL, Section.Cats),
        Pack("ragdoll", "Рэгдолл", 0xFFC7B3A5L, Section.Cats),
        Pack("bengal", "Бенгальская кошка", 0xFFC98B3EL, Section.Cats),
        Pack("persian", "Персидская кошка", 0xFFE6CDB9L, Section.Cats),
        Pack("russianblue", "Русская голубая", 0xFF7E8EA0L, Section.Cats),
        Pack("sphynx", "Сфинкс", 0xFFD9B8A6L, Section.Cats),
        Pack("tabby", "Полосатый дворовый кот", 0xFF9A8268L, Section.Cats),

        // --- Собаки ---
        Pack("corgi", "Корги", 0xFFE0A15AL, Section.Dogs),
        Pack("husky", "Хаски", 0xFFBBB0AAL, Section.Dogs),
        Pack("shibainu", "Сиба-ину", 0xFFD9945AL, Section.Dogs),
        Pack("goldenretriever", "Золотистый ретривер", 0xFFE3B567L, Section.Dogs),
        Pack("dachshund", "Такса", 0xFF8A5A3FL, Section.Dogs),
        Pack("frenchbulldog", "Французский бульдог", 0xFFB08A72L, Section.Dogs),
        Pack("beagle", "Бигль", 0xFFB98A5EL, Section.Dogs),
        Pack("germanshepherd", "Немецкая овчарка", 0xFF8F6B45L, Section.Dogs),
        Pack("pug", "Мопс", 0xFFC09A78L, Section.Dogs),
        Pack("pomeranian", "Шпиц", 0xFFE8B070L, Section.Dogs),
        Pack("samoyed", "Самоед", 0xFFE8DCCFL, Section.Dogs),
        Pack("mixedbreed", "Дворняжка", 0xFFA9825CL, Section.Dogs),

        // --- Космос ---
        posed(Pack("sun", "Солнышко", 0xFFF5B82EL, Section.Space)),
        posed(Pack("mercury", "Меркурий", 0xFF9A9186L, Section.Space)),
        posed(Pack("venus", "Венера", 0xFFE0B26BL, Section.Space)),
        posed(Pack("earth", "Земля", 0xFF3E8FD6L, Section.Space)),
        posed(Pack("mars", "Марс", 0xFFD2603EL, Section.Space)),
        posed(Pack("jupiter", "Юпитер", 0xFFC99B6EL, Section.Space)),
        posed(Pack("saturn", "Сатурн", 0xFFD9C48AL, Section.Space)),
        posed(Pack("uranus", "Уран", 0xFF7FD0D6L, Section.Space)),
        posed(Pack("neptune", "Нептун", 0xFF3F63D1L, Section.Space)),

        // --- Хэллоуин ---
        posed(Pack("jackolantern", "Тыква-фонарь", 0xFFEA8A32L, Section.Halloween)),
        posed(Pack("sheetghost", "Привидение-простыня", 0xFFDDEAF2L, Section.Halloween)),
        posed(Pack("nightbat", "Ночная мышка", 0xFF584379L, Section.Halloween)),
        posed(Pack("dracula", "Дракула", 0xFF963B59L, Section.Halloween)),
        posed(Pack("witchgirl", "Ведьмочка в шляпе", 0xFFA282CAL, Section.Halloween)),
        posed(Pack("mummykid", "Мумия-малыш", 0xFFE1D4B6L, Section.Halloween)),
        posed(Pack("skull", "Черепок", 0xFFE5DFC9L, Section.Halloween)),
        posed(Pack("flameskull", "Огненный черепок", 0xFFF5A044L, Section.Halloween)),
        // --- Облачка с тем же цветом, без поз ---
        Pack("ghost", "Облачко-привидение", 0xFFDDEAF2L, Section.Halloween),
        Pack("bat", "Облачко-мышка", 0xFF584379L, Section.Halloween),
        Pack("vampire", "Облачко-вампир", 0xFF963B59L, Section.Halloween),
        Pack("mummy", "Облачко-мумия", 0xFFE1D4B6L, Section.Halloween),
        Pack("witch", "Облачко-ведьмочка", 0xFFA282CAL, Section.Halloween),

        // --- Зверята ---
        posed(Pack("fox", "Лисёнок", 0xFFE98B43L, Section.Critters)),
        posed(Pack("raccoon", "Енот", 0xFF8D929AL, Section.Critters)),
        posed(Pack("panda", "Панда", 0xFFD8DDE1L, Section.Critters)),
        posed(Pack("owl", "Совёнок", 0xFFB7946DL, Section.Critters)),
        posed(Pack("bunny", "Зайчик", 0xFFD6C9D4L, Section.Critters)),
        posed(Pack("hedgehog", "Ёжик", 0xFFA88260L, Section.Critters)),
        posed(Pack("bear", "Медвежонок", 0xFFAC7953L, Section.Critters)),

        // --- Стихии ---
        posed(Pack("flame", "Огонёк", 0xFFFF963EL, Section.Elements)),
        posed(Pack("droplet", "Капелька", 0xFF59BCE8L, Section.Elements)),
        posed(Pack("icicle", "Льдинка", 0xFFA2DFEEL, Section.Elements)),
        posed(Pack("leaf", "Листочек", 0xFF72B958L, Section.Elements)),
        posed(Pack("bolt", "Молния", 0xFFF2CD44L, Section.Elements)),
        posed(Pack("pebble", "Камушек", 0xFF9CABA6L, Section.Elements)),
        posed(Pack("flower", "Цветочек", 0xFFF2CA59L, Section.Elements)),

        // --- Роботы ---
        posed(Pack("combat", "Боевой дроид", 0xFFA64C3EL, Section.Robots)),
        posed(Pack("protocol", "Протокольный андроид", 0xFFE2E5E8L, Section.Robots)),
        posed(Pack("utility", "Дроид-техник", 0xFFE48A36L, Section.Robots)),
        posed(Pack("pilot", "Андроид-пилот", 0xFF647383L, Section.Robots)),
        posed(Pack("probe", "Зонд-разведчик", 0xFF343943L, Section.Robots)),
        posed(Pack("miner", "Шахтёрский дрон", 0xFFD6AC36L, Section.Robots)),
        posed(Pack("medic", "Медицинский дроид", 0xFFDCE8E2L, Section.Robots, offered = false)),
        posed(Pack("sentinel", "Страж", 0xFF293C65L, Section.Robots)),
        posed(Pack("core", "ИИ-ядро", 0xFF35C8C9L, Section.Robots)),
        posed(Pack("courier", "Курьерский дрон", 0xFFE8893BL, Section.Robots)),
        posed(Pack("warden", "Страж-надзиратель", 0xFF293A57L, Section.Robots)),
        posed(Pack("scout", "Лёгкий разведчик", 0xFF607F61L, Section.Robots)),
        posed(Pack("engineer", "Инженер", 0xFF667D94L, Section.Robots)),
        posed(Pack("titan", "Тяжёлый боевой мех", 0xFF8B929BL, Section.Robots)),
        posed(Pack("phantom", "Инфильтратор", 0xFF29252FL, Section.Robots)),
        posed(Pack("pathfinder", "Исследователь планет", 0xFFD3C4A8L, Section.Robots)),

        // --- Фэнтези ---
        posed(Pack("elementalfire", "Элементаль огня", 0xFFF08C36L, Section.Fantasy)),
        posed(Pack("elementalwater", "Элементаль воды", 0xFF49B8C5L, Section.Fantasy)),
        posed(Pack("elementalearth", "Элементаль земли", 0xFF7B8661L, Section.Fantasy)),
        posed(Pack("elementalair", "Элементаль воздуха", 0xFFA2BDCFL, Section.Fantasy)),
        posed(Pack("golemstone", "Каменный голем", 0xFFB7AD93L, Section.Fantasy)),
        posed(Pack("golemiron", "Железный голем", 0xFF707A7CL, Section.Fantasy)),
        posed(Pack("golemclay", "Глиняный голем", 0xFFB77650L, Section.Fantasy)),
        posed(Pack("rakshasaamber", "Тигр-вельможа", 0xFFC48A45L, Section.Fantasy)),
        posed(Pack("rakshasaivory", "Белый тигр", 0xFFDDD8C9L, Section.Fantasy)),
        posed(Pack("sahuagin", "Морской воин", 0xFF4D8B79L, Section.Fantasy)),
        posed(Pack("kuotoa", "Рыболюд", 0xFF78977CL, Section.Fantasy)),
        posed(Pack("gnoll", "Гнолл", 0xFFA37B50L, Section.Fantasy)),
        posed(Pack("kobold", "Кобольд", 0xFFC37942L, Section.Fantasy)),
        posed(Pack("troll", "Тролль", 0xFF7D9465L, Section.Fantasy)),
        posed(Pack("myconid", "Грибной житель", 0xFFB48C55L, Section.Fantasy)),
        posed(Pack("minionbrown", "Бурый приспешник", 0xFF96734EL, Section.Fantasy)),
        posed(Pack("minionred", "Красный приспешник", 0xFFD45A39L, Section.Fantasy)),
        posed(Pack("miniongreen", "Зелёный приспешник", 0xFF68994DL, Section.Fantasy)),
        posed(Pack("minionblue", "Синий приспешник", 0xFF568EBBL, Section.Fantasy)),
        posed(Pack("hamster", "Хомячок", 0xFFCF9B54L, Section.Fantasy)),
        posed(Pack("herosword", "Меч героя", 0xFF9CAAB6L, Section.Fantasy)),

        // HK-47: два пробных пака вне витрины, с парящей моделью для всех (floatingBase = null).
        Pack("hk47-demo", "HK-47 · пробный 2D-набор", 0xFFB8744BL, Section.Robots, offered = false,
            poses = listOf(Mood.Neutral, Mood.Thinking, Mood.Speaking, Mood.Command, Mood.Approval, Mood.Irony),
            sprites = mapOf(
                Mood.Speaking to Sprite(asset("hk47-demo-speech-sheet"), frames = 16, frameMs = 90),
                Mood.Command to Sprite(asset("hk47-demo-command-sheet"), frames = 16, frameMs = 100)
            ), floating = true),
        Pack("hk47-states", "HK-47 · пробные позы", 0xFFA64C3EL, Section.Robots, offered = false,
            poses = listOf(Mood.Neutral, Mood.Happy, Mood.Thinking, Mood.Caring, Mood.Approval, Mood.Irony),
            floating = true,
            staticFallbacks = mapOf(Mood.Speaking to Mood.Happy, Mood.Command to Mood.Approval),
            extraPoses = linkedMapOf(
                "surprised" to "Удивление", "sad" to "Грусть", "shy" to "Смущение",
                "bored" to "Скука", "annoyed" to "Недовольство"
            ))
    )

    /** Пак со стандартным набором статичных поз, допозами и парящей моделью, привязанной к нему самому. */
    private fun posed(pack: Pack): Pack = pack.copy(
        poses = stillPoses,
        floating = true,
        staticFallbacks = stillFallbacks,
        extraPoses = moodExtras,
        floatingBase = pack.id
    )

    /**
     * Builds a pack in the default Fluffies section, then passes it through `posed`. Each cloud
     * therefore gets the six still poses, the fallbacks, the extras and a floating model bound to
     * its own id.
     */
    private fun cloud(id: String, title: String, color: Long) = posed(Pack(id, title, color))

    /** Паки секции `section`, отобранные для витрины. */
    fun packsIn(section: Section): List<Pack> = packs.filter { it.section == section && it.offered }

    /**
     * Linear search over `packs`. A null or unknown id matches nothing and returns null, which the
     * path and color helpers treat as "no pack data".
     */
    fun pack(id: String?): Pack? = packs.firstOrNull { it.id == id }

    /** Путь к ассету по имени файла без расширения (напр. `asset("nightbat-happy")`). */
    fun asset(name: String): String = "avatars/$name.webp"

    /** Файлы позы `mood` пака `pack` (с учётом staticFallbacks) с запасным Neutral. */
    fun assetPaths(pack: String, mood: Mood = Mood.Neutral): List<String> =
        listOf(pack(pack)?.staticFallbacks?.get(mood) ?: mood, Mood.Neutral)
            .distinct().map { asset("$pack-${it.id}") }

    /** Паки с парящей моделью. */
    val floatingPacks: List<Pack> get() = packs.filter { it.floating }

    /** Парящие паки, доступные аватару `original`: общие (floatingBase == null) и привязанные к нему. */
    fun floatingPacksFor(original: String?): List<Pack> =
        floatingPacks.filter { it.floatingBase == null || it.floatingBase == original }

    /** Пак `selected`, если он парящий и доступен аватару `original`. */
    fun floatingPack(selected: String?, original: String?): Pack? = pack(selected)?.takeIf {
        // Applies the same availability rule as `floatingPacksFor` to one pack. With selected
        // "fox": original "fox" returns the pack, but original "mint" or null returns null,
        // because posed packs bind `floatingBase` to their own id. hk47-demo is returned for any
        // original, null included.
        it.floating && (it.floatingBase == null || it.floatingBase == original)
    }

    /** Файл допозы `extra` (если она есть у пака) перед файлами позы `mood`. */
    fun poseAssetPaths(pack: String, extra: String?, mood: Mood): List<String> {
        // An extra file is added only when `extra` is non-null and the pack declares it. A pack
        // that is missing falls back to an empty map, so no extra path is produced.
        val extraFiles = if (extra != null) {
            val extras = pack(pack)?.extraPoses ?: emptyMap()
            // For pack "fox", extra "sad" yields "avatars/fox-sad.webp", while extra "angry" is
            // not declared and yields nothing.
            if (extras.containsKey(extra)) listOf(asset("$pack-$extra")) else emptyList()
        } else {
            // A null extra leaves the list empty, so the result equals `assetPaths(pack, mood)`.
            emptyList()
        }
        // The extra file comes first, then the mood file after applying `staticFallbacks`, then
        // Neutral. `distinct` drops the repeat when the mood resolves to Neutral. For fox, "sad"
        // and Speaking the result is fox-sad, fox-happy, fox-neutral. For an unknown pack, the
        // mood is used unchanged.
        return extraFiles + assetPaths(pack, mood)
    }

    /** Файл допозы `extra` (если она есть у пака) перед файлами позы Neutral. */
    fun extraAssetPaths(pack: String, extra: String): List<String> {
        // Behaves like `poseAssetPaths` with a non-null extra and mood fixed to Neutral.
        val extras = pack(pack)?.extraPoses ?: emptyMap()
        // For hk47-states with "shy" the result is hk47-states-shy then hk47-states-neutral. For
        // mainecoon, which has no extras, only mainecoon-neutral is returned.
        return (if (extras.containsKey(extra)) listOf(asset("$pack-$extra")) else emptyList()) + assetPaths(pack)
    }

    /** Инициал: первый буквенно-цифровой символ, иначе «?». */
    fun initial(name: String): String =
        name.trim().firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?"

    /** Цвет пака `pack`, иначе стабильный цвет по имени из первых восьми паков. */
    fun color(name: String, pack: String?): Long {
        // A known pack id decides the color outright, and `name` is ignored. A null or unknown id
        // falls through to the name-based color.
        pack(pack)?.let { return it.color }
        // Trimming and lowercasing make "Mint " and "mint" map to the same color.
        val key = name.trim().lowercase()
        // `String.hashCode` depends only on the characters, so a name always gets the same slot.
        // `floorMod` keeps the index in 0..7 even for a negative hash: a hash of -3 gives 5,
        // whereas `%` would give -3.
        return letterColors[Math.floorMod(key.hashCode(), letterColors.size)].color
    }

    /**
     * A getter, so `take(8)` runs again on every call. Reordering the start of `packs` changes the
     * color every name maps to.
     */
    private val letterColors: List<Pack> get() = packs.take(8)
}
