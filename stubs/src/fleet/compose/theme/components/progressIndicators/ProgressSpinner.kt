// Stand-in for the host IDE's UI components.
package fleet.compose.theme.components.progressIndicators

import fleet.frontend.ui.layout.window.LocalWindowEntity

fun ProgressSpinner() = LocalWindowEntity.current.line("(spinner)")
