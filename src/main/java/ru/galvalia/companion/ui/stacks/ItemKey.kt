package ru.galvalia.companion.ui.stacks

import ru.galvalia.companion.data.api.StackDto

/**
 * Turns an index into its item's key; index must be within items.
 */
private class ItemKey(val key: (StackDto) -> Any, val items: List<StackDto>) : (Int) -> Any { override fun invoke(i: Int) = key(items[i]) }
