package io.dalnero.zap.core

import java.net.URLEncoder

/** Links that open a WhatsApp chat. */
object WhatsAppLink {
    /** Opens the chat with [digits] with [text] filled in. */
    fun appUri(digits: String, text: String): String =
        "whatsapp://send?phone=$digits&text=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20")
}
