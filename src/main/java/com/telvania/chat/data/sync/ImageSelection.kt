/*
 * Pairs the accepted items of any type with a count of rejected ones.
 */
package com.telvania.chat.data.sync

data class ImageSelection<T>(
    val items: List<T>,
    val rejectedCount: Int,
)
