package ru.galvalia.companion.ui.stacks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.galvalia.companion.data.api.StackDto

// Строка списка: StackRow, выбирающая стек для описания или для действий.
private class StackItemContent(val items: List<StackDto>, val descOf: MutableState<StackDto?>, val actionsOf: MutableState<StackDto?>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Each row's callbacks capture this stack itself, not the index.
        val s = items[i]
        // Each callback sets only its own state and leaves the other untouched.
        StackRow(s, onDescribe = { descOf.value = s }, onActions = { actionsOf.value = s })
    }
}
