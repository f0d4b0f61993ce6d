package io.dalnero.zap

import android.content.Context
import io.dalnero.zap.core.InboxRules
import io.dalnero.zap.core.Reaction
import io.dalnero.zap.core.Reactions
import io.dalnero.zap.core.SkinTone

/** The app's preferences, kept in one SharedPreferences file. */
class ZapSettings(context: Context) {

    private val prefs = context.getSharedPreferences("zap_settings", Context.MODE_PRIVATE)

    fun keepDays(): Int = prefs.getInt(KEY_KEEP_DAYS, InboxRules.DEFAULT_KEEP_DAYS)

    fun setKeepDays(days: Int) = prefs.edit().putInt(KEY_KEEP_DAYS, days).apply()

    fun maxConversations(): Int = prefs.getInt(KEY_MAX_CHATS, InboxRules.DEFAULT_MAX_CONVERSATIONS)

    fun setMaxConversations(count: Int) = prefs.edit().putInt(KEY_MAX_CHATS, count).apply()

    /** What to do when somebody's message arrives: [ARRIVAL_OFF], [ARRIVAL_NOTICE] or [ARRIVAL_READ]. */
    fun arrivalMode(): Int {
        // Falls back to the older on/off setting when no mode has been stored.
        val legacy = prefs.getBoolean(KEY_ANNOUNCE, true)
        // A mode already stored wins. Without one, a missing legacy flag counts as on, giving
        // ARRIVAL_NOTICE.
        return prefs.getInt(KEY_ARRIVAL, if (legacy) ARRIVAL_NOTICE else ARRIVAL_OFF)
    }

    /**
     * Out-of-range values are clamped to OFF..READ, which assumes the three constants stay
     * consecutive.
     */
    fun setArrivalMode(mode: Int) =
        prefs.edit().putInt(KEY_ARRIVAL, mode.coerceIn(ARRIVAL_OFF, ARRIVAL_READ)).apply()

    /** How much of the lens height to reach for, in percent, from 50 to 100. */
    fun visiblePercent(): Int = prefs.getInt(KEY_VISIBLE, DEFAULT_VISIBLE)

    /**
     * Only writes are clamped; the getter returns whatever int is stored.
     */
    fun setVisiblePercent(percent: Int) = prefs.edit().putInt(KEY_VISIBLE, percent.coerceIn(50, 100)).apply()

    /** The height to reach for, in pixels of the lens height. Null at 100 percent. */
    fun reachPx(): Int? = visiblePercent().let { if (it >= 100) null else it * LENS_HEIGHT_PX / 100 }

    fun extraContrast(): Boolean = prefs.getBoolean(KEY_CONTRAST, false)

    fun setExtraContrast(enabled: Boolean) = prefs.edit().putBoolean(KEY_CONTRAST, enabled).apply()

    /** Whether to offer new photos for sending. */
    fun offerNewPhotos(): Boolean = prefs.getBoolean(KEY_OFFER_PHOTOS, true)

    fun setOfferNewPhotos(enabled: Boolean) = prefs.edit().putBoolean(KEY_OFFER_PHOTOS, enabled).apply()

    /** The reactions bar, as emoji characters, in the order chosen. */
    fun reactionEmojis(): List<String> =
        prefs.getString(KEY_REACTIONS, null)
            ?.split(' ')
            ?.filter { it.isNotBlank() }
            ?: emptyList()

    /** Stores at most seven reactions, space separated. */
    fun setReactionEmojis(emojis: List<String>) =
        prefs.edit().putString(KEY_REACTIONS, emojis.take(Reactions.MAX).joinToString(" ")).apply()

    /** The standing skin tone; [SkinTone.DEFAULT] when none or an unknown one is stored. */
    fun skinTone(): SkinTone =
        runCatching { SkinTone.valueOf(prefs.getString(KEY_TONE, null).orEmpty()) }
            .getOrDefault(SkinTone.DEFAULT)

    fun setSkinTone(tone: SkinTone) = prefs.edit().putString(KEY_TONE, tone.name).apply()

    /** The bar the bubble offers, in the standing tone. */
    fun reactions(pt: Boolean): List<Reaction> = Reactions.chosen(reactionEmojis(), skinTone(), pt)

    fun importAddressBook(): Boolean = prefs.getBoolean(KEY_IMPORT, false)

    fun setImportAddressBook(enabled: Boolean) = prefs.edit().putBoolean(KEY_IMPORT, enabled).apply()

    /** Whether AI briefs are on; null until the wearer has answered the AI offer. */
    fun aiBriefs(): Boolean? = if (prefs.contains(KEY_AI)) prefs.getBoolean(KEY_AI, false) else null

    fun setAiBriefs(enabled: Boolean) = prefs.edit().putBoolean(KEY_AI, enabled).apply()

    /** The generative-model API key; null when none is set. */
    fun aiKey(): String? = prefs.getString(KEY_AI_KEY, null)?.takeIf { it.isNotBlank() }

    fun setAiKey(key: String?) = prefs.edit().putString(KEY_AI_KEY, key).apply()

    /** Where the model API answers, up to the models path. */
    fun aiBaseUrl(): String = prefs.getString(KEY_AI_URL, null) ?: DEFAULT_AI_URL

    fun setAiBaseUrl(url: String) = prefs.edit().putString(KEY_AI_URL, url).apply()

    fun aiModel(): String = prefs.getString(KEY_AI_MODEL, null) ?: DEFAULT_AI_MODEL

    fun setAiModel(model: String) = prefs.edit().putString(KEY_AI_MODEL, model).apply()

    companion object {
        /** Off, notice, or read. */
        const val ARRIVAL_OFF = 0
        // These values are stored as ints, so renumbering them changes what existing settings
        // mean.
        const val ARRIVAL_NOTICE = 1
        const val ARRIVAL_READ = 2

        private const val LENS_HEIGHT_PX = 640
        const val DEFAULT_VISIBLE = 72
        const val DEFAULT_AI_URL = "https://generativelanguage.googleapis.com/v1beta"
        const val DEFAULT_AI_MODEL = "gemini-2.5-flash"

        // The key strings are stored on the device; renaming one drops the value already saved
        // under it.
        private const val KEY_KEEP_DAYS = "keep_days"
        private const val KEY_MAX_CHATS = "max_conversations"
        // Only read, as the fallback for arrivalMode.
        private const val KEY_ANNOUNCE = "announce_arrivals"
        private const val KEY_ARRIVAL = "arrival_mode"
        private const val KEY_VISIBLE = "visible_percent"
        private const val KEY_CONTRAST = "extra_contrast"
        private const val KEY_OFFER_PHOTOS = "offer_new_photos"
        private const val KEY_REACTIONS = "reactions"
        private const val KEY_TONE = "skin_tone"
        private const val KEY_IMPORT = "import_address_book"
        private const val KEY_AI = "ai_briefs"
        private const val KEY_AI_KEY = "ai_key"
        private const val KEY_AI_URL = "ai_base_url"
        private const val KEY_AI_MODEL = "ai_model"
    }
}
