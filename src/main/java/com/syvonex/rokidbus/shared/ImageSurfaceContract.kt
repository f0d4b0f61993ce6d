package com.syvonex.rokidbus.shared

import java.security.MessageDigest

object ImageSurfaceContract {
    /**
     * Lower-case hex of the SHA-256 digest, 64 characters.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
