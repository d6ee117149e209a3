/*
 * Declares an empty final class that carries no fields, methods or behavior.
 */
package com.telvania.chat;

public final class YsmApplication_ComponentTreeDeps {
}
