/*
 * Carries one PublicUser, which defaults to one built from PublicUser().
 */
package com.telvania.chat.data.repository

import com.telvania.chat.data.api.PublicUser

internal data class UserUpdatedPayload(
    val user: PublicUser = PublicUser(),
)
