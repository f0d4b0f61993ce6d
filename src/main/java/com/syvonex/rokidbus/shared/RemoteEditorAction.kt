/*
 * Editor actions, each carried as a lowercase wire string.
 */
package com.syvonex.rokidbus.shared

enum class RemoteEditorAction(val wireValue: String) {
    UNSPECIFIED("unspecified"),
    NONE("none"),
    GO("go"),
    SEARCH("search"),
    SEND("send"),
    NEXT("next"),
    DONE("done"),
    PREVIOUS("previous");

    companion object {
        /**
         * Case-sensitive match, so "Done" yields null; callers must handle unknown actions.
         */
        fun fromWireValue(value: String): RemoteEditorAction? = entries.firstOrNull { it.wireValue == value }
    }
}
