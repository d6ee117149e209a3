/*
 * Pairs a queued ICE candidate with the epoch it arrived in, if it has one.
 */
package com.telvania.chat.call

data class PendingIceCandidate<T>(val epoch: Long?, val value: T)
