package com.telvania.chat.ui.groups

// Maps a lazy list index to the key of the item at that position.
internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
  /**
   * An index outside `items` throws; the key function receives the item, not the index.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
