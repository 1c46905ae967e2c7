package ru.galvalia.companion.ui.stacks

import ru.galvalia.companion.data.api.StackDto

/**
 * Maps an index to its item's content type; index must be in range.
 */
private class ItemContentType(val contentType: (StackDto) -> Any?, val items: List<StackDto>) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
