/*
 * Tests the WSL connector end to end from JUnit: its registration through ContributionScope, the
 * new-connection screen drawn as text lines by WindowEntity, launches against launcher scripts,
 * and readWslIp. Each test first writes the distribution table and sets any settings it needs as
 * JVM system properties. clearSettings removes host.os, wsl.debug and wsl.networkingMode after
 * each test, so no test sees another's values. The screen tests compare the drawn lines, then
 * confirm a row through the window's confirm hook.
 */
package fleet.wsl.frontend

import androidx.compose.ui.Modifier
import fleet.common.fus.EventLogGroup
import fleet.dock.api.ShipDescriptor
import fleet.frontend.ui.layout.window.WindowEntity
import fleet.kernel.plugins.ContributionScope
import fleet.supervisor.api.ShipHostRegistration
import fleet.supervisor.api.ShipHostSupervisorPriority
import fleet.supervisor.api.ShipHostSupervisorViewBuilder
import java.io.File
import java.net.ConnectException
import java.net.Socket
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import noria.model.CommonTrigger
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class WslConnectorTest {
  private val launcher = File("stubs/bin/launcher").absolutePath

  /** Each line is "NAME VERSION MODE"; surefire points WSL_DISTRIBUTIONS at this file. */
  private fun distributions(vararg lines: String) = File(System.getenv("WSL_DISTRIBUTIONS")).writeText(lines.joinToString("\n"))

  /**
   * The contribution scope is runBlocking's own scope, so runBlocking returns only after every
   * worker the connector launched has finished. That is why the registered Job is expected to be
   * completed.
   */
  private fun register(os: String): List<Any> = runBlocking {
    // Os.local reads host.os, so this must be set before registerConnector runs.
    System.setProperty("host.os", os)
    ContributionScope(this).apply { registerConnector() }.registered
  }

  /**
   * Only a Windows OS name yields a supervisor registration; single() fails the test if there are
   * none or several.
   */
  private fun wslRegistration() =
    register("Windows 11").filterIsInstance<ShipHostRegistration<WslId, Unit, WslWorkspaceParams>>().single()

  /**
   * The window's scope is the coroutineScope below, so the load that LaunchedEffect launches is
   * its child. coroutineScope returns only after the list has loaded and the window has redrawn.
   */
  private fun newConnectionScreen(): Pair<WindowEntity, () -> WslId?> = runBlocking {
    val view = ShipHostSupervisorViewBuilder<WslId, Unit, WslWorkspaceParams>().also { wslRegistration().viewConfig(it) }
    var chosen: WslId? = null
    val window = coroutineScope {
      WindowEntity(this) { view.newConnection(this, Modifier) { hostId, _ -> chosen = hostId } }.apply {
        draw()
        // This check runs before the launched load starts, because runBlocking's single thread is
        // still busy here. The line is nested under Column and Row, two levels of two spaces each,
        // hence four spaces.
        assertTrue("    Looking for WSL distributions…" in lines, lines.toString())
      }
    }
    window to { chosen }
  }

  @AfterEach
  fun clearSettings() {
    listOf("host.os", "wsl.debug", "wsl.networkingMode").forEach(System::clearProperty)
  }

  @Test
  fun `on Windows the supervisor, its wsl exe check and the event group are registered`() {
    val registered = register("Windows 11")
    val registration = registered.filterIsInstance<ShipHostRegistration<*, *, *>>().single()
    assertEquals("fleet.wsl.supervisor", registration.supervisor.key.id)
    assertEquals(WslSupervisorViewConfig, registration.viewConfig)
    assertTrue(registered.filterIsInstance<Job>().single().isCompleted)
    assertEquals(EventLogGroup("wsl", 1), registered.filterIsInstance<EventLogGroup>().single())
  }

  @Test
  fun `on another OS only the event group is registered`() {
    assertEquals(listOf<Any>(EventLogGroup("wsl", 1)), register("Linux"))
  }

  @Test
  fun `the view names WSL hosts by their id`() {
    val view = ShipHostSupervisorViewBuilder<WslId, Unit, WslWorkspaceParams>()
    val hostRenderer = wslRegistration().viewConfig(view)
    assertEquals(listOf("WSL", "linux"), listOf(view.name, view.icon))
    assertEquals(ShipHostSupervisorPriority.WSL, view.priority)
    assertEquals(WslNewConnectionRenderer, view.newConnection)
    assertEquals("Ubuntu-22.04", hostRenderer.displayName(WslId("Ubuntu-22.04"), Unit))
  }

  @Test
  fun `the confirmed row's distribution goes to the host and the dialog closes`() {
    distributions("Ubuntu 2 mirrored", "Debian 1 -")
    val (window, chosen) = newConnectionScreen()
    // The header and separator sit one level deep inside Column, and each row carries the list's
    // "N. " prefix.
    assertEquals(listOf("  # WSL Distributions", "  ----------", "  1. Ubuntu", "  2. Debian"), window.lines)
    // Row 2 maps to items[1], the Debian entry. Confirming it hands Debian to the success callback
    // and records Cancel on the window's action context.
    window.confirm!!(2)
    assertEquals(WslId("Debian"), chosen())
    assertEquals(listOf(CommonTrigger.Cancel), window.actionContext.performed)
  }

  @Test
  fun `without distributions the screen says so and links the help`() {
    distributions()
    val (window, _) = newConnectionScreen()
    assertTrue("    No WSL distributions found" in window.lines, window.lines.toString())
    assertTrue("    How to configure WSL <https://docs.example/help/wsl.html>" in window.lines, window.lines.toString())
  }

  @Test
  fun `a launch connects to the dock with its secret and shuts it down afterwards`() {
    distributions("Ubuntu 2 mirrored")
    var endpoint = ""
    runBlocking {
      wslRegistration().supervisor.launch(WslId("Ubuntu"), Unit, ShipDescriptor("ship"), "1.0", launcher) { endpoint = it.endpoint }
    }
    assertTrue(endpoint.startsWith("127.0.0.1:"), endpoint)
    // Once launch has returned, nothing listens on the dock's port, so a connection is refused.
    assertThrows<ConnectException> { Socket("127.0.0.1", endpoint.substringAfter(':').toInt()).close() }
  }

  @Test
  fun `a failing launcher in a quoted path ends in its stderr`() {
    distributions("Ubuntu 2 mirrored")
    // With wsl.debug on, the expected stderr shows -d ahead of the arguments that
    // getLauncherStartArguments builds.
    System.setProperty("wsl.debug", "true")
    // The apostrophe puts a quote inside the launcher path. The script prints its arguments to
    // stderr and exits with 3.
    val failing = File("target/it's here/launcher").apply {
      parentFile.mkdirs()
      writeText("#!/bin/sh\necho \"refused: \$*\" >&2\nexit 3\n")
      setExecutable(true)
    }
    val error = assertThrows<OpenWslError> {
      runBlocking { WslHostSupervisor().launch(WslId("Ubuntu"), Unit, ShipDescriptor("ship"), "1.0", failing.absolutePath) {} }
    }
    assertTrue("Process stderr: >>>refused: -d launch --version 1.0 --request " in error.message!!, error.message)
  }

  @Test
  fun `a missing launcher cannot be accessed`() {
    distributions("Ubuntu 2 mirrored")
    val error = assertThrows<OpenWslError> {
      runBlocking { WslHostSupervisor().launch(WslId("Ubuntu"), Unit, ShipDescriptor("ship"), "1.0", "$launcher-missing") {} }
    }
    assertTrue("Cannot access file: $launcher-missing" in error.message!!, error.message)
    // A listing that fills the pipe never ends: after 30 s the check is killed and fails the same way.
    val crowded = File("target/crowded").apply { mkdirs() }
    // createNewFile leaves existing entries alone, so a rerun still has 5000.
    repeat(5000) { File(crowded, "entry-number-$it").createNewFile() }
    val timeout = assertThrows<OpenWslError> {
      runBlocking { WslHostSupervisor().launch(WslId("Ubuntu"), Unit, ShipDescriptor("ship"), "1.0", crowded.absolutePath) {} }
    }
    assertTrue("Cannot access file: ${crowded.absolutePath}" in timeout.message!!, timeout.message)
  }

  @Test
  fun `WSL 1, the localhost setting and mirrored networking use localhost`() = runBlocking {
    distributions("Nat 2 nat", "Mirrored 2 mirrored")
    // Version 1 gives localhost whatever the mode is; for version 2, the mirrored mode in the
    // table does.
    assertEquals("127.0.0.1", readWslIp(WslId("Nat"), 1))
    assertEquals("127.0.0.1", readWslIp(WslId("Mirrored"), 2))
    System.setProperty("wsl.networkingMode", "localhost")
    assertEquals("127.0.0.1", readWslIp(WslId("Nat"), 2))
  }

  @Test
  fun `the nat setting takes an address of hostname -I`() = runBlocking {
    distributions("Unknown 2 -")
    System.setProperty("wsl.networkingMode", "nat")
    val addresses = ProcessBuilder("hostname", "-I").start().inputReader().readText().split(" ")
    assertTrue(readWslIp(WslId("Unknown"), 2) in addresses, addresses.toString())
  }

  @Test
  fun `without wslinfo an address that ipconfig shows too means localhost`() = runBlocking {
    distributions("Unknown 2 -")
    assertEquals("127.0.0.1", readWslIp(WslId("Unknown"), 2))
  }
}
