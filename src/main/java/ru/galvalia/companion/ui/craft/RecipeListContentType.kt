/*
 * Maps a list index to its item's content type through the supplied mapper.
 */
package ru.galvalia.companion.ui.craft

class RecipeListContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    val item: Any? = items[index]
    return contentType(item)
  }
}
