/*
 * Every emitted signal makes the view model refresh its notices, and the Unit value carries
 * nothing.
 */
package com.telvania.chat.ui.main

import kotlinx.coroutines.flow.FlowCollector

internal class NoticeCollector(private val viewModel: MainViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.refreshNotices()
    }
}
