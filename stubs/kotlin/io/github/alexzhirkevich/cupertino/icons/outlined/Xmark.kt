// Stand-in for the Cupertino icon set (not served by any registry here): the close mark, handed on
// to Material's served close icon.
package io.github.alexzhirkevich.cupertino.icons.outlined

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.ui.graphics.vector.ImageVector
import io.github.alexzhirkevich.cupertino.icons.CupertinoIcons

/**
 * Returns Material's vector, the same one as Icons.Outlined.Close.
 */
val CupertinoIcons.Outlined.Xmark: ImageVector get() = Icons.Outlined.Close
