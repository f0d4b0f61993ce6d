/*
 * Either a percent value or indeterminate, each written as an object tagged by kind.
 */
package com.syvonex.rokidbus.shared

/**
 * Progress of an activity as the hub receives it: a percent or an honest indeterminate state.
 */
sealed interface ActivityProgress {
    data class Percent(val value: Int) : ActivityProgress

    data object Indeterminate : ActivityProgress
}
