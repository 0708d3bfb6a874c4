package com.zenmerex.app.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DriveFileMove
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Each item's text and icon are held as vals, so every slot reuses one lambda instance instead of
 * building a new one on each call.
 */
public object NoteFilePageKt {
public val `moveText`: @Composable () -> Unit = {
    AppText("Переместить")
}

/**
 * A null contentDescription leaves the icon out of accessibility output. The item's label comes
 * from its paired text lambda.
 */
public val `moveIcon`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.DriveFileMove, null)
}

public val `renameText`: @Composable () -> Unit = {
    AppText("Переименовать")
}

public val `renameIcon`: @Composable () -> Unit = {
    Icon(Icons.Outlined.DriveFileRenameOutline, null)
}

public val `openInNewText`: @Composable () -> Unit = {
    AppText("Открыть в другом приложении")
}

public val `openInNewIcon`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.OpenInNew, null)
}

public val `deleteText`: @Composable () -> Unit = {
    AppText("Удалить", color = MaterialTheme.colorScheme.error)
}

/**
 * The tint matches deleteText's error color so the whole destructive item reads as one warning.
 */
public val `deleteIcon`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Delete, 
      contentDescription = null, 
      tint = MaterialTheme.colorScheme.error
    )
}
}
