/*
 * Wraps a single join request as an event; defaults to an all-default request.
 */
package com.telvania.chat.data.api

data class GroupJoinRequestEvent(val request: GroupJoinRequest = GroupJoinRequest())
