/*
 * Turns a per-moment content-type function into a lookup by index; out-of-range indexes throw.
 */
package com.telvania.chat.ui.moments

import com.telvania.chat.data.api.Moment

class MomentContentTypeLookup(
    private val contentType: (Moment) -> Any?,
    private val items: List<Moment>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
