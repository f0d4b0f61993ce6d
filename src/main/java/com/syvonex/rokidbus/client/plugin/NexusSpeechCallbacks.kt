/*
 * Declares the per-session callbacks that NexusSpeechSession makes on the main thread.
 */
package com.syvonex.rokidbus.client.plugin

/**
 * What one speech session hears, in order: started, partial texts and states, the final text,
 * then stopped.
 */
interface NexusSpeechCallbacks {
    /** [realtime]: partial texts will follow as the wearer speaks. */
    fun onSpeechStarted(realtime: Boolean)

    /**
     * Interim text, sent before onSpeechFinal.
     */
    fun onSpeechPartial(text: String)

    fun onSpeechFinal(text: String)

    fun onSpeechState(state: NexusSpeechState)

    /** The last callback of the session; [error] only when recognition failed. */
    fun onSpeechStopped(reason: NexusSpeechStopReason, error: NexusSpeechError?)
}
