/*
 * Loads one project's shared inventory through Graph.repository and shows it as a read-only list
 * in which tapping a stack opens its description. Three remembered values work together: tick
 * triggers a load, state holds the Async result that selects loading, error, empty or list view,
 * and described is the stack whose dialog is open.
 */
package ru.galvalia.companion.ui.mastermode

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.StackDto
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.stacks.DescriptionDialog
import ru.galvalia.companion.ui.stacks.StackRow
import ru.galvalia.companion.ui.stacks.stackKey

/** Общий инвентарь проекта, только просмотр: нажатие показывает описание предмета. */
@Composable
fun MasterGroupView(projectId: String) {
    var tick by remember { mutableStateOf(0) }
    var state by remember { mutableStateOf<Async<List<StackDto>>>(Async.Loading) }
    var described by remember { mutableStateOf<StackDto?>(null) }
    // Runs on first composition and again each time the error box's retry increments tick; state
    // is not reset to Loading, so the error stays visible until the new result arrives.
    LaunchedEffect(tick) {
        // A failure with a null message falls back to the fixed text, so the error box always has
        // something to show.
        state = Graph.repository.masterGroup(projectId)
            .fold({ Async.Success(it) }, { Async.Error(it.message ?: "Не удалось загрузить инвентарь") })
    }
    when (val s = state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(s.message) { tick++ }
        is Async.Success -> {
            // An empty list gets a message instead of a blank column.
            if (s.data.isEmpty()) {
                EmptyBox("Общий инвентарь пуст.")
            } else {
                LazyColumn(
                    Modifier.fillMaxSize().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // stackKey values must be unique within the list, as LazyColumn requires; long
                    // press is a no-op here.
                    items(s.data, key = { stackKey(it) }) { stack ->
                        StackRow(stack, onTap = { described = stack }, onLongPress = {})
                    }
                }
            }
        }
    }
    // Read-only: the dialog's action button just closes it.
    described?.let { DescriptionDialog(it, onDismiss = { described = null }, onActions = { described = null }) }
}
