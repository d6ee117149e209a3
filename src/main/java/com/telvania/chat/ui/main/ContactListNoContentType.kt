/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.telvania.chat.ui.main

object ContactListNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
