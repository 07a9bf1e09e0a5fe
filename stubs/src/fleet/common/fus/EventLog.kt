// Stand-in for the host IDE's usage statistics.
package fleet.common.fus

import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.plugins.ContributionScope

data class EventLogGroup(val id: String, val version: Int)

fun ContributionScope.eventLogGroup(group: () -> EventLogGroup, kind: FusApiKind) {
  registered += group()
}
