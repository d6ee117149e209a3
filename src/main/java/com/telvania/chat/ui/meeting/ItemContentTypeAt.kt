/*
 * Turns a per-item content-type function into a per-index one by looking the item up in items, so
 * an index outside the list throws.
 */
package com.telvania.chat.ui.meeting

import kotlin.jvm.internal.Lambda

@Suppress("ktlint:standard:function-naming")
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1),
    Function1<
        Int,
        Any?,
    > {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
