// Stand-in for the host IDE's windows: draws a window's content as text lines and prints each frame.
package fleet.frontend.ui.layout.window

import kotlinx.coroutines.CoroutineScope
import noria.NoriaContext
import noria.model.ActionContext

class WindowEntity(val scope: CoroutineScope, private val content: NoriaContext.() -> Unit) {
  val actionContext = ActionContext()
  val launchedKeys = mutableSetOf<Any?>()
  val states = mutableMapOf<String, Any?>()
  /** Confirms the list's row N (from 1), once a list is drawn. */
  var confirm: ((Int) -> Unit)? = null
  var lines = emptyList<String>()
    private set
  /** Put before the next line drawn. */
  var prefix = ""
  private val frame = mutableListOf<String>()
  private var depth = 0

  @Synchronized
  fun draw() {
    LocalWindowEntity.current = this
    frame.clear()
    NoriaContext().content()
    lines = frame.toList()
    println(lines.joinToString("\n", postfix = "\n"))
  }

  fun line(text: String) {
    frame += "  ".repeat(depth) + prefix + text
    prefix = ""
  }

  fun nested(content: () -> Unit) {
    depth++
    content()
    depth--
  }
}

object LocalWindowEntity {
  lateinit var current: WindowEntity
}
