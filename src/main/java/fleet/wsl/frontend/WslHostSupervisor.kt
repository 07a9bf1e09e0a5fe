/*
 * Launches a ship on a WSL distribution. It finds the distribution's version in the wsl.exe
 * listing, reads its address, converts the launcher path with wslpath, and passes all of these to
 * withRemoteFsdShip.
 */
package fleet.wsl.frontend

import fleet.dock.api.ShipDescriptor
import fleet.supervisor.api.ShipHostSupervisor
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope

internal class WslHostSupervisor : ShipHostSupervisor<WslId, Unit, WslWorkspaceParams> {
  override val key = WslSupervisorKey

  override suspend fun launch(
    hostId: WslId,
    params: Unit,
    ship: ShipDescriptor,
    fleetVersion: String,
    launcherPath: String,
    body: suspend CoroutineScope.(RemoteFsdEndpointsEntity) -> Unit,
  ) {
    // A distribution missing from the listing, or a row whose last column is not a number, gives a
    // null version.
    val version = getWslDistributionList().firstOrNull { it.wslId == hostId }?.version
    val wslIp = readWslIp(hostId, version)
    withRemoteFsdShip(ship, fleetVersion, hostId, wslIp, windowsPath2wsl(hostId, launcherPath), body)
  }

  companion object {
    val logger = KotlinLogging.logger {}
  }
}
