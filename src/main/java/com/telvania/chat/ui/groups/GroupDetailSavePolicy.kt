/*
 * Forwards an UpdateGroupPolicyRequest to the view model's savePolicy, so UI code can pass it as a
 * plain function value.
 */
package com.telvania.chat.ui.groups

import com.telvania.chat.data.api.UpdateGroupPolicyRequest

internal class GroupDetailSavePolicy(
    private val viewModel: GroupDetailViewModel,
) : (UpdateGroupPolicyRequest) -> Unit {
    override fun invoke(request: UpdateGroupPolicyRequest) {
        viewModel.savePolicy(request)
    }
}
