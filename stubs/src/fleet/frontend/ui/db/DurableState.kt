// Stand-in for the host IDE's window state: a value per window and key; an update redraws the window.
package fleet.frontend.ui.db

import fleet.frontend.ui.layout.window.WindowEntity

class DurableState<T>(private val window: WindowEntity, private val key: String) {
  @Suppress("UNCHECKED_CAST")
  fun read(): T = window.states[key] as T

  fun update(f: (T) -> T) {
    window.states[key] = f(read())
    window.draw()
  }
}

fun <T> durableState(window: WindowEntity, key: String, initial: () -> T): DurableState<T> {
  if (key !in window.states) window.states[key] = initial()
  return DurableState(window, key)
}
