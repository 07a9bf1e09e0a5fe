// Stand-in for the host IDE's UI components.
package noria.ui.components

import fleet.frontend.ui.layout.window.LocalWindowEntity

fun WebLink(url: String, text: String) = LocalWindowEntity.current.line("$text <$url>")
