package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.GroupHeading
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.TextButton

/**
 * The phone path without a computer: one row that depends on whether the
 * connection offers a phone node, plus a button for another sign-in method.
 */
@Composable
private fun PhoneFinishContent(onOtherSignIn: () -> Unit, connect: OnboardingConnect?) {
    Column {
        // The 16dp side inset matches the card's outer edge.
        GroupHeading("Нет компьютера", Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 8.dp))
        CardSurface(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(vertical = 6.dp)) {
                // Phone-hosted agents when the connection has a phone node, else only chats with people.
                if (connect?.phoneNode == true) {
                    // Both rows call onOtherSignIn, so the phone-node check changes only the
                    // wording, icon and hue, not where the click leads.
                    NavRow(
                        title = "Агенты на этом телефоне",
                        sub = "Сначала вход, потом агенты прямо на телефоне",
                        icon = Icons.Outlined.PhoneAndroid,
                        iconHue = Hue.Green,
                        onClick = onOtherSignIn
                    )
                } else {
                    // A null connect lands here too, because the check above only passes on an
                    // explicit true.
                    NavRow(
                        title = "Пока — переписка с людьми",
                        sub = "Сначала вход; ассистентам и агентам нужен компьютер",
                        icon = Icons.Outlined.Groups,
                        iconHue = Hue.Blue,
                        onClick = onOtherSignIn
                    )
                }
            }
        }
        // This button uses the same onOtherSignIn callback as the row above, giving a second way
        // to reach the same sign-in step.
        TextButton(onClick = onOtherSignIn, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text("← другой способ входа")
        }
    }
}
