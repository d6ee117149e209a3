/*
 * Supplies a key function that returns null for any item given.
 */
package com.telvania.chat.ui.groups

val DefaultItemKey: (Any?) -> Any? = { null }
