// Stand-in for the host IDE's platform API: the JVM property host.os, when set, names the OS.
package fleet.api

class Os(val name: String) {
  companion object {
    fun local() = Os(System.getProperty("host.os") ?: System.getProperty("os.name"))
  }
}

fun isWindows(os: Os) = os.name.startsWith("Windows")
