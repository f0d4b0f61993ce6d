package io.dalnero.zap.core

/** How a card row is drawn. */
enum class Tone { NORMAL, BODY, DIM, ALERT }
