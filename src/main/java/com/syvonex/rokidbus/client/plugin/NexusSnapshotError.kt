package com.syvonex.rokidbus.client.plugin

/**
 * Why a snapshot produced no image.
 */
public enum class NexusSnapshotError {
    /**
     * Each value explains why no image came; none arrives with jpeg bytes.
     */
    BUSY,
    LINK_DOWN,
    CAPTURE_FAILED,
    TIMEOUT,
    CANCELLED,
    ERROR,
}
