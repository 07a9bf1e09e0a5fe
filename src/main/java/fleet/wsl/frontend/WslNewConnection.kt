/*
 * Loads the WSL distributions once, keeps them in window-scoped durable state, and lets the user
 * pick one. The launched effect fills the state, and the body reads it to show a loading spinner,
 * an empty-result message with a help link, or a list. Confirming an item passes its WslId to the
 * success callback and then fires the common cancel trigger.
 */
package fleet.wsl.frontend

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Delayed
import fleet.compose.theme.components.HorizontalSeparator
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.util.async.catching

import noria.ClosureContext
import noria.NoriaContext
import noria.model.CommonTrigger
import noria.model.Propagate
import noria.model.performAction
import noria.ui.components.WebLink
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListViewLayoutStrategy
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.listModel
import noria.ui.components.list.listView

@Composable
fun NoriaContext.WslNewConnection(modifier: Modifier, success: (ClosureContext, WslId, Unit) -> Unit) {
  val window = LocalWindowEntity.current
  // null while the distribution list is still loading
  val durableImagesList = durableState<List<WslDistributionAndVersion>?>(window, "wsl list ") { null }

  // The Unit key starts this effect only once while the composable stays in composition. hasWslExe
  // runs first, so if it throws, the distribution list is never fetched.
  LaunchedEffect(Unit) {
    catching {
      hasWslExe()
      getWslDistributionList()
    }.onFailure { e ->
      WslNewConnection.logger.warn(e) { "Loading WSL distribution list failed." }
      // A failure stores an empty list instead of leaving null, so the UI shows the "none found"
      // message rather than staying in the loading branch.
      durableImagesList.update { emptyList() }
    }.onSuccess { dists ->
      durableImagesList.update { dists }
    }
  }
  val wslImages = durableImagesList.read()

  Column(modifier.fillMaxWidth(), debugEnabled = true) {
    UiText(
      "WSL Distributions",
      textStyle = TextStyleKeys.header1,
    )

    if (wslImages == null) {
      Delayed {
        Spacer(Modifier.height(24.dp))
        Row {
          ProgressSpinner()
          Spacer(Modifier.width(4.dp))
          UiText("Looking for WSL distributions…")
        }
      }
    }
    else if (wslImages.isEmpty()) {
      Spacer(Modifier.height(24.dp))
      Row {
        UiText("No WSL distributions found")
        Spacer(Modifier.width(4.dp))
        WebLink("https://docs.example/help/wsl.html", "How to configure WSL")
      }
    }
    else {
      Spacer(Modifier.height(12.dp))
      HorizontalSeparator()
      // Each distribution becomes a ListItem via toListItem. On confirm, single() throws unless
      // exactly one item is selected. The id is handed to success before the cancel trigger runs.
      listView(
        model = listModel(wslImages.map { it.toListItem() }, options = ListViewOptions(
          showSeparators = true,
          padding = PaddingValues(vertical = 24.dp),
          layoutStrategy = ListViewLayoutStrategy.EagerHeightKeyApproximation(true),
        ), onConfirm = { selection ->
          val wslId = selection.single().wslId
          success(this, wslId, Unit)
          actionContext.performAction(CommonTrigger.Cancel)
          Propagate.STOP
        }),
        debugEnabled = true,
      )
    }
  }
}

/**
 * The list item uses wslId both as its id and as its displayed text. The whole record is the
 * model, so onConfirm can read wslId back from the selection.
 */
private fun WslDistributionAndVersion.toListItem(): ListItem<WslDistributionAndVersion> {
  return ListItem(id = wslId, model = this, handler = { _ ->
    UiText(wslId.toString())
  })
}
