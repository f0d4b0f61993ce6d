package io.dalnero.zap.core

/** A contact file's rows. */
object ContactFile {
    /** One person of the file: WhatsApp [digits] and the name the file gives. */
    data class Entry(val digits: String, val name: String)
}
