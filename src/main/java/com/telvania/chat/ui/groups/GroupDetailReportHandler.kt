package com.telvania.chat.ui.groups

internal class GroupDetailReportHandler(
    private val viewModel: GroupDetailViewModel,
) : (String, String) -> Unit {
    /**
     * Both parameters are Strings, so the order targetType, then targetId, matters.
     */
    override fun invoke(targetType: String, targetId: String) {
        viewModel.handleReport(targetType, targetId)
    }
}
