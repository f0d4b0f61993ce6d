/*
 * Holds the app's user-facing text in Portuguese or English, picked by the single `pt` flag set
 * when the object is built. Plain strings are getter properties that test the flag on each read.
 * Functions also splice in names, counts and durations and choose singular or plural forms. Any
 * language other than Portuguese gets the English text. None of the members hold mutable state, so
 * they can be called in any order.
 */
package io.dalnero.zap.core

import java.util.Locale

/**
 * The default reads the JVM default locale once, at construction, so a later locale change does
 * not affect an existing instance. Its language code is "pt" for every Portuguese region; every
 * other language falls through to English. Passing `pt` explicitly fixes the language whatever the
 * device locale is.
 */
class ZapText(private val pt: Boolean = Locale.getDefault().language == "pt") {

    /**
     * The only member not tied to `pt`: the same text in both languages.
     */
    val appTitle = "Zap"
    /**
     * A getter instead of a stored value, so the branch runs on each read. Since `pt` is a `val`,
     * the result never changes for a given instance.
     */
    val newMessage get() = if (pt) "Nova mensagem" else "New message"
    val speak get() = if (pt) "Ditar mensagem" else "Dictate message"
    val sayOnlyName get() = if (pt) "Diga só o nome da pessoa" else "Say just the person's name"
    val emptyPeople get() = if (pt) "Sua lista se forma com quem te manda mensagem"
        else "Your list fills with people who message you"

    val whoTitle get() = if (pt) "Para quem?" else "To whom?"
    val listening get() = if (pt) "Ouvindo…" else "Listening…"

    val inboxTitle get() = if (pt) "Conversas" else "Chats"
    val yesterday get() = if (pt) "Ontem" else "Yesterday"
    val emptyInbox get() = if (pt) "As conversas aparecem aqui quando chegarem mensagens"
        else "Chats appear here as messages arrive"
    val noAccess get() = if (pt) "Zap sem acesso às notificações: permita nos ajustes do Zap, no celular"
        else "Zap can't see notifications: allow it in Zap's settings on the phone"
    val sayName get() = if (pt) "Dizer o nome" else "Say the name"
    val noRecent get() = if (pt) "Ainda sem contatos recentes" else "No recent contacts yet"

    val reply get() = if (pt) "Responder" else "Reply"
    val readAloud get() = if (pt) "🔊 Ler em voz alta" else "🔊 Read it aloud"

    val readFull get() = if (pt) "Ler a mensagem inteira" else "Read the whole message"
    val playThisAudio get() = if (pt) "▶ Ouvir este áudio" else "▶ Play this voice message"
    val seeThisPhoto get() = if (pt) "Ver a foto" else "See the photo"
    val replyRow get() = if (pt) "✎ Responder" else "✎ Reply"

    /**
     * The duration is appended only for a positive value and is shown as minutes:seconds with
     * two-digit seconds. For example, 75 gives " 1:15", and 5 gives " 0:05". Null, 0 or a negative
     * value yields the bare label.
     */
    fun voiceRow(seconds: Int?) =
        (if (pt) "🎤 Áudio" else "🎤 Voice message") +
            if (seconds != null && seconds > 0) " %d:%02d".format(seconds / 60, seconds % 60) else ""
    val chatHint get() = if (pt) "Toque numa mensagem para ver o que fazer"
        else "Tap a message for what you can do"
    val listenAgain get() = if (pt) "Ouvir de novo" else "Listen again"
    val me get() = if (pt) "Você" else "You"
    /**
     * Four fixed combinations. The "Photos" item appears only when `photos` is true, in either
     * language.
     */
    fun readerFooter(photos: Boolean) = when {
        photos && pt -> "Responder · Ouvir de novo · Fotos"
        photos -> "Reply · Listen again · Photos"
        pt -> "Responder · Ouvir de novo"
        else -> "Reply · Listen again"
    }
    val emptyChat get() = if (pt) "Nenhuma mensagem guardada" else "No saved messages"
    val earlier get() = if (pt) "mensagens anteriores não cabem aqui" else "earlier messages don't fit here"

    /**
     * Any count of 1 or less, including 0 and negatives, gives the singular label without a
     * number. For example, 3 gives "See photos (3)".
     */
    fun seePhotos(count: Int) = when {
        count <= 1 -> if (pt) "Ver foto" else "See photo"
        pt -> "Ver fotos ($count)"
        else -> "See photos ($count)"
    }
    val attachFrom get() = if (pt) "Anexar de onde?" else "Attach from"
    val camera get() = if (pt) "📷 Câmera" else "📷 Camera"
    val cameraHint get() = if (pt) "foto agora, com os óculos" else "a photo now, with the glasses"
    val gallery get() = if (pt) "🖼 Galeria" else "🖼 Gallery"
    val galleryHint get() = if (pt) "dos óculos e do celular" else "from the glasses and the phone"
    val takingPhoto get() = if (pt) "Tirando foto…" else "Taking a photo…"
    val cameraFailed get() = if (pt) "Não consegui tirar a foto. Confira se o Zap tem acesso à câmera nos ajustes do Nexus"
        else "Couldn't take the photo. Check that Zap has camera access in Nexus settings"
    val sendPhoto get() = if (pt) "Enviar foto ou vídeo" else "Send photo or video"

    val attachPhoto get() = if (pt) "Anexar foto ou vídeo" else "Attach photo or video"
    val changePhoto get() = if (pt) "Trocar anexo" else "Change attachment"
    val photoAttached get() = if (pt) "📷 Foto anexada" else "📷 Photo attached"
    val videoAttached get() = if (pt) "🎬 Vídeo anexado" else "🎬 Video attached"
    val video get() = if (pt) "▶ Vídeo" else "▶ Video"
    val fromGlasses get() = if (pt) "Óculos" else "Glasses"
    val fromPhone get() = if (pt) "Celular" else "Phone"
    val sayCaption get() = if (pt) "Ditar legenda" else "Say a caption"
    val noPhotos get() = if (pt) "Nenhuma foto ou vídeo para anexar. Permita o acesso às fotos nos ajustes do Zap, no celular"
        else "No photos or videos to attach. Allow photo access in Zap's settings on the phone"
    val photoGone get() = if (pt) "Esta foto não está mais guardada no celular"
        else "This photo is no longer saved on the phone"

    val replyOnPhone get() = if (pt) "Responda este grupo pelo celular" else "Answer this group on the phone"
    /**
     * The check is an exact match on the literal Portuguese body in both languages. For example,
     * in English, sender "S" with that body gives "S: sent a photo". Any other text, including a
     * captioned photo, is spoken unchanged after the sender prefix.
     */
    fun heard(sender: String, text: String) =
        "$sender: " + if (text == "📷 Foto") photoSaid else text

    /** Dito no lugar do corpo "📷 Foto" de uma foto sem legenda. */
    val photoSaid get() = if (pt) "mandou uma foto" else "sent a photo"

    /**
     * The name passes through `capitalized` first, so "the boss" gives "Which The Boss?".
     */
    fun pickTitle(name: String) = if (pt) "Qual ${capitalized(name)}?" else "Which ${capitalized(name)}?"
    val sayNameAgain get() = if (pt) "Dizer o nome de novo" else "Say the name again"
    val fromChat get() = if (pt) "da conversa recente" else "from a recent chat"
    val backToChats get() = if (pt) "Voltar às conversas" else "Back to chats"
    fun to(name: String) = if (pt) "Para $name" else "To $name"
    val sayMessage get() = if (pt) "Agora diga a mensagem" else "Now say the message"
    val send get() = if (pt) "Enviar" else "Send"
    /**
     * Same shape as `seePhotos`: a count of 1 or less drops the number and uses the singular.
     */
    fun hearAudios(count: Int) = when {
        count <= 1 -> if (pt) "Ouvir áudio" else "Play voice message"
        pt -> "Ouvir áudios ($count)"
        else -> "Play voice messages ($count)"
    }
    val playAudio get() = if (pt) "▶ Ouvir" else "▶ Play"
    val loadingAudio get() = if (pt) "⏳ Carregando… (toque para cancelar)"
        else "⏳ Loading… (tap to cancel)"
    val stopAudio get() = if (pt) "■ Parar" else "■ Stop"
    val noAudioAccess get() = if (pt) "No celular: Zap › \"Ouvir áudios do WhatsApp\""
        else "On the phone: Zap › \"Play WhatsApp voice messages\""
    val audioNotFound get() = if (pt) "O WhatsApp ainda não baixou este áudio"
        else "WhatsApp hasn't downloaded this one yet"
    val audioPlayFailed get() = if (pt) "Achei o áudio, mas o celular não conseguiu tocar"
        else "Found the voice message, but the phone couldn't play it"
    val noHeadphones get() = if (pt) "Sem áudio dos óculos ou fone: não toco no alto-falante do celular"
        else "No glasses audio or earbuds: won't play on the phone speaker"
    fun sendTo(name: String) = if (pt) "Enviar para $name?" else "Send to $name?"
    val photoOfferHint get() = if (pt) "Deslize para trocar · toque para escolher"
        else "Swipe to change · tap to pick"
    val photoOffer get() = if (pt) "Enviar pelo Zap?" else "Send with Zap?"
    val otherPerson get() = if (pt) "Outra pessoa" else "Someone else"
    val sayCaptionNow get() = if (pt) "Diga a legenda" else "Say the caption"

    val skillWhichChat get() = if (pt) "Qual conversa?" else "Which chat?"
    val skillWhoToSend get() = if (pt) "Para quem?" else "To whom?"

    val listen get() = if (pt) "Ouvir antes" else "Listen first"
    val redo get() = if (pt) "Ditar de novo" else "Say it again"
    val sending get() = if (pt) "Enviando…" else "Sending…"
    val sent get() = if (pt) "Enviado" else "Sent"
    val openedForThumb get() = if (pt) "Não achei o botão Enviar do WhatsApp: toque Enviar no celular"
        else "Couldn't find WhatsApp's Send button: tap Send on the phone"
    val helperOff get() = if (pt) "Envio automático desligado no celular (Zap › Ajustes): toque Enviar lá"
        else "Automatic sending is off on the phone (Zap › Settings): tap Send there"
    val waitingUnlock get() = if (pt) "Desbloqueie o celular para enviar"
        else "Unlock the phone to send"
    val notInstalled get() = if (pt) "WhatsApp não está instalado" else "WhatsApp is not installed"
    val failed get() = if (pt) "Não consegui abrir o WhatsApp" else "Could not open WhatsApp"
    fun noContact(name: String) =
        if (pt) "Não achei \"$name\" nas conversas nem nos contatos"
        else "Couldn't find \"$name\" in chats or contacts"
    /**
     * The long message is split across lines only for readability. It is one expression that picks
     * the Portuguese or the English string.
     */
    val noNumber get() = if (pt)
        "O WhatsApp não mandou o número dessa pessoa (comum quando a conversa está aberta no celular). Responda pelo celular, ou salve-a na agenda e ligue \"Usar a agenda\" no Zap"
    else
        "WhatsApp didn't share this person's number (common when the chat is open on the phone). Answer on the phone, or save them in contacts and turn on \"Use the phone's contacts\" in Zap"
    val noSpeech get() = if (pt) "Não ouvi nada" else "Didn't hear anything"
    val speechUnavailable get() = if (pt) "Voz indisponível" else "Voice unavailable"
    val voiceHelp get() = if (pt) "Confira Speech e Voice nos ajustes do Nexus"
        else "Check Speech and Voice in Nexus settings"
    val tryAgain get() = if (pt) "Tentar de novo" else "Try again"

    /**
     * A blank body, whether empty or whitespace only, is replaced with the word for a photo. For
     * example, name "X" with body "  " gives "To X: a photo".
     */
    fun spoken(name: String, body: String) = if (pt) "Para $name: ${body.ifBlank { "uma foto" }}"
        else "To $name: ${body.ifBlank { "a photo" }}"
    val aiHint get() = if (pt) "✦ Novo: resumo com IA · ligue no celular"
        else "✦ New: AI summary · turn it on on the phone"
    val react get() = if (pt) "🙂 Reagir" else "🙂 React"
    fun reactTitle(name: String) = if (pt) "Reagir · $name" else "React · $name"
    /**
     * The Portuguese plural swaps the ending on the shared stem "mensage": 1 gives "mensagem" and
     * anything else gives "mensagens", including 0. For example, in English, messages=1 and
     * voice=2 give "✦ Summarizing 1 message and 2 voice notes…". With voice 0 or less only the
     * ellipsis is appended.
     */
    fun briefLoading(messages: Int, voice: Int): String {
        val head = if (pt) "✦ Resumindo $messages mensage${if (messages == 1) "m" else "ns"}"
            else "✦ Summarizing $messages message${if (messages == 1) "" else "s"}"
        val audio = if (voice > 0) {
            if (pt) " e $voice áudio${if (voice == 1) "" else "s"}…"
            else " and $voice voice note${if (voice == 1) "" else "s"}…"
        } else "…"
        return head + audio
    }

    /**
     * Built like `briefLoading`, but without the trailing ellipsis. The English voice part keeps
     * the word "voice" for every count, so 3 gives " · 3 voice". The Portuguese part adds "s" for
     * any count other than 1.
     */
    fun briefTitle(messages: Int, voice: Int): String {
        val head = if (pt) "✦ Resumo · $messages mensage${if (messages == 1) "m" else "ns"}"
            else "✦ Summary · $messages message${if (messages == 1) "" else "s"}"
        val audio = if (voice > 0) {
            if (pt) " · $voice áudio${if (voice == 1) "" else "s"}"
            else " · $voice voice"
        } else ""
        return head + audio
    }
    val briefFailedTitle get() = if (pt) "✦ Sem resumo agora" else "✦ No summary right now"

    /**
     * Both the noun and the verb change with the count. A count of 1 takes the singular, and every
     * other value, including 0, takes the plural. For example, 2 gives "2 voice notes were left
     * out".
     */
    fun voiceLeftOut(count: Int): String {
        return if (pt) "$count áudio${if (count == 1) " ficou" else "s ficaram"} fora do resumo"
        else "$count voice note${if (count == 1) " was" else "s were"} left out"
    }

    /**
     * Used as an expression with no `else` branch, so each `BriefError` constant must have a
     * branch here for this to compile.
     */
    fun briefError(error: BriefError) = when (error) {
        BriefError.NO_KEY -> if (pt) "Falta a chave de IA: coloque nos ajustes do Zap, no celular"
            else "No AI key yet: add one in Zap's settings on the phone"
        BriefError.BAD_KEY -> if (pt) "A IA recusou a chave: confira nos ajustes do Zap"
            else "The AI refused the key: check it in Zap's settings"
        BriefError.OFFLINE -> if (pt) "O celular está sem internet agora"
            else "The phone has no internet right now"
        BriefError.LIMIT -> if (pt) "A IA chegou ao limite de uso: tente daqui a pouco"
            else "The AI hit its usage limit: try again soon"
        BriefError.FAILED -> if (pt) "A IA não respondeu desta vez" else "The AI didn't answer this time"
    }
    /**
     * Not localized: the reply text is wrapped in curly quotes after a return arrow.
     */
    fun quickReply(text: String) = "↩ “$text”"
    val dictate get() = if (pt) "✎ Responder falando" else "✎ Reply by voice"

    /**
     * `done` takes precedence: once it is true, the check-mark wording replaces the calendar
     * prompt.
     */
    fun calendar(label: String, done: Boolean): String {
        if (done) {
            return if (pt) "✓ Na agenda: $label" else "✓ In the calendar: $label"
        }
        val call = if (pt) "Agenda" else "Calendar"
        return "📅 $call: $label"
    }

    /**
     * The minutes value is inserted as given, and "min" is used for every count, including 1.
     */
    fun remind(minutes: Int, done: Boolean): String {
        if (done) {
            return if (pt) "✓ Lembro você em $minutes min"
                else "✓ I'll remind you in $minutes min"
        }
        return if (pt) "⏰ Lembrar de responder em $minutes min"
            else "⏰ Remind me to reply in $minutes min"
    }

    val listenBrief get() = if (pt) "🔊 Ouvir o resumo" else "🔊 Hear the summary"
    /**
     * The count in parentheses appears only above 1, so 0 and 1 both give the bare label.
     */
    fun seeMessages(count: Int): String {
        val suffix = if (count > 1) " ($count)" else ""
        return if (pt) "☰ Ver as mensagens$suffix" else "☰ See the messages$suffix"
    }
    val actionFailed get() = if (pt) "Não deu certo: confira as permissões nos ajustes do Zap, no celular"
        else "That didn't work: check the permissions in Zap's settings on the phone"

    /**
     * The cases are checked in order: `done`, then a non-null `at` shown verbatim after the text,
     * then a fixed "in 1 h" fallback. A done task ignores `at`.
     */
    fun task(what: String, at: String?, done: Boolean): String {
        if (done) {
            return if (pt) "✓ Lembrete: $what" else "✓ Reminder: $what"
        }
        if (at != null) {
            val prefix = if (pt) "⏰ Lembrete" else "⏰ Reminder"
            return "$prefix: $what · $at"
        }
        return if (pt) "⏰ Lembrete: $what · em 1 h" else "⏰ Reminder: $what · in 1 h"
    }

    fun openMap(name: String) =
        if (pt) "📍 Abrir no Maps: $name" else "📍 Open in Maps: $name"

    fun savePlace(name: String, done: Boolean): String {
        if (done) {
            return if (pt) "✓ Endereço guardado: $name" else "✓ Address saved: $name"
        }
        return if (pt) "☆ Guardar endereço: $name" else "☆ Save address: $name"
    }

    val digestRow get() = if (pt) "✦ Resumo do dia" else "✦ The day's summary"
    val digestTitle get() = if (pt) "Resumo do dia" else "The day's summary"
    val digestLoading get() = if (pt) "✦ Lendo as conversas de hoje…"
        else "✦ Reading today's chats…"
    val digestEmpty get() = if (pt) "Nenhuma mensagem nova hoje" else "No new messages today"
    /**
     * Each language tests plurals in its own way, but both treat 1 as singular and everything else
     * as plural. For example, in English, chats=1 and messages=0 give "✦ 1 chat · 0 messages". In
     * Portuguese, chats=0 gives "0 conversas".
     */
    fun digestCount(chats: Int, messages: Int) =
        if (pt) "✦ $chats conversa${if (chats != 1) "s" else ""} · $messages mensage${if (messages == 1) "m" else "ns"}"
        else "✦ $chats chat${if (chats == 1) "" else "s"} · $messages message${if (messages != 1) "s" else ""}"

    fun taskNow(what: String) = if (pt) "Lembrete: $what" else "Reminder: $what"
    fun taskFrom(chat: String) = if (pt) "Da conversa com $chat" else "From your chat with $chat"
    fun mapFrom(chat: String) = if (pt)
        "Endereço da conversa com $chat · toque para abrir no Maps"
    else
        "Address from your chat with $chat · tap to open in Maps"
    /**
     * Lowercase, unlike the other labels here.
     */
    val today get() = if (pt) "hoje" else "today"
    val tomorrow get() = if (pt) "amanhã" else "tomorrow"

    fun remindNow(name: String) = if (pt) "Responder $name" else "Reply to $name"
    /**
     * Any non-null summary is returned as is, even an empty one. Only null falls back to the
     * default sentence.
     */
    fun remindWhy(summary: String?) = summary ?: if (pt) "Você pediu para lembrar"
        else "You asked to be reminded"

    /**
     * Null input gives null. Otherwise the text shows at most the last four characters, so
     * "123456" gives "•• 3456". A string shorter than four characters is shown whole.
     */
    fun numberHint(digits: String?) = digits?.let { "•• ${it.takeLast(4)}" }

    /**
     * The split is on single spaces only, so runs of spaces leave empty words. Those words pass
     * through unchanged, and the join restores the original spacing. Only the first character of
     * each word is uppercased, and the rest keeps its case. For example, "the  boss" gives "The
     * Boss".
     */
    private fun capitalized(value: String): String =
        value.split(' ').joinToString(" ") { word ->
            if (word.isEmpty()) word else word[0].uppercaseChar() + word.substring(1)
        }
}
