package io.dalnero.zap

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import com.syvonex.rokidbus.client.plugin.NexusCard
import com.syvonex.rokidbus.client.plugin.NexusCardLine
import com.syvonex.rokidbus.client.plugin.NexusImage
import com.syvonex.rokidbus.client.plugin.NexusPluginService
import com.syvonex.rokidbus.client.plugin.NexusReader
import com.syvonex.rokidbus.client.plugin.NexusReaderAnchor
import com.syvonex.rokidbus.client.plugin.NexusReaderSegment
import com.syvonex.rokidbus.client.plugin.NexusReaderSegmentKind
import com.syvonex.rokidbus.client.plugin.NexusRowTone
import com.syvonex.rokidbus.client.plugin.NexusSdkResult
import com.syvonex.rokidbus.client.plugin.NexusSkillInvocation
import com.syvonex.rokidbus.client.plugin.NexusSnapshotCallbacks
import com.syvonex.rokidbus.client.plugin.NexusSnapshotError
import com.syvonex.rokidbus.client.plugin.NexusSnapshotSession
import com.syvonex.rokidbus.client.plugin.NexusSpeechCallbacks
import com.syvonex.rokidbus.client.plugin.NexusSpeechError
import com.syvonex.rokidbus.client.plugin.NexusSpeechSession
import com.syvonex.rokidbus.client.plugin.NexusSpeechState
import com.syvonex.rokidbus.client.plugin.NexusSpeechStopReason
import com.syvonex.rokidbus.client.plugin.NexusSurfaceSession
import com.syvonex.rokidbus.client.plugin.NexusTtsCallbacks
import com.syvonex.rokidbus.client.plugin.NexusTtsDoneReason
import com.syvonex.rokidbus.client.plugin.NexusTtsSession
import com.syvonex.rokidbus.shared.plugin.NexusInputEvent
import com.syvonex.rokidbus.shared.plugin.PluginCapability
import io.dalnero.zap.core.BriefDone
import io.dalnero.zap.core.BriefState
import io.dalnero.zap.core.ComposeFlow
import io.dalnero.zap.core.DigestRules
import io.dalnero.zap.core.Effect
import io.dalnero.zap.core.Note
import io.dalnero.zap.core.RecentPeople
import io.dalnero.zap.core.Recipient
import io.dalnero.zap.core.Screen
import io.dalnero.zap.core.ScreenMaker
import io.dalnero.zap.core.Segment
import io.dalnero.zap.core.Step
import io.dalnero.zap.core.Tone
import io.dalnero.zap.core.ZapText
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Zap on the glasses. Every decision is in [ComposeFlow]; this class only
 * renders its screens, runs its effects, and owns the I/O.
 */
class ZapPluginService : NexusPluginService() {

  private val main = Handler(Looper.getMainLooper())
  private val text = ZapText()
  private var screens = ScreenMaker(text)

  private var flow: ComposeFlow? = null
  private var contacts: ZapContacts? = null
  private var speech: NexusSpeechSession? = null
  private var speechGeneration = 0
  private var speechDetail: String? = null
  private var pendingEffects: List<Effect> = emptyList()
  private var tts: NexusTtsSession? = null
  private var ttsCounter = 0
  private var ttsProblem = false
  private var unobserveInbox: (() -> Unit)? = null
  private val galleryChanged = object : ContentObserver(main) {
    override fun onChange(selfChange: Boolean) {
      // Changes outside the photo chooser are ignored and nothing is queued.
      if (flow == null || flow?.step !is Step.ChoosePhoto) return
      // One burst of shots is one requery once the writes settle.
      main.removeCallbacks(refreshGallery)
      main.postDelayed(refreshGallery, GALLERY_SETTLE_MS)
    }
  }

  private val refreshGallery = Runnable {
    val flow = flow ?: return@Runnable
    if (flow.step !is Step.ChoosePhoto) return@Runnable
    val before = flow.step
    flow.refreshPhotos(ZapGallery.recent(this))
    // Renders only when the step changed, so an unchanged gallery does not redraw.
    if (flow.step != before) render()
  }
  private var snapshot: NexusSnapshotSession? = null

  private var surface: NexusSurfaceSession? = null

  /** What is on the glasses, so a redraw knows between update and show. */
  private var shown = Shown.NOTHING
  private var lastSubtitle: String? = null
  private var lastFooter: String? = null

  override fun onNexusOpen() {
    ZapNotifier.inboxOpen = true
    ZapNotifier.release()
    contacts = ZapContacts(this).also {
      flow = ComposeFlow(
        directory = { it.directory() },
        recentPeople = {
          RecentPeople.build(ZapInbox.list(this), it.directory(), SHORTLIST)
        },
        gallery = { ZapGallery.recent(this) },
        briefs = { ZapAi.enabled(this) },
        today = { chats ->
          DigestRules.chatsFor(
            chats,
            System.currentTimeMillis(),
            ZoneId.systemDefault(),
          )
        },
        reactions = { ZapSettings(this).reactions(Locale.getDefault().language == "pt") },
      )
    }
    flow!!.open(ZapInbox.list(this))
    unobserveInbox = ZapInbox.observe {
      // Inbox changes before the surface exists, or after close, are not drawn.
      if (flow == null || surface == null) return@observe
      flow!!.refresh(ZapInbox.list(this))
      render()
    }
    contentResolver.registerContentObserver(
      MediaStore.Files.getContentUri("external"),
      true,
      galleryChanged,
    )
    // Rebuilt here so the reach calibration from settings applies; the instance made at
    // construction has none.
    screens = ScreenMaker(
      text = text,
      reachCalibration = ZapSettings(this).reachPx(),
    )
    ZapNotifier.inAppOffer = { photoKey ->
      // Handled on the main thread.
      main.post { offerPhotoHere(photoKey) }
    }
    // Ask the glasses, once, to sync new media always.
    preferInstantSync()
    surface = nexusSurfaceSession(SURFACE_ID)
    // Reset so the first render replaces whatever the surface held.
    shown = Shown.NOTHING
    render(show = true)
  }

  private fun offerPhotoHere(photoKey: String) {
    // Only while the glasses session is open.
    if (flow == null || surface == null) return
    // The two most recent one-to-one chats that have a WhatsApp number.
    val offerables = ZapInbox.list(this)
      .filter { !it.isGroup && it.waDigits != null }
      .sortedByDescending { it.lastTimeMs }
      .take(2)
      .map { it.recipient() }
    // A refused offer leaves the timestamp untouched and draws nothing.
    if (!flow!!.offerPhoto(photoKey, offerables)) return
    // Record when the offer was shown.
    getSharedPreferences("zap_photo_offer", MODE_PRIVATE).edit()
      .putLong("last_shown_ms", System.currentTimeMillis())
      .apply()
    render(show = true)
  }

  private val retryPhoto = Runnable {
    if (flow?.step.let { it is Step.Photo || it is Step.PhotoOffer || it is Step.ChoosePhoto }) render()
  }

  private fun render(show: Boolean = false) {
    val status = ScreenMaker.Status(
      ttsProblem = ttsProblem,
      notificationAccessGranted = ZapSendService.isNotificationAccessGranted(this),
      // True until the wearer has decided on AI.
      aiUndecided = !ZapAi.decided(this),
    )
    // Viewing a chat, or its brief, marks it read.
    when (val step = flow!!.step) {
      is Step.Thread -> ZapInbox.markRead(this, step.conversation.key)
      is Step.Read -> ZapInbox.markRead(this, step.conversation.key)
      is Step.Brief -> ZapInbox.markRead(this, step.conversation.key)
      else -> {}
    }
    when (val screen = screens.make(flow!!.step, flow!!.selected, status = status)) {
      is Screen.Card -> showCard(screen, show)
      is Screen.Reader -> showReader(screen, show)
      is Screen.Picture -> showPicture(screen)
    }
  }

  private enum class Shown { NOTHING, CARD, READER, PHOTO }

  /**
   * update() rewrites what is there; show() replaces the surface. Rewriting
   * a card whose subtitle or footer was dropped leaves the previous line on
   * the screen, so that case is always shown anew.
   */
  private fun showCard(screen: Screen.Card, show: Boolean) {
    val surface = surface ?: return
    val nexus = screen.toNexus()
    val fieldDropped = (lastSubtitle != null && screen.subtitle == null) ||
      (lastFooter != null && screen.footer == null)
    if (show || shown != Shown.CARD || fieldDropped) surface.showCard(nexus) else surface.updateCard(nexus)
    shown = Shown.CARD
    lastSubtitle = screen.subtitle
    lastFooter = screen.footer
  }

  private fun showReader(screen: Screen.Reader, show: Boolean) {
    val surface = surface ?: return
    val reader = NexusReader(
      title = screen.title,
      subtitle = screen.subtitle,
      footer = screen.footer,
      contentKey = screen.contentKey,
      segments = screen.segments.map { segment ->
        NexusReaderSegment(
          kind = when (segment.kind) {
            Segment.Kind.HEADER -> NexusReaderSegmentKind.HEADER
            Segment.Kind.PROSE -> NexusReaderSegmentKind.PROSE
            Segment.Kind.ASIDE -> NexusReaderSegmentKind.ASIDE
          },
          text = segment.text,
          emphasis = segment.emphasis,
        )
      },
      anchor = NexusReaderAnchor.TOP,
    )
    // Reopened at the top on every read; only the words under it change.
    val sent = if (show || shown != Shown.READER) surface.showReader(reader) else surface.updateReader(reader)
    // A refused reader is only logged; shown still becomes READER.
    if (sent != NexusSdkResult.SENT) Log.w(TAG, "reader refused: $sent")
    shown = Shown.READER
  }

  private fun showPicture(screen: Screen.Picture) {
    val surface = surface ?: return
    val photo = ZapPhotos.loadAny(this, screen.photoKey)
      // No bytes for this photo: show the fallback card instead.
      ?: run {
        surface.showCard(screen.missing.toNexus())
        // Recorded as a card, so the next real photo goes through showImage rather than an update.
        shown = Shown.CARD
        return
      }
    val image = NexusImage(
      imageId = "zap-${screen.photoKey}",
      mimeType = "image/jpeg",
      widthPx = photo.width,
      heightPx = photo.height,
      title = screen.title.take(120),
      subtitle = screen.caption?.take(240),
      controls = screen.footer,
      lockControls = true,
    )
    // Once it is on screen, a Previous/Next rewrites it with update().
    val sent = if (shown == Shown.PHOTO) surface.updateImage(image, photo.bytes) else surface.showImage(image, photo.bytes)
    // A refused image was never shown, so its retry shows it rather than updating it.
    if (sent != NexusSdkResult.IMAGE_RATE_LIMITED) shown = Shown.PHOTO
    // Rate-limited: try again shortly.
    if (sent == NexusSdkResult.IMAGE_RATE_LIMITED) {
      // Removed first, so a run of refusals leaves only one retry pending.
      main.removeCallbacks(retryPhoto)
      main.postDelayed(retryPhoto, PHOTO_RETRY_MS)
    }
  }

  private fun Screen.Card.toNexus(): NexusCard = NexusCard(
    title = title,
    body = emptyList(),
    footer = footer,
    cacheKey = "zap-card-${if (subtitle != null) "s" else ""}${if (footer != null) "f" else ""}",
    lines = rows.map {
      NexusCardLine(
        text = it.text,
        badge = it.badge,
        trail = it.trail,
        sub = it.sub,
        tone = it.tone.toNexus(),
        selected = it.selected,
      )
    },
    canHandleBack = handlesBack,
    smallLine = subtitle,
  )

  private fun Tone.toNexus(): NexusRowTone = when (this) {
    Tone.NORMAL -> NexusRowTone.NORMAL
    Tone.BODY -> NexusRowTone.BODY
    Tone.DIM -> NexusRowTone.DIM
    Tone.ALERT -> NexusRowTone.ALERT
  }

  /**
   * Effects run in list order, then one render covers them all. Results of async work come back
   * later through main.post and render on their own.
   */
  private fun run(effects: List<Effect>) {
    for (effect in effects) {
      when (effect) {
        Effect.StartListening -> startListening()
        Effect.StopListening -> stopListening()
        is Effect.SpeakDraft -> speak(text.spoken(effect.recipient.name, effect.body))
        is Effect.SpeakMessage -> speak(
          text.heard(screens.senderLabel(effect.message), effect.message.text),
        )
        is Effect.SpeakText -> speak(effect.text)
        is Effect.Summarize -> {
          ZapAi.summarize(this, effect.conversation, effect.messages) { state ->
            main.post {
              val flow = flow ?: return@post
              // Skipped once the session has closed.
              if (surface != null) {
                flow.onBrief(effect.conversation.key, state)
                render()
              }
            }
          }
        }
        is Effect.AddToCalendar -> {
          val outcome = ZapCalendar.add(this, effect.event, effect.chatTitle)
          flow!!.onBriefAction(BriefDone.CALENDAR, outcome)
        }
        is Effect.RemindToReply -> {
          // The reminder carries the brief's summary when one is ready.
          val state = (flow!!.step as? Step.Brief)?.state as? BriefState.Ready
          val outcome = ZapReminders.schedule(
            context = this,
            conversation = effect.conversation,
            inMinutes = effect.minutes,
            summary = state?.brief?.summary,
          )
          flow!!.onBriefAction(BriefDone.REMIND, outcome)
        }
        is Effect.ScheduleTask -> {
          val outcome = ZapReminders.scheduleTask(
            context = this,
            task = effect.task,
            conversation = effect.conversation,
            inMinutes = effect.laterMinutes,
          )
          flow!!.onBriefAction(BriefDone.TASK, outcome)
        }
        // Only a failure to open is reported back to the flow.
        is Effect.OpenMap -> {
          if (!ZapPlaces.open(this, effect.place, effect.chatTitle)) {
            flow!!.onPlaceSaved("", false)
          }
        }
        is Effect.SavePlace -> {
          val saved = ZapPlaces.save(this, effect.place, effect.chatTitle)
          flow!!.onPlaceSaved(effect.place.address, saved)
        }
        is Effect.SummarizeDay -> {
          ZapAi.digest(this, effect.chats) { state ->
            main.post {
              val flow = flow ?: return@post
              if (surface != null) {
                flow.onDigest(state)
                render()
              }
            }
          }
        }
        Effect.StopSpeaking -> stopSpeaking()
        is Effect.Send -> send(effect.recipient, effect.body, effect.photo)
        Effect.PullGlassesMedia -> pullGlassesMedia()
        Effect.TakeSnapshot -> takeSnapshot()
        is Effect.PlayAudio -> playAudio(effect)
        Effect.StopAudio -> ZapVoiceNotes.stop()
        // Close ends the loop: later effects in the same list are not run, and there is no final
        // render.
        Effect.Close -> {
          // Nothing is rendered after closing.
          surface?.hide()
          return
        }
      }
    }
    render()
  }

  /**
   * A voice note is looked up off the main thread, and access is checked
   * only once the wearer asks. A failure lands as a note on the card.
   */
  private fun playAudio(effect: Effect.PlayAudio) {
    // Speech is stopped first so it does not talk over the voice note.
    stopSpeaking()
    if (!ZapVoiceNotes.hasAccess(this)) {
      audioFailed(Note.NO_AUDIO_ACCESS)
      return
    }
    // Into headphones, never the speaker.
    if (!ZapVoiceNotes.privateOutput(this)) {
      audioFailed(Note.NO_HEADPHONES)
      return
    }
    Thread {
      val uri = ZapVoiceNotes.find(this, effect.message)
      main.post {
        val flow = flow ?: return@post
        // Only if the flow is still on this message's audio.
        if ((flow.step as? Step.Audio)?.message != effect.message) return@post
        if (uri == null) {
          audioFailed(Note.AUDIO_NOT_FOUND)
          return@post
        }
        ZapVoiceNotes.play(
          context = this,
          uri = uri,
          onStarted = {
            main.post {
              this@ZapPluginService.flow!!.onAudioStarted()
              render()
            }
          },
          onDone = {
            main.post {
              this@ZapPluginService.flow!!.onAudioDone()
              render()
            }
          },
          onError = {
            main.post { audioFailed(Note.AUDIO_PLAY_FAILED) }
          },
        )
      }
    }.start()
  }

  private fun audioFailed(note: Note) {
    val flow = flow ?: return
    flow.onAudioFailed(note)
    render()
  }

  /**
   * Asks the glasses to sync media always. Skipped unless new-photo offers
   * are on and the glasses support media sync.
   */
  private fun preferInstantSync() {
    val client = nexusClient ?: return
    if (!ZapSettings(this).offerNewPhotos()) return
    if (!client.hasCapability(PluginCapability.MEDIA_SYNC)) return
    val prefs = getSharedPreferences("zap_photo_offer", MODE_PRIVATE)
    // The flag lives in shared preferences, so once a send succeeds it holds across sessions.
    if (prefs.getBoolean(KEY_SYNC_ALWAYS_SET, false)) return
    val sent = client.send(
      MEDIA_SYNC_SETTINGS,
      UUID.randomUUID().toString(),
      JSONObject()
        .put("version", MEDIA_SYNC_VERSION)
        .put("syncMode", "always"),
    )
    Log.i(TAG, "photo sync set to always sent=$sent")
    // Marked only on an actual send, so a failed one is tried again.
    if (sent) prefs.edit().putBoolean(KEY_SYNC_ALWAYS_SET, true).apply()
  }

  private fun pullGlassesMedia() {
    val client = nexusClient ?: return
    // Skip quietly when the glasses don't support media sync.
    if (!client.hasCapability(PluginCapability.MEDIA_SYNC)) return
    val sent = client.send(
      MEDIA_SYNC_NOW,
      UUID.randomUUID().toString(),
      JSONObject().put("version", MEDIA_SYNC_VERSION),
    )
    Log.i(TAG, "glasses media pull sent=$sent")
  }

  private fun takeSnapshot() {
    // Only one capture is kept at a time. The cancelled session's CANCELLED error is ignored
    // below.
    snapshot?.cancel()
    // Creating the session can throw; that lands on the failed-snapshot path.
    snapshot = runCatching {
        nexusSnapshotSession(object : NexusSnapshotCallbacks {
          override fun onSnapshotCaptured(jpeg: ByteArray) {
            // Saved here, then handed to the flow on the main thread.
            val uri = ZapGallery.saveSnapshot(this@ZapPluginService, jpeg)
            main.post {
              val flow = flow ?: return@post
              if (uri != null) flow.onSnapshot(uri) else flow.onSnapshotFailed()
              render()
            }
          }
          override fun onSnapshotError(error: NexusSnapshotError) {
            // A cancelled session is one already torn down; there is no card
            // to explain to.
            Log.w(TAG, "snapshot failed: $error")
            main.post {
              val flow = flow ?: return@post
              if (error != NexusSnapshotError.CANCELLED) {
                flow.onSnapshotFailed()
                render()
              }
            }
          }
        })
      }
      .onFailure { Log.w(TAG, "no snapshot session", it) }
      .getOrNull()
    val sent = snapshot?.capture()
    Log.i(TAG, "snapshot capture=$sent")
    // sent is null when the session could not be created. The failure is posted, so it lands after
    // the render that run() does for this batch.
    if (sent != NexusSdkResult.SENT) {
      main.post {
        flow!!.onSnapshotFailed()
        render()
      }
    }
  }

  // ── voice ──────────────────────────────────────────────────────────────

  private fun startListening(retriedBusy: Boolean = false) {
    stopListening()
    stopSpeaking()
    speechDetail = null
    var received = false
    // Each listening session gets its own number, and its callbacks carry it. onMain drops any
    // callback whose number is no longer current. stopListening just above has already moved the
    // number on, so late callbacks from the previous session are dropped too.
    val generation = ++speechGeneration
    speech = nexusSpeechSession(object : NexusSpeechCallbacks {
      override fun onSpeechPartial(text: String) = onMain(generation) {
        flow!!.onSpeechPartial(text)
        render()
      }

      override fun onSpeechFinal(text: String) = onMain(generation) {
        // Remember a transcript arrived, so the stop after it isn't read as
        // silence. Its effects wait for that stop.
        received = true
        pendingEffects = flow!!.onSpeechFinal(text)
        render()
      }

      override fun onSpeechStopped(reason: NexusSpeechStopReason, error: NexusSpeechError?) {
        onMain(generation) {
          speech = null
          // Only the parts that are present are joined. A stop with no error gives just the reason
          // name.
          speechDetail = listOfNotNull(reason.name, error?.kind, error?.provider, error?.detail).joinToString(" · ")
          Log.i(TAG, "speech stopped: $speechDetail final=$received")
          // Effects from the final transcript run once the session stopped.
          val owed = pendingEffects
          pendingEffects = emptyList()
          if (owed.isNotEmpty()) {
            run(owed)
          } else if (received && reason == NexusSpeechStopReason.COMPLETED) {
            // The transcript already produced its screen.
            render()
          } else if (reason != NexusSpeechStopReason.CANCELLED) {
            // Busy the first time: try once more after a short pause.
            if (reason == NexusSpeechStopReason.DENIED_BUSY && !retriedBusy) {
              // The retry is skipped if listening was started or stopped during the pause, since
              // either one moves speechGeneration on.
              main.postDelayed({ if (generation == speechGeneration) startListening(retriedBusy = true) }, BUSY_RETRY_MS)
            } else {
              run(flow!!.onSpeechFailed(noteFor(reason, error, received)))
            }
          }
        }
      }

      override fun onSpeechStarted(realtime: Boolean) {}

      override fun onSpeechState(state: NexusSpeechState) {}
    }) ?: run {
      speechDetail = "no session"
      run(flow!!.onSpeechFailed(Note.SPEECH_UNAVAILABLE))
      return
    }
    val result = speech!!.start()
    // A session that exists but refused to start is dropped, so stopListening has nothing to stop.
    if (result != NexusSdkResult.SENT) {
      speech = null
      speechDetail = "start: ${result.name}"
      Log.w(TAG, "speech start refused: $result")
      run(flow!!.onSpeechFailed(Note.SPEECH_UNAVAILABLE))
    }
  }

  /**
   * The note for listening that ended without a usable transcript: silence
   * and no-match errors read as no speech, anything else as unavailable.
   */
  private fun noteFor(
    reason: NexusSpeechStopReason,
    error: NexusSpeechError?,
    received: Boolean,
  ): Note {
    // A null error gives an empty code, so only the reason decides. Matching is by substring on
    // the upper-cased kind, so a kind of "speech_timeout" reads as no speech.
    val code = (error?.kind ?: "").uppercase()
    // A session that completed without a transcript is treated the same as silence.
    val selfEnded = reason == NexusSpeechStopReason.NO_SPEECH ||
      (reason == NexusSpeechStopReason.COMPLETED && !received)
    return if (selfEnded || "NO_SPEECH" in code || "NO_MATCH" in code || "TIMEOUT" in code) {
      Note.NO_SPEECH
    } else {
      Note.SPEECH_UNAVAILABLE
    }
  }

  private fun stopListening() {
    // A session that is going away does not get to say so afterwards.
    pendingEffects = emptyList()
    // Moving the number on is what silences the old session: anything it posts after this point
    // fails the check in onMain.
    speechGeneration++
    speech?.stop()
    speech = null
  }

  private fun onMain(generation: Int, block: () -> Unit) {
    main.post {
      // Runs only for the current session, and only while a flow exists.
      if (generation == speechGeneration && flow != null) block()
    }
  }

  private fun speak(sentence: String) {
    // Created on first use and reused after that.
    val session = tts ?: nexusTtsSession(ttsCallbacks)?.also { tts = it }
    // Ids run "zap-1", "zap-2", and so on for the life of this service.
    val result = session?.speak(sentence, "zap-${++ttsCounter}")
    // Set on every call, so a successful send clears an earlier problem. A session that could not
    // be made gives a null result and counts as a problem.
    ttsProblem = result != NexusSdkResult.SENT
  }

  private val ttsCallbacks = object : NexusTtsCallbacks {
    override fun onTtsStarted(utteranceId: String) {}

    override fun onTtsDone(utteranceId: String, reason: NexusTtsDoneReason) {
      // Unavailable TTS is reported on the card.
      if (reason == NexusTtsDoneReason.UNAVAILABLE) main.post {
        ttsProblem = true
        if (flow != null) render()
      }
    }
  }

  private fun stopSpeaking() {
    tts?.stop()
  }

  private fun send(recipient: Recipient, body: String, photo: String?) {
    // Recency is learned from what actually leaves — a staged read or a
    // cancelled card must not reorder the list the wearer picks from.
    recipient.contactId?.let { ZapRecents(this).touch(it) }
    // A recipient with both a contact id and digits has both ids touched.
    recipient.digits?.let { ZapRecents(this).touch(ZapPeople.idFor(it)) }
    ZapSender.deliver(this, recipient, body, photo) { outcome ->
      val flow = flow ?: return@deliver
      flow.onSendOutcome(outcome)
      render()
    }
  }

  override fun onNexusSkillInvoked(invocation: NexusSkillInvocation) {
    ZapSkillsHost.answer(this, invocation)
  }

  override fun onNexusClose() {
    ZapVoiceNotes.stop()
    snapshot?.cancel()
    snapshot = null
    // A throw while unregistering is swallowed, so the rest of the teardown still runs.
    runCatching { contentResolver.unregisterContentObserver(galleryChanged) }
    main.removeCallbacks(refreshGallery)
    ZapNotifier.inboxOpen = false
    ZapNotifier.inAppOffer = null
    unobserveInbox?.invoke()
    unobserveInbox = null
    stopListening()
    tts?.close()
    tts = null
    // flow is kept. Clearing surface is what makes the async callbacks skip rendering.
    surface = null
  }

  override fun onNexusInput(event: NexusInputEvent) {
    // Only key-down counts, so one press acts once.
    if (event.action != KeyEvent.ACTION_DOWN || flow == null) return
    val effects = when (event.keyCode) {
      KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> flow!!.move(-1)
      KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> flow!!.move(1)
      KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> flow!!.tap()
      KeyEvent.KEYCODE_BACK -> flow!!.back()
      else -> return
    }
    run(effects)
  }

  private companion object {
    const val TAG = "Zap"
    const val SURFACE_ID = "zap"
    const val BUSY_RETRY_MS = 700L
    const val PHOTO_RETRY_MS = 450L
    const val SHORTLIST = 8

    // Lets a burst of gallery writes settle before re-reading.
    const val GALLERY_SETTLE_MS = 600L

    const val MEDIA_SYNC_NOW = "/mediasync/now"
    const val MEDIA_SYNC_SETTINGS = "/mediasync/settings"
    const val MEDIA_SYNC_VERSION = 2

    // Set once the sync-always request was sent.
    const val KEY_SYNC_ALWAYS_SET = "sync_always_set"
  }
}
