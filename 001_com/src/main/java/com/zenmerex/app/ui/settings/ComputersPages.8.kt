package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.sync.UsageProbe
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.sessions.AgentTile
import com.zenmerex.app.ui.sessions.agentColor
import com.zenmerex.app.ui.sessions.relativeTime
import com.zenmerex.app.ui.theme.LocalExtraColors

// Карточка лимитов одного аккаунта: шапка, окна лимитов и машины, на которых он работает.
@Composable
private fun LimitCard(
  old: Boolean,
  card: LimitCards.Card,
  agent: AgentKind,
  usage: ProviderUsage,
  quiet: Color,
  state: ConnectedAccounts.State,
  now: Long,
  machines: Map<String, MachineInfo>,
  onComputer: (String) -> Unit,
) {
  Column(modifier = Modifier.padding(16.dp)) {
    Row(verticalAlignment = Alignment.Top) {
      AgentTile(agent, size = 40.dp)
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        // Only the first letter is raised, so a plan of "pro" reads "Pro"; a null title or plan is
        // dropped from the joined title.
        val plan = card.plan?.replaceFirstChar { it.uppercase() }
        AppText(
          if (card.kind == LimitCards.Kind.ComputerLogin) LimitCards.name(card)
             else listOfNotNull(card.title, plan).joinToString(" · "),
          style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp),
          fontWeight = FontWeight.SemiBold,
        )
        val kind = when (card.kind) {
          LimitCards.Kind.ComputerLogin -> "вход на компьютере"
          LimitCards.Kind.Account -> "аккаунт в приложении"
          LimitCards.Kind.Key -> "ключ API"
        }
        val account = card.account
        val note = when {
          account == null -> null
          account.watchOnly -> "только наблюдать"
          // A watch-only account never gets the queue note. "First in queue" needs both the
          // default account and auto-switch on for this card's agent.
          state.isDefault(account) && state.autoSwitch(card.agentId) -> "первый в очереди"
          else -> null
        }
        AppText(listOfNotNull(kind, note).joinToString(" · "), color = quiet, style = quietStyle())
      }
      // Сколько времени назад сняты цифры.
      val ago = relativeTime(usage.fetchedAt).let { if (it == "сейчас" || it.isEmpty()) it else "$it назад" }
      AppText(
        ago,
        modifier = Modifier.padding(start = 8.dp, top = 2.dp),
        color = quiet,
        style = quietStyle(),
      )
    }

    // Цифры давно не обновлявшейся карточки приглушаем целиком.
    Column(modifier = if (old) {
      // Dims the window rows and the empty-meters notice, but not the header, stale note or
      // machine row.
      Modifier.alpha(0.5f)
    } else {
      Modifier
    }) {
    if (usage.meters.isEmpty()) {
      AppText(
        "Провайдер не сообщил лимиты",
        modifier = Modifier.padding(top = 12.dp),
        color = quiet,
        style = MaterialTheme.typography.bodyMedium,
      )
    }
    for (w in LimitCards.windows(usage, now)) {
      // Окна, привязанные к линии, здесь не показываем.
      if (w.laneOf != null) continue
      val pct = w.usedPct
      Row(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        AppText(
          w.title,
          modifier = Modifier.weight(1f),
          style = MaterialTheme.typography.bodyLarge,
        )
        // У сброшенного счётчика процента нет — об этом пишем словами ниже.
        if (!w.reset && pct != null) {
          // The label truncates, so 99.7 shows as "99 %". The danger colour tests the raw value,
          // so 89.9 stays plain.
          AppText(
            "${pct.toInt()} %",
            color = if (pct >= 90) LocalExtraColors.current.danger else Color.Unspecified,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
          )
          // The reset time is appended only when limitResetText returns text.
          limitResetText(w.resetAt, now)?.let {
            AppText(" · $it", color = quiet, style = quietStyle())
          }
        }
      }
      // A reset window gets the note instead of a scale. A window that is not reset and has no
      // percent shows only its title.
      if (w.reset) {
        AppText(
          "сброшен — новые цифры после следующего ответа",
          color = quiet,
          style = quietStyle(),
        )
      } else if (pct != null) {
        WindowScale(w, pct, agentColor(agent))
      }
    }
    }

    // Пометка о давно не обновлявшихся цифрах и её причина.
    if (old) {
      // Machine ids missing from the map are dropped, so only known inactive machines can explain
      // the stale data.
      val offline = card.machines.mapNotNull(machines::get).filter { !it.active }
      Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
        Icon(
          Icons.Outlined.Schedule,
          null,
          Modifier.padding(top = 1.dp).size(18.dp),
          tint = LocalExtraColors.current.warning,
        )
        Spacer(Modifier.width(8.dp))
        // Аккаунт по подписке, лимиты которого не читаются.
        val unreadable = card.account?.takeIf { it.service.subscription && !it.limitsReadable }
        // Reason priority: an unreadable subscription account first, then the first offline
        // machine, then the usage error, then a generic warning.
        AppText(
          "Давно не обновлялось" + if (unreadable != null) {
            " — ${UsageProbe.errorText("no_scope")}: это старые цифры, не текущий лимит. Откройте аккаунт и войдите заново"
          } else offline.firstOrNull()?.let { ": «${it.host}» ${summary(it)}" }
            ?: usage.error?.let { " — ${UsageProbe.errorText(it)}" } ?: " — цифры могут быть неточными",
          color = LocalExtraColors.current.warning,
          style = quietStyle(),
        )
      }
    }

    // Машины, на которых работает этот лимит.
    val where = card.machines.mapNotNull(machines::get)
    // Login cards list each known machine. Other kinds collapse to one "any computer" line. Both
    // need at least one of the card's machines in the map.
    if (card.kind == LimitCards.Kind.ComputerLogin && where.isNotEmpty()) {
      FlowRow(
        Modifier.padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        limitCardFlowContent(quiet, where, onComputer, this)
      }
    } else if (where.isNotEmpty()) {
      Row(
        Modifier.padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Icons.Outlined.Devices, null, Modifier.size(18.dp), tint = quiet)
        Spacer(Modifier.width(8.dp))
        AppText(
          "Работает на любом компьютере",
          color = quiet,
          style = quietStyle(),
        )
      }
    }
  }
}
