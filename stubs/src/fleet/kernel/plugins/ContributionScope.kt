// Stand-in for the host IDE's plug-in loader: keeps what a plug-in registers.
package fleet.kernel.plugins

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ContributionScope(val scope: CoroutineScope) {
  val registered = mutableListOf<Any>()
}

fun ContributionScope.worker(block: suspend CoroutineScope.() -> Unit) {
  registered += scope.launch(block = block)
}
