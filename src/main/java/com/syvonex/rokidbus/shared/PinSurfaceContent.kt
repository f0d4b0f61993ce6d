package com.syvonex.rokidbus.shared

data class PinSurfaceContent(
    val size: PinSurfaceSize,
    val title: String,
    val lines: List<PinSurfaceLine>,
)
