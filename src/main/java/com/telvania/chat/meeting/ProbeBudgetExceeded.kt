/*
 * Signals that a probe's byte budget ran out, raised as an IOException.
 */
package com.telvania.chat.meeting

import java.io.IOException

internal class ProbeBudgetExceeded(message: String) : IOException(message)
