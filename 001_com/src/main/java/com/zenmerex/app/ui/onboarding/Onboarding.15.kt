package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.PillButton

@Composable private fun stepSurface(done: Boolean, number: Int,
    title: String, desc: String,
    content: @Composable ColumnScope.() -> Unit) {
    CardSurface(Modifier.fillMaxWidth()) {
        stepDetails(done, number, title, desc, content)
    }
}

// ---------------------------------------------------------------------------
// Connect the phone
// ---------------------------------------------------------------------------

private fun SemanticsPropertyReceiver.connectPictureDescription() {
    contentDescription = "\u0422\u0435\u043B\u0435\u0444\u043E\u043D \u0441\u043A\u0430\u043D\u0438\u0440\u0443\u0435\u0442 QR-\u043A\u043E\u0434 \u0441 \u044D\u043A\u0440\u0430\u043D\u0430 \u043A\u043E\u043C\u043F\u044C\u044E\u0442\u0435\u0440\u0430"
}

private fun GraphicsLayerScope.connectPictureRotation() {
    // Negative rotationZ tilts the picture 10 degrees counterclockwise.
    rotationZ = -10f
}

@Composable private fun ColumnScope.phoneFinishSignedOut(
    connect: OnboardingConnect?, clipboard: ClipboardManager, copied: MutableState<Boolean>, signedIn: Boolean,
) {
    // Once signed in, nothing is drawn.
    if (signedIn) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The share button appears only with a connect; the copy button is shown either way.
        if (connect != null) PillButton(
            "\u041E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u0441\u0441\u044B\u043B\u043A\u0443", { connect.share("https://app.example/download") },
            kind = ButtonKind.Secondary, size = ButtonSize.Small, icon = Icons.Outlined.Share,
        )
        CircleButton(
            icon = if (copied.value) Icons.Outlined.CheckCircle else Icons.Outlined.ContentCopy,
            desc = if (copied.value) "\u0421\u0441\u044B\u043B\u043A\u0430 \u0441\u043A\u043E\u043F\u0438\u0440\u043E\u0432\u0430\u043D\u0430" else "\u0421\u043A\u043E\u043F\u0438\u0440\u043E\u0432\u0430\u0442\u044C \u0441\u0441\u044B\u043B\u043A\u0443",
            onClick = remember(clipboard) { {
                clipboard.setText(AnnotatedString("https://app.example/download"))
                // Switches the icon and description to the copied state; nothing here sets it
                // back.
                copied.value = true
            } },
        )
    }
}

@Composable private fun ColumnScope.phoneFinishScanner(
    connect: OnboardingConnect?, scanning: MutableState<Boolean>, signedIn: Boolean,
) {
    if (signedIn) {
        // nothing to show once signed in
    } else if (scanning.value && connect != null) {
        // The scanner is handed a callback that clears the flag, so closing it brings the scan
        // button back.
        connect.scanner(remember { { scanning.value = false } })
    } else {
        PillButton(
            "\u0421\u043A\u0430\u043D\u0438\u0440\u043E\u0432\u0430\u0442\u044C", remember { { scanning.value = true } },
            modifier = Modifier.fillMaxWidth(), icon = Icons.Outlined.QrCodeScanner,
            enabled = connect != null,
        )
    }
}
