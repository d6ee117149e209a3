/*
 * Singleton key function that ignores its item and always returns null.
 */
package com.telvania.chat.meeting

private object ItemKeyNone : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
