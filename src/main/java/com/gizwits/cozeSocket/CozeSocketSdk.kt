package com.gizwits.cozeSocket

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import com.gizwits.cozeSocket.api.OpenAgentService
import com.gizwits.cozeSocket.api.handleConversationCompletedEvent
import com.konovalov.vad.yamnet.VadYamnet

import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject
import org.webrtc.audio.JavaAudioDeviceModule
import org.webrtc.voiceengine.WebRtcAudioEffects
import org.webrtc.voiceengine.WebRtcAudioManager
import org.webrtc.voiceengine.WebRtcAudioUtils

/**
 * Construction runs the init block at the end of the class, which starts the playback monitor,
 * builds the Opus decoder and creates the Retrofit service against baseUrl.
 */
class CozeSocketSdk private constructor(
    internal val context: Context,
    private val baseUrl: String,
    val applicationId: String,
    val applicationSecret: String
) {
    /**
     * Replaced by each startChat and set to null by release; sendAudioData reads it from the
     * recording thread, and a null value makes outgoing audio be logged and dropped.
     */
    private var webSocket: WebSocket? = null
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Backs only the chat WebSocket opened in startChat; the Retrofit service built in init uses
     * its own client with a logging interceptor.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)  // 增加连接超时时间
        .readTimeout(30L, TimeUnit.SECONDS)     // 增加读取超时时间
        .writeTimeout(30L, TimeUnit.SECONDS)    // 增加写入超时时间
        .build()

    /**
     * Set by startRecording and cleared by endRecord, cancelChat and stopRecording; endRecord
     * returns false while it is false.
     */
    private var isRecording = false
    private var recordingThread: RecordingThread? = null
    private val recordExecutor = Executors.newSingleThreadExecutor()

    private var isPlaying = false
    /**
     * A single thread, so PCM chunks are written to the track in the order playPcmData received
     * them and never by two threads at once. Its shutdown in release also stops the playback
     * monitor loop.
     */
    private var playbackExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * While true, processAudioResponse, processSubtitleResponse and playPcmData drop their input;
     * cancelChat(true) sets it and startRecord clears it.
     */
    private var isCancelled: Boolean = false

    private val mainHandler = Handler(Looper.getMainLooper())
    private var preBufferFilled = false
    /**
     * Poll period of the playback monitor in milliseconds, so its stall thresholds of 3 and 10
     * polls mean about 300 ms and 1 s.
     */
    private val POSITION_CHECK_INTERVAL = 100L
    private var lastPlaybackPosition = 0
    private var positionStableCount = 0
    /**
     * Head position, in frames, that the track should reach once everything written so far has
     * played; the monitor compares the current head position against it.
     */
    private var lastWrittenPosition = 0
    private var lastAudioTimestamp: Long = 0
    /**
     * Holds the first Opus packets of a reply while isInitialBuffering is true, before any of them
     * is played.
     */
    private var initialAudioBuffer = mutableListOf<ByteArray>()
    private var isInitialBuffering = false
    /**
     * Number of audio delta packets collected before the first one of a reply is played.
     */
    private var initialBufferSize = 3

    private var listener: CozeSocketListener? = null

    fun setListener(listener: CozeSocketListener) {
        this.listener = listener
    }

    /**
     * The arguments of the last startChat call, kept in lastConnectionParams so a reconnect can
     * reopen the same chat.
     */
    data class ConnectionParams(
        val botId: String,
        val accessToken: String,
        val voiceId: String,
        val conversationId: String,
        val userId: String
    )

    /**
     * Counts scheduled retries since the last reset; scheduleReconnect stops once it reaches
     * MAX_RECONNECT_ATTEMPTS.
     */
    private var reconnectAttempts = 0
    private var reconnectDelay = RECONNECT_DELAY_MS
    private var isReconnecting = false
    private var lastConnectionParams: ConnectionParams? = null
    private var shouldReconnect = true // 控制是否应该重连
    /**
     * Runs on the main looper; resetReconnectState removes every pending callback from it, which
     * cancels a retry that has not fired yet.
     */
    private var reconnectHandler = Handler(Looper.getMainLooper())


    internal var currentUserToken: String? = null
    internal var currentUserId: String? = null
    private var echoCanceler: AcousticEchoCanceler? = null

    /**
     * Builds the playback track only when none exists or the existing one failed to initialize, so
     * repeated calls keep a working track. The track joins the audio session of audioRecord, so
     * audioRecord must be set first; if it is null the !! throws, the catch logs it and audioTrack
     * keeps its old value.
     */
    private fun initAudioTrack(sessionId: Int = 0) {
        if (audioTrack == null|| (audioTrack != null && audioTrack!!.state == AudioTrack.STATE_UNINITIALIZED)) {
            try {
                // Twice the platform minimum gives the stream headroom; for example a minimum of
                // 4000 bytes yields an 8000-byte buffer.
                val minBufferSize = AudioTrack.getMinBufferSize(
                    SAMPLE_RATE_PLAY,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                ) * 2

                audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE_PLAY)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setSessionId(audioRecord!!.audioSessionId)
                    .setBufferSizeInBytes(minBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()

                Log.d(TAG, "AudioTrack初始化成功")
            } catch (e: Exception) {
                Log.e(TAG, "初始化AudioTrack错误: ${e.message}")
            }
        }
    }


    // 资源管理相关属性
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    private var audioDeviceModuleBuilder: JavaAudioDeviceModule.Builder? = null

    /**
     * Returns the retry counter and delay to their starting values and drops any pending retry;
     * called when a chat starts, when a socket opens and from disableReconnect.
     */
    private fun resetReconnectState() {
        reconnectAttempts = 0
        reconnectDelay = RECONNECT_DELAY_MS
        isReconnecting = false
        reconnectHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Schedules at most one retry at a time: while isReconnecting is set, further failure and
     * close events are ignored. The delay doubles per attempt from reconnectDelay and is capped,
     * so attempts 1 to 5 wait 3000, 6000, 12000, 24000 and then 30000 ms instead of 48000. Once
     * the count reaches the maximum, each further call reports onError instead of scheduling.
     */
    private fun scheduleReconnect() {
        if (!isReconnecting && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
            isReconnecting = true
            reconnectAttempts++
            val delay = minOf(reconnectDelay * (1 shl (reconnectAttempts - 1)), MAX_RECONNECT_DELAY_MS)

            Log.d(TAG, "安排重连尝试 #$reconnectAttempts，延迟 $delay 毫秒")
            // The SdkTaskRunner with code 2 runs on the main looper after the computed delay.
            reconnectHandler.postDelayed(SdkTaskRunner(this, 2), delay)
        } else if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            Log.e(TAG, "达到最大重连尝试次数 ($MAX_RECONNECT_ATTEMPTS)，停止重连")
            listener?.onError("连接失败：达到最大重连尝试次数")
        }
    }

    // 禁用重连
    private fun disableReconnect() {
        // Cleared before the reset so that any failure or close event arriving after this point,
        // including one caused by closing the socket in release, does not schedule a retry.
        shouldReconnect = false
        resetReconnectState()
    }

    @SuppressLint("MissingPermission")
    private fun initAudioRecord() {
        try {
            // Stored in the bufferSize field because the recording thread started in startChat
            // reads blocks of exactly this size.
            bufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT
            ) * 2 // 确保缓冲区足够大

            // A recorder the platform could not open is reported through its state rather than
            // always by an exception, which is why startChat checks the state before starting
            // capture.
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, // 使用 VOICE_COMMUNICATION 以获得最佳 AEC 支持
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
            )

            // 获取 AudioRecord 的 audioSessionId
            val audioSessionId = audioRecord?.audioSessionId ?: return
            // 使用正确的 audioSessionId 初始化 AudioTrack
            initAudioTrack(audioSessionId)

            Log.d(TAG, "AudioRecord initialized with session ID: $audioSessionId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize AudioRecord: ${e.message}")
        }
    }

    /**
     * Zeroes the VAD speech and silence counters and the last VAD state.
     */
    fun resetVadState() {
        lastVadState = false
        vadSpeechCount = 0
        vadSilenceCount = 0
        Log.d(TAG, "VAD 状态已重置")
    }

    /**
     * Checks the permission against this process's own pid and uid through the stored application
     * context, so it needs no Activity.
     */
    private fun hasRecordPermission(): Boolean {
        val permission = android.Manifest.permission.RECORD_AUDIO
        val state = context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
        return state == PackageManager.PERMISSION_GRANTED
    }


    /**
     * Can be called again at any time: it closes the previous socket with code 1000, rebuilds
     * recorder and track, and restarts capture; reconnects also come through here with the saved
     * parameters. Capture begins right away, before the new socket has opened, and any exception
     * is reported to the listener and, unless retries are disabled, retried.
     */
    @SuppressLint("MissingPermission")
    fun startChat(
        botId: String,
        accessToken: String,
        voiceId: String,
        conversationId: String,
        userId: String
    ) {

        // Saved before anything can fail, so a retry scheduled by the catch below still has
        // parameters to use.
        lastConnectionParams = ConnectionParams(botId, accessToken, voiceId, conversationId, userId)
        // 重置重连状态
        resetReconnectState()

        // Set again because release or an earlier disableReconnect may have turned retries off.
        shouldReconnect = true
        try {
            // 关闭现有连接
            webSocket?.close(1000, "New connection requested")

            val wsUrl = "wss://ws.coze.cn/v1/chat?bot_id=$botId"
            val request = Request.Builder()
                .url(wsUrl)
                .addHeader("Authorization", "Bearer $accessToken")
                .build()

            // 创建WebSocket实例
            webSocket = client.newWebSocket(request, object : WebSocketListener() {
                // Runs on the socket thread. Resetting here means a later drop starts again at the
                // first delay, and the chat.update config is the first message sent on the new
                // socket.
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.d(TAG, "WebSocket连接已打开")
                    // 重置重连计数
                    resetReconnectState()
                    listener?.onWebSocketOpen("Connected to server")
                    sendInitConfig(webSocket, conversationId, userId, voiceId)
                }

                // Called on OkHttp's reader thread for each text frame, so decoding and track
                // writes are fed from this thread. The order matters: if a speech start arrives
                // during playback, processAudioResponse cancels and sets isCancelled, so
                // processSubtitleResponse then returns early for that same frame.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    listener?.onWebSocketMessage(text)
                    processAudioResponse(text)
                    processSubtitleResponse(text)
                    this@CozeSocketSdk.handleConversationCompletedEvent(text)
                }

                // Reached for connection errors and handshake failures; a retry is scheduled only
                // while shouldReconnect is true.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.e(TAG, "WebSocket错误: ${t.message}")
                    listener?.onWebSocketError(t.message ?: "Unknown error")

                    // 尝试重连
                    if (shouldReconnect) {
                        scheduleReconnect()
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "WebSocket正在关闭: $code, $reason")
                    listener?.onWebSocketClosing(code, reason)
                }

                // 1000 is the normal-closure code of the WebSocket protocol, used by startChat and
                // release themselves, so only other codes trigger a retry.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "WebSocket已关闭: $code, $reason")
                    listener?.onWebSocketClosed(code, reason)

                    // 如果不是正常关闭，尝试重连
                    if (code != 1000 && shouldReconnect) {
                        scheduleReconnect()
                    }
                }
            })

            // 初始化AudioManager
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Communication mode with the speakerphone on routes the reply to the loudspeaker
            // during the call.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = true

            // 初始化AudioRecord
            recordingThread?.stopRecording()
            // The old thread is stopped first so it is no longer reading when its recorder is
            // released.
            audioRecord?.release()
            initAudioRecord()

            // 初始化 WebRTC
            initWebRtc()

            // Capture starts only when the new recorder initialized; otherwise the socket stays
            // open but no audio is sent.
            if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
                audioRecord?.startRecording()
                // A new thread per chat, reading from the new recorder with the buffer size
                // computed in initAudioRecord.
                recordingThread = RecordingThread(audioRecord!!, bufferSize).also { it.start() }
            } else {
                Log.e(TAG, "AudioRecord初始化失败")
            }

        } catch (e: Exception) {
            Log.e(TAG, "初始化WebSocket错误: ${e.toString()}")
            listener?.onWebSocketError("Failed to initialize WebSocket: ${e.message}")

            // 尝试重连
            if (shouldReconnect) {
                scheduleReconnect()
            }
        }
    }

    /**
     * 处理音频响应数据
     * 解析JSON，获取音频内容并播放
     */
    private fun processAudioResponse(message: String) {
        // 检查是否已经被取消
        if (isCancelled) {
            Log.d(TAG, "忽略音频数据 - 已取消")
            return
        }

        try {
            // Each frame is parsed here on its own; a frame that is not JSON throws JSONException,
            // which the outer catch logs.
            val jsonResponse = JSONObject(message)
            val eventType = jsonResponse.optString("event_type", "")

            when(eventType) {
                // 此处获取音频
                "conversation.audio.delta" -> {
                    // An audio event without a data object is ignored.
                    val data = jsonResponse.optJSONObject("data") ?: return
                    val audioContent = data.optString("content", "")

                    if (audioContent.isNotEmpty()) {
                        try {
                            // Invalid base64 throws IllegalArgumentException, which the inner
                            // catch logs, so that frame is skipped.
                            val audioBytes = Base64.decode(audioContent, Base64.DEFAULT)
                            // 如果是新的音频播放会话，初始化缓冲区
                            if (!isPlaying && !isInitialBuffering) {
                                // A reply's first packet arrives while neither playing nor
                                // buffering, which starts a fresh buffer.
                                isInitialBuffering = true
                                initialAudioBuffer.clear()
                                Log.d(TAG, "开始初始音频缓冲")
                            }

                            if (isInitialBuffering) {
                                initialAudioBuffer.add(audioBytes)
                                Log.d(TAG, "添加到初始缓冲区: ${initialAudioBuffer.size}/$initialBufferSize")
                                // With initialBufferSize 3, packets one and two are only stored;
                                // packet three fills the buffer, all three are decoded in arrival
                                // order, and later packets take the isPlaying branch below.
                                if (initialAudioBuffer.size >= initialBufferSize) {
                                    Log.d(TAG, "初始缓冲完成，开始播放")
                                    isInitialBuffering = false
                                    // isPlaying is set before the flush, so playPcmData sees
                                    // wasPlaying as true and does not post its own code 1 task;
                                    // the code 5 task below is posted instead.
                                    isPlaying = true
                                    // 播放缓冲的数据
                                    for (audioData in initialAudioBuffer) {
                                        try {
                                            decodeAndPlayOpusData(audioData)
                                        } catch (e: Exception) {
                                            Log.e(TAG, "播放缓冲数据失败: ${e.message}")
                                        }
                                    }
                                    mainHandler.post(SdkTaskRunner(this, 5))
                                    initialAudioBuffer.clear()

                                }
                            } else if (isPlaying) {
                                try {
                                    // If decoding throws here, the raw packet bytes are handed to
                                    // playPcmData.
                                    decodeAndPlayOpusData(audioBytes)
                                } catch (e: Exception) {
                                    Log.e(TAG, "播放音频数据失败: ${e.message}")
                                    playPcmData(audioBytes)
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "处理音频数据错误: ${e.message}")
                        }
                    }
                }
                // 用户默认第一个产生的事件
                "input_audio_buffer.speech_started" -> {
                    Log.d(TAG, "检测到用户开始说话")
                    // 如果正在播放，则取消播放
                    if (isPlaying) {
                        // cancelChat(true) stops the track, sets isCancelled and asks the server
                        // to cancel, so the rest of the current reply is dropped.
                        cancelChat(true)
                    }
                    // 通知UI用户开始说话
                    mainHandler.post(SdkTaskRunner(this, 6))
                }

                "input_audio_buffer.speech_stopped" -> {
                    Log.d(TAG, "检测到用户停止说话")
                    // 通知UI用户停止说话
                    mainHandler.post(SdkTaskRunner(this, 7))
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "处理音频响应错误: ${e.message}")
        }
    }

    /**
     * 处理字幕响应数据
     * 解析JSON，获取字幕内容并回调给客户端
     */
    private fun processSubtitleResponse(message: String) {
        // 检查是否已经被取消
        if (isCancelled) {
            Log.d(TAG, "忽略字幕数据 - 已取消")
            return
        }

        try {
            // Parsed again independently of processAudioResponse, with the same handling of
            // non-JSON frames.
            val jsonResponse = JSONObject(message)
            val eventType = jsonResponse.optString("event_type", "")

            when (eventType) {
                "conversation.message.delta" -> {
                    val data = jsonResponse.optJSONObject("data") ?: return
                    val content = data.optString("content", "")
                    val contentType = data.optString("content_type", "")
                    val role = data.optString("role", "")

                    // Only non-empty text deltas from the assistant reach onSubtitleReceived; user
                    // text and other content types are skipped.
                    if (content.isNotEmpty() && contentType == "text" && role == "assistant") {
                        // 回调字幕内容给客户端
                        listener?.onSubtitleReceived(content, role)
                    }
                }
                "input_audio_buffer.speech_started" -> {
                    // Reached only when processAudioResponse did not cancel for this frame, since
                    // a cancel sets isCancelled and this method returns early above.
                    Log.d(TAG, "检测到用户开始说话 (字幕处理)")
                    // 停止音频播放
                    stopAudioPlayback()
                    mainHandler.post(SdkTaskRunner(this, 3))
                }

                "input_audio_buffer.speech_stopped" -> {
                    Log.d(TAG, "检测到用户停止说话 (字幕处理)")
                    // 通知UI用户停止说话
                    mainHandler.post(SdkTaskRunner(this, 4))
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "处理字幕响应错误: ${e.message}")
        }
    }

    /**
     * Rebuilds the decoder under codecLock so no decode runs against a half-built codec, stopping
     * and releasing any previous one first. On any failure the decoder is left null and the flag
     * false, which makes the next decodeAndPlayOpusData call try again.
     */
    private fun initOpusDecoder() {
        synchronized(codecLock) {
            try {
                // 确保之前的解码器被释放
                opusDecoder?.let {
                    try {
                        it.stop()
                        it.release()
                        opusDecoder = null
                    } catch (e: Exception) {
                        Log.e(TAG, "释放旧解码器失败: ${e.message}")
                    }
                }

                // Cleared before building so a failure part way leaves the flag false.
                isDecoderInitialized = false

                val format = MediaFormat.createAudioFormat(
                    OPUS_MIME_TYPE,
                    SAMPLE_RATE,
                    CHANNEL_COUNT
                )
                format.setInteger(MediaFormat.KEY_BIT_RATE, 42000)

                // OpusHead格式
                val opusHeadBytes = byteArrayOf(
                    0x4F, 0x70, 0x75, 0x73, 0x48, 0x65, 0x61, 0x64, // "OpusHead"
                    0x01, // version
                    CHANNEL_COUNT.toByte(), // channel count
                    0x00, 0x00, // pre-skip
                    0x80.toByte(), 0x3E, 0x00, 0x00, // input sample rate (little endian)
                    0x00, 0x00, // output gain
                    0x00 // mapping family
                )

                // 创建 csd-0 buffer
                val csd0 = ByteBuffer.wrap(opusHeadBytes)
                // The platform Opus decoder reads the identification header from csd-0; the two
                // eight-byte buffers that follow are nanosecond values.
                format.setByteBuffer("csd-0", csd0)

                // csd-1 表示 codec delay (当前设置为0，预设值)
                val csd1 = ByteBuffer.wrap(byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0))
                format.setByteBuffer("csd-1", csd1)

                // csd-2 表示 seek pre-roll (当前设置为0，预设值)
                val csd2 = ByteBuffer.wrap(byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0))
                format.setByteBuffer("csd-2", csd2)

                // Throws when the device has no Opus decoder; the catch then leaves opusDecoder
                // null, and packets go through the fallback in decodeAndPlayOpusData.
                opusDecoder = MediaCodec.createDecoderByType(OPUS_MIME_TYPE)
                opusDecoder?.configure(format, null, null, 0)
                opusDecoder?.start()
                isDecoderInitialized = true
                Log.d(TAG, "Opus解码器初始化成功")

            } catch (e: Exception) {
                Log.e(TAG, "初始化Opus解码器失败: ${e.message}")
                e.printStackTrace()
                isDecoderInitialized = false
                opusDecoder = null
            }
        }
    }

    /**
     * 解码并播放Opus数据
     * @param opusData 接收到的Opus音频数据
     */
    private fun decodeAndPlayOpusData(opusData: ByteArray) {
        // Feeds one packet and drains whatever PCM is ready, all under codecLock so
        // stopAudioPlayback cannot run in between. A missing decoder is built lazily here, and
        // when it cannot be built or decoding throws, the packet bytes go to playPcmData as they
        // are.
        synchronized(codecLock) {
            // 检查解码器是否初始化
            if (!isDecoderInitialized || opusDecoder == null) {
                initOpusDecoder()
                if (!isDecoderInitialized || opusDecoder == null) {
                    Log.e(TAG, "Opus解码器未初始化，无法播放")
                    playPcmData(opusData) // 失败时直接播放
                    return
                }
            }

            try {
                // 获取输入缓冲区
                val inputBufferId = opusDecoder?.dequeueInputBuffer(TIMEOUT_US) ?: -1
                if (inputBufferId >= 0) {
                    val inputBuffer = opusDecoder?.getInputBuffer(inputBufferId)
                    inputBuffer?.clear()
                    inputBuffer?.put(opusData)

                    // The presentation time comes from System.nanoTime converted to the
                    // microseconds MediaCodec expects.
                    opusDecoder?.queueInputBuffer(
                        inputBufferId,
                        0,
                        opusData.size,
                        System.nanoTime() / 1000,
                        0
                    )
                }

                // 获取解码后的输出
                val bufferInfo = MediaCodec.BufferInfo()
                // Drains until dequeueOutputBuffer returns a negative value; the try-again and
                // format-changed codes are negative too, so output still inside the codec is
                // collected on a later call.
                var outputBufferId = opusDecoder?.dequeueOutputBuffer(bufferInfo, TIMEOUT_US) ?: -1

                while (outputBufferId >= 0) {
                    val outputBuffer = opusDecoder?.getOutputBuffer(outputBufferId)
                    // Copied out because the codec's buffer is handed back by releaseOutputBuffer
                    // right after.
                    val pcmData = ByteArray(bufferInfo.size)

                    outputBuffer?.position(bufferInfo.offset)
                    outputBuffer?.get(pcmData, 0, bufferInfo.size)

                    // 播放解码后的PCM数据
                    playPcmData(pcmData)

                    opusDecoder?.releaseOutputBuffer(outputBufferId, false)
                    outputBufferId = opusDecoder?.dequeueOutputBuffer(bufferInfo, TIMEOUT_US) ?: -1
                }
            } catch (e: Exception) {
                // A failed decode rebuilds the codec before falling back to the raw bytes.
                Log.e(TAG, "解码Opus数据失败: ${e.message}")
                e.printStackTrace()

                // 尝试重置解码器
                try {
                    opusDecoder?.stop()
                    opusDecoder?.release()
                    opusDecoder = null
                    isDecoderInitialized = false

                    // 重新初始化解码器
                    initOpusDecoder()
                } catch (resetException: Exception) {
                    Log.e(TAG, "重置解码器失败: ${resetException.message}")
                }

                // 解码失败时，直接播放原始数据
                playPcmData(opusData)
            }
        }
    }

    /**
     * 播放PCM数据
     * 将解码后的PCM数据写入到AudioTrack中进行播放
     */
    private fun playPcmData(pcmData: ByteArray) {
        // Nothing is played for an empty chunk or while a cancel is active.
        if (pcmData.isEmpty() || isCancelled) return

        // wasPlaying records whether this is the first chunk of a playback; lastAudioTimestamp
        // keeps the time of the latest chunk.
        val wasPlaying = isPlaying
        isPlaying = true
        lastAudioTimestamp = System.currentTimeMillis()

        // The first chunk posts the code 1 task to the main looper before its write is queued.
        if (!wasPlaying) {
            // 首次播放时初始化并启动AudioTrack
            mainHandler.post(SdkTaskRunner(this, 1))
        }

        // The write runs on playbackExecutor, so a blocking stream write holds up only that
        // thread, not the socket thread that decoded the data.
        playbackExecutor.execute {
            try {
                // 确保AudioTrack已初始化且正在播放
                audioTrack?.let { track ->
                    // 检查audioTrack状态，如果没有播放则启动
                    if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                        // Started here as well, since stopAudioPlayback leaves the track stopped.
                        track.play()
                    }

                    // 添加最终检查，确保在写入数据前没有被取消
                    if (isCancelled) return@execute

                    // 写入PCM数据到AudioTrack
                    val bytesWritten = track.write(pcmData, 0, pcmData.size)
                    // With 16-bit mono PCM one frame is two bytes, so writing 1920 bytes while the
                    // head is at 10000 sets the expected end to 10960 frames.
                    if (bytesWritten > 0) {
                        // 记录本次写入后的预计结束位置
                        lastWrittenPosition = track.playbackHeadPosition + bytesWritten / 2
                    } else {
                        Log.e(TAG, "音频数据写入失败: $bytesWritten")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "播放PCM数据错误: ${e.message}")
            }
        }
    }

    /**
     * 检查播放是否完成
     * 通过检查播放状态和播放位置来判断
     */
    private fun startPlaybackMonitor() {
        // 使用主线程的Handler确保UI更新
        val handler = Handler(Looper.getMainLooper())

        // The early returns inside let post the next check themselves and skip the trailing
        // postDelayed, so only one check is ever pending. When audioTrack is null, the trailing
        // post keeps the loop alive. The handler is local; the loop ends once release has shut
        // the executors down.
        handler.post(object : Runnable {
            // Each run checks the track once and reposts itself after POSITION_CHECK_INTERVAL.
            override fun run() {
                // release shuts the executor down, which is the only condition that ends this
                // loop.
                if (playbackExecutor.isShutdown) return
                try {
                    audioTrack?.let { track ->
                        if (!isPlaying) {
                            handler.postDelayed(this, POSITION_CHECK_INTERVAL)
                            return
                        }

                        // 检查audioTrack状态
                        val playState = track.playState
                        // A track that is paused, stopped or never started while isPlaying is true
                        // counts as finished.
                        if (playState != AudioTrack.PLAYSTATE_PLAYING) {
                            if (isPlaying) {
                                Log.d(TAG, "AudioTrack 不在播放状态，当前状态: $playState")
                                notifyPlaybackCompleted()
                            }
                            handler.postDelayed(this, POSITION_CHECK_INTERVAL)
                            return
                        }

                        // 获取当前播放位置
                        val currentPosition = track.playbackHeadPosition

                        // 检查播放进度是否停滞
                        if (currentPosition == lastPlaybackPosition) {
                            // Counts consecutive polls without head movement. After 3 still polls
                            // (about 300 ms) with the head within 100 frames of
                            // lastWrittenPosition, or after 10 still polls (about 1 s) anywhere,
                            // playback is reported finished; a head stuck at 10900 with an
                            // expected end of 10960 finishes on the third poll.
                            positionStableCount++

                            // 当位置稳定且接近结束位置时
                            if (positionStableCount >= 3 &&
                                lastWrittenPosition > 0 &&
                                currentPosition >= lastWrittenPosition - 100) {
                                notifyPlaybackCompleted()
                            }
                            // 如果位置长时间稳定，可能是播放器卡住了
                            else if (positionStableCount >= 10) {
                                notifyPlaybackCompleted()
                            }
                        } else {
                            // 位置发生变化，更新计数器和位置
                            positionStableCount = 0
                            // Any movement restarts the stall count from the new position.
                            lastPlaybackPosition = currentPosition
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "检查播放状态错误: ${e.message}")
                }

                // 持续监控
                handler.postDelayed(this, POSITION_CHECK_INTERVAL)
            }
        })
    }

    /**
     * Guarded by isPlaying so one playback reports completion once, even when several checks hit
     * in a row; the monitor calls it on the main looper.
     */
    private fun notifyPlaybackCompleted() {
        if (isPlaying) {
            isPlaying = false
            positionStableCount = 0
            listener?.onAudioPlaybackCompleted(true)
            Log.d(TAG, "音频播放完成")
        }
    }

    /**
     * Set true only after configure and start succeed in initOpusDecoder; decodeAndPlayOpusData
     * also checks opusDecoder for null.
     */
    private var isDecoderInitialized = false

    /**
     * Switches the WebRTC audio layer to its software echo cancelling, gain control and noise
     * suppression and builds a new audio device module; errors are logged and startChat carries
     * on.
     */
    private fun initWebRtc() {
        try {
            // 初始化WebRTC资源
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true)
            WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler()
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true)
            WebRtcAudioUtils.useWebRtcBasedAutomaticGainControl()
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true)
            WebRtcAudioUtils.useWebRtcBasedNoiseSuppressor()
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true)

            // 初始化音频设备模块
            audioDeviceModule?.release()
            // The previous module is released first so repeated startChat calls do not keep two
            // modules alive.
            audioDeviceModuleBuilder = JavaAudioDeviceModule.builder(context)
            audioDeviceModule = audioDeviceModuleBuilder?.apply {
                setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                // 关闭硬件回声消除
                setUseHardwareAcousticEchoCanceler(false)

                // 关闭硬件降噪
                setUseHardwareNoiseSuppressor(false)
            }?.createAudioDeviceModule()

            Log.d(TAG, "WebRTC AEC supported: ${WebRtcAudioEffects.canUseAcousticEchoCanceler()}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize WebRTC: ${e.message}")
        }
    }

    // AcousticEchoCanceler支持
    fun initAEC(audioSession: Int): Boolean {
        // 如果已经初始化过，就直接返回false
        if (echoCanceler != null) {
            // Only the first successful call creates a canceller; later calls return false even
            // when the existing one is enabled.
            return false
        }

        // 创建新的AcousticEchoCanceler并启用
        echoCanceler = AcousticEchoCanceler.create(audioSession)
        // AcousticEchoCanceler.create returns null when the session cannot get one; this then
        // returns false and echoCanceler stays null, so a later call tries again.
        echoCanceler?.enabled = true

        return echoCanceler?.enabled == true
    }

    /**
     * Inner class, so it reaches sendAudioData and processAudioWithAec of the owning SDK; only
     * stopRecording ends its loop.
     */
    inner class RecordingThread(
        private val audioRecord: AudioRecord,
        private val bufferSize: Int
    ) : Thread() {
        private var isRunning = true

        override fun run() {
            Log.d(TAG, "录音线程已启动")

            // 设置高优先级
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)

            // One buffer is reused for every read; this works because sendAudioData base64-encodes
            // it before the next read overwrites it.
            val buffer = ByteArray(bufferSize)

            try {
                // 直接录音和处理，不需要VAD检测
                while (isRunning) {
                    // Blocks until data arrives; zero or negative results are skipped without
                    // sending.
                    val bytesRead = audioRecord.read(buffer, 0, bufferSize)
                    if (bytesRead > 0) {
                        // 处理音频数据
                        val processedAudio = processAudioWithAec(buffer)

                        // 发送音频数据
                        sendAudioData(processedAudio)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "录音线程错误: ${e.message}")
            }
        }

        /**
         * Asks the loop to end and waits up to 1000 ms for it; a thread still blocked in read
         * after that is not waited for further.
         */
        fun stopRecording() {
            isRunning = false
            try {
                join(1000)
            } catch (e: InterruptedException) {
                Log.e(TAG, "中断录音线程: ${e.message}")
            }
        }
    }

    private fun processAudioWithAec(audioData: ByteArray): ByteArray {
        // 直接返回原始数据
        return audioData
    }

    private var vad: VadYamnet? = null

    /**
     * Returns the companion's ENABLE_ECHO_CANCELLATION flag, which starts as true.
     */
    public fun isEchoCancellationEnabled(): Boolean {
        return ENABLE_ECHO_CANCELLATION
    }

    // 自动 VAD 处理状态
    public var autoVadEnabled: Boolean = true
        set(value) {
            field = value
            Log.d(TAG, "自动 VAD 处理: $value")
        }

    // VAD 状态参数
    private val VAD_SPEECH_THRESHOLD = 1  // 连续多少次 VAD 检测到说话才认为是说话状态
    private val VAD_SILENCE_THRESHOLD = 1 // 连续多少次 VAD 检测到静音才认为是静音状态
    private var vadSpeechCount = 0
    private var vadSilenceCount = 0
    private var lastVadState = false

    /**
     * Starts at 1950 and is overwritten by initAudioRecord with twice the recorder's minimum
     * before startChat makes a RecordingThread.
     */
    private var bufferSize = 1950
    /**
     * Channel count used for the decoder format and written into the OpusHead header.
     */
    private var CHANNEL_COUNT = 1

    /**
     * Sends the chat.update session config once per opened socket, from onOpen.
     */
    private fun sendInitConfig(
        webSocket: WebSocket,
        conversationId: String,
        userId: String,
        voiceId: String
    ) {
        try {
            // The input block describes what RecordingThread sends, 16 kHz mono 16-bit PCM
            // matching SAMPLE_RATE, CHANNEL_CONFIG and AUDIO_FORMAT. The output block asks for
            // Opus, which is why audio deltas go through decodeAndPlayOpusData, and server-side
            // turn detection produces the speech started and stopped events handled in both
            // parsers.
            val initConfig = """
              {
                "id":"${System.currentTimeMillis()}",
                "event_type":"chat.update",
                "data":{
                  "chat_config":{
                    "auto_save_history":true,
                    "conversation_id":"$conversationId",
                    "user_id":"$userId",
                    "meta_data":{},
                    "custom_variables":{},
                    "extra_params":{}
                  },
                  "turn_detection": {
                    "type": "server_vad", 
                    "prefix_padding_ms": 300, 
                    "silence_duration_ms": 300
                  },
                  "input_audio":{
                    "format":"pcm",
                    "codec":"pcm",
                    "sample_rate":16000,
                    "channel":1,
                    "bit_depth":16
                  },
                  "output_audio":{
                    "codec":"opus",
                    "opus_config":{
                      "sample_rate":16000,
                      "use_cbr":true,
                      "frame_size_ms":60
                    },
                    "speech_rate":0,
                    "voice_id":"$voiceId"
                  }
                }
              }
            """.trimIndent()

            Log.d(TAG, "初始化配置: $initConfig")
            webSocket.send(initConfig)
            Log.d(TAG, "已发送初始化配置")
        } catch (e: Exception) {
            Log.e(TAG, "发送初始化配置错误: ${e.message}")
        }
    }

    /**
     * Wraps one recorded block in an input_audio_buffer.append event; runs on the recording
     * thread.
     */
    private fun sendAudioData(audioData: ByteArray) {
        try {
            val ws = webSocket ?: run {
                Log.e(TAG, "WebSocket连接不存在")
                return
            }

            // 直接使用原始数据，不需要VAD检测
            val base64Audio = Base64.encodeToString(audioData, Base64.NO_WRAP)
            // NO_WRAP keeps line breaks out of the base64 text, since a raw newline would break
            // the JSON string it is placed in.
            val message = """
                {
                    "id":"${System.currentTimeMillis()}",
                    "event_type":"input_audio_buffer.append",
                    "data":{
                    "delta":"$base64Audio"
                    }
                }
            """.trimIndent()

            // OkHttp returns false when the socket is closing, closed or failed, or its outgoing
            // queue is full; the block is then dropped.
            if (!ws.send(message)) {
                Log.e(TAG, "发送音频数据失败")
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送音频数据错误: ${e.message}")
        }
    }

    /**
     * Discards queued playback and asks the server to clear its input buffer.
     */
    private fun clearAudioBuffers() {
        Log.d(TAG, "清除音频缓冲区")
        try {
            // 清除AudioTrack
            audioTrack?.pause()
            audioTrack?.flush()
            // The track is released, not just flushed, so initAudioTrack must build a new one
            // before audio plays again.
            audioTrack?.release()
            audioTrack = null

            // 发送清除WebSocket缓冲区的命令
            webSocket?.let { ws ->
                val clearMessage = """
                    {
                        "id":"${System.currentTimeMillis()}",
                        "event_type":"input_audio_buffer.clear"
                    }
                """.trimIndent()
                ws.send(clearMessage)
                Log.d(TAG, "已发送清除音频缓冲区命令")
            }
        } catch (e: Exception) {
            Log.e(TAG, "清除音频缓冲区错误: ${e.message}")
        }
    }

    /**
     * Runs under codecLock, so it waits for a decode in progress and none can start until it is
     * done. pause and flush drop audio already queued in the track, and stop leaves it reusable by
     * playPcmData, which calls play again.
     */
    private fun stopAudioPlayback() {
        synchronized(codecLock) {
            try {
                audioTrack?.let { track ->
                    try {
                        track.pause()
                        track.flush()
                        track.stop()
                    } catch (e: Exception) {
                        Log.e(TAG, "停止AudioTrack失败: ${e.message}")
                    }
                }

                // Also abandons any packets gathered for the start of a reply.
                initialAudioBuffer.clear()
                isInitialBuffering = false
                isPlaying = false
                // Posts the code 8 task to the main looper.
                mainHandler.post(SdkTaskRunner(this, 8))

            } catch (e: Exception) {
                Log.e(TAG, "停止音频播放失败: ${e.message}")
            }
        }
    }

    /**
     * Callbacks run on the thread that triggers them: the socket and subtitle ones on OkHttp's
     * thread, playback completion on the main looper. An implementation must supply every method,
     * as none has a default body.
     */
    interface CozeSocketListener {

        // WebSocket 连接成功
        fun onWebSocketOpen(response: String)

        // WebSocket 收到
        fun onWebSocketMessage(message: String)

        // WebSocket 关闭中
        fun onWebSocketClosing(code: Int, reason: String)

        // WebSocket 关闭
        fun onWebSocketClosed(code: Int, reason: String)

        // WebSocket 错误
        fun onWebSocketError(error: String)

        // 音频数据接收
        fun onAudioDataReceived(base64Data: String)

        // 音频播放完成
        fun onAudioPlaybackCompleted(isCompleted: Boolean)

        // 音频完成
        fun onAudioCompleted(message: String)

        // 文本音频转录更新
        fun onAudioTranscriptUpdate(message: String)

        // 文本音频转录完成
        fun onAudioTranscriptCompleted(message: String)

        // 音频缓冲区完成
        fun onAudioBufferCompleted(isCompleted: Boolean)

        // 音频缓冲区清除
        fun onAudioBufferCleared(isCompleted: Boolean)

        // 音频会话清除
        fun onConversationCleared(isCompleted: Boolean)

        // 音频会话取消
        fun onChatCancelled(isCompleted: Boolean)

        // 一般错误
        fun onError(error: String)

        // 字幕接收
        fun onSubtitleReceived(message: String, role: String)

        // 用户开始说话
        fun onUserSpeechStarted()

        // 用户停止说话
        fun onUserSpeechStopped()

        // 消息增量更新
        fun onMessageDelta(messageId: String, role: String, content: String)

        // 消息完成
        fun onMessageCompleted(messageId: String, role: String, content: String)

        // 会话创建
        fun onChatCreated(chatId: String)

        // 会话进行中
        fun onChatInProgress(chatId: String)

        // 会话完成
        fun onChatCompleted(chatId: String, usage: Map<String, Int>)

        // 会话需要操作
        fun onRequiresAction(chatId: String, requiredActions: List<ToolCall>)

        // 会话失败
        fun onChatFailed(chatId: String, statusCode: Int, message: String)

        // 会话配置更新
        fun onChatConfigUpdated(chatId: String)

        // VAD 检测中
        fun onVadStateChanged(isSpeech: Boolean)

        // VAD 开始录音
        fun onVadRecordingStarting()
    }

    // 资源释放
    fun release() {
        try {
            // Retries are disabled first so closing the socket below cannot schedule a reconnect.
            disableReconnect() // 禁用重连
            // Runs while the socket is still open, so the input-end message it sends can go out.
            stopRecording()
            isPlaying = false
            audioTrack?.stop()
            audioTrack?.release()
            audioTrack = null

            // 关闭WebSocket连接
            webSocket?.close(1000, "SDK released")
            webSocket = null

            // 关闭线程池
            recordExecutor.shutdown()
            // Shutting down playbackExecutor also ends the playback monitor loop.
            playbackExecutor.shutdown()

            listener = null
            // Clearing the singleton makes getInstance throw until initialize is called again,
            // which then builds a fresh instance.
            instance = null

            // 释放Opus解码器资源
            try {
                // Released outside codecLock; an error here is logged on its own and does not skip
                // the earlier cleanup.
                opusDecoder?.stop()
                opusDecoder?.release()
                opusDecoder = null
            } catch (e: Exception) {
                Log.e(TAG, "释放Opus解码器失败: ${e.message}")
            }

        } catch (e: Exception) {
            Log.e(TAG, "释放资源错误: ${e.message}")
        }
    }

    /**
     * clearAudioBuffers logs and swallows its own exceptions, so this returns true whenever that
     * call returns.
     */
    fun clearBuffers(): Boolean {
        return try {
            clearAudioBuffers()
            true
        } catch (e: Exception) {
            Log.e(TAG, "清除缓冲区错误: ${e.message}")
            false
        }
    }

    /**
     * Stops capture until the next startChat: the recorder is released and set to null, so
     * startRecord alone does not bring audio back.
     */
    private fun stopRecording(): Boolean {

        try {
            isRecording = false
            // The thread is joined before the recorder is stopped and released, so it is not
            // inside read on a released recorder.
            recordingThread?.stopRecording()
            recordingThread = null

            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null

            // The end message is sent only when a socket exists; its send result is not checked.
            webSocket?.let { ws ->
                val message = """
                    {
                        "event_type": "conversation.input.end"
                    }
                """.trimIndent()
                ws.send(message)
            }

            return true
        } catch (e: Exception) {
            Log.e(TAG, "停止录音错误: ${e.message}")
            return false
        }
    }

    /**
     * Tells the server the user's turn is over with input_audio_buffer.complete. It returns false
     * only when isRecording was already false; a missing socket or failed send is logged and still
     * returns true.
     */
    fun endRecord(): Boolean {
        Log.d("RNReactNativeCozeSocket", "endRecord")
        if (!isRecording) {
            Log.i(TAG,"没有录音")
            return false
        }

        isRecording = false

        try {
            if (webSocket != null) {
                // 发送语音结束标志
                val completeMessage = """
                    {
                        "id":"${System.currentTimeMillis()}",
                        "event_type":"input_audio_buffer.complete",
                        "data":{}
                    }
                """.trimIndent()

                if (webSocket!!.send(completeMessage)) {
                    Log.d(TAG, "发送结束消息成功")
                } else {
                    Log.e(TAG, "发送结束消息失败")
                }
            } else {
                Log.e(TAG, "WebSocket连接不存在")
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送结束消息失败: ${e.message}")
        }

        return true
    }

    /**
     * Cancels the current reply. Only stopPlayback == true stops local audio and sets isCancelled;
     * false or null leaves the track running but still clears isPlaying. Returns true only when a
     * socket exists and the cancel message was queued.
     */
    fun cancelChat(stopPlayback: Boolean? = true): Boolean {
        try {
            // 设置录音状态为停止
            if (isRecording) {
                isRecording = false
            }

            if(stopPlayback == true) {
                isCancelled = true
                // 停止音频播放
                stopAudioPlayback()
            }

            // 设置播放状态为停止
            isPlaying = false

            // 发送取消聊天的消息到WebSocket
            webSocket?.let { ws ->
                val cancelMessage = """
                    {
                        "id":"${System.currentTimeMillis()}",
                        "event_type":"conversation.chat.cancel"
                    }
                """.trimIndent()

                // On success the listener gets onChatCancelled and the code 0 task is posted for
                // one second later. When sending fails no task is posted, and isCancelled, if set
                // above, is not reset here.
                if (ws.send(cancelMessage)) {
                    Log.d(TAG, "发送取消语音成功")
                    // 通知监听器取消成功
                    listener?.onChatCancelled(true)

                    // 一秒后恢复取消标志
                    mainHandler.postDelayed(SdkTaskRunner(this, 0), 1000)
                    return true
                }
            }

            return false
        } catch (e: Exception) {
            Log.e(TAG, "取消会话错误: ${e.message}")
            return false
        }
    }

    /**
     * Does not touch the recorder or thread, which startChat already runs; it only marks recording
     * as active, first cancelling a reply that is playing.
     */
    private fun startRecording(): Boolean {
        // 如果正在播放，取消当前播放
        if (isPlaying) {
            cancelChat()
            // Sleeps on the calling thread, which is the main thread whenever startRecord is
            // called from the UI.
            Thread.sleep(500) // 等待取消完成
        }
        try {
            isRecording = true
            return true
        } catch (e: Exception) {
            Log.e(TAG, "开始录音错误: ${e.message}")
            return false
        }
    }

    /**
     * Fails with onError when RECORD_AUDIO is missing; otherwise clears isCancelled so incoming
     * audio and subtitles are handled again.
     */
    fun startRecord(): Boolean {
        Log.d(TAG, "开始录音")

        if (!hasRecordPermission()) {
            Log.e(TAG, "没有录音权限")
            listener?.onError("没有录音权限")
            return false
        }

        isCancelled = false
        return startRecording()
    }

    /**
     * Holds the singleton, the shared constants and static entry points that take the SDK instance
     * as an argument.
     */
    companion object {
        private const val TAG = "CozeSocketSdk"
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: CozeSocketSdk? = null

        private var ENABLE_ECHO_CANCELLATION = true

        /**
         * With these values the retry delays run 3000, 6000, 12000, 24000 and 30000 ms, about 75 s
         * in total before onError.
         */
        private const val MAX_RECONNECT_ATTEMPTS = 5
        private const val RECONNECT_DELAY_MS = 3000L
        private const val MAX_RECONNECT_DELAY_MS = 30000L

        /**
         * Throws IllegalStateException before initialize and after release.
         */
        fun getInstance(): CozeSocketSdk {
            return instance ?: throw IllegalStateException("CozeSocketSdk must be initialized before getting instance")
        }

        /**
         * Double-checked locking: the first call builds the instance, and later calls return it
         * and ignore their arguments.
         */
        fun initialize(context: Context, baseUrl: String, applicationId: String, applicationSecret: String): CozeSocketSdk {
            return instance ?: synchronized(this) {
                instance ?: CozeSocketSdk(context.applicationContext, baseUrl, applicationId, applicationSecret)
                    .also { instance = it }
            }
        }


        // 音频参数
        private const val SAMPLE_RATE = 16000
        // 单声道
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        /**
         * 16-bit recording samples, two bytes per mono frame.
         */
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT

        // 播放的参数
        private const val SAMPLE_RATE_PLAY = 48000

        @JvmStatic
        fun clearCancelledFlag(sdk: CozeSocketSdk) {
            sdk.isCancelled = false
        }

        /**
         * Builds the track if needed and starts it; initAudioTrack logs its own failures, and if
         * no track results nothing is started.
         */
        @JvmStatic
        fun runPlaybackStart(sdk: CozeSocketSdk) {
            try {
                sdk.initAudioTrack()
                sdk.audioTrack?.let { track ->
                    if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                        track.play()
                        Log.d(TAG, "首次启动AudioTrack播放")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "初始化播放错误: ${e.message}")
            }
        }

        /**
         * Performs one retry: clears isReconnecting so later failures can schedule again, then
         * reopens the chat with the saved parameters; nothing happens when none were saved.
         */
        @JvmStatic
        fun runScheduleReconnect(sdk: CozeSocketSdk) {
            sdk.isReconnecting = false
            Log.d(TAG, "正在尝试重连...")
            // On the third retry attempts is 3; startChat resets the counter to 0, and adding 3
            // back means the next failure schedules attempt 4 with a 24000 ms delay.
            val attempts = sdk.reconnectAttempts
            // 使用原始连接参数重新连接
            sdk.lastConnectionParams?.let { params ->
                sdk.startChat(
                    botId = params.botId,
                    accessToken = params.accessToken,
                    voiceId = params.voiceId,
                    conversationId = params.conversationId,
                    userId = params.userId
                )
                // startChat counts a caller's call from zero; a retry adds the attempts before it.
                sdk.reconnectAttempts += attempts
            }
        }

        /**
         * Forwards to the listener when one is set; after release the listener is null and these
         * helpers do nothing.
         */
        @JvmStatic
        fun runSpeechStarted(sdk: CozeSocketSdk) {
            sdk.listener?.onUserSpeechStarted()
        }

        @JvmStatic
        fun runSpeechStopped(sdk: CozeSocketSdk) {
            sdk.listener?.onUserSpeechStopped()
        }

        @JvmStatic
        fun runAudioBufferCompleted(sdk: CozeSocketSdk) {
            sdk.listener?.onAudioBufferCompleted(true)
        }

        @JvmStatic
        fun runStopPlaybackCallback(sdk: CozeSocketSdk) {
            sdk.listener?.onAudioBufferCleared(true)
        }
    }

    // Opus解码器
    private var opusDecoder: MediaCodec? = null
    private val OPUS_MIME_TYPE = "audio/opus"
    /**
     * In microseconds, so each dequeue call waits at most 10 ms.
     */
    private val TIMEOUT_US = 10000L

    /**
     * Declared above the init block because Kotlin runs property initializers and init blocks in
     * source order; initOpusDecoder in init synchronizes on this lock, which would still be null
     * if init came first.
     */
    private val codecLock = Object()

    /**
     * Assigned once in init from the Retrofit instance built there.
     */
    val openAgentService: OpenAgentService

    // 须在所有属性初始化之后执行
    init {
        // 启动播放监控
        startPlaybackMonitor()

        // 初始化Opus解码器
        initOpusDecoder()

        // BASIC logs request and response lines only, not headers or bodies.
        val interceptor = HttpLoggingInterceptor { message -> Log.d("RetrofitHTTP", message) }
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)  // 增加连接超时时间
            .readTimeout(30L, TimeUnit.SECONDS)     // 增加读取超时时间
            .writeTimeout(30L, TimeUnit.SECONDS)    // 增加写入超时时间
            .addInterceptor(interceptor)
            .build()

        // Retrofit's baseUrl throws when the URL does not end with a slash, which makes the
        // constructor, and so initialize, fail.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        openAgentService = retrofit.create(OpenAgentService::class.java)

        // 检查设备是否支持回声消除
        if (AcousticEchoCanceler.isAvailable()) {
            Log.d(TAG, "Device supports echo cancellation")
        }
    }

}
