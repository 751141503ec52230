/*
 * Records 16 kHz mono 16-bit microphone audio into a WAV file in the app cache for at most 60
 * seconds, and streams level meter events to Flutter while it records. Method calls arrive on the
 * main thread. The capture loop runs on a single-thread executor, and every reply, event and final
 * state change is posted back through the main-thread handler. The volatile flags `recording`,
 * `cancelled` and `interrupted` are how the main thread stops the worker. The expected order is
 * permission, then start with a session id, then stop or cancel with that same id; the WAV header
 * is written only once capture ends.
 */
package app.voicerecorder

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class VoiceRecorderPlugin :
    FlutterPlugin,
    ActivityAware,
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    PluginRegistry.RequestPermissionsResultListener {
    private lateinit var appContext: Context
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    private var eventSink: EventChannel.EventSink? = null
    private var pendingPermissionResult: MethodChannel.Result? = null
    /**
     * Set on the main thread by start and cleared by stopAudioRecord; the read loop exits as soon
     * as it sees false.
     */
    @Volatile private var recording = false
    /**
     * Makes the worker's final post delete the file and answer pending stops with null instead of
     * a path.
     */
    @Volatile private var cancelled = false
    /**
     * Volatile because the main thread calls stop() on the worker's recorder, which unblocks a
     * pending read.
     */
    @Volatile private var audioRecord: AudioRecord? = null

    /**
     * A non-null file with a null lastResult means a recording is in flight, and start answers
     * BUSY.
     */
    private var outputFile: File? = null
    /**
     * Path and duration of the last finished recording, returned to every later stop call for the
     * same session.
     */
    private var lastResult: Map<String, Any?>? = null
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Set on focus loss; it turns a loop exit that would otherwise be normal into an "Audio
     * interrupted" failure.
     */
    @Volatile private var interrupted = false

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Stop and cancel calls carrying another id are ignored; a start without an id stores an empty
     * string.
     */
    private var sessionId: String = ""
    /**
     * Stop replies queued until the worker finishes; touched only on the main thread.
     */
    private val pendingStopResults = mutableListOf<MethodChannel.Result>()

    /**
     * Negative focus-change codes are the loss variants, including transient and duckable losses,
     * and each one ends the capture.
     */
    private val focusListener =
        AudioManager.OnAudioFocusChangeListener { change ->
            if (change < 0) {
                interrupted = true
                stopAudioRecord()
            }
        }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "top.ralriria/voice_recorder")
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, "top.ralriria/voice_recorder/events")
        eventChannel.setStreamHandler(this)
    }

    /**
     * Any recording in progress is cancelled and its file deleted; shutdown still lets an already
     * queued task run to its end.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        cancelled = true
        stopAudioRecord()
        eventSink = null
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        outputFile?.delete()
        executor.shutdown()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        activity = binding.activity
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * A configuration change is treated as a full detach, so an active recording is cancelled when
     * the activity goes away.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * A permission request still open is answered false so the Dart caller does not wait forever.
     */
    override fun onDetachedFromActivity() {
        cancelled = true
        stopAudioRecord()
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
        activity = null
        pendingPermissionResult?.success(false)
        pendingPermissionResult = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "permission" -> {
                if (appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    result.success(true)
                    return
                }
                val currentActivity = activity
                if (currentActivity == null || pendingPermissionResult != null) {
                    result.success(false)
                    return
                }
                pendingPermissionResult = result
                currentActivity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 7129)
            }
            "openSettings" -> {
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${appContext.packageName}"),
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                appContext.startActivity(intent)
                result.success(null)
            }
            "start" -> startRecording(call.argument<String>("sessionId").orEmpty(), result)
            "stop" -> {
                // Stale ids get null, a finished session gets its cached map, and an idle recorder
                // gets null. Otherwise the reply is queued and answered by the worker's final
                // post.
                if (call.argument<String>("sessionId") != sessionId) {
                    result.success(null)
                    return
                }
                lastResult?.let {
                    result.success(it)
                    return
                }
                if (!recording && outputFile == null) {
                    result.success(null)
                    return
                }
                pendingStopResults.add(result)
                stopAudioRecord()
            }
            "cancel" -> {
                // For a running session the flag makes the worker delete the file; for a finished
                // one the file is deleted here.
                if (call.argument<String>("sessionId") == sessionId) {
                    cancelled = true
                    stopAudioRecord()
                    if (lastResult != null) {
                        outputFile?.delete()
                        outputFile = null
                        lastResult = null
                    }
                }
                result.success(null)
            }
            "cleanup" -> {
                // Removes leftover recordings that share this prefix but leaves the current output
                // file alone.
                appContext.cacheDir.listFiles()
                    ?.filter { it.name.startsWith("ralriria-quick-voice-") && it != outputFile }
                    ?.forEach { it.delete() }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Other request codes return false so other listeners can handle them; empty grantResults
        // count as denied.
        if (requestCode != 7129) return false
        pendingPermissionResult?.success(
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED,
        )
        pendingPermissionResult = null
        return true
    }

    private fun startRecording(sessionId: String, result: MethodChannel.Result) {
        // A finished recording does not block; its file is deleted and replaced by the new
        // session.
        if (outputFile != null && lastResult == null) {
            result.error("BUSY", "Recorder busy", null)
            return
        }
        outputFile?.delete()
        lastResult = null
        this.sessionId = sessionId
        cancelled = false
        interrupted = false
        val file = File(appContext.cacheDir, "ralriria-quick-voice-${UUID.randomUUID()}.wav")
        outputFile = file
        recording = true

        // The start result is answered only from this task: success once capture begins, or
        // RECORD_FAILED if setup fails.
        executor.execute {
            var failure: Throwable? = null
            var started = false
            var written = 0
            // Captures this session's id, so a timer left over from an earlier session cannot stop
            // a later one.
            val stopTimeout = Runnable { stopIfSessionMatches(sessionId) }
            try {
                if (!requestAudioFocus()) {
                    throw IllegalStateException("Microphone audio focus unavailable")
                }
                val sampleRate = 16_000
                val minBuffer = AudioRecord.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                // A negative value is an error code for unsupported parameters; check throws and
                // the failure path handles it.
                check(minBuffer > 0)
                val recorder = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minBuffer, 4096),
                )
                audioRecord = recorder
                // audioRecord is assigned before this check, so the finally block still releases a
                // recorder that failed to initialize.
                check(recorder.state == AudioRecord.STATE_INITIALIZED)

                RandomAccessFile(file, "rw").use { output ->
                    output.setLength(0)
                    // Room for the WAV header, written once the data size is known.
                    output.write(ByteArray(44))
                    // 16,000 × 60 = 960,000 samples, which is 1,920,000 bytes of audio data.
                    val maxSamples = sampleRate * 60
                    // A stop or cancel that arrives before capture starts throws here, so start is
                    // answered with RECORD_FAILED.
                    if (!recording || cancelled) {
                        throw IllegalStateException("Recording cancelled")
                    }
                    recorder.startRecording()
                    started = true
                    // This 60-second timer backs up the sample cap on the loop.
                    mainHandler.postDelayed(stopTimeout, 60_000)
                    mainHandler.post { result.success(null) }
                    // 1,280 samples is 80 ms of audio per read at 16 kHz.
                    val buffer = ShortArray(1_280)
                    while (recording && written < maxSamples) {
                        // The last read is trimmed to the space left; with written at 959,000, at
                        // most 1,000 samples are read.
                        val count = recorder.read(
                            buffer,
                            0,
                            minOf(buffer.size, maxSamples - written),
                        )
                        // Once stopAudioRecord stops the recorder, a read that returns nothing
                        // counts as a normal end; the same result while still recording is a
                        // failure.
                        if (count <= 0 && !recording) break
                        if (count <= 0) throw IllegalStateException("Audio read failed")
                        // WAV stores PCM samples little-endian.
                        val data = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
                        var sum = 0.0
                        for (index in 0 until count) {
                            data.putShort(buffer[index])
                            sum += buffer[index].toDouble() * buffer[index]
                        }
                        output.write(data.array())
                        written += count
                        // Elapsed seconds come from the sample count, so 8,000 samples gives 0.5.
                        val elapsed = written / sampleRate.toDouble()
                        // RMS is normalised by 32,768. A steady amplitude of 3,277 gives rms ≈ 0.1
                        // and level ≈ 0.1^0.625 ≈ 0.237, and the level never drops below 0.06.
                        val rms = sqrt(sum / count) / 32_768.0
                        val level = max(0.06, rms.pow(0.625))
                        mainHandler.post {
                            eventSink?.success(
                                mapOf(
                                    "sessionId" to sessionId,
                                    "elapsed" to elapsed,
                                    "level" to level,
                                    "event" to "meter",
                                ),
                            )
                        }
                    }
                    // For 10 seconds, dataSize is 320,000 and the RIFF size field is 320,036.
                    val dataSize = written * 2
                    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                    header.put("RIFF".toByteArray()).putInt(36 + dataSize)
                    // fmt chunk: size 16, PCM format 1, one channel, 16,000 Hz, byte rate 32,000,
                    // block align 2, 16 bits.
                    header.put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
                        .putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
                        .putShort(2).putShort(16)
                    header.put("data".toByteArray()).putInt(dataSize)
                    // Overwrites the 44 zero bytes reserved before capture.
                    output.seek(0)
                    output.write(header.array())
                }
            } catch (error: Throwable) {
                failure = error
            } finally {
                // Runs on success and on failure; stop() can throw if the recorder never started,
                // so only release is unconditional.
                audioRecord?.apply {
                    try {
                        stop()
                    } catch (_: Exception) {
                    }
                    release()
                }
                audioRecord = null
                mainHandler.removeCallbacks(stopTimeout)
                abandonAudioFocus()
            }
            // An interruption is reported only when no other failure was caught.
            val finalError = failure ?: if (interrupted) {
                IllegalStateException("Audio interrupted")
            } else {
                null
            }
            // Final state changes run on the main thread, so they do not race with onMethodCall.
            mainHandler.post {
                recording = false
                // The file is dropped on failure or cancel. A failure before capture started
                // errors the start result; a later one sends an error event. Pending stops get an
                // error, or null when the session was cancelled.
                if (finalError != null || cancelled) {
                    file.delete()
                    outputFile = null
                    if (!started && finalError != null) {
                        result.error("RECORD_FAILED", "Unable to record audio", null)
                    } else if (finalError != null) {
                        eventSink?.success(
                            mapOf("sessionId" to sessionId, "event" to "error"),
                        )
                    }
                    pendingStopResults.forEach {
                        if (finalError != null) {
                            it.error("RECORD_FAILED", "Unable to record audio", null)
                        } else {
                            it.success(null)
                        }
                    }
                    pendingStopResults.clear()
                    return@post
                }
                // The duration comes from the sample count, so 480,000 samples is 30.0 seconds.
                // The map is also set after a timeout with no stop pending, so a later stop
                // receives it.
                lastResult = mapOf(
                    "path" to file.absolutePath,
                    "duration" to written / 16_000.0,
                )
                pendingStopResults.forEach { it.success(lastResult) }
                eventSink?.success(
                    mapOf("sessionId" to sessionId, "event" to "ended"),
                )
                pendingStopResults.clear()
            }
        }
    }

    /**
     * On API 26 and later, the built request is kept so abandonAudioFocus can release exactly that
     * request, and focus changes arrive on the main handler. Older versions use the deprecated
     * call that takes a stream.
     */
    private fun requestAudioFocus(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE,
            )
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setOnAudioFocusChangeListener(focusListener, mainHandler)
                .build()
            focusRequest = request
            return audioManager.requestAudioFocus(request) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
        @Suppress("DEPRECATION")
        return audioManager.requestAudioFocus(
            focusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Clears focusRequest so the next session builds a fresh request.
     */
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let(audioManager::abandonAudioFocusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusListener)
        }
        focusRequest = null
    }

    /**
     * The flag is cleared before stop() so the loop sees it when its blocked read returns; errors
     * from stop() are ignored because the recorder may be uninitialized or already released.
     */
    private fun stopAudioRecord() {
        recording = false
        try {
            audioRecord?.stop()
        } catch (_: Exception) {
        }
    }

    private fun stopIfSessionMatches(expectedSessionId: String) {
        if (sessionId == expectedSessionId) stopAudioRecord()
    }

    /**
     * Looked up from the system service on every access rather than cached.
     */
    private val audioManager: AudioManager
        get() = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}
