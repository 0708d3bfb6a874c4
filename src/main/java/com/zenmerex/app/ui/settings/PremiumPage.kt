/*
 * Renders the premium settings page and exposes two small premium helpers for other screens.
 * PremiumPage collects the client's premium, profile and avatar flows, starts a load once per
 * client, and then picks a gold hero for active premium or a muted one otherwise. Both hero
 * variants go through PremiumHero and PremiumStar, which differ only in colours and alpha, driven
 * by the muted flag. Perks renders the static perk lists, with the second list and the
 * subscriptions link shown only when the loaded state marks the user as admin.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AddReaction
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Diversity3
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material.icons.outlined.Mood
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.PremiumBadge
import com.zenmerex.app.ui.PremiumInk
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.cardShadow
import com.zenmerex.app.ui.people.LocalPersonAvatars
import com.zenmerex.app.ui.people.PersonAvatar

/**
 * Perks shown to everyone under «Что входит», in this display order; the Perks composable adds a
 * divider between neighbours.
 */
val PREMIUM_PERKS = listOf(
    Perk("Свои темы на всех устройствах", Icons.Outlined.Palette, Hue.Violet),
    Perk("Премиум-стикеры и эмодзи", Icons.Outlined.AddReaction, Hue.Amber),
    Perk("Эмодзи-статус у имени", Icons.Outlined.Mood, Hue.Pink),
    Perk("Ассистенты в Telegram и Slack — круглосуточно", Icons.Outlined.Forum, Hue.Blue),
    Perk("Группы ассистентов разных людей", Icons.Outlined.Diversity3, Hue.Green, soon = true),
    Perk("Отметки у имени — галочка и рамка", Icons.Outlined.Verified, Hue.Orange),
    Perk("Наш сервер без ограничений", Icons.Outlined.Dns, Hue.Grey),
    Perk("Зашифрованная копия настроек и ключей", Icons.Outlined.LockReset, Hue.Leaf),
    Perk("Ранний доступ к новым версиям", Icons.Outlined.Science, Hue.Violet),
)

/**
 * Undecided perks, rendered only inside the admin-only «Под вопросом» group of PremiumPage.
 */
val PREMIUM_MAYBE = listOf(
    Perk("Облачный ассистент без своей подписки", Icons.Outlined.Cloud, Hue.Blue),
    Perk("Звонки ассистента", Icons.Outlined.Call, Hue.Green),
)

/**
 * Premium page: a hero with the current premium state, the list of perks,
 * and for admins the undecided perks plus a link to managing people's
 * subscriptions. The state is loaded via [HappierClient.loadPremium];
 * load failures are ignored.
 */
@Composable
fun PremiumPage(client: HappierClient, onAdmin: () -> Unit) {
    // collectAsState subscribes to the flow, so each new premium value recomposes the page and
    // re-derives active, the hero and the admin sections.
    val premium by client.premium.collectAsState()
    // Keyed on client, so the load runs once when the page enters composition and again only if a
    // different client instance is passed; leaving the page cancels it.
    LaunchedEffect(client) { runCatching { client.loadPremium() } }
    val me by client.me.collectAsState()
    val avatars by client.avatars.collectAsState()
    // Read on every recomposition and not remembered, so the displayed last day only moves forward
    // when something else triggers recomposition.
    val now = System.currentTimeMillis()
    // A null state and a state with premium false both give false, which selects the muted hero.
    val active = premium?.premium == true

    // Avatars for the person shown in the hero.
    CompositionLocalProvider(LocalPersonAvatars provides avatars) {
        // The non-null assertion relies on active, which is true only for a non-null premium. With
        // no profile loaded, the name falls back to «Вы» and the id to an empty string.
        if (active) PremiumHeld(premium!!, me?.name ?: "Вы", me?.id ?: "", now)
        else PremiumSoon()
    }

    // Sits outside the avatar provider; only the hero reads LocalPersonAvatars.
    Group("Что входит") { Perks(PREMIUM_PERKS) }
    if (premium?.admin == true) {
        Group("Под вопросом") { Perks(PREMIUM_MAYBE) }
    }
    // A second, independent admin check, so the subscriptions link appears under the same
    // condition as the undecided perks group.
    if (premium?.admin == true)
        Group { NavRow("Подписки людей", "Выдать или снять премиум", Icons.Outlined.People, onClick = onAdmin) }
}

/**
 * Sizes and colours shared by both hero variants. HERO_LIGHT and HERO_DEEP also seed the muted
 * tint in PremiumHero.
 */
private val HERO_PAD = 24.dp
private val STAR = 76.dp
private val HERO_LIGHT = Color(0xFFFFE27A)
private val HERO_DEEP = Color(0xFFEC8E1A)
/**
 * Three-stop gold running from the light to the deep tone along linearGradient's default diagonal.
 */
private val HERO_GOLD = Brush.linearGradient(listOf(HERO_LIGHT, Color(0xFFF9B830), HERO_DEEP))

/** Hero for active premium: "until"/"forever" title, then avatar, name and badge. */
@Composable
private fun PremiumHeld(p: Premium.State, name: String, selfId: String, now: Long) {
    // The date title is used only when the state is not forever and has an until value. For
    // example, forever = false with until = null still shows «Премиум навсегда».
    PremiumHero(
        title = if (!p.forever && p.until != null) "Премиум до ${Premium.lastDay(p.until, now)}"
        else "Премиум навсегда",
        muted = false,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PersonAvatar(name, selfId, 28.dp)
            // weight(1f, fill = false) lets a long name shrink and end in an ellipsis, so the
            // avatar and badge keep their size. A short name keeps its own width and the row stays
            // centred.
            AppText(
                name, Modifier.weight(1f, fill = false), PremiumInk,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            PremiumBadge(p.badge, onGold = true)
        }
    }
}

/** Muted hero shown while premium is not active. */
@Composable
private fun PremiumSoon() {
    // Passes a fixed title; the explanatory line below is the only content that differs from the
    // held hero.
    PremiumHero(title = "Премиум", muted = true) {
        AppText(
            "Скоро — пока все возможности доступны",
            Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The premium hero: a gold gradient card, or a card-toned one when [muted],
 *  with the star, an ExtraBold centered title and the [below] content. */
@Composable
private fun PremiumHero(title: String, muted: Boolean, below: @Composable () -> Unit) {
    // The same shape feeds cardShadow and clip, so the shadow outline matches the rounded corners.
    val shape = RoundedCornerShape(30.dp)
    val card = cardColor()
    // The tint moves the card colour 22% towards HERO_LIGHT at the start and 10% towards HERO_DEEP
    // at the end, so it stays close to the plain card.
    val fill = if (muted) {
        // Muted variant: a faint gold tint over the card color.
        Brush.linearGradient(listOf(lerp(card, HERO_LIGHT, 0.22f), lerp(card, HERO_DEEP, 0.10f)))
    } else HERO_GOLD

    // Order matters here. cardShadow comes before clip, so whatever it draws is not cut by the
    // clip. background follows clip, so the fill takes the 30.dp rounded shape.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .cardShadow(shape)
            .clip(shape)
            .background(fill)
    ) {
        // Soft white light fading out towards the middle of the card.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.00f to Color.White.copy(alpha = if (muted) 0.05f else 0.30f),
                        0.55f to Color.Transparent,
                    )
                )
        )
        // Declared after the light overlay, so the star and text draw on top of it. HERO_PAD
        // insets all content by 24.dp.
        Column(
            Modifier.fillMaxWidth().padding(HERO_PAD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PremiumStar(muted)
            AppText(
                title,
                Modifier.padding(top = 14.dp),
                color = if (muted) MaterialTheme.colorScheme.onSurface else PremiumInk,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontSize = 26.sp, letterSpacing = (-0.5).sp, lineHeight = 32.sp,
                ),
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            // Wrapping below in a padded Box gives every caller the same 12.dp gap under the
            // title.
            Box(Modifier.padding(top = 12.dp)) { below() }
        }
    }
}

/** The hero's star on a round gradient disc with a white radial glow behind it. */
@Composable
private fun PremiumStar(muted: Boolean) {
    // The glow alpha is 0.16 when muted and 0.55 on gold, so the halo nearly vanishes on the
    // card-toned hero.
    val glow = Color.White.copy(alpha = if (muted) 0.16f else 0.55f)
    val core = if (muted) {
        Brush.linearGradient(listOf(Color(0xFFD9CDAE), Color(0xFFAE9E78)))
    } else {
        Brush.linearGradient(listOf(Color(0xFFFFD45E), Color(0xFFE2860F)))
    }
    // drawBehind comes before clip, so the glow is not cut to the disc. Its radius is 0.85 × 76.dp
    // ≈ 64.6.dp, reaching beyond the 38.dp disc edge. The border follows clip and is drawn along
    // the circle.
    Box(
        Modifier
            .size(STAR)
            .drawBehind {
                drawCircle(
                    Brush.radialGradient(
                        listOf(glow, Color.Transparent),
                        center = center, radius = size.minDimension * 0.85f,
                    ),
                    radius = size.minDimension * 0.85f,
                )
            }
            .clip(CircleShape)
            .background(core)
            .border(3.dp, Color.White.copy(alpha = if (muted) 0.5f else 0.85f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 0.56 × 76.dp ≈ 42.6.dp. It has no content description, since the title text
        // beside it carries the meaning.
        Icon(
            Icons.Filled.Star, null, Modifier.size(STAR * 0.56f),
            tint = Color.White,
        )
    }
}

/**
 * Premium summary line for the current premium state, as given by
 * [Premium.summary].
 */
@Composable
fun rememberPremiumLine(client: HappierClient): String? {
    // Collecting the flow recomposes callers when premium changes; the current time is sampled
    // only at those recompositions.
    val p by client.premium.collectAsState()
    return Premium.summary(p, System.currentTimeMillis())
}

/**
 * Returns whether the current premium state is active at the moment of composition. A null state
 * yields false. Collecting the flow re-evaluates the result when the state changes.
 */
@Composable
fun rememberHasPremium(client: HappierClient): Boolean {
    val p by client.premium.collectAsState()
    return p?.active(System.currentTimeMillis()) == true
}

/** The perks one under another, each with its «Доступно» or «Скоро» tag. */
@Composable
private fun Perks(perks: List<Perk>) {
    // A divider is drawn before every row except the first, so n perks get n − 1 dividers, for
    // example 8 for the 9 entries of PREMIUM_PERKS.
    perks.forEachIndexed { index, p ->
        if (index > 0) com.zenmerex.app.ui.RowDivider(indent = true)
        // The extra slot puts a 12.dp spacer before the tag. p.ready selects the success-tinted
        // «Доступно» tag with a check icon, otherwise the plain «Скоро» tag.
        com.zenmerex.app.ui.ItemRow(
            title = p.title,
            icon = p.icon,
            hue = p.hue,
            extra = {
                androidx.compose.foundation.layout.Spacer(Modifier.size(12.dp))
                if (p.ready) com.zenmerex.app.ui.QuietTag(
                    text = "Доступно",
                    tint = com.zenmerex.app.ui.theme.LocalExtraColors.current.success,
                    icon = androidx.compose.material.icons.Icons.Outlined.Check,
                ) else com.zenmerex.app.ui.QuietTag("Скоро")
            },
        )
    }
}
