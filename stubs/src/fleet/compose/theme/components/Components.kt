// Stand-in for the host IDE's UI components: each draws text lines.
package fleet.compose.theme.components

import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.ui.layout.window.LocalWindowEntity

fun UiText(text: String, textStyle: TextStyleKeys? = null) =
  LocalWindowEntity.current.line(if (textStyle == TextStyleKeys.header1) "# $text" else text)

fun Delayed(content: () -> Unit) = content()

fun HorizontalSeparator() = LocalWindowEntity.current.line("----------")
