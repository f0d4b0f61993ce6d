package io.dalnero.zap.core

/**
 * Identifies a gallery item: whether it came from the glasses or the phone camera,
 * whether it is a video, and its id. Serialized as `g:{o|c}:{v|i}:{id}`.
 */
data class GalleryKey(val fromGlasses: Boolean, val video: Boolean, val id: Long) {
  override fun toString() = "g:${if (fromGlasses) "o" else "c"}:${if (video) "v" else "i"}:$id"

  companion object {
    /**
     * Inverse of toString: "g:o:v:42" gives GalleryKey(true, true, 42). A wrong part count, prefix
     * or flag, or a non-numeric id, gives null.
     */
    fun parse(key: String): GalleryKey? {
      val p = key.split(':')
      if (p.size != 4 || p[0] != "g") return null
      val id = p[3].toLongOrNull() ?: return null
      if (p[1] !in setOf("o", "c") || p[2] !in setOf("v", "i")) return null
      return GalleryKey(p[1] == "o", p[2] == "v", id)
    }

    /** True only for a well-formed key marked as video. */
    fun isVideo(key: String?) = key != null && parse(key)?.video == true
  }
}
