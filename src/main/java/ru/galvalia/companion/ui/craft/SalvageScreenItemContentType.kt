/*
 * Looks up the item at an index and returns contentType's result for it.
 */
package ru.galvalia.companion.ui.craft

class SalvageScreenItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    val item: Any? = items[index]
    return contentType(item)
  }
}
