/*
 * Ignores its argument and returns null for any input.
 */
package ru.galvalia.companion.ui.craft

object RepairsTabNullContentType : Function1<Any?, Nothing?> {
  override fun invoke(it: Any?): Nothing? = null
}
