package com.syvonex.rokidbus.shared

data class NoticeAction(
    val id: String,
    val glyph: String,
    val label: String,
)
