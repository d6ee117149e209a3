/*
 * Carries the list of user IDs to invite as members.
 */
package com.telvania.chat.data.api

data class InviteMembersRequest(val userIds: List<String>)
