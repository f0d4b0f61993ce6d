package com.syvonex.rokidbus.client.plugin

/**
 * Client-side callbacks for one in-flight snapshot.
 */
public interface NexusSnapshotCallbacks {
    /**
     * jpeg holds the captured image; a failed snapshot reports through onSnapshotError instead.
     */
    fun onSnapshotCaptured(jpeg: ByteArray)
    fun onSnapshotError(error: NexusSnapshotError)
}
