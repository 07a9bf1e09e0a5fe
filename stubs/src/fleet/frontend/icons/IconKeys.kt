// Stand-in for the host IDE's icons: an icon is its name.
package fleet.frontend.icons

object IconKeys {
  const val linux = "linux"
}
