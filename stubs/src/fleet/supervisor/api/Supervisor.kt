// Stand-in for the host IDE's remote-host supervisors: the interface a connector implements and its view builders.
package fleet.supervisor.api

import androidx.compose.ui.Modifier
import fleet.dock.api.ShipDescriptor
import fleet.kernel.plugins.ContributionScope
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import kotlinx.coroutines.CoroutineScope
import noria.ClosureContext
import noria.NoriaContext

data class SupervisorKey(val id: String)

enum class ShipHostSupervisorPriority { WSL }

class ShipHostRenderer(val displayName: (Any?, Any?) -> String)

class ShipHostRendererBuilder<H, P> {
  @Suppress("UNCHECKED_CAST")
  fun displayName(f: (H, P) -> String) = ShipHostRenderer(f as (Any?, Any?) -> String)
}

class ShipHostSupervisorViewBuilder<H, P, W> {
  var name = ""
  var icon = ""
  var priority: ShipHostSupervisorPriority? = null
  lateinit var newConnection: (NoriaContext, Modifier, ClosureContext.(H, P) -> Unit) -> Unit

  fun newConnectionRenderer(renderer: (NoriaContext, Modifier, ClosureContext.(H, P) -> Unit) -> Unit) {
    newConnection = renderer
  }

  fun hostRenderer(config: (ShipHostRendererBuilder<H, P>) -> ShipHostRenderer) = config(ShipHostRendererBuilder())
}

interface ShipHostSupervisor<H, P, W> {
  val key: SupervisorKey

  /** Launches the ship on the host with the host-side path of its Linux launcher, connects and runs body. */
  suspend fun launch(hostId: H, params: P, ship: ShipDescriptor, fleetVersion: String, launcherPath: String,
                     body: suspend CoroutineScope.(RemoteFsdEndpointsEntity) -> Unit)
}

class ShipHostRegistration<H, P, W>(val supervisor: ShipHostSupervisor<H, P, W>,
                                    val viewConfig: (ShipHostSupervisorViewBuilder<H, P, W>) -> ShipHostRenderer)

fun <H, P, W> ContributionScope.shipHostSupervisor(supervisor: ShipHostSupervisor<H, P, W>,
                                                   viewConfig: (ShipHostSupervisorViewBuilder<H, P, W>) -> ShipHostRenderer) {
  registered += ShipHostRegistration(supervisor, viewConfig)
}
