package com.telvania.chat.data.api

/**
 * Tags a request with the account it was sent for, so a 401 is refreshed for that account only.
 */
data class RequestAccount(val userId: String)
