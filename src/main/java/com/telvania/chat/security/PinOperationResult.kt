/*
 * Outcomes of a PIN operation: success, or one specific failure reason.
 */
package com.telvania.chat.security

enum class PinOperationResult {
    SUCCESS,
    INVALID_PIN,
    PIN_MISMATCH,
    INCORRECT_CURRENT_PIN,
    PIN_NOT_SET,
    PIN_ALREADY_SET,
}
