package com.syvonex.rokidbus.client.plugin

/**
 * The shape of the PCM frames that follow: samples per second, channels and bits per sample.
 */
data class NexusAudioFormat(
    val sampleRateHz: Int,
    val channels: Int,
    val bitsPerSample: Int,
)
