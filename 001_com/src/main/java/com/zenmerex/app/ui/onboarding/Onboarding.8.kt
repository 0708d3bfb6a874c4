package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ============================== PC → phone ==============================

@Composable
fun PhoneFinish(signedIn: Boolean, connect: OnboardingConnect?, onOtherSignIn: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // Nothing here resets copied, so the button keeps its "copied" label while this composable
    // stays in composition.
    var copied by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }

    ConnectPicture()
    Step(1, "Установите ZenmeRex на ПК с Windows", "", done = signedIn, delayMs = 300) {
                // A null connect hides the action entirely. The same condition shows the "can't
                // reach the server" text below, so the step is never left with a dead button.
                if (!signedIn) connect?.let { c ->
                    OutlinedButton(onClick = {
                        clipboard.setText(buildAnnotatedString { append(c.downloadUrlV) })
                        copied = true
                    }, colors = onbOutlinedColors(), shape = RoundedCornerShape(14.dp)) {
                        Text(if (copied) "Ссылка скопирована" else "Скопировать ссылку для ПК")
                    }
                }
            }

    Step(2, "Отсканируйте QR-код с экрана ПК",
        if (signedIn) "Компьютер подключён — можно начинать."
        else "На компьютере: Настройки → «Аккаунт и устройства» → «Подключить телефон».",
        done = signedIn, delayMs = 450) {
                if (!signedIn) connect?.let { c ->
                    OutlinedButton(onClick = { scanning = true },
                        colors = onbOutlinedColors(), shape = RoundedCornerShape(14.dp)) {
                        Icon(Icons.Filled.QrCodeScanner, null, tint = Color(0xFFD6A85B), modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp)); Text("Отсканировать с этого экрана")
                    }
                    if (scanning) {
                        Spacer(Modifier.height(12.dp))
                        com.zenmerex.app.ui.components.QrScannerPanel(
                            onScanned = { scanning = false; c.onScanned(it) },
                            onClose = { scanning = false },
                            title = "Наведите камеру на QR-код из веб-приложения",
                        )
                    }
                }
            }

    // The other sign-in option is offered whenever the user is signed out, even if connect is
    // null.
    if (!signedIn) Appear(delayMs = 600) {
        if (connect == null)
            Text("Не получается связаться с сервером.",
                color = soft(), fontSize = 12.5.sp,
                style = TextStyle(lineHeight = 18.sp))
        TextButton(onClick = onOtherSignIn) { Text("Войти другим способом") }
    }
}

// ============================== Desktop ==============================

@Composable
fun DesktopFinish(signedIn: Boolean, existingContour: Boolean = false) {
    // The step counter keeps numbering consecutive when the sign-in step is skipped: signed out
    // gives 1, 2, 3, and signed in gives the phone step 1 and the voice step 2.
    var n = 0
    if (!signedIn) {
        n++
        Step(n, "Вход в аккаунт",
            if (existingContour)
                "Свой сервер на этом компьютере уже настроен — на следующем экране войдите в его аккаунт или выберите наш сервер."
            else "Чаты будут на нашем сервере — на следующем экране войдём в аккаунт: с телефона по QR-коду, по приглашению или ключом восстановления.",
            delayMs = 300)
    }
    n++
    Step(n, "Телефон",
        if (!signedIn && !existingContour)
            "Войдите на телефоне в тот же аккаунт на нашем сервере."
        else
            "Войдите в тот же аккаунт. Если у вас уже настроен свой сервер на ПК, подключите телефон: Настройки → «Аккаунт и устройства» → «Подключить телефон».",
        delayMs = 420)
    n++
    Step(n, "Голос, диктовка, Claude и Codex",
        if (signedIn) "Когда захотите: «Настройки → Компьютеры» и «Подписки и лимиты». Загрузки идут в фоне."
        else "Сразу после входа вернёмся сюда — поставьте их настоящими кнопками. Загрузки идут в фоне.",
        delayMs = 540)
}
