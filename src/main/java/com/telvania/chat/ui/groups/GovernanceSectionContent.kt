/*
 * Renders a governance panel that lists conversation reports and abuse cases, each with
 * status-changing buttons. The lambda it returns draws a header with a pending count, then one
 * block per report and one per case. Each button passes the item id and a target status string to
 * the matching handler, and while busy is true every button is disabled.
 */
package com.telvania.chat.ui.groups

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telvania.chat.data.api.AbuseCase
import com.telvania.chat.data.api.ConversationReport

/**
 * Builds the content lambda for the caller to invoke inside a ColumnScope. Both lists are captured
 * when the lambda is created, so new data needs a fresh call. Each handler receives (id,
 * newStatus).
 */
internal fun governanceSectionContent(
    reports: List<ConversationReport>,
    abuseCases: List<AbuseCase>,
    handleReport: (String, String) -> Unit,
    busy: Boolean,
    handleAbuseCase: (String, String) -> Unit
): @Composable ColumnScope.() -> Unit {
    // The header counts only reports whose status is exactly "PENDING". The empty-state text
    // appears only when both lists are empty. The subject label uses a non-blank displayName, then
    // username, then a fixed placeholder: displayName "" with username "amy" shows "amy ·
    // PENDING". Reports offer REJECTED or RESOLVED only while PENDING. Cases keep their three
    // buttons unless the status is FALSE_POSITIVE or RESOLVED, so a CONFIRMED case can still be
    // resolved. A null riskScore prints placeholder text.
    return { Column(modifier = Modifier.padding(14.dp)) { Text("举报与风控案件", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium); Text("${reports.count { it.status == "PENDING" }} 条待处理举报", modifier = Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall); if ((reports.isEmpty() && abuseCases.isEmpty())) { Text("暂无举报或风控案件", modifier = Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }; reports.forEach { report -> Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { Text("举报 · ${report.reasonCode}", fontWeight = FontWeight.SemiBold); Text("${(report.subject?.displayName?.takeUnless { it.isBlank() } ?: report.subject?.username ?: "未指定成员")} · ${report.status}", style = MaterialTheme.typography.bodySmall); Text(report.details?.takeUnless { it.isBlank() } ?: "无补充说明", style = MaterialTheme.typography.bodySmall); if (report.status == "PENDING") { Row(modifier = Modifier.align(Alignment.End)) { TextButton(onClick = { handleReport(report.id, "REJECTED") }, enabled = !busy) { Text("驳回") }; TextButton(onClick = { handleReport(report.id, "RESOLVED") }, enabled = !busy) { Text("成立") } } } } }; abuseCases.forEach { case -> Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { Text("案件 · ${case.ruleCode}", fontWeight = FontWeight.SemiBold); Text("${(case.subject?.displayName?.takeUnless { it.isBlank() } ?: case.subject?.username ?: "系统事件")} · ${case.status}", style = MaterialTheme.typography.bodySmall); Text("风险分 ${case.riskScore ?: "未评分"}", style = MaterialTheme.typography.bodySmall); if (case.status !in setOf("FALSE_POSITIVE", "RESOLVED")) { Row(modifier = Modifier.align(Alignment.End)) { TextButton(onClick = { handleAbuseCase(case.id, "FALSE_POSITIVE") }, enabled = !busy) { Text("误判") }; TextButton(onClick = { handleAbuseCase(case.id, "CONFIRMED") }, enabled = !busy) { Text("确认") }; TextButton(onClick = { handleAbuseCase(case.id, "RESOLVED") }, enabled = !busy) { Text("结案") } } } } } } }
}
