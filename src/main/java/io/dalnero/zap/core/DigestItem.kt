/*
 * Holds one entry of a Digest's items list, keyed to its chat.
 */
package io.dalnero.zap.core

data class DigestItem(
    val chatKey: String,
    val title: String,
    val line: String,
)
