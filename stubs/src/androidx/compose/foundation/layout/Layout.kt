// Stand-in for the host IDE's fork of the UI toolkit: layouts draw their children as indented text lines.
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import fleet.frontend.ui.layout.window.LocalWindowEntity

fun Column(modifier: Modifier, debugEnabled: Boolean, content: () -> Unit) = LocalWindowEntity.current.nested(content)

fun Row(content: () -> Unit) = LocalWindowEntity.current.nested(content)

fun Spacer(modifier: Modifier) {}

class PaddingValues(val vertical: Dp)

fun Modifier.fillMaxWidth(): Modifier = this

fun Modifier.height(height: Dp): Modifier = this

fun Modifier.width(width: Dp): Modifier = this
