/*
 * Finishes a WSL host renderer by handing WslHostDisplayName to the builder's displayName step and
 * returning the ShipHostRenderer that step produces.
 */
package fleet.wsl.frontend

import fleet.supervisor.api.ShipHostRenderer
import fleet.supervisor.api.ShipHostRendererBuilder

internal object WslHostRendererConfig : Function1<ShipHostRendererBuilder<WslId, Unit>, ShipHostRenderer> {
  override fun invoke(builder: ShipHostRendererBuilder<WslId, Unit>): ShipHostRenderer {
    return builder.displayName(WslHostDisplayName)
  }
}
