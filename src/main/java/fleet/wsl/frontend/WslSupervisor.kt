/*
 * Registers a WSL host supervisor on Windows and provides helpers that start a Fleet launcher
 * inside a WSL distribution and connect to it. withRemoteFsdShip builds quoted launcher arguments
 * and calls launchShip. launchShip first checks the launcher path with ls, then runs the launcher
 * through sh -c and parses its output for a port and a secret. withRemoteFsdShip then connects to
 * wslIp:port, runs the caller's body, and shuts the dock down whether the body returns or throws.
 * readWslIp chooses that IP from settings and from wslinfo, hostname, ip and ipconfig output.
 */
package fleet.wsl.frontend

import fleet.api.Os
import fleet.api.isWindows
import fleet.common.fus.eventLogGroup
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.withProgress
import fleet.dock.api.ShipDescriptor
import fleet.dock.connectors.fus.FusApiKind
import fleet.frontend.notifications.NotificationIcon
import fleet.frontend.notifications.createSimpleNotificationWithText
import fleet.frontend.notifications.errorsCategory
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.schema.protocol.ConfigSchema
import fleet.supervisor.api.SupervisorKey
import fleet.supervisor.api.shipHostSupervisor
import fleet.supervisor.api.util.LauncherSuccess
import fleet.supervisor.api.util.RemoteFsdConnectionInput
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import fleet.supervisor.api.util.getLaunchFsdShipRequestFilePath
import fleet.supervisor.api.util.getLauncherStartArguments
import fleet.supervisor.api.util.processLauncherOutput
import fleet.supervisor.api.util.withRemoteFsdConnection
import fleet.util.decodeToStringUtf8
import fleet.util.enumSetOf
import fleet.util.getOrElse

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * The values allowed by the schema of wslNetworkingModeSettingKey.
 */
private const val NETWORK_MODE_NAT = "nat"
private const val NETWORK_MODE_LOCALHOST = "localhost"
private const val NETWORK_MODE_AUTODETECT = "autoDetect"
/**
 * The values compared against the trimmed output of wslinfo --networking-mode.
 */
private const val WSL_NETWORK_MODE_LEGACY = "wsl1"
private const val WSL_NETWORK_MODE_MIRRORED = "mirrored"
private const val WSL_NETWORK_MODE_NAT = "nat"

/**
 * The supervisor and the worker are only added on Windows, but the event log group is registered
 * on every OS.
 */
fun ContributionScope.registerConnector() {
  if (isWindows(Os.local())) {
    shipHostSupervisor(WslHostSupervisor(), WslSupervisorViewConfig)
    worker {
      hasWslExe()
    }
  }
  eventLogGroup(WslReports::WslEventGroup, FusApiKind.Main)
}

/**
 * A local-only setting that defaults to autoDetect; its schema accepts only the three NETWORK_MODE
 * values.
 */
val wslNetworkingModeSettingKey: SettingsKey<String> = SettingsKey(
  "wsl.networkingMode",
  NETWORK_MODE_AUTODETECT,
  settingsLocations = enumSetOf(SettingsLocation.LOCAL),
  schema = ConfigSchema.ExactValue(NETWORK_MODE_AUTODETECT, NETWORK_MODE_NAT, NETWORK_MODE_LOCALHOST)
)

/**
 * When true, withRemoteFsdShip puts "-d" in front of the launcher arguments.
 */
val wslDebugSettingKey: SettingsKey<Boolean> = SettingsKey("wsl.debug",
                                                           false,
                                                           settingsLocations = enumSetOf(SettingsLocation.LOCAL))

internal val WslSupervisorKey: SupervisorKey = SupervisorKey("fleet.wsl.supervisor")

/**
 * Returns the launcher's parsed success output, or throws OpenWslError carrying the parsed output,
 * the errors and the process stderr.
 */
private suspend fun launchShip(
  wslId: WslId,
  wslLauncherPath: String,
  launcherArgsString: String,
): LauncherSuccess =
  withProgress("Launching fleet in WSL") {
    ensurePathInWslIsAvailable(wslId, wslLauncherPath)
    // Each ' in the path becomes '\'' (close quote, escaped quote, reopen), so a'b is passed as
    // 'a'\''b'; launcherArgsString is inserted as is because the caller has already quoted it.
    val commandContent = "nohup '${wslLauncherPath.replace("'", "'\\''")}' $launcherArgsString | cat"
    val launchProcess = runWslCommand(*wslExecArgs(wslId, true), "sh", "-c", commandContent)
    // Launcher stdout lines are streamed into processLauncherOutput; on failure the process is
    // killed before its status is read.
    launchProcess.inputStream.bufferedReader().lineSequence().asFlow().processLauncherOutput().getOrElse { err ->
      launchProcess.destroyForcibly()
      // Waiting is required before exitValue, which throws while the process is still running.
      launchProcess.waitFor()
      val processError = launchProcess.errorStream.readAllBytes().decodeToString()
      val errStatus = launchProcess.exitValue()
      if (processError.isNotEmpty()) {
        throw OpenWslError("Fleet launcher exits with $errStatus and non-empty stderr",
                           """
                               Output: >>>${err.output}<<<
                               Errors: >>>${err.errors}<<<
                               Process stderr: >>>$processError<<<
                               """.trimIndent())
      }
      else {
        throw OpenWslError("Fleet launcher exits with $errStatus",
                           """
                              Output: >>>${err.output}<<<
                              Errors: >>>${err.errors}<<<
                              """.trimIndent())
      }
    }
  }

internal suspend fun withRemoteFsdShip(
  newShipDescriptor: ShipDescriptor,
  fleetVersion: String,
  wslId: WslId,
  wslIp: String?,
  wslLauncherPath: String,
  body: suspend CoroutineScope.(RemoteFsdEndpointsEntity) -> Unit,
) {
  // The request file path is computed on the Windows side and then translated into a path the
  // launcher can open inside WSL.
  val windowsLaunchParamsPath = getLaunchFsdShipRequestFilePath(newShipDescriptor, wslIp)
  val wslLaunchParamsPath = windowsPath2wsl(wslId, windowsLaunchParamsPath)
  val isInDebugMode = queryFrontendSettings(wslDebugSettingKey)
  val launcherArgs = listOfNotNull(if (isInDebugMode) "-d" else null) +
                     getLauncherStartArguments(fleetVersion, wslLaunchParamsPath)
  // Each argument is wrapped in single quotes with inner quotes escaped, so ["-d", "x y"] becomes
  // '-d' 'x y'.
  val launcherArgsString = launcherArgs.joinToString(separator = "' '", prefix = "'", postfix = "'") {
    it.replace("'", "'\\''")
  }
  try {
    // Catching Throwable also covers cancellation; in every case the dock is shut down and the
    // original cause is rethrown.
    val launchSuccess = launchShip(wslId, wslLauncherPath, launcherArgsString)
    // Joins the IP chosen by readWslIp with the port reported by the launcher.
    val rpcEndpoint = "$wslIp:${launchSuccess.port}"
    // Throws NullPointerException if the launcher output carried no secret.
    val connectionParams = RemoteFsdConnectionInput(rpcEndpoint, launchSuccess.secret!!)
    // The flow holds one fixed connection value for the lifetime of the connection.
    val connectionParamsFlow = MutableStateFlow(connectionParams)
    withRemoteFsdConnection(connectionParamsFlow) { body(it) }
  }
  catch (cause: Throwable) {
    WslHostSupervisor.logger.info { "Shutting down dock in WSL" }
    // NonCancellable lets the shutdown run even when this coroutine is already cancelled.
    withContext(NonCancellable) {
      shutdownDock(wslLauncherPath, wslId)
    }
    throw cause
  }
  // This is the normal-exit path, reached only after the body returns without throwing.
  WslHostSupervisor.logger.info { "Shutting down dock in WSL" }
  withContext(NonCancellable) {
    shutdownDock(wslLauncherPath, wslId)
  }
}

// Verifies that the launcher file is accessible inside WSL.
private suspend fun ensurePathInWslIsAvailable(wslId: WslId, launcherPath: String) {
  // Uses the same single-quote escaping as launchShip.
  val lsProcess =
    runWslCommand(*wslExecArgs(wslId, true), "sh", "-c", "ls '${launcherPath.replace("'", "'\\''")}'")
  // Waits up to 30 seconds without blocking cancellation; on timeout the process is killed and
  // awaited, so exitValue below does not throw and a killed ls fails the check.
  if (!runInterruptible { lsProcess.waitFor(30, TimeUnit.SECONDS) }) lsProcess.destroyForcibly().waitFor()
  if (lsProcess.exitValue() != 0) {
    WslHostSupervisor.logger.warn {
      """
        Cannot ls '$launcherPath',
        Output: >>>${lsProcess.inputReader().readText()}<<<
        Stderr: >>>${lsProcess.errorReader().readText()}<<<"""
        .trimIndent()
    }
    throw OpenWslError("Cannot access file: $launcherPath",
                       "Please check that the file is available inside $wslId.\nRestarting WSL (wsl --shutdown) might resolve the issue.")
  }
}

/**
 * Determining which IP address to use depends on how WSL instance is networked:
 * * WSL1 instance use localhost
 * * WSL2 instance runs in mirrored mode -
 *  it uses localhost to communicate with host
 * * WSL2 instance runs in nat mode -
 *  it uses some NAT-ed interface to communicate with host
 */
internal suspend fun readWslIp(wslId: WslId, version: Int?): String? {
  val networkModeSetting = queryFrontendSettings(wslNetworkingModeSettingKey)
  // A WSL1 version or an explicit localhost setting skips every command.
  if (version == 1 || networkModeSetting == NETWORK_MODE_LOCALHOST) {
    return "127.0.0.1"
  }

  // Failures map to an empty list, so the mode is null; otherwise the mode is the first non-blank
  // line, trimmed.
  val wslNetworkingMode = getWslOutput(
    arrayOf(*wslExecArgs(wslId), "wslinfo", "--networking-mode"),
    Charsets.UTF_8
  ) { _ -> emptyList() }.firstNotNullOfOrNull {
    it.takeUnless(String::isBlank)?.trim()
  }
  WslHostSupervisor.logger.info { "wslinfo provided '$wslNetworkingMode' networking mode" }
  if (wslNetworkingMode == WSL_NETWORK_MODE_LEGACY || wslNetworkingMode == WSL_NETWORK_MODE_MIRRORED) {
    return "127.0.0.1"
  }

  // Lines reported by hostname -I are used only to rank the addresses parsed from ip.
  val networkInterfaces = getWslOutput(
    arrayOf(*wslExecArgs(wslId, true), "hostname", "-I"),
    Charsets.UTF_8
  ) { _ -> emptyList() }.map(String::trim).filter(String::isNotBlank)
  WslHostSupervisor.logger.info { "hostname -I returned '$networkInterfaces'" }

  // Replaced below when the ip command is missing, so that the error or notification names the
  // right remedy.
  var userHint = "Please ensure that `ip addr show up` prints at least one active interface."
  val outputLines = getWslOutput(
    arrayOf(*wslExecArgs(wslId, true), "ip", "addr", "show", "up"),
    Charsets.UTF_8
  ) { status ->
    // `ip` binary might be missing in WSL distro, thus returning a special exit code
    when (status) {
      // 127 is the shell's command-not-found status.
      127 -> {
        userHint = "Please install `iproute2` in WSL and ensure that the `ip` command is available."
        emptyList()
      }
      else -> null
    }
  }

  val wslIps = outputLines
    .asSequence()
    .map { it.trim() }
    .filter { it.startsWith("inet ") }
    .map { it.removePrefix("inet ").substringBefore('/') }
    .filter { it != "127.0.0.1" }
    .sortedByDescending(networkInterfaces::contains)
    .toList()

  // With no usable address, an explicit NAT mode from the setting or from wslinfo is an error;
  // otherwise a warning notification is shown and localhost is assumed.
  if (wslIps.isEmpty()) {
    return if (networkModeSetting == NETWORK_MODE_NAT || wslNetworkingMode == WSL_NETWORK_MODE_NAT) {
      WslHostSupervisor.logger.warn { "Failed to detect WSL container IP address. Output was: $outputLines" }
      throw OpenWslError("Failed to detect WSL container IP address", userHint)
    }
    else {
      // The notification is created inside a kernel change.
      change {
        createSimpleNotificationWithText(
          errorsCategory,
          "Failed to detect WSL networking mode",
          NotificationIcon.warning,
          """Networking mode `localhost` is assumed. The connection might fail. $userHint"""
        )
      }
      "127.0.0.1"
    }
  }
  // In NAT mode the top-ranked address is used.
  return if (networkModeSetting == NETWORK_MODE_NAT || wslNetworkingMode == WSL_NETWORK_MODE_NAT) {
    WslHostSupervisor.logger.info { "Obtained WSL NAT IP, took first entry from $wslIps" }
    wslIps.first()
  }
  else {
    // compare WSL IPs with the host interfaces reported by ipconfig
    val process = runInterruptible(Dispatchers.IO) {
      ProcessBuilder()
        .command("ipconfig")
        .redirectOutput(ProcessBuilder.Redirect.PIPE)
        .start()
    }
    // The exit status is logged asynchronously at warn level whatever its value.
    process.onExit().whenComplete { ipconfig, _ -> WslHostSupervisor.logger.warn { "ipconfig exited with ${process.exitValue()}" } }
    // Reads stdout to EOF, which also waits for ipconfig to close its output.
    val ipconfigOutput = runInterruptible(Dispatchers.IO) {
      process.inputStream.readAllBytes().decodeToStringUtf8()
    }
    if (wslIps.any(ipconfigOutput::contains)) {
      WslHostSupervisor.logger.info { "Detected mirrored networking mode - container IP matches host IP. WSL IPs are $wslIps" }
      "127.0.0.1"
    }
    else {
      WslHostSupervisor.logger.info { "Detected WSL in NAT mode, took first entry from $wslIps" }
      wslIps.first()
    }
  }
}
