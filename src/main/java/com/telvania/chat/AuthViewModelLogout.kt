/*
 * Wraps an AuthViewModel as a zero-argument function; invoking it casts the bound receiver and
 * calls its logout.
 */
package com.telvania.chat

import com.telvania.chat.ui.auth.AuthViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AuthViewModelLogout(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    AuthViewModel::class.java,
    "logout",
    "logout()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (boundReceiver as AuthViewModel).logout()
    }
}
