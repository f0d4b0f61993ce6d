/*
 * Classifies request paths by exact string match: show or update for surface and ink, or show
 * alone.
 */
package com.syvonex.rokidbus.shared

object ForegroundSurfacePathPolicy {
    fun isShowOrUpdate(path: String): Boolean = path == "/surface/show" || path == "/surface/update" ||
        path == "/ink/show" || path == "/ink/update"

    fun isShow(path: String): Boolean = path == "/surface/show" || path == "/ink/show"
}
