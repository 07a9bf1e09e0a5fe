// Stand-in for the host IDE's launcher protocol: the request file, the launcher's output and the connection to its dock.
package fleet.supervisor.api.util

import fleet.dock.api.ShipDescriptor
import fleet.util.Outcome
import java.io.File
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runInterruptible

class LauncherSuccess(val port: Int, val secret: String?)

class LauncherError(val output: List<String>, val errors: List<String>)

data class RemoteFsdConnectionInput(val endpoint: String, val secret: String)

class RemoteFsdEndpointsEntity(val endpoint: String)

private val startedLine = Regex("started port=(\\d+) secret=(\\S+)")

fun getLaunchFsdShipRequestFilePath(ship: ShipDescriptor, ip: String?): String {
  val file = File.createTempFile("ship-request", ".txt")
  file.deleteOnExit()
  file.writeText("ship=${ship.id}\nhost=$ip\n")
  return file.absolutePath
}

fun getLauncherStartArguments(version: String, requestPath: String) =
  listOf("launch", "--version", version, "--request", requestPath)

suspend fun Flow<String>.processLauncherOutput(): Outcome<LauncherSuccess, LauncherError> {
  val lines = mutableListOf<String>()
  val started = map { lines += it; startedLine.find(it) }.filterNotNull().firstOrNull()
    ?: return Outcome(null, LauncherError(lines, lines.filter { it.startsWith("error:") }))
  return Outcome(LauncherSuccess(started.groupValues[1].toInt(), started.groupValues[2]), null)
}

suspend fun withRemoteFsdConnection(input: StateFlow<RemoteFsdConnectionInput>,
                                    body: suspend CoroutineScope.(RemoteFsdEndpointsEntity) -> Unit) {
  val (endpoint, secret) = input.value
  val socket = runInterruptible(Dispatchers.IO) {
    Socket(endpoint.substringBeforeLast(':'), endpoint.substringAfterLast(':').toInt())
  }
  socket.use {
    it.getOutputStream().write("$secret\n".toByteArray())
    val answer = runInterruptible(Dispatchers.IO) { it.getInputStream().bufferedReader().readLine() }
    check(answer == "welcome") { "The dock at $endpoint answered '$answer'" }
    coroutineScope { body(RemoteFsdEndpointsEntity(endpoint)) }
  }
}
