/*
 * Keeps three fixed tables of 32-bit hex values in one singleton: light palettes, dark palettes
 * and brand palettes. Each entry has a string id and a name string. Nothing here computes or
 * selects anything, so callers read the lists and pick entries by index or id, and the order and
 * ids below are all the contract this data offers. The three tables are built together the first
 * time any member of the object is read, and after that every caller shares the same instances.
 * The only link across lists is naming: id "sxr" comes first in all three, and the other ids carry
 * a prefix for their own list.
 */
package com.zenmerex.app.ui.theme

/**
 * Kotlin initialises an object once, on first access, under the JVM's class-initialisation lock,
 * so all three lists are built in full before any reader sees them. The lists come from listOf and
 * are read-only, but each scale and intent is a LongArray whose elements can still be assigned.
 * Since one array instance serves the whole process, a write through any reader changes that
 * palette for every other reader. Values that look alike in different entries are separate
 * literals, so editing one never updates its twin.
 */
object CrmPalettes {

    /**
     * Holds 11 entries: "sxr" first, then ten ids of the form "light-m3-<suffix>". Every entry has
     * an 11-value scale listed from the largest number down, a 4-value intent and one surface
     * value. For example, lavender's scale runs 0xFFFFFBFF, 0xFFFDF7FF and onward to 0xFFCAC5CC.
     * In the m3 entries the intent values have a 0xFF top byte and rise, 0xFF1D1B20 up to
     * 0xFF747178. In "sxr" they keep the low 24 bits 0x001A71 while the top byte falls through
     * 0xBF, 0x80 and 0x4C, after a first value of 0xFF000E51. Every surface value starts with
     * 0x1A. Code that indexes these arrays can rely on the lengths 11 and 4 for every entry here.
     */
    val light: List<LightPalette> = listOf(
        LightPalette(
            id = "sxr",
            name = "SXR",
            scale = longArrayOf(
                0xFFFFFFFF,
                0xFFFAFBFF,
                0xFFF8F9FD,
                0xFFF4F9FF,
                0xFFEBF1FF,
                0xFFE5ECFF,
                0xFFE2E9FC,
                0xFFDAE3FB,
                0xFFD1DCFA,
                0xFFC8D5F9,
                0xFFBECEF8
            ),
            intent = longArrayOf(
                0xFF000E51,
                0xBF001A71,
                0x80001A71,
                0x4C001A71
            ),
            surface = 0x1A2A4AA9
        ),
        LightPalette(
            id = "light-m3-lavender",
            name = "Лаванда",
            scale = longArrayOf(
                0xFFFFFBFF,
                0xFFFDF7FF,
                0xFFFBF4FD,
                0xFFF5EFF7,
                0xFFECE6EE,
                0xFFE6E0E9,
                0xFFE1DBE3,
                0xFFDBD5DD,
                0xFFD5D0D8,
                0xFFD0CAD2,
                0xFFCAC5CC
            ),
            intent = longArrayOf(
                0xFF1D1B20,
                0xFF36343A,
                0xFF4D4A51,
                0xFF747178
            ),
            surface = 0x1A322F35
        ),
        LightPalette(
            id = "light-m3-orchid",
            name = "Орхидея",
            scale = longArrayOf(
                0xFFFFFBFF,
                0xFFFFF7FA,
                0xFFFFF3FA,
                0xFFF9EEF5,
                0xFFF0E5EC,
                0xFFEBDFE6,
                0xFFE5DAE1,
                0xFFDFD4DB,
                0xFFD9CFD5,
                0xFFD4C9D0,
                0xFFCEC4CA
            ),
            intent = longArrayOf(
                0xFF1F1A1F,
                0xFF393338,
                0xFF50494F,
                0xFF787076
            ),
            surface = 0x1A352F34
        ),
        LightPalette(
            id = "light-m3-rose",
            name = "Роза",
            scale = longArrayOf(
                0xFFFFFBFF,
                0xFFFFF8F8,
                0xFFFFF4F5,
                0xFFFEEDEF,
                0xFFF5E4E6,
                0xFFEFDFE1,
                0xFFE9D9DB,
                0xFFE4D3D6,
                0xFFDECED0,
                0xFFD8C8CA,
                0xFFD2C3C5
            ),
            intent = longArrayOf(
                0xFF22191B,
                0xFF3C3234,
                0xFF54494B,
                0xFF7C6F71
            ),
            surface = 0x1A382E30
        ),
        LightPalette(
            id = "light-m3-coral",
            name = "Коралл",
            scale = longArrayOf(
                0xFFFFFBFF,
                0xFFFFF8F6,
                0xFFFFF4F2,
                0xFFFFEDE9,
                0xFFF7E4E1,
                0xFFF1DFDB,
                0xFFEBD9D5,
                0xFFE5D3D0,
                0xFFDFCECA,
                0xFFDAC8C5,
                0xFFD4C3BF
            ),
            intent = longArrayOf(
                0xFF231917,
                0xFF3D3230,
                0xFF554946,
                0xFF7D6F6C
            ),
            surface = 0x1A392E2C
        ),
        LightPalette(
            id = "light-m3-peach",
            name = "Персик",
            scale = longArrayOf(
                0xFFFFFBFF,
                0xFFFFF8F5,
                0xFFFFF4F0,
                0xFFFFEDE5,
                0xFFF6E5DC,
                0xFFF0DFD7,
                0xFFEADAD1,
                0xFFE4D4CC,
                0xFFDFCEC6,
                0xFFD9C9C1,
                0xFFD3C3BB
            ),
            intent = longArrayOf(
                0xFF221A15,
                0xFF3D332D,
                0xFF544943,
                0xFF7C7069
            ),
            surface = 0x1A382E29
        ),
        LightPalette(
            id = "light-m3-sand",
            name = "Песок",
            scale = longArrayOf(
                0xFFFFFBFF,
                0xFFFFF8F2,
                0xFFFFF5E8,
                0xFFF9EFE2,
                0xFFF1E7D9,
                0xFFEBE1D4,
                0xFFE5DBCE,
                0xFFDFD6C9,
                0xFFDAD0C3,
                0xFFD4CBBE,
                0xFFCEC5B8
            ),
            intent = longArrayOf(
                0xFF1F1B13,
                0xFF39342B,
                0xFF504B41,
                0xFF787166
            ),
            surface = 0x1A353027
        ),
        LightPalette(
            id = "light-m3-olive",
            name = "Олива",
            scale = longArrayOf(
                0xFFFEFDF0,
                0xFFFBFAED,
                0xFFF8F7EB,
                0xFFF2F1E5,
                0xFFE9E9DD,
                0xFFE3E3D7,
                0xFFDEDDD1,
                0xFFD8D8CC,
                0xFFD2D2C6,
                0xFFCDCDC1,
                0xFFC7C7BC
            ),
            intent = longArrayOf(
                0xFF1B1C15,
                0xFF34352D,
                0xFF4B4C43,
                0xFF727369
            ),
            surface = 0x1A303129
        ),
        LightPalette(
            id = "light-m3-sage",
            name = "Шалфей",
            scale = longArrayOf(
                0xFFF8FEF8,
                0xFFF5FBF5,
                0xFFF2F8F2,
                0xFFEDF2EC,
                0xFFE4EAE4,
                0xFFDEE4DE,
                0xFFD9DED8,
                0xFFD3D9D3,
                0xFFCDD3CD,
                0xFFC8CDC8,
                0xFFC2C8C2
            ),
            intent = longArrayOf(
                0xFF171D19,
                0xFF303632,
                0xFF474D49,
                0xFF6D736F
            ),
            surface = 0x1A2C322E
        ),
        LightPalette(
            id = "light-m3-mint",
            name = "Мята",
            scale = longArrayOf(
                0xFFF7FEFB,
                0xFFF4FBF8,
                0xFFF2F8F5,
                0xFFECF2EF,
                0xFFE3EAE7,
                0xFFDDE4E1,
                0xFFD8DEDB,
                0xFFD2D9D6,
                0xFFCDD3D0,
                0xFFC7CDCB,
                0xFFC1C8C5
            ),
            intent = longArrayOf(
                0xFF171D1B,
                0xFF303634,
                0xFF464D4B,
                0xFF6D7371
            ),
            surface = 0x1A2B3230
        ),
        LightPalette(
            id = "light-m3-sky",
            name = "Небо",
            scale = longArrayOf(
                0xFFFCFCFF,
                0xFFF7F9FF,
                0xFFF4F6FC,
                0xFFEFF1F6,
                0xFFE6E8EE,
                0xFFE0E2E8,
                0xFFDADDE2,
                0xFFD5D7DD,
                0xFFCFD2D7,
                0xFFCACCD2,
                0xFFC4C6CC
            ),
            intent = longArrayOf(
                0xFF181C20,
                0xFF323539,
                0xFF484C50,
                0xFF6F7277
            ),
            surface = 0x1A2D3135
        )
    )

    /**
     * Holds 35 entries with no surface field. "sxr" comes first, then 14 "dark-m3-*", 10
     * "dark-neutral-*" and 10 "dark-app-*" ids. The m3 suffixes include all ten used in the light
     * and brand lists, and they add ice, arctic, steel and indigo. Every scale has 10 values, and
     * every intent has 6; both are listed from the largest number down, for example 0xFF48464C to
     * 0xFF0C0A0F for lavender. Some values repeat a light entry's literal: dark lavender intent[3]
     * and light lavender intent[3] are both 0xFF747178. The graphite, notion and spotify intents
     * are identical arrays of literals. In "sxr" the intent values keep the low bits 0xFFFFFF and
     * their top byte falls from 0xFF to 0x1A.
     */
    val dark: List<DarkPalette> = listOf(
        DarkPalette(
            id = "sxr",
            name = "SXR",
            scale = longArrayOf(
                0xFF303A50,
                0xFF2C3649,
                0xFF283143,
                0xFF242C3D,
                0xFF202735,
                0xFF1A212E,
                0xFF141A27,
                0xFF0F1420,
                0xFF090D19,
                0xFF050812
            ),
            intent = longArrayOf(
                0xFFFFFFFF,
                0xBFFFFFFF,
                0x80FFFFFF,
                0x4CFFFFFF,
                0x33FFFFFF,
                0x1AFFFFFF
            )
        ),
        DarkPalette(
            id = "dark-m3-lavender",
            name = "Лаванда",
            scale = longArrayOf(
                0xFF48464C,
                0xFF413F45,
                0xFF3B383E,
                0xFF343138,
                0xFF2D2B31,
                0xFF27252B,
                0xFF211F24,
                0xFF1B191E,
                0xFF141218,
                0xFF0C0A0F
            ),
            intent = longArrayOf(
                0xFFFDF7FF,
                0xFFDBD5DD,
                0xFFC4BFC7,
                0xFF747178,
                0xFF57535A,
                0xFF3F3C43
            )
        ),
        DarkPalette(
            id = "dark-m3-orchid",
            name = "Орхидея",
            scale = longArrayOf(
                0xFF4C454A,
                0xFF453E43,
                0xFF3E373D,
                0xFF373136,
                0xFF302A2F,
                0xFF2A2429,
                0xFF231E23,
                0xFF1D181D,
                0xFF171216,
                0xFF0E0A0E
            ),
            intent = longArrayOf(
                0xFFFFF7FA,
                0xFFDFD4DB,
                0xFFC8BEC5,
                0xFF787076,
                0xFF5A5358,
                0xFF423C41
            )
        ),
        DarkPalette(
            id = "dark-m3-rose",
            name = "Роза",
            scale = longArrayOf(
                0xFF4F4446,
                0xFF483D3F,
                0xFF413739,
                0xFF3A3032,
                0xFF332A2C,
                0xFF2D2325,
                0xFF261D1F,
                0xFF201719,
                0xFF191113,
                0xFF10090B
            ),
            intent = longArrayOf(
                0xFFFFF8F8,
                0xFFE4D3D6,
                0xFFCDBDBF,
                0xFF7C6F71,
                0xFF5D5254,
                0xFF453B3D
            )
        ),
        DarkPalette(
            id = "dark-m3-coral",
            name = "Коралл",
            scale = longArrayOf(
                0xFF504442,
                0xFF493D3B,
                0xFF423734,
                0xFF3B302E,
                0xFF342A28,
                0xFF2D2321,
                0xFF271D1B,
                0xFF211716,
                0xFF1A1110,
                0xFF110908
            ),
            intent = longArrayOf(
                0xFFFFF8F6,
                0xFFE5D3D0,
                0xFFCEBDBA,
                0xFF7D6F6C,
                0xFF5F524F,
                0xFF463B39
            )
        ),
        DarkPalette(
            id = "dark-m3-peach",
            name = "Персик",
            scale = longArrayOf(
                0xFF4F453F,
                0xFF483E38,
                0xFF413731,
                0xFF3A312B,
                0xFF342A25,
                0xFF2D241F,
                0xFF261E19,
                0xFF201813,
                0xFF19120D,
                0xFF110906
            ),
            intent = longArrayOf(
                0xFFFFF8F5,
                0xFFE4D4CC,
                0xFFCEBEB6,
                0xFF7C7069,
                0xFF5E524C,
                0xFF463C36
            )
        ),
        DarkPalette(
            id = "dark-m3-sand",
            name = "Песок",
            scale = longArrayOf(
                0xFF4C463C,
                0xFF453F36,
                0xFF3E382F,
                0xFF373229,
                0xFF302B23,
                0xFF2A251D,
                0xFF231F17,
                0xFF1D1911,
                0xFF17130B,
                0xFF0E0B05
            ),
            intent = longArrayOf(
                0xFFFFF8F2,
                0xFFDFD6C9,
                0xFFC9C0B3,
                0xFF787166,
                0xFF5A544A,
                0xFF423D34
            )
        ),
        DarkPalette(
            id = "dark-m3-olive",
            name = "Олива",
            scale = longArrayOf(
                0xFF46473F,
                0xFF3F4138,
                0xFF393A32,
                0xFF32332B,
                0xFF2B2D25,
                0xFF25261F,
                0xFF1F2019,
                0xFF191A13,
                0xFF13140D,
                0xFF0A0C06
            ),
            intent = longArrayOf(
                0xFFFBFAED,
                0xFFD8D8CC,
                0xFFC2C2B6,
                0xFF727369,
                0xFF54564C,
                0xFF3D3E36
            )
        ),
        DarkPalette(
            id = "dark-m3-sage",
            name = "Шалфей",
            scale = longArrayOf(
                0xFF424844,
                0xFF3B413D,
                0xFF353B37,
                0xFF2E3430,
                0xFF282D2A,
                0xFF212723,
                0xFF1B211D,
                0xFF151B17,
                0xFF0F1511,
                0xFF070C09
            ),
            intent = longArrayOf(
                0xFFF5FBF5,
                0xFFD3D9D3,
                0xFFBDC2BD,
                0xFF6D736F,
                0xFF505652,
                0xFF393F3B
            )
        ),
        DarkPalette(
            id = "dark-m3-mint",
            name = "Мята",
            scale = longArrayOf(
                0xFF424846,
                0xFF3B4140,
                0xFF343B39,
                0xFF2D3432,
                0xFF272D2C,
                0xFF212726,
                0xFF1A211F,
                0xFF151B19,
                0xFF0E1513,
                0xFF060C0B
            ),
            intent = longArrayOf(
                0xFFF4FBF8,
                0xFFD2D9D6,
                0xFFBCC2C0,
                0xFF6D7371,
                0xFF505654,
                0xFF383F3D
            )
        ),
        DarkPalette(
            id = "dark-m3-sky",
            name = "Небо",
            scale = longArrayOf(
                0xFF44474C,
                0xFF3D4045,
                0xFF36393E,
                0xFF2F3337,
                0xFF292C31,
                0xFF23262A,
                0xFF1C2024,
                0xFF161A1E,
                0xFF101418,
                0xFF080B0F
            ),
            intent = longArrayOf(
                0xFFF7F9FF,
                0xFFD5D7DD,
                0xFFBEC1C6,
                0xFF6F7277,
                0xFF52555A,
                0xFF3A3E42
            )
        ),
        DarkPalette(
            id = "dark-m3-ice",
            name = "Лёд",
            scale = longArrayOf(
                0xFF3F484B,
                0xFF394144,
                0xFF323B3D,
                0xFF2B3436,
                0xFF252E30,
                0xFF1E2729,
                0xFF182123,
                0xFF121B1D,
                0xFF0C1517,
                0xFF050C0E
            ),
            intent = longArrayOf(
                0xFFF2FBFE,
                0xFFD0D9DC,
                0xFFB9C3C5,
                0xFF6A7476,
                0xFF4D5659,
                0xFF363F42
            )
        ),
        DarkPalette(
            id = "dark-m3-arctic",
            name = "Арктика",
            scale = longArrayOf(
                0xFF40484C,
                0xFF3A4146,
                0xFF333A3F,
                0xFF2C3438,
                0xFF262D32,
                0xFF20272B,
                0xFF192125,
                0xFF131B1F,
                0xFF0D1418,
                0xFF050C10
            ),
            intent = longArrayOf(
                0xFFF4FAFF,
                0xFFD1D8DE,
                0xFFBBC2C8,
                0xFF6C7378,
                0xFF4E565B,
                0xFF373F43
            )
        ),
        DarkPalette(
            id = "dark-m3-steel",
            name = "Сталь",
            scale = longArrayOf(
                0xFF42474E,
                0xFF3C4047,
                0xFF353940,
                0xFF2E333A,
                0xFF282C33,
                0xFF22262C,
                0xFF1B2026,
                0xFF151A20,
                0xFF0F141A,
                0xFF070B11
            ),
            intent = longArrayOf(
                0xFFF8F9FF,
                0xFFD3D7E0,
                0xFFBDC1C9,
                0xFF6E727A,
                0xFF51555C,
                0xFF393E45
            )
        ),
        DarkPalette(
            id = "dark-m3-indigo",
            name = "Индиго",
            scale = longArrayOf(
                0xFF46464F,
                0xFF3F3F48,
                0xFF383941,
                0xFF31323A,
                0xFF2B2B34,
                0xFF24252D,
                0xFF1E1F27,
                0xFF181921,
                0xFF12131A,
                0xFF0A0B12
            ),
            intent = longArrayOf(
                0xFFFBF8FF,
                0xFFD7D6E1,
                0xFFC1C0CA,
                0xFF71717B,
                0xFF54545D,
                0xFF3D3D45
            )
        ),
        DarkPalette(
            id = "dark-neutral-graphite",
            name = "Графит",
            scale = longArrayOf(
                0xFF4A4949,
                0xFF434242,
                0xFF3C3C3C,
                0xFF363535,
                0xFF2F2F2F,
                0xFF282828,
                0xFF222222,
                0xFF1C1C1C,
                0xFF161616,
                0xFF0F0F0F
            ),
            intent = longArrayOf(
                0xFFFCF9F8,
                0xFFD9D6D6,
                0xFFC3C0C0,
                0xFF737271,
                0xFF555454,
                0xFF3E3D3D
            )
        ),
        DarkPalette(
            id = "dark-neutral-charcoal",
            name = "Уголь",
            scale = longArrayOf(
                0xFF444445,
                0xFF3D3E3F,
                0xFF363738,
                0xFF303031,
                0xFF292A2B,
                0xFF232425,
                0xFF1D1E1F,
                0xFF171819,
                0xFF101112,
                0xFF070708
            ),
            intent = longArrayOf(
                0xFFFBF9FA,
                0xFFD8D7D8,
                0xFFC2C1C2,
                0xFF727273,
                0xFF545556,
                0xFF3D3E3F
            )
        ),
        DarkPalette(
            id = "dark-neutral-ash",
            name = "Пепел",
            scale = longArrayOf(
                0xFF525254,
                0xFF4B4B4D,
                0xFF444446,
                0xFF3D3D3F,
                0xFF373638,
                0xFF303032,
                0xFF2A292B,
                0xFF232325,
                0xFF1D1D1F,
                0xFF171719
            ),
            intent = longArrayOf(
                0xFFFCF8FB,
                0xFFD9D6D9,
                0xFFC2C0C3,
                0xFF737174,
                0xFF555457,
                0xFF3E3D3F
            )
        ),
        DarkPalette(
            id = "dark-neutral-slate",
            name = "Сланец",
            scale = longArrayOf(
                0xFF4C4F52,
                0xFF45484B,
                0xFF3E4144,
                0xFF373B3E,
                0xFF313437,
                0xFF2A2E30,
                0xFF24272A,
                0xFF1E2124,
                0xFF171B1E,
                0xFF111517
            ),
            intent = longArrayOf(
                0xFFF7F9FD,
                0xFFD5D7DB,
                0xFFBFC1C5,
                0xFF6F7276,
                0xFF525558,
                0xFF3B3E41
            )
        ),
        DarkPalette(
            id = "dark-neutral-stone",
            name = "Камень",
            scale = longArrayOf(
                0xFF56534F,
                0xFF4F4C48,
                0xFF484541,
                0xFF413E3B,
                0xFF3A3734,
                0xFF33312E,
                0xFF2D2A27,
                0xFF262421,
                0xFF201E1B,
                0xFF1A1815
            ),
            intent = longArrayOf(
                0xFFFFF8F3,
                0xFFDCD6D1,
                0xFFC5C0BB,
                0xFF75716D,
                0xFF575450,
                0xFF403D3A
            )
        ),
        DarkPalette(
            id = "dark-neutral-cocoa",
            name = "Какао",
            scale = longArrayOf(
                0xFF564F4B,
                0xFF4F4845,
                0xFF48413E,
                0xFF413B37,
                0xFF3A3431,
                0xFF332E2A,
                0xFF2D2724,
                0xFF26211E,
                0xFF201B18,
                0xFF1A1512
            ),
            intent = longArrayOf(
                0xFFFFF8F5,
                0xFFE0D5D0,
                0xFFC9BFBA,
                0xFF78706C,
                0xFF5A5350,
                0xFF433C39
            )
        ),
        DarkPalette(
            id = "dark-neutral-smoke",
            name = "Дым",
            scale = longArrayOf(
                0xFF545055,
                0xFF4C494E,
                0xFF454347,
                0xFF3E3C40,
                0xFF38353A,
                0xFF312F33,
                0xFF2B282C,
                0xFF242226,
                0xFF1E1C20,
                0xFF18161A
            ),
            intent = longArrayOf(
                0xFFFEF7FD,
                0xFFDBD5DB,
                0xFFC5BFC5,
                0xFF747176,
                0xFF575458,
                0xFF3F3D41
            )
        ),
        DarkPalette(
            id = "dark-neutral-forest",
            name = "Лесной туман",
            scale = longArrayOf(
                0xFF4C504D,
                0xFF454946,
                0xFF3E423F,
                0xFF373C38,
                0xFF303532,
                0xFF2A2F2C,
                0xFF242825,
                0xFF1D221F,
                0xFF171C19,
                0xFF111613
            ),
            intent = longArrayOf(
                0xFFF7FAF5,
                0xFFD4D8D3,
                0xFFBEC2BD,
                0xFF6F736F,
                0xFF515652,
                0xFF3A3F3B
            )
        ),
        DarkPalette(
            id = "dark-neutral-taupe",
            name = "Тауп",
            scale = longArrayOf(
                0xFF565050,
                0xFF4F4949,
                0xFF484342,
                0xFF413C3C,
                0xFF3A3535,
                0xFF332F2F,
                0xFF2D2828,
                0xFF262222,
                0xFF201C1C,
                0xFF1A1616
            ),
            intent = longArrayOf(
                0xFFFFF8F7,
                0xFFDED5D5,
                0xFFC7BFBF,
                0xFF777170,
                0xFF595353,
                0xFF413C3C
            )
        ),
        DarkPalette(
            id = "dark-neutral-midnight",
            name = "Полночь",
            scale = longArrayOf(
                0xFF46484C,
                0xFF3F4145,
                0xFF383B3E,
                0xFF323438,
                0xFF2B2D31,
                0xFF25272B,
                0xFF1F2124,
                0xFF181B1E,
                0xFF121518,
                0xFF0B0D10
            ),
            intent = longArrayOf(
                0xFFF9F9FE,
                0xFFD6D7DC,
                0xFFC0C1C5,
                0xFF707276,
                0xFF535559,
                0xFF3B3E42
            )
        ),
        DarkPalette(
            id = "dark-app-github",
            name = "GitHub Dark",
            scale = longArrayOf(
                0xFF41444C,
                0xFF3A3E45,
                0xFF33373E,
                0xFF2D3037,
                0xFF262A31,
                0xFF20242A,
                0xFF1A1E24,
                0xFF14181E,
                0xFF0D1117,
                0xFF04070D
            ),
            intent = longArrayOf(
                0xFFF8F9FF,
                0xFFD4D7E0,
                0xFFBEC1C9,
                0xFF6E727A,
                0xFF51555C,
                0xFF3A3E45
            )
        ),
        DarkPalette(
            id = "dark-app-github-dimmed",
            name = "GitHub Dimmed",
            scale = longArrayOf(
                0xFF585D65,
                0xFF51565E,
                0xFF4A4F57,
                0xFF434850,
                0xFF3C4149,
                0xFF353A42,
                0xFF2F343B,
                0xFF282D34,
                0xFF22272E,
                0xFF1C2128
            ),
            intent = longArrayOf(
                0xFFF8F9FF,
                0xFFD3D7E1,
                0xFFBDC1CA,
                0xFF6D727B,
                0xFF50555D,
                0xFF393E45
            )
        ),
        DarkPalette(
            id = "dark-app-vscode",
            name = "VS Code",
            scale = longArrayOf(
                0xFF555454,
                0xFF4E4D4D,
                0xFF474646,
                0xFF403F3F,
                0xFF393838,
                0xFF323232,
                0xFF2C2B2B,
                0xFF252525,
                0xFF1F1F1F,
                0xFF191919
            ),
            intent = longArrayOf(
                0xFFFCF9F8,
                0xFFD9D7D6,
                0xFFC3C0C0,
                0xFF737271,
                0xFF555554,
                0xFF3E3D3D
            )
        ),
        DarkPalette(
            id = "dark-app-discord",
            name = "Discord",
            scale = longArrayOf(
                0xFF535457,
                0xFF4C4D50,
                0xFF454649,
                0xFF3E3F42,
                0xFF38383C,
                0xFF313235,
                0xFF2B2B2F,
                0xFF242528,
                0xFF1E1F22,
                0xFF18191C
            ),
            intent = longArrayOf(
                0xFFFAF9FD,
                0xFFD8D7DA,
                0xFFC1C0C4,
                0xFF727275,
                0xFF545458,
                0xFF3D3D41
            )
        ),
        DarkPalette(
            id = "dark-app-notion",
            name = "Notion",
            scale = longArrayOf(
                0xFF4E4D4D,
                0xFF474646,
                0xFF403F3F,
                0xFF393838,
                0xFF323232,
                0xFF2C2B2B,
                0xFF252525,
                0xFF1F1F1F,
                0xFF191919,
                0xFF131313
            ),
            intent = longArrayOf(
                0xFFFCF9F8,
                0xFFD9D6D6,
                0xFFC3C0C0,
                0xFF737271,
                0xFF555454,
                0xFF3E3D3D
            )
        ),
        DarkPalette(
            id = "dark-app-slack",
            name = "Slack",
            scale = longArrayOf(
                0xFF57505A,
                0xFF504953,
                0xFF49434C,
                0xFF423C45,
                0xFF3B353E,
                0xFF342F37,
                0xFF2E2831,
                0xFF27222A,
                0xFF211C24,
                0xFF1B161E
            ),
            intent = longArrayOf(
                0xFFFFF7FD,
                0xFFDED4DF,
                0xFFC7BEC9,
                0xFF777079,
                0xFF59525C,
                0xFF423C44
            )
        ),
        DarkPalette(
            id = "dark-app-spotify",
            name = "Spotify",
            scale = longArrayOf(
                0xFF464545,
                0xFF3F3E3E,
                0xFF383838,
                0xFF323131,
                0xFF2B2B2B,
                0xFF252524,
                0xFF1F1E1E,
                0xFF191818,
                0xFF121212,
                0xFF090909
            ),
            intent = longArrayOf(
                0xFFFCF9F8,
                0xFFD9D6D6,
                0xFFC3C0C0,
                0xFF737271,
                0xFF555454,
                0xFF3E3D3D
            )
        ),
        DarkPalette(
            id = "dark-app-telegram",
            name = "Telegram Night",
            scale = longArrayOf(
                0xFF4F565F,
                0xFF484F58,
                0xFF414851,
                0xFF3A414A,
                0xFF333A43,
                0xFF2D343C,
                0xFF262D35,
                0xFF20272F,
                0xFF1A2128,
                0xFF141B22
            ),
            intent = longArrayOf(
                0xFFF7F9FF,
                0xFFD1D8E2,
                0xFFBAC2CC,
                0xFF6B737C,
                0xFF4E555E,
                0xFF373E47
            )
        ),
        DarkPalette(
            id = "dark-app-obsidian",
            name = "Obsidian",
            scale = longArrayOf(
                0xFF535355,
                0xFF4C4C4E,
                0xFF454547,
                0xFF3E3E40,
                0xFF38373A,
                0xFF313133,
                0xFF2B2A2C,
                0xFF242426,
                0xFF1E1E20,
                0xFF18181A
            ),
            intent = longArrayOf(
                0xFFFCF8FB,
                0xFFD9D6D9,
                0xFFC2C0C3,
                0xFF737174,
                0xFF555457,
                0xFF3E3D3F
            )
        ),
        DarkPalette(
            id = "dark-app-linear",
            name = "Linear",
            scale = longArrayOf(
                0xFF4B4C52,
                0xFF44454B,
                0xFF3D3E44,
                0xFF37373D,
                0xFF303136,
                0xFF2A2A30,
                0xFF232429,
                0xFF1D1E23,
                0xFF17181D,
                0xFF101216
            ),
            intent = longArrayOf(
                0xFFFAF8FF,
                0xFFD8D6DD,
                0xFFC1C0C7,
                0xFF717178,
                0xFF54545A,
                0xFF3D3D43
            )
        )
    )

    /**
     * Holds 11 entries with the same ids as the light list, except that the prefix is "brand-m3-"
     * where that list uses "light-m3-". Each entry has six single values instead of arrays.
     * brandDarkBg is 0xFFFFFFFF in every entry, so only the other five fields tell the entries
     * apart. In "sxr" the deep values equal the brand values (0xFF0095FF for light, 0xFF4DB0FF for
     * dark), and deepDarkBg is 0xFFFFFFFF as well. In the m3 entries each deep value differs from
     * its brand value; for lavender, deepLight is 0xFFCFBDFE against brandLight 0xFF65558F.
     */
    val brand: List<BrandPalette> = listOf(
        BrandPalette(
            id = "sxr",
            name = "SXR",
            brandLight = 0xFF0095FF,
            deepLight = 0xFF0095FF,
            brandDark = 0xFF4DB0FF,
            deepDark = 0xFF4DB0FF,
            brandDarkBg = 0xFFFFFFFF,
            deepDarkBg = 0xFFFFFFFF
        ),
        BrandPalette(
            id = "brand-m3-lavender",
            name = "Лаванда",
            brandLight = 0xFF65558F,
            deepLight = 0xFFCFBDFE,
            brandDark = 0xFF594982,
            deepDark = 0xFFDCCDFF,
            brandDarkBg = 0xFFFFFFFF,
            deepDarkBg = 0xFF36275D
        ),
        BrandPalette(
            id = "brand-m3-orchid",
            name = "Орхидея",
            brandLight = 0xFF7B4E7F,
            deepLight = 0xFFEBB5ED,
            brandDark = 0xFF6E4272,
            deepDark = 0xFFFAC2FB,
            brandDarkBg = 0xFFFFFFFF,
            deepDarkBg = 0xFF49204E
        ),
        BrandPalette(
            id = "brand-m3-rose",
            name = "Роза",
            brandLight = 0xFF8C4A5D,
            deepLight = 0xFFFFB1C5,
            brandDark = 0xFF7E3E51,
            deepDark = 0xFFFFC5D3,
            brandDarkBg = 0xFFFFFFFF,
            deepDarkBg = 0xFF551D30
        ),
        BrandPalette(
            id = "brand-m3-coral",
            name = "Коралл",
            brandLight = 0xFF904B3D,
            deepLight = 0xFFFFB4A5,
            brandDark = 0xFF813F32,
            deepDark = 0xFFFFC8BC,
            brandDarkBg = 0xFFFFFFFF,
            deepDarkBg = 0xFF561F13
        ),
        BrandPalette(
            id = "brand-m3-peach",
            name = "Персик",
            brandLight = 0xFF8B4F24,
            deepLight = 0xFFFFB688,
            brandDark = 0xFF7D441A,
            deepDark = 0xFFFFC9A9,
            brandDarkBg = 0xFFFFFFFF,
            deepDarkBg = 0xFF512400
        ),
        BrandPalette(
            id = "brand-m3-sand",
            name = "Песок",
            brandLight = 0xFF775A0B,
            deepLight = 0xFFE9C16C,
            brandDark = 0xFF6A4E00,
            deepDark = 0xFFF8CF78,
            brandDarkBg = 0xFFFFFFFF,
            deepDarkBg = 0xFF3F2E00
        ),
        BrandPalette(
            id = "brand-m3-olive",
            name = "Олива",
            brandLight = 0xFF556523,
            deepLight = 0xFFBCCF81,
            brandDark = 0xFF495818,
            deepDark = 0xFFC9DD8E,
            brandDarkBg = 0xFFFFFFFF,
            deepDarkBg = 0xFF283500
        ),
        BrandPalette(
            id = "brand-m3-sage",
            name = "Шалфей",
            brandLight = 0xFF216A4D,
            deepLight = 0xFF8ED5B1,
            brandDark = 0xFF105E42,
            deepDark = 0xFF9BE4BF,
            brandDarkBg = 0xFFFFFFFF,
            deepDarkBg = 0xFF003825
        ),
        BrandPalette(
            id = "brand-m3-mint",
            name = "Мята",
            brandLight = 0xFF006B5F,
            deepLight = 0xFF82D5C7,
            brandDark = 0xFF005D53,
            deepDark = 0xFF90E4D5,
            brandDarkBg = 0xFFFFFFFF,
            deepDarkBg = 0xFF003731
        ),
        BrandPalette(
            id = "brand-m3-sky",
            name = "Небо",
            brandLight = 0xFF2F628C,
            deepLight = 0xFF9BCBFB,
            brandDark = 0xFF20567F,
            deepDark = 0xFFB3D8FF,
            brandDarkBg = 0xFFFFFFFF,
            deepDarkBg = 0xFF003353
        )
    )
}
