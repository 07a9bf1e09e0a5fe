/*
 * Wraps the call context.WslNewConnection(modifier, content) in a Function3 object, so the
 * new-connection UI can be passed as a value to builders that expect one.
 */
package fleet.wsl.frontend

import androidx.compose.ui.Modifier
import noria.ClosureContext
import noria.NoriaContext

internal object WslNewConnectionRenderer : Function3<NoriaContext, Modifier, ClosureContext.(WslId, Unit) -> Unit, Unit> {
  override fun invoke(context: NoriaContext, modifier: Modifier, content: ClosureContext.(WslId, Unit) -> Unit) {
    context.WslNewConnection(modifier, content)
  }
}
