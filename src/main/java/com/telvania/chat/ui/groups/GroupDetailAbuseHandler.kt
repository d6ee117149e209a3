package com.telvania.chat.ui.groups

internal class GroupDetailAbuseHandler(
    private val viewModel: GroupDetailViewModel,
) : (String, String) -> Unit {
    /**
     * Both parameters are Strings, so the order caseId, then status, matters.
     */
    override fun invoke(caseId: String, status: String) {
        viewModel.handleAbuseCase(caseId, status)
    }
}
