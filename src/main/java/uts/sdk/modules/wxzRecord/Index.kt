/*
 * Records microphone PCM on Android with AudioRecord. Each read block is streamed to a WAV file on
 * disk and, optionally, to a JS frame callback. startRecord checks permission, picks the first
 * sample rate the device accepts, writes a 44-byte placeholder header through prepareRecordFile
 * and starts a background RecordRunnable that loops while isRecording is true. stopRecord stops
 * the recorder, waits for that thread, releases the recorder, closes the stream, measures the PCM
 * length from the file size and rewrites the header with finalizeRecordFile. All recording state
 * lives in top-level mutable variables shared by the caller thread and the read thread, so only
 * one recording is tracked at a time.
 */
package uts.sdk.modules.wxzRecord

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.times
import io.dcloud.uts.toString
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.properties.Delegates

val UniErrorSubject: String = "wxz-record"

/**
 * Codes passed to RecordFailImpl in this file: 9010001 when permission is missing, 9010002 when no
 * recorder or file can be set up, 9010003 when start throws, and 9010004 when stop throws.
 */
val RecordErrors: Map<Number, String> = Map<Number, String>(_uA(
	 _uA(9010001, "录音权限被拒绝")
	,_uA(9010002, "录音初始化失败")
	,_uA(9010003, "录音启动失败")
	,_uA(9010004, "录音停止失败")
	,_uA(9010005, "录音过程中发生错误")
	,_uA(9010006, "参数错误")
))

/**
 * Shared by startRecord, stopRecord and the read thread; a non-null value means a recorder is
 * still held and is stopped and released before another one starts.
 */
var audioRecord: AudioRecord? = null
/**
 * Holds options.onFrame from the last start; the read thread uses the copy passed to its own
 * constructor.
 */
var frameCallback: ((ArrayBuffer, Number) -> Unit)? = null
/**
 * Loop flag for the read thread; stopRecord clears it, and the thread clears it itself when a
 * read, write or exception ends the loop.
 */
var isRecording: Boolean = false
/**
 * Append-mode stream positioned after the 44-byte header; the read thread writes to it, and
 * stopRecord or resetRecordFileState closes it.
 */
var recordingOutputStream: FileOutputStream? = null
var recordingThread: Thread? = null
/**
 * Millisecond timestamp from Date.now(); stopRecord reports the end time minus this value as the
 * duration.
 */
var startTime: Number = 0
/**
 * Bytes requested per AudioRecord.read, always a whole number of sample blocks; the thread reads
 * this value once when it starts.
 */
var recordFrameSize: Number = 0
var recordingFilePath = ""
/**
 * Running count of PCM bytes written; used only as a fallback when the file size cannot be read.
 */
var recordedDataLength: Number = 0
/**
 * Format of the file in progress; it is reset to 16000 Hz, mono, 16-bit after each stop or reset,
 * so values never carry over to the next recording.
 */
var currentSampleRate: Number = 16000
var currentChannels: Number = 1
var currentBitsPerSample: Number = 16
/**
 * Diagnostic counters used only in logs; they are reset at each start and by resetRecordFileState.
 */
var recordingReadLoopCount: Number = 0
var recordingFrameCallbackCount: Number = 0
var recordingReadBytesTotal: Number = 0
var recordingCallbackBytesTotal: Number = 0

// 停止录音
val stopRecord = fun (options: StopRecordOptions?) {
	// Every path ends with success plus complete, or with fail plus complete. With no active
	// recorder, any tracked file is deleted and success is reported with false and duration 0.
	try {
		val recorder = audioRecord
		if (recorder == null) {
			resetRecordFileState(true)
			val resultObj = StopRecordResult(false, 0)
			options?.success?.invoke(resultObj)
			options?.complete?.invoke(resultObj)
			return
		}


		// 停止录制
		try {
			// The recorder is stopped before the thread is joined and before release, so the read
			// loop finishes while the recorder object is still valid.
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recorder.stop()
				console.log("AudioRecord.stop() 已调用")
			}
		} catch (e: Throwable) {
			console.log("停止录音异常====>", e)
		}
		
		
		isRecording = false
		recordingThread?.let { thread ->
			try {
				// Waits at most 1000 ms for the thread's last file write and forced callback
				// flush; after that the stream is closed regardless.
				thread.join(1000)
			} catch (e: Throwable) {}
			recordingThread = null
		}
		
		// 释放资源
		try {
			recorder.release()
			console.log("AudioRecord.release() 已调用")
		} catch (e: Throwable) {
			console.log("释放资源异常====>", e)
		}
		// Clearing the handles lets a later startRecord see that no recording is active.
		audioRecord = null
		val streamToClose = recordingOutputStream
		if (streamToClose != null) {
			try {
				streamToClose.flush()
				streamToClose.close()
			} catch (e: Throwable) {
				console.log("关闭录音文件异常====>", e)
			}
			recordingOutputStream = null
		}
		recordFrameSize = 0
		
		// 计算录制时长
		val endTime = Date.now()
		val duration = endTime - startTime
		val finalFilePath = recordingFilePath
		// The real file size takes priority over the counter; for example, a 64044-byte file gives
		// 64000 data bytes.
		val finalDataLength = resolveRecordedFileDataLength(finalFilePath, recordedDataLength)
		val sampleRate = currentSampleRate
		val channels = currentChannels
		val bitsPerSample = currentBitsPerSample
		// For example, 16000 Hz mono 16-bit gives 32000 bytes per second, so 64000 data bytes give
		// computedDurationMs 2000. computedDurationSec is that PCM time divided by the wall-clock
		// duration, floored to three decimals, and is only logged.
		val bytesPerSecond = sampleRate * channels * (bitsPerSample / 8)
		val computedDurationMs = if (bytesPerSecond > 0) Math.floor((finalDataLength / bytesPerSecond) * 1000) else 0
		val computedDurationSec = if (duration > 0) Math.floor((computedDurationMs * 1000) / duration) / 1000 else 0
		var finalizedFilePath = ""
		// An empty path means no file was prepared. A failed header write also leaves the returned
		// path empty, while success is still reported.
		if (finalFilePath != "") {
			try {
				finalizedFilePath = finalizeRecordFile(
					finalFilePath,
					finalDataLength,
					sampleRate,
					channels,
					bitsPerSample
				)
			} catch (e: Throwable) {
				console.log("写入WAV头异常====>", e)
				finalizedFilePath = ""
			}
		}
		console.log(
			"[wxz-record][android] stopRecord result",
			finalFilePath,
			finalizedFilePath,
			finalDataLength,
			duration,
			computedDurationMs,
			computedDurationSec,
			bytesPerSecond,
			recordingReadLoopCount,
			recordingReadBytesTotal,
			recordingFrameCallbackCount,
			recordingCallbackBytesTotal
		)
		// The path is cleared here so that the resetRecordFileState(true) run on the next start
		// does not delete the finished file.
		recordingFilePath = ""
		recordedDataLength = 0
		currentSampleRate = 16000
		currentChannels = 1
		currentBitsPerSample = 16
		
		// 返回结果
		val resultObj = StopRecordResult(
			true,
			duration,
			finalizedFilePath,
			finalizedFilePath
		)
		options?.success?.invoke(resultObj)
		options?.complete?.invoke(resultObj)
		
	} catch (e: Throwable) {
		// Any exception deletes the partial file and reports 9010004.
		resetRecordFileState(true)
		val err = RecordFailImpl(9010004)
		
		options?.fail?.invoke(err)
		options?.complete?.invoke(err)
	}
}

/**
 * 去重构造候选采样率列表
 * 如果配置采样率不可用，就自动降级到系统常见的通用采样率
 */
fun buildSampleRateCandidates(preferredSampleRate: Number): UTSArray<Number> {
	// Keeps the preferred rate first and drops duplicates and non-positive rates. For example,
	// 44100 gives [44100, 16000, 48000, 22050, 11025, 8000], and 0 gives a list starting at 16000.
	val result: UTSArray<Number> = UTSArray<Number>()
	val appendCandidate = fun(rate: Number) {
		if (rate <= 0) return
		if (result.indexOf(rate) == -1) {
			result.push(rate)
		}
	}
	appendCandidate(preferredSampleRate)
	appendCandidate(16000)
	appendCandidate(44100)
	appendCandidate(48000)
	appendCandidate(22050)
	appendCandidate(11025)
	appendCandidate(8000)
	return result
}

/**
 * 每个采样点占多少字节
 */
fun getBytesPerSample(bitsPerSample: Number): Number {
	// Returns whole bytes per sample, never less than 1: 24 bits gives 3, and 4 bits gives
	// floor(0.5) = 0, which is raised to 1.
	return Math.max(1, Math.floor(bitsPerSample / 8))
}

/**
 * 每一个完整音频块的最小字节宽度
 *
 * 例如：
 * - 单声道 16bit   => 2
 * - 双声道 16bit   => 4
 * - 单声道 32bit   => 4
 */
fun getBlockAlign(channels: Number, bitsPerSample: Number): Number {
	return Math.max(1, channels * getBytesPerSample(bitsPerSample))
}

/**
 * 把任意大小的配置 frameSize 归一化为“整数个 blockAlign”，防止读到半个音频帧
 */
fun normalizeFrameBytes(frameSize: Number, channels: Number, bitsPerSample: Number): Number {
	// Rounds up to the next multiple of blockAlign. For example, frameSize 641 in stereo 16-bit
	// has blockAlign 4 and remainder 1, so it returns 644. A frameSize of 0 in mono 16-bit is
	// raised to 2.
	val blockAlign = getBlockAlign(channels, bitsPerSample)
	val safeFrameSize = Math.max(frameSize, blockAlign)
	val remainder = safeFrameSize % blockAlign
	if (numberEquals(remainder, 0)) return safeFrameSize
	return safeFrameSize + (blockAlign - remainder)
}

/**
 * 直接按“一次完整 PCM 读块”作为 JS onFrame 的返回块。
 */
fun getCallbackChunkBytes(frameBytes: Number, sampleRate: Number, channels: Number, bitsPerSample: Number): Number {
	// Returns the same value as normalizeFrameBytes, so the callback chunk size equals the size of
	// one read.
	return normalizeFrameBytes(frameBytes, channels, bitsPerSample)
}

/**
 * 把 ByteBuffer 收拢成“精确长度”的 ArrayBuffer。
 */
fun toExactArrayBuffer(sourceBuffer: ByteBuffer, byteLength: Number): ArrayBuffer {
	// Negative lengths clamp to 0. The caller must leave exactly byteLength bytes remaining in
	// sourceBuffer, because put copies everything from position to limit into a buffer of that
	// size.
	val safeLength = Math.max(0, byteLength).toInt()
	val exactBuffer = ByteBuffer.allocateDirect(safeLength)
	exactBuffer.order(ByteOrder.LITTLE_ENDIAN)
	if (safeLength > 0) {
		exactBuffer.put(sourceBuffer)
	}
	// flip sets the position to 0 and the limit to the copied length before wrapping.
	exactBuffer.flip()
	return ArrayBuffer.fromByteBuffer(exactBuffer)
}

/**
 * 仅重置录音链路的首帧诊断计数。
 */
fun resetRecordRuntimeStats() {
	recordingReadLoopCount = 0
	recordingFrameCallbackCount = 0
	recordingReadBytesTotal = 0
	recordingCallbackBytesTotal = 0
}

/**
 * 获取声道配置（单声道/双声道）
 */
fun getChannelConfig(channels: Number, bitsPerSample: Number): Number {
	// A channel count of 1 maps to mono and any other count to stereo; the bit depth does not
	// change the result.
	if (numberEquals(channels, 1)) {
		return if (numberEquals(bitsPerSample, 8)) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_MONO
	} else {
		return if (numberEquals(bitsPerSample, 8)) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_STEREO
	}
}

/**
 * 获取编码格式
 */
fun getEncoding(bitsPerSample: Number): Number {
	// Bit depths other than 8, 16, 24 and 32 fall back to 16-bit encoding.
	if (numberEquals(bitsPerSample, 8)) return AudioFormat.ENCODING_PCM_8BIT
	if (numberEquals(bitsPerSample, 16)) return AudioFormat.ENCODING_PCM_16BIT
	if (numberEquals(bitsPerSample, 24)) return AudioFormat.ENCODING_PCM_24BIT_PACKED
	if (numberEquals(bitsPerSample, 32)) return AudioFormat.ENCODING_PCM_32BIT
	return AudioFormat.ENCODING_PCM_16BIT
}

/**
 * 重置录音文件运行态
 */
fun resetRecordFileState(deleteFile: Boolean = false) {
	// Path and stream are captured before the globals are cleared. The stream is closed without a
	// flush.
	val pathToDelete = recordingFilePath
	val streamToClose = recordingOutputStream
	if (streamToClose != null) {
		try {
			streamToClose.close()
		} catch (e: Throwable) {}
	}
	recordingOutputStream = null
	// The file is deleted only on request; every caller in this file passes true.
	if (deleteFile && pathToDelete != "") {
		try {
			val file = File(pathToDelete)
			if (file.exists()) {
				file.delete()
			}
		} catch (e: Throwable) {}
	}
	recordingFilePath = ""
	recordedDataLength = 0
	currentSampleRate = 16000
	currentChannels = 1
	currentBitsPerSample = 16
	resetRecordRuntimeStats()
}

/**
 * 确保录音目录存在
 * - 优先使用应用外部私有目录 getExternalFilesDir()，不依赖动态存储权限也能稳定落盘
 */
fun ensureRecordDir(): File? {
	// Returns null without an activity, and uses the internal files directory when the external
	// app directory is unavailable.
	val activity = UTSAndroid.getUniActivity() ?: return null
	val externalBase = activity.getExternalFilesDir(null)
	val base = externalBase ?: activity.getFilesDir()
	if (base == null) return null
	val dir = File(base, "wxz-record")
	if (!dir.exists()) {
		dir.mkdirs()
	}
	console.log("[wxz-record][android] ensureRecordDir", dir.getAbsolutePath())
	return dir
}

/**
 * 以小端序写入 32 位整数，适配 WAV 文件头语义。
 */
fun writeIntLE(file: RandomAccessFile, value: Number) {
	val intValue = value.toInt()
	// Low byte first: 64036 is written as 0x24, 0xFA, 0x00, 0x00.
	file.writeByte(intValue and 0xFF)
	file.writeByte((intValue shr 8) and 0xFF)
	file.writeByte((intValue shr 16) and 0xFF)
	file.writeByte((intValue shr 24) and 0xFF)
}

/**
 * 以小端序写入 16 位整数，适配 WAV 文件头语义。
 */
fun writeShortLE(file: RandomAccessFile, value: Number) {
	val intValue = value.toInt()
	file.writeByte(intValue and 0xFF)
	file.writeByte((intValue shr 8) and 0xFF)
}

/**
 * 创建录音文件并写入 WAV 头占位，后续停止录音时再根据真实 PCM 长度回填头信息。
 * 
 * 写入目录：应用外部私有目录/wxz-record
 */
fun prepareRecordFile(sampleRate: Number, channels: Number, bitsPerSample: Number): String {
	// Deletes any file still tracked from an unfinished recording before creating a new one.
	resetRecordFileState(true)
	val recordDir = ensureRecordDir()
	if (recordDir == null) {
		console.log("[wxz-record][android] ensureRecordDir failed")
		// An empty string tells startRecord to report 9010002.
		return ""
	}
	// 文件命名：record-时间戳-随机数.wav，避免撞名
	val file = File(recordDir, "record-" + Date.now().toString(10) + "-" + Math.floor(Math.random() * 1000).toString(10) + ".wav")
	val header = RandomAccessFile(file, "rw")
	// Truncates the file, then reserves 44 zero bytes that finalizeRecordFile overwrites.
	header.setLength(0)
	var headerIndex = 0
	while (headerIndex < 44) {
		header.writeByte(0)
		headerIndex++
	}
	header.close()
	// Append mode places all PCM after the placeholder header.
	recordingOutputStream = FileOutputStream(file, true)
	recordingFilePath = file.getAbsolutePath()
	recordedDataLength = 0
	currentSampleRate = sampleRate
	currentChannels = channels
	currentBitsPerSample = bitsPerSample
	console.log("[wxz-record][android] prepareRecordFile", recordingFilePath, recordedDataLength, sampleRate, channels, bitsPerSample)
	return recordingFilePath
}

/**
 * 以磁盘真实写入长度为准解析录音 PCM 正文长度。
 */
fun resolveRecordedFileDataLength(filePath: String, fallbackDataLength: Number): Number {
	if (filePath == "") return Math.max(0, fallbackDataLength)
	try {
		val recordedFile = File(filePath)
		if (recordedFile.exists()) {
			val totalFileLength = recordedFile.length()
			// Missing files, files shorter than 44 bytes and errors all fall back to the counter,
			// clamped to at least 0.
			if (totalFileLength >= 44) {
				val actualDataLength = (totalFileLength - 44).toInt()
				console.log(
					"[wxz-record][android] resolveRecordedFileDataLength",
					filePath,
					totalFileLength,
					fallbackDataLength,
					actualDataLength
				)
				return actualDataLength
			}
			console.log(
				"[wxz-record][android] resolveRecordedFileDataLength header-not-ready",
				filePath,
				totalFileLength,
				fallbackDataLength
			)
		}
	} catch (e: Throwable) {
		console.log(
			"[wxz-record][android] resolveRecordedFileDataLength failed",
			filePath,
			fallbackDataLength,
			e
		)
	}
	return Math.max(0, fallbackDataLength)
}

/**
 * 停止录音后根据真实 PCM 数据长度重写 WAV 文件头，确保外部可直接正常解码播放。
 */
fun finalizeRecordFile(
	filePath: String,
	dataLength: Number,
	sampleRate: Number,
	channels: Number,
	bitsPerSample: Number
): String {
	if (filePath == "") return ""
	// Opening with "rw" and seeking to 0 overwrites only the first 44 bytes and leaves the PCM
	// data intact.
	val header = RandomAccessFile(File(filePath), "rw")
	header.seek(0)
	header.writeBytes("RIFF")
	// The RIFF size counts the data plus the 36 header bytes after this field: 64000 gives 64036.
	writeIntLE(header, dataLength + 36)
	header.writeBytes("WAVE")
	header.writeBytes("fmt ")
	writeIntLE(header, 16)
	// The fmt chunk is 16 bytes long, with format tag 1 for uncompressed PCM.
	writeShortLE(header, 1)
	writeShortLE(header, channels)
	writeIntLE(header, sampleRate)
	// For example, 16000 Hz mono 16-bit gives a byte rate of 32000 and a block align of 2.
	writeIntLE(header, sampleRate * channels * (bitsPerSample / 8))
	writeShortLE(header, channels * (bitsPerSample / 8))
	writeShortLE(header, bitsPerSample)
	header.writeBytes("data")
	writeIntLE(header, dataLength)
	header.close()
	return filePath
}

// 检查录音权限
fun checkPermission(): Boolean {
    // 检查权限并请求录音权限
	val activity: Activity? = UTSAndroid.getUniActivity()
    if (activity == null) return false
	// Returns true only if permission is already granted. Otherwise it starts an asynchronous
	// request and returns false at once, so the current start fails with 9010001 and a later start
	// can proceed once permission is granted; the request callbacks only log.
	if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
		return true
	}

	val permissionArray: UTSArray<String> = _uA(Manifest.permission.RECORD_AUDIO)
	UTSAndroid.requestSystemPermission(
		activity,
		permissionArray,
		{ granted, _ ->
			if (granted) {
				console.log("录音权限申请成功")
			} else {
				console.log("录音权限申请被拒绝")
			}
		},
		{ _, _ ->
			console.log("录音权限申请失败或被拒绝")
		}
	)
    return false
}

/**
 * 开始录音
 */
fun startRecord(options: StartRecordOptions) {
	try {
        // 检查权限
		if (!checkPermission()) {
			val err = RecordFailImpl(9010001)
			options.fail?.invoke(err)
			options.complete?.invoke(err)
			return
		}
        
        // 如果已经在录音或录音器尚未释放，先停止
		if (audioRecord != null) {
			stopRecord(StopRecordOptions())
		}
        
        // 获取录音参数
		val config: RecordConfig = options.config ?: RecordConfig()
		val targetSampleRate: Number = config.sampleRate ?: 16000
		val channels: Number = config.channels ?: 1
		val bitsPerSample: Number = config.bitsPerSample ?: 16
		// The default of 640 bytes is 20 ms at 16000 Hz mono 16-bit, since 32000 bytes per second
		// times 0.02 is 640.
		val frameBytes = normalizeFrameBytes(config.frameSize ?: 640, channels, bitsPerSample)
		val audioSource = MediaRecorder.AudioSource.MIC
		val channelConfig = getChannelConfig(channels, bitsPerSample)
		val audioFormat = getEncoding(bitsPerSample)
		var activeSampleRate = targetSampleRate
		var bufferSize = 0
		var recorder: AudioRecord? = null
		val sampleRateCandidates = buildSampleRateCandidates(targetSampleRate)
		var candidateIndex: Number = 0
		// Tries the candidates in order. Rates where getMinBufferSize reports an error are
		// skipped, and recorders that fail to initialize are released before the next try.
		while (candidateIndex < sampleRateCandidates.length) {
			val candidateSampleRate = sampleRateCandidates[candidateIndex]
			val minBufferSize = AudioRecord.getMinBufferSize(
				candidateSampleRate.toInt(),
				channelConfig.toInt(),
				audioFormat.toInt()
			)
			console.log("[wxz-record][android] try sampleRate", candidateSampleRate, minBufferSize)
			if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
				candidateIndex++
				continue
			}
			// Uses four times the larger of the two sizes: a minimum of 1280 with frameBytes 640
			// gives max(5120, 2560) = 5120.
			val recommendedBufferSize = Math.max(minBufferSize * 4, frameBytes * 4).toInt()
			val audioRecordCandidate = AudioRecord(
				audioSource,
				candidateSampleRate.toInt(),
				channelConfig.toInt(),
				audioFormat.toInt(),
				recommendedBufferSize
			)
			if (audioRecordCandidate.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder = audioRecordCandidate
				activeSampleRate = candidateSampleRate
				bufferSize = recommendedBufferSize
				break
			}
			try {
				audioRecordCandidate.release()
			} catch (e: Throwable) {}
			candidateIndex++
		}
		
		if (recorder == null) {
			val err = RecordFailImpl(9010002)
			
			options.fail?.invoke(err)
			options.complete?.invoke(err)
			audioRecord = null
			return
		}
		if (!numberEquals(activeSampleRate, targetSampleRate)) {
			console.log("[wxz-record][android] fallback sampleRate", targetSampleRate, activeSampleRate, bufferSize)
		}
		// State is set before the file is prepared and is rolled back if preparation fails.
		audioRecord = recorder
		frameCallback = options.onFrame
		isRecording = true
		startTime = Date.now()
		resetRecordRuntimeStats()
		// Uses the rate actually accepted, so the WAV header matches the recorded data.
		val targetFilePath = prepareRecordFile(activeSampleRate, channels, bitsPerSample)
		console.log("[wxz-record][android] startRecord preparedFilePath", targetFilePath)
		if (targetFilePath == "") {
			val err = RecordFailImpl(9010002)
			options.fail?.invoke(err)
			options.complete?.invoke(err)
			audioRecord = null
			isRecording = false
			recorder.release()
			return
		}
		recorder.startRecording()
		// 按一次完整 PCM 读块作为回调块大小
		val callbackChunkBytes = getCallbackChunkBytes(frameBytes, activeSampleRate, channels, bitsPerSample).toInt()
		val blockAlignBytes = getBlockAlign(channels, bitsPerSample).toInt()
		// Must be set before the thread starts, because run reads recordFrameSize only once.
		recordFrameSize = callbackChunkBytes
		console.log(
			"[wxz-record][android] startRecord config",
			targetSampleRate,
			activeSampleRate,
			frameBytes,
			callbackChunkBytes,
			recordFrameSize,
			bufferSize
		)
        
        // 在新线程中读取数据
		class RecordRunnable : Runnable {
			// Holds one read in readBuffer and accumulates bytes in callbackBuffer until a full
			// chunk is ready, then hands the callback an exact-length copy.
			lateinit var callbackBuffer: ByteBuffer
			lateinit var readBuffer: ByteBuffer
			var blockAlign: Int by Delegates.notNull()
			var callbackChunkBytes: Int by Delegates.notNull()
			var callback: ((ArrayBuffer, Number) -> Unit)? = null

			// 预分配读缓冲与回调缓冲
			constructor(readCapacity: Int, callbackCapacity: Int, blockAlignBytes: Int, callbackChunkBytes: Int, frameCallback: ((ArrayBuffer, Number) -> Unit)?) {
				this.readBuffer = ByteBuffer.allocateDirect(readCapacity)
				this.readBuffer.order(ByteOrder.LITTLE_ENDIAN)
				this.callbackBuffer = ByteBuffer.allocateDirect(callbackCapacity)
				this.callbackBuffer.order(ByteOrder.LITTLE_ENDIAN)
				this.blockAlign = blockAlignBytes
				this.callbackChunkBytes = callbackChunkBytes
				this.callback = frameCallback
			}

			/**
			 * 在必要时把积累到阈值的 PCM 分片交给 JS 回调。
			 */
			fun flushCallbackBuffer(force: Boolean = false) {
				// Without a callback, the pending bytes are dropped. A normal flush waits for at
				// least callbackChunkBytes; a forced flush sends any non-empty remainder. For
				// example, with a 640-byte chunk, a 320-byte read stays pending and the next 320
				// bytes trigger one 640-byte callback.
				val callback = this.callback
				if (callback == null) {
					this.callbackBuffer.clear()
					return
				}
				val callbackLength = this.callbackBuffer.position()
				if (callbackLength <= 0 || (!force && callbackLength < this.callbackChunkBytes)) {
					return
				}
				this.callbackBuffer.flip()
				try {
					val exactBuffer = toExactArrayBuffer(this.callbackBuffer, callbackLength)
					recordingFrameCallbackCount++
					recordingCallbackBytesTotal += exactBuffer.byteLength
					// Logs the first 12 callbacks and every 50th after that.
					if (recordingFrameCallbackCount <= 12 || numberEquals(recordingFrameCallbackCount % 50, 0)) {
						console.log("[wxz-record][android][pcm-frame]", "callback", recordingFrameCallbackCount, exactBuffer.byteLength, recordingCallbackBytesTotal, recordingReadLoopCount, recordingReadBytesTotal)
					}
					// Errors thrown by the callback are only logged, and the finally block clears
					// the buffer, so that chunk is dropped and reading continues.
					callback.invoke(exactBuffer, 0)
				} catch (e: Throwable) {
					console.log("[wxz-record][android] flushCallbackBuffer error", e)
				} finally {
					this.callbackBuffer.clear()
				}
			}

			override fun run() {
				// The recorder and frame size are captured once, when the thread starts.
				var ar = audioRecord
				val frameSize = recordFrameSize
				if (ar == null) return

				readLoop@ while (isRecording) {
					try {
						this.readBuffer.clear()
						// A positive count is data, 0 loops again, and a negative error code ends
						// the loop.
						var bytesRead = ar.read(this.readBuffer, frameSize.toInt(), AudioRecord.READ_BLOCKING)
						if (bytesRead > 0) {
							// 单帧处理出错只记录日志，继续读取下一帧
							try {
								// A partial sample block is cut off: 641 bytes with blockAlign 2
								// becomes 640.
								val remainder = bytesRead % this.blockAlign
								if (remainder != 0) {
									val trimmedBytesRead = bytesRead - remainder
									console.log("[wxz-record][android] trim unaligned bytes", bytesRead, trimmedBytesRead, this.blockAlign)
									bytesRead = trimmedBytesRead
								}
								if (bytesRead <= 0) {
									this.readBuffer.clear()
									continue
								}
								if (bytesRead < frameSize && recordingReadLoopCount < 5) {
									console.log("[wxz-record][android] short read", bytesRead, frameSize, Build.VERSION.SDK_INT)
								}
								recordingReadLoopCount++
								recordingReadBytesTotal += bytesRead
								// read fills the buffer without moving its position, so the
								// position and limit are set by hand to expose exactly bytesRead
								// bytes.
								this.readBuffer.position(0)
								this.readBuffer.limit(bytesRead)
								val streamToWrite = recordingOutputStream
								if (streamToWrite != null) {
									val channel = streamToWrite.channel
									// The channel may write only part of the buffer, so writing
									// repeats; a write of 0 bytes stops recording and leaves the
									// loop.
									while (this.readBuffer.hasRemaining()) {
										val writtenBytes = channel.write(this.readBuffer)
										if (writtenBytes <= 0) {
											console.log("[wxz-record][android] record file channel write returned 0")
											isRecording = false
											break@readLoop
										}
									}
									recordedDataLength += bytesRead
									// Rewinds so that the same bytes are given to the callback
									// after the file write.
									this.readBuffer.position(0)
									this.readBuffer.limit(bytesRead)
								}
								if (this.callback != null) {
									// A read larger than the callback buffer first flushes pending
									// bytes, then sends the whole read as one chunk.
									if (bytesRead > this.callbackBuffer.capacity()) {
										this.flushCallbackBuffer(true)
										val exactBuffer = toExactArrayBuffer(this.readBuffer, bytesRead)
										recordingFrameCallbackCount++
										recordingCallbackBytesTotal += exactBuffer.byteLength
										if (recordingFrameCallbackCount <= 12 || numberEquals(recordingFrameCallbackCount % 50, 0)) {
											console.log("[wxz-record][android][pcm-frame]", "callback-direct", recordingFrameCallbackCount, exactBuffer.byteLength, recordingCallbackBytesTotal, recordingReadLoopCount, recordingReadBytesTotal)
										}
										this.callback?.invoke(exactBuffer, 0)
									} else {
										// Pending bytes are flushed first when the new read would
										// not fit.
										if (this.callbackBuffer.remaining() < bytesRead) {
											this.flushCallbackBuffer(true)
										}
										this.callbackBuffer.put(this.readBuffer)
										this.flushCallbackBuffer()
									}
								}
								this.readBuffer.clear()
							} catch (e: Throwable) {
								console.log("处理数据异常====>", e)
								this.readBuffer.clear()
							}
						} else if (bytesRead < 0) {
							if (isRecording) {
								isRecording = false
							}
							break
						}
					} catch (e: Throwable) {
						// Any exception from read ends the loop and marks recording as stopped.
						if (isRecording) {
							isRecording = false
						}
						break
					}
				}
				// Sends any partial chunk left after the loop ends.
				this.flushCallbackBuffer(true)
				console.log("[wxz-record][android] record thread exit", recordingReadLoopCount, recordingReadBytesTotal, recordingFrameCallbackCount, recordingCallbackBytesTotal)
			}
		}
		// The read and callback buffers are both sized to callbackChunkBytes, which equals
		// recordFrameSize.
		recordingThread = Thread(RecordRunnable(callbackChunkBytes, callbackChunkBytes, blockAlignBytes, callbackChunkBytes, options.onFrame))
		recordingThread?.start()
        
        // 返回结果
		val result = StartRecordResult(
			true,
			activeSampleRate,
			channels,
			bitsPerSample
		)
		options.success?.invoke(result)
		options.complete?.invoke(result)
		
	} catch (e: Throwable) {
		// A failure during start releases the recorder, discards the prepared file and reports 9010003.
		isRecording = false
		try {
			audioRecord?.release()
		} catch (e: Throwable) {}
		audioRecord = null
		resetRecordFileState(true)
		val err = RecordFailImpl(9010003)
		
		options.fail?.invoke(err)
		options.complete?.invoke(err)
	}
}

fun startRecordByJs(options: StartRecordOptionsJSONObject) {
	// Forwards each JSON-object callback through a lambda, positionally: config, onFrame, success,
	// fail, complete.
	startRecord(StartRecordOptions(options.config, fun (a, b) {
		options.onFrame?.invoke(a, b)
	}, fun (r) {
		options.success?.invoke(r)
	}, fun (e) {
		options.fail?.invoke(e)
	}, fun (r) {
		options.complete?.invoke(r)
	}))
}

fun stopRecordByJs(options: StopRecordOptionsJSONObject?) {
	// Null options are passed through, so stopRecord runs without any callbacks.
	stopRecord(if (options != null) {
		StopRecordOptions(fun (r) {
			options.success?.invoke(r)
		}, fun (e) {
			options.fail?.invoke(e)
		}, fun (r) {
			options.complete?.invoke(r)
		})
	} else {
		null
	})
}
