package io.dalnero.zap.core

/** Phone-number normalization into the digits WhatsApp addresses. */
object PhoneNumbers {
  private val NON_DIGITS = Regex("""\D""")
  const val BRAZIL = "55"

  /**
   * The digits behind a `…@s.whatsapp.net` JID, or null for any other endpoint
   * or a local part that is not 8 to 15 digits.
   */
  fun fromWhatsAppJid(jid: String): String? {
    // Without '@' the local part is empty, so a bare number is rejected.
    val local = jid.substringBefore('@', "")
    if (!jid.endsWith("@s.whatsapp.net") || local.isEmpty()) return null
    return local.takeIf { it.all(Char::isDigit) && it.length in 8..15 }
  }

  /**
   * WhatsApp digits (country code included) from a stored phone number, or null
   * when it cannot be normalized. Numbers without an international prefix get
   * [defaultCountryCode].
   */
  fun toWhatsAppDigits(raw: String, defaultCountryCode: String = BRAZIL): String? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    val digits = trimmed.replace(NON_DIGITS, "")
    if (digits.isEmpty()) return null

    if (trimmed.startsWith("+")) return digits.takeIf { it.length in 8..15 }
    // A leading 00 is the international prefix: "005511912345678" gives "5511912345678".
    if (digits.startsWith("00")) return digits.drop(2).takeIf { it.length in 8..15 }

    if (defaultCountryCode == BRAZIL) {
      val nsn = when {
        digits.startsWith("0") -> when (digits.length) {
          11, 12 -> digits.dropWhile { it == '0' } // trunk + local
          // Every leading zero is stripped, then two carrier digits: "02111912345678" gives
          // "11912345678".
          13, 14 -> digits.dropWhile { it == '0' }.drop(2) // trunk + carrier + local
          else -> return null
        }
        // Area code plus number: "11912345678" becomes "5511912345678".
        digits.length in listOf(10, 11) -> digits
        // Already carries the country code.
        digits.length in listOf(12, 13) && digits.startsWith(BRAZIL) -> digits.drop(2)
        else -> return null
      }
      return BRAZIL + nsn
    }

    // Starting with the code and longer than 10 digits counts as already international. With code
    // "44", "07911123456" falls through and gives "447911123456".
    if (digits.startsWith(defaultCountryCode) && digits.length > 10) return digits.takeIf { it.length <= 15 }
    return (defaultCountryCode + digits.trimStart('0')).takeIf { it.length in 8..15 }
  }
}
