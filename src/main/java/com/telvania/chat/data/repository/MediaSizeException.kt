/*
 * Size error; catching IllegalArgumentException also catches it, as it subclasses that type.
 */
package com.telvania.chat.data.repository

internal class MediaSizeException(message: String) : IllegalArgumentException(message)
