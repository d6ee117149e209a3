/*
 * Adapts a per-moment key function into a lookup by list index.
 */
package com.telvania.chat.ui.moments

import com.telvania.chat.data.api.Moment

class MomentKeyLookup(
    private val key: (Moment) -> Any,
    private val items: List<Moment>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
