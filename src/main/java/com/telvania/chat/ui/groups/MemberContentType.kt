package com.telvania.chat.ui.groups

// ── Member picker helpers (used by CreateGroupScreen) ─────────────────────

internal class MemberContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(idx: Int): Any? = contentType(items[idx]) }
