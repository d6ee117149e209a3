package com.telvania.chat.ui.groups

internal class GroupDetailReportHandler(
    private val viewModel: GroupDetailViewModel,
) : (String, String) -> Unit {
    /**
     * Both parameters are Strings, so the order reportId, then status, matters.
     */
    override fun invoke(reportId: String, status: String) {
        viewModel.handleReport(reportId, status)
    }
}
