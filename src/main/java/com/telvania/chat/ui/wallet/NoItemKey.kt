package com.telvania.chat.ui.wallet

// Default per-item value for lazy list items: always null.
internal object NoItemKey : (Any) -> Void? {
    /**
     * Void has no instances, so null is the only value this can return.
     */
    override fun invoke(item: Any): Void? = null
}
