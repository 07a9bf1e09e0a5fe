package fleet.wsl.frontend

import fleet.common.fus.EventLogGroup
import io.github.oshai.kotlinlogging.KotlinLogging

data class WslId(val id: String) {
  override fun toString(): String = id
}

internal data class WslDistributionAndVersion(val wslId: WslId, val version: Int?)

/**
 * The workspace parameters of a WSL host; a WSL host takes none of its own.
 */
internal class WslWorkspaceParams

internal class OpenWslError(title: String, hint: String) : Exception("$title\n$hint")

internal object WslNewConnection {
  val logger = KotlinLogging.logger {}
}

internal object WslReports {
  val WslEventGroup = EventLogGroup("wsl", 1)
}
