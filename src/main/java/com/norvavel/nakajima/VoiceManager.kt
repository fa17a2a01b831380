/*
 * Runs a loop of hearing and speaking. startListening briefly silences music and starts the
 * recognizer. onResults takes the first hypothesis and speaks it. onStart shows the text in a
 * bubble, and onDone hides the bubble and listens again. Recognizer no-match or timeout errors
 * restart listening, and a busy recognizer is replaced. Text-to-speech audio and recognizer
 * buffers are drawn in the wave view, and RMS levels go to onProgress.
 */
package com.norvavel.nakajima

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.norvavel.nakajima.util.ChromaKeyPrefs
import com.norvavel.nakajima.util.Logger
import com.daasuu.bl.BubbleLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.pow

/**
 * Listens for speech with [SpeechRecognizer] and speaks the recognized
 * text back with [TextToSpeech], restarting recognition when speaking is done.
 */
class VoiceManager(
    private val activity: Activity,
    private val onProgress: RmsProgressListener) : UtteranceProgressListener(), RecognitionListener {
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * A var because onError swaps in a new recognizer after ERROR_RECOGNIZER_BUSY.
     */
    private var recognizer = SpeechRecognizer.createSpeechRecognizer(activity.applicationContext)

    /**
     * Written in onResults and read later by speakRecognized and by onStart on the UI thread.
     */
    private var recognizedText = ""

    private val progressBar: ProgressBar = activity.findViewById(R.id.progress)
    private val statusText: TextView = activity.findViewById(R.id.katsuo)
    private val bubble: BubbleLayout = activity.findViewById(R.id.bubble)
    private val wordView: TextView = activity.findViewById(R.id.word)

    /**
     * Initializers run in declaration order, so this check throws before the TextToSpeech below is
     * created.
     */
    init {
        recognizer.setRecognitionListener(this)
        if (SpeechRecognizer.isRecognitionAvailable(activity).not()) {
            error("Could not start SpeechRecognizer.")
        }
    }

    /**
     * The init status arrives at InitCallback, which throws unless it is SUCCESS.
     */
    private val tts = TextToSpeech(activity.applicationContext, InitCallback).apply {
        setOnUtteranceProgressListener(this@VoiceManager)
    }

    /**
     * Used only for log text; NO_MATCH and SPEECH_TIMEOUT share one label, and codes not listed
     * log as null.
     */
    private val errorNames = mapOf(
            SpeechRecognizer.ERROR_AUDIO to "ERROR_AUDIO",
            SpeechRecognizer.ERROR_CLIENT to "ERROR CLIENT",
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS to "ERROR PERMISSION",
            SpeechRecognizer.ERROR_NETWORK to "ERROR NETWORK",
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT to "ERROR NETWORK TIMEOUT",
            SpeechRecognizer.ERROR_SERVER to "ERROR SERVER",
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY to "ERROR BUSY",
            SpeechRecognizer.ERROR_NO_MATCH to "ERROR SPEECH TIMEOUT",
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT to "ERROR SPEECH TIMEOUT"
    )

    /**
     * stopListening comes first so the progress bar is hidden too.
     */
    private fun destroyRecognizer() {
        stopListening()
        recognizer.cancel()
        recognizer.destroy()
    }

    /**
     * Sets music volume to 0, blocks the calling thread for 300 ms, then restores the volume
     * stored in ChromaKeyPrefs after delayMs more. This is the saved value, not the level that was
     * playing before. With mute(250), music is silent for about 550 ms.
     */
    private fun mute(delayMs: Long) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val volume = ChromaKeyPrefs.savedVolume(activity)
        Thread.sleep(300)
        GlobalScope.launch(Dispatchers.Main) {
            delay(delayMs)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        }
    }

    private fun setBubbleVisible(visible: Boolean) {
        bubble.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    private fun setProgressVisible(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    private fun speakRecognized() {
        Logger.debug("say '$recognizedText' ")
        // The stored value is an exponent of 2: 0 gives 1.0 (normal), 1 gives 2.0 and -1 gives
        // 0.5.
        tts.setPitch(2.0.pow(ChromaKeyPrefs.pitch(activity).toDouble()).toFloat())
        tts.setSpeechRate(2.0.pow(ChromaKeyPrefs.speechRate(activity).toDouble()).toFloat())
        mute(250)
        // QUEUE_FLUSH drops anything still queued, so only the newest recognition is spoken.
        tts.speak(recognizedText, TextToSpeech.QUEUE_FLUSH, Bundle(), "")
    }

    /**
     * true tints both drawables blue, which onStart uses while speech plays; false restores their
     * own colors.
     */
    private fun setProgressTint(tint: Boolean) {
        when (tint) {
            true -> {
                progressBar.indeterminateDrawable.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN)
                progressBar.progressDrawable.setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN)
            }
            false -> {
                progressBar.indeterminateDrawable.clearColorFilter()
                progressBar.progressDrawable.clearColorFilter()
            }
        }
    }

    private fun startListening() {
        Logger.debug("### start recognizer")
        // Partial results are requested but only logged in onPartialResults.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString())
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.packageName)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        mute(100)
        recognizer.startListening(intent)
        setProgressVisible(true)
    }

    private fun stopListening() {
        recognizer.stopListening()
        setProgressVisible(false)
    }

    /**
     * The listener is removed before shutdown so a late onDone cannot restart listening on the
     * recognizer destroyed next.
     */
    fun release() {
        tts.setOnUtteranceProgressListener(null)
        tts.shutdown()
        destroyRecognizer()
    }

    /**
     * Synthesized audio chunks are posted to the UI thread before they touch the view.
     */
    override fun onAudioAvailable(utteranceId: String?, audio: ByteArray) {
        super.onAudioAvailable(utteranceId, audio)
        activity.runOnUiThread {
            activity.findViewById<WaveFormView>(R.id.wave).setWaveData(audio)
        }
    }

    /**
     * recognizer listener
     */
    override fun onBeginningOfSpeech() {}

    override fun onBufferReceived(buffer: ByteArray) {
        activity.runOnUiThread {
            activity.findViewById<WaveFormView>(R.id.wave).setWaveData(buffer)
            Logger.debug("onBufferReceived $buffer")
        }
    }

    /**
     * Posted to the UI thread because startListening and the view updates must run there.
     */
    override fun onDone(utteranceId: String?) {
        activity.runOnUiThread {
            setProgressTint(false)
            setBubbleVisible(false)
            statusText.setText(R.string.katsuo_close)
            startListening()
        }
    }

    override fun onEndOfSpeech() {}

    /**
     * Codes other than those handled here are only logged, and listening then stays stopped until
     * beginListening is called.
     */
    override fun onError(error: Int) {
        Logger.debug("onError() ${errorNames[error]}")
        when (error) {
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> startListening()
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                // Replacing the recognizer needs the listener set again before listening restarts.
                destroyRecognizer()
                // A destroyed recognizer takes no more requests, so listening goes on in a new one.
                recognizer = SpeechRecognizer.createSpeechRecognizer(activity.applicationContext)
                recognizer.setRecognitionListener(this)
                startListening()
            }
        }
    }

    /**
     * A failed utterance is treated like a finished one, so listening still resumes.
     */
    override fun onError(utteranceId: String?) = onDone(utteranceId)

    override fun onError(utteranceId: String?, errorCode: Int) {
        // The base implementation forwards to the one-argument onError, which leads on to onDone.
        super.onError(utteranceId, errorCode)
        Logger.debug("@onError $utteranceId, $errorCode")
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}

    override fun onPartialResults(partialResults: Bundle) {
        Logger.debug("onPartialResults()")
        // Throws if the bundle has no result list or the list is empty.
        partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)!!.also {
            if (it[0].isNotEmpty()) Logger.debug("PR ${it.size} ${it[0]}")
        }
    }

    override fun onReadyForSpeech(params: Bundle?) {
        Logger.debug("onReadyForSpeech()")
    }

    /**
     * Only the first, best hypothesis is spoken. An empty one is skipped, and nothing here
     * restarts listening in that case.
     */
    override fun onResults(results: Bundle) {
        Logger.debug("onResults()")
        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).let {
            Logger.debug("R $it")
            if (it!![0].isNotEmpty()) {
                recognizedText = it[0]
                speakRecognized()
            }
        }
    }

    override fun onRmsChanged(rmsdB: Float) {
        // Scaled by 10 and truncated, so 4.56 dB becomes 45; negative levels stay negative.
        onProgress.onRms((rmsdB * 10).toInt())
    }

    /**
     * Shows the recognized text in the bubble while it is being spoken.
     */
    override fun onStart(utteranceId: String?) {
        activity.runOnUiThread {
            setProgressTint(true)
            setBubbleVisible(true)
            statusText.setText(R.string.katsuo_open)
            wordView.text = recognizedText
        }
    }

    /**
     * A single shared callback that throws from the init callback when TextToSpeech setup fails.
     */
    object InitCallback : TextToSpeech.OnInitListener {
        override fun onInit(status: Int) {
            if (status != TextToSpeech.SUCCESS) {
                error("Could not initialize TextToSpeech.")
            }
        }
    }

    /**
     * The constructor does not start recognition, so the caller must call this to begin the loop.
     */
    fun beginListening() = startListening()

}
