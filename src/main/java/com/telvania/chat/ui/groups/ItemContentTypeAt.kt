/*
 * Turns a per-item content-type function into an index-based one; an index outside items throws.
 */
package com.telvania.chat.ui.groups

fun ItemContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index ->
                            contentType.invoke(items[index])
                        }
