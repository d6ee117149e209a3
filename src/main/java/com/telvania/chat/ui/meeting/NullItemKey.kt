/*
 * A single shared function that maps any item, null included, to a null result.
 */
package com.telvania.chat.ui.meeting

import kotlin.jvm.internal.Lambda

@Suppress("ktlint:standard:function-naming")
object NullItemKey : Lambda<Nothing?>(1),
    Function1<
        Any?,
        Nothing?,
    > {
    override fun invoke(item: Any?) = null
}
