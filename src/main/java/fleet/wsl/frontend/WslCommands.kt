package fleet.wsl.frontend

import fleet.util.decodeToStringUtf8
import java.io.IOException
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Arguments of wsl.exe that run a command in the distribution: directly when exec, else through its shell.
 */
internal fun wslExecArgs(wslId: WslId, exec: Boolean = false): Array<String> =
  arrayOf("-d", wslId.id, if (exec) "--exec" else "--")

internal fun runWslCommand(vararg args: String): Process {
  val process = ProcessBuilder("wsl.exe", *args).start()
  // On Linux, Process.destroyForcibly() also closes the pipes, and stderr is still read after a kill;
  // killing through the handle leaves them open.
  return object : Process() {
    override fun getOutputStream() = process.outputStream
    override fun getInputStream() = process.inputStream
    override fun getErrorStream() = process.errorStream
    override fun waitFor() = process.waitFor()
    override fun exitValue() = process.exitValue()
    override fun destroy() = process.destroy()
    override fun destroyForcibly(): Process {
      process.toHandle().destroyForcibly()
      return this
    }
  }
}

/**
 * The lines that the command prints; on a non-zero exit, what onError gives for the status, or an OpenWslError when null.
 */
internal suspend fun getWslOutput(args: Array<String>, charset: Charset, onError: (Int) -> List<String>?): List<String> =
  runInterruptible(Dispatchers.IO) {
    val process = runWslCommand(*args)
    val output = process.inputStream.readAllBytes().toString(charset)
    val errors = process.errorStream.readAllBytes().decodeToStringUtf8()
    val status = process.waitFor()
    if (status == 0) output.lines()
    else onError(status) ?: throw OpenWslError("wsl.exe ${args.joinToString(" ")} exits with $status", errors)
  }

internal suspend fun hasWslExe(): Boolean {
  val status = try {
    runInterruptible(Dispatchers.IO) { runWslCommand("--status").waitFor() }
  }
  catch (e: IOException) {
    null
  }
  if (status != 0) WslHostSupervisor.logger.warn { "wsl.exe --status failed: ${status ?: "no wsl.exe"}" }
  return status == 0
}

/**
 * Windows writes the list in UTF-16LE: a header, then a row per distribution, the default one marked with `*`.
 */
internal suspend fun getWslDistributionList(): List<WslDistributionAndVersion> =
  getWslOutput(arrayOf("--list", "--verbose"), Charsets.UTF_16LE) { null }
    .drop(1)
    .filter(String::isNotBlank)
    .map { row ->
      val fields = row.trim().removePrefix("*").trim().split(Regex("\\s+"))
      WslDistributionAndVersion(WslId(fields.first()), fields.last().toIntOrNull())
    }

internal suspend fun windowsPath2wsl(wslId: WslId, path: String): String =
  getWslOutput(arrayOf(*wslExecArgs(wslId, true), "wslpath", "-a", path), Charsets.UTF_8) { null }.first()

internal suspend fun shutdownDock(launcherPath: String, wslId: WslId) {
  runInterruptible(Dispatchers.IO) { runWslCommand(*wslExecArgs(wslId, true), launcherPath, "shutdown").waitFor() }
}
