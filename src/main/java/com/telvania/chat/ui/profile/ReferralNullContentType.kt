/*
 * Content-type function that returns null for every item.
 */
package com.telvania.chat.ui.profile

internal object ReferralNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
