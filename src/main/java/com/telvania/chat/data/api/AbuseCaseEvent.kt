/*
 * Wraps one AbuseCase, defaulting to a case with default fields.
 */
package com.telvania.chat.data.api

data class AbuseCaseEvent(val abuseCase: AbuseCase = AbuseCase())
