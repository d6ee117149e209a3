package com.telvania.chat.ui.groups

// Default per-item function for lazy list items: always yields null.
internal object NullItemKey : (Any?) -> Any? {
  /**
   * A single shared instance; the item is ignored, so any list can use it.
   */
  override fun invoke(item: Any?): Any? = null
}
