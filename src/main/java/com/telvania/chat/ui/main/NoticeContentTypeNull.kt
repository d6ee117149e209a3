package com.telvania.chat.ui.main

// Every notice item has no content type.
internal object NoticeContentTypeNull : (Any?) -> Void? {
    /**
     * Returns null for every item, so all notices share one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
