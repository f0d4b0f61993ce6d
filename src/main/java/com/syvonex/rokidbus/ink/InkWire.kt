package com.syvonex.rokidbus.ink

/** Wire format identifiers for Ink documents. */
object InkWire {
    /**
     * Compile-time constants are inlined into callers; changing them requires recompiling
     * dependent code.
     */
    const val VERSION = 1
    const val DOCUMENT_CONTRACT = "INK_DOC_V1"
}
