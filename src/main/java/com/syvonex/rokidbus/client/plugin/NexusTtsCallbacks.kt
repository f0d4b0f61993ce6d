/*
 * Receives the start and the end, with its reason, of each utterance.
 */
package com.syvonex.rokidbus.client.plugin

/**
 * The course of each utterance a [NexusTtsSession] speaks.
 */
interface NexusTtsCallbacks {
    fun onTtsStarted(utteranceId: String)

    fun onTtsDone(utteranceId: String, reason: NexusTtsDoneReason)
}
