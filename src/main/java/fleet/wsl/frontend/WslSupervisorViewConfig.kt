/*
 * Fills in the WSL entry of the ship-host supervisor view by setting its name, Linux icon and WSL
 * priority on the builder and registering the new-connection renderer.
 */
package fleet.wsl.frontend

import fleet.frontend.icons.IconKeys
import fleet.supervisor.api.ShipHostRenderer
import fleet.supervisor.api.ShipHostSupervisorPriority
import fleet.supervisor.api.ShipHostSupervisorViewBuilder

internal object WslSupervisorViewConfig : Function1<ShipHostSupervisorViewBuilder<WslId, Unit, WslWorkspaceParams>, ShipHostRenderer> {
  override fun invoke(builder: ShipHostSupervisorViewBuilder<WslId, Unit, WslWorkspaceParams>): ShipHostRenderer {
    builder.name = "WSL"
    builder.icon = IconKeys.linux
    builder.priority = ShipHostSupervisorPriority.WSL
    builder.newConnectionRenderer(WslNewConnectionRenderer)
    // The returned renderer labels each host by its raw WSL id, through WslHostRendererConfig and
    // WslHostDisplayName.
    return builder.hostRenderer(
        WslHostRendererConfig
    )
  }
}
