package io.dalnero.zap.core

/**
 * The screens Zap shows: a card of rows, a reader of segments, and a picture with a card
 * fallback.
 */
sealed interface Screen {

    /**
     * Card is also the fallback held by Picture.missing, so changing its fields changes that
     * fallback too.
     */
    data class Card(
        val title: String,
        val rows: List<Row>,
        val subtitle: String? = null,
        val handlesBack: Boolean = true,
        /** An optional line at the card's foot. */
        val footer: String? = null,
    ) : Screen

    /** A chat thread / history: a sequence of segments. */
    data class Reader(
        val title: String,
        val segments: List<Segment>,
        val footer: String? = null,
        val subtitle: String? = null,
        /** Identity of the content. */
        val contentKey: String,
    ) : Screen

    /**
     * A photo with a title, caption and footer. [missing] is the card to show when the photo
     * is not available.
     */
    data class Picture(
        val photoKey: String,
        val title: String,
        val caption: String?,
        val footer: String?,
        val missing: Card,
    ) : Screen
}
