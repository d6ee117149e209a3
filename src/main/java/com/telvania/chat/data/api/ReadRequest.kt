/*
 * Request body that reports the last read sequence number.
 */
package com.telvania.chat.data.api

data class ReadRequest(val lastReadSeq: Long)
