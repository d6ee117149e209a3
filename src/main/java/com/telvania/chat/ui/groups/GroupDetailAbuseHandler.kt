package com.telvania.chat.ui.groups

internal class GroupDetailAbuseHandler(
    private val viewModel: GroupDetailViewModel,
) : (String, String) -> Unit {
    /**
     * Both parameters are Strings, so the order category, then targetId, matters.
     */
    override fun invoke(category: String, targetId: String) {
        viewModel.handleAbuseCase(category, targetId)
    }
}
