package com.syvonex.rokidbus.client.plugin

/**
 * Progress the plugin really has, or real uncertainty — never a bar drawn to
 * reassure.
 */
sealed interface NexusActivityProgress {
    /** 0 to 100, inclusive. */
    data class Percent(val value: Int) : NexusActivityProgress {
        init {
            // An out-of-range value throws at construction, so conversion never sees an invalid
            // percent.
            require(value in 0..100)
        }
    }

    /** It is running and the plugin honestly does not know how far along. */
    data object Indeterminate : NexusActivityProgress
}
