/*
 * Request body that carries only a single password field.
 */
package com.telvania.chat.data.api

data class DeactivateRequest(
    val password: String
)
