package com.syvonex.rokidbus.client.plugin

/**
 * Receives PCM frames captured from the glasses microphone.
 */
interface NexusAudioCallbacks {
    /** One frame of PCM audio, with its sequence number and capture time. */
    fun onAudioFrame(pcm: ByteArray, seq: Long, elapsedRealtimeMs: Long)

    /**
     * Gives the format the following PCM frames are in.
     */
    fun onAudioStarted(format: NexusAudioFormat)

    fun onAudioStopped(reason: NexusAudioStopReason)
}
