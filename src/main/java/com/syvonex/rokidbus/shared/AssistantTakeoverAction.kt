package com.syvonex.rokidbus.shared

enum class AssistantTakeoverAction(val wireValue: String) {
    QUERY("query"),
    SET("set"),
}
