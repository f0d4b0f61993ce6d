package io.dalnero.zap.core

/** Reasons a fallback note can carry; the platform maps each to its localized line. */
enum class Note {
  /**
   * Each added constant needs its own localized line on the platform side.
   */
  NO_SPEECH,
  SPEECH_UNAVAILABLE,
  NO_CONTACT,
  NO_NUMBER,
  REPLY_ON_PHONE,
  NO_PHOTOS,
  CAMERA_FAILED,
  NO_AUDIO_ACCESS,
  AUDIO_NOT_FOUND,
  NO_HEADPHONES,
  AUDIO_PLAY_FAILED,
}
