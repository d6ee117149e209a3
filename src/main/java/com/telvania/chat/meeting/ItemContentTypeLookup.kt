/*
 * Maps an index to contentType(items[index]); an index outside items throws
 * IndexOutOfBoundsException.
 */
package com.telvania.chat.meeting

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
