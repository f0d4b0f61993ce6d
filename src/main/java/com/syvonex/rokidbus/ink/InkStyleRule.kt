package com.syvonex.rokidbus.ink

/**
 * One class rule: the class name it targets plus the declarations it sets.
 *
 * @property className class name the rule targets.
 * @property declarations property name to its value.
 * @property sourceOrder position of the rule in the source sheet.
 */
data class InkStyleRule(
    val className: String,
    val declarations: Map<String, InkStyleValue>,
    val sourceOrder: Int,
)
