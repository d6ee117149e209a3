package com.telvania.chat.ui.groups

/**
 * Turns an item-based key lambda into an index-based one. items[index] throws for an out-of-range
 * index.
 */
fun ItemKeyAt(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index ->
                            key.invoke(items[index])
                        }
