package io.dalnero.zap.core

/** The skin tone put on reactions that take one; [modifier] is the emoji modifier appended. */
enum class SkinTone(val modifier: String) {
    DEFAULT(""),
    LIGHT("\uD83C\uDFFB"),
    MEDIUM_LIGHT("\uD83C\uDFFC"),
    MEDIUM("\uD83C\uDFFD"),
    MEDIUM_DARK("\uD83C\uDFFE"),
    DARK("\uD83C\uDFFF"),
}
