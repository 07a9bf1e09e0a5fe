// Stand-in for the host IDE's start: loads the plug-in, draws its new-connection screen and launches in the chosen host.
package fleet.host

import androidx.compose.ui.Modifier
import fleet.dock.api.ShipDescriptor
import fleet.frontend.ui.layout.window.WindowEntity
import fleet.kernel.plugins.ContributionScope
import fleet.supervisor.api.ShipHostRegistration
import fleet.supervisor.api.ShipHostSupervisorViewBuilder
import fleet.wsl.frontend.OpenWslError
import fleet.wsl.frontend.WslId
import fleet.wsl.frontend.WslWorkspaceParams
import fleet.wsl.frontend.registerConnector
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

fun main(): Unit = runBlocking {
  val contributions = ContributionScope(this)
  contributions.registerConnector()
  for (item in contributions.registered) {
    println("Registered: " + when (item) {
      is ShipHostRegistration<*, *, *> -> "supervisor ${item.supervisor.key.id}, view ${item.viewConfig::class.simpleName}"
      is Job -> "worker"
      else -> item
    })
  }
  val registration = contributions.registered
    .filterIsInstance<ShipHostRegistration<WslId, Unit, WslWorkspaceParams>>().singleOrNull() ?: return@runBlocking
  val view = ShipHostSupervisorViewBuilder<WslId, Unit, WslWorkspaceParams>()
  val hostRenderer = registration.viewConfig(view)
  println("View: name ${view.name}, icon ${view.icon}, priority ${view.priority}")

  var chosen: WslId? = null
  val window = coroutineScope {
    WindowEntity(this) { view.newConnection(this, Modifier) { hostId, _ -> chosen = hostId } }.apply { draw() }
  }
  print("Row to confirm: ")
  readlnOrNull()?.trim()?.toIntOrNull()?.let { window.confirm?.invoke(it) }
  val hostId = chosen ?: return@runBlocking
  println("Chosen host: ${hostRenderer.displayName(hostId, Unit)}")
  try {
    registration.supervisor.launch(hostId, Unit, ShipDescriptor("ship"), "1.0", File("stubs/bin/launcher").absolutePath) {
      println("Connected to ${it.endpoint}")
    }
  }
  catch (e: OpenWslError) {
    println("OpenWslError: ${e.message}")
  }
}
