/*
 * The digest's lifecycle: nothing yet, loading, a finished digest, or a failure with its error.
 */
package io.dalnero.zap.core

sealed interface DigestState {
    object Empty : DigestState
    object Loading : DigestState
    data class Ready(val digest: Digest) : DigestState
    data class Failed(val error: BriefError) : DigestState
}
