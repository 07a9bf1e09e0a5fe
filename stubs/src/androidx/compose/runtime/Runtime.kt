// Stand-in for the host IDE's fork of the UI toolkit: composables are plain functions drawn by the window.
package androidx.compose.runtime

import fleet.frontend.ui.layout.window.LocalWindowEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

annotation class Composable

fun LaunchedEffect(key1: Any?, block: suspend CoroutineScope.() -> Unit) {
  val window = LocalWindowEntity.current
  if (window.launchedKeys.add(key1)) window.scope.launch(block = block)
}
