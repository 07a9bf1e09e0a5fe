// Stand-in for the host IDE's list view: numbered rows, of which the host confirms one.
package noria.ui.components.list

import androidx.compose.foundation.layout.PaddingValues
import fleet.frontend.ui.layout.window.LocalWindowEntity
import noria.ClosureContext
import noria.model.Propagate

class ListItem<T>(val id: Any, val model: T, val handler: (T) -> Unit)

class ListViewOptions(showSeparators: Boolean, padding: PaddingValues, layoutStrategy: ListViewLayoutStrategy)

sealed interface ListViewLayoutStrategy {
  class EagerHeightKeyApproximation(val approximate: Boolean) : ListViewLayoutStrategy
}

class ListModel<T>(val items: List<ListItem<T>>, val onConfirm: ClosureContext.(List<T>) -> Propagate)

fun <T> listModel(items: List<ListItem<T>>, options: ListViewOptions, onConfirm: ClosureContext.(List<T>) -> Propagate) =
  ListModel(items, onConfirm)

fun <T> listView(model: ListModel<T>, debugEnabled: Boolean) {
  val window = LocalWindowEntity.current
  model.items.forEachIndexed { index, item ->
    window.prefix = "${index + 1}. "
    item.handler(item.model)
  }
  window.confirm = { row -> model.onConfirm(ClosureContext(window.actionContext), listOf(model.items[row - 1].model)) }
}
