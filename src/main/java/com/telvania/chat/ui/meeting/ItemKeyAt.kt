/*
 * Turns a per-item key function into a per-index one over items, so index 2 yields key(items[2]),
 * and out-of-range indexes throw.
 */
package com.telvania.chat.ui.meeting

import kotlin.jvm.internal.Lambda

@Suppress("ktlint:standard:function-naming")
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1),
    Function1<
        Int,
        Any,
    > {
    override fun invoke(index: Int): Any = key(items[index])
}
