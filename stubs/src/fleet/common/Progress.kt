// Stand-in for the host IDE's progress reporting: prints the title.
package fleet.common

inline fun <T> withProgress(title: String, block: () -> T): T {
  println(title)
  return block()
}
