/*
 * Runs the recorder by hand under Robolectric, the way the app's runtime would call it. A fake
 * microphone produces a 440 Hz tone paced to real time, and record() starts capture with a config
 * read from system properties. It then waits, stops, and prints each callback's argument field by
 * field, optionally copying the finished WAV out. RecordTest in the same package uses
 * feedMicrophone and callback too. wechat() only opens the WeChat callback activity and reports
 * whether it closed.
 */
package uts.sdk.modules.wxzRecord

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioRecord
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import uni.app.UNI21DD6F8.wxapi.WXEntryActivity

/** A microphone that hears a 440 Hz tone and, like a real one, gives it out in real time. */
class ToneSource(record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
	private val sampleRate = record.sampleRate
	private val channels = record.channelCount
	/**
	 * The pacing below measures elapsed time from the moment this source is built.
	 */
	private val startNanos = System.nanoTime()
	private var samples = 0L

	override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
		// Only whole sample frames are filled, so a request that is not a multiple of 2 × channels
		// is cut down: 642 bytes in stereo gives 160 frames, 640 bytes. Every sample is written as
		// 16 bits whatever encoding the recorder asked for, and each channel gets the same value.
		val frames = sizeInBytes / (2 * channels)
		buffer.order(ByteOrder.LITTLE_ENDIAN)
		repeat(frames) {
			// samples++ runs once per frame, so the phase carries on across reads; 8000 is the
			// amplitude, well inside the 16-bit range.
			val value = (Math.sin(2 * Math.PI * 440 * samples++ / sampleRate) * 8000).toInt().toShort()
			repeat(channels) { buffer.putShort(value) }
		}
		// Sleeps until wall time catches up with the audio made so far: at 16000 Hz, after 320
		// frames, until 20 ms past startNanos. A negative wait, when already behind, does not
		// sleep at all.
		TimeUnit.NANOSECONDS.sleep(startNanos + samples * 1_000_000_000L / sampleRate - System.nanoTime())
		return frames * 2 * channels
	}
}

/** Feeds each recorder that the plug-in makes its own ToneSource. */
fun feedMicrophone() {
	val sources = HashMap<AudioRecord, ToneSource>()
	// getOrPut keeps one source per recorder, so its sample count and clock carry on from read to
	// read instead of restarting.
	ShadowAudioRecord.setSourceProvider { sources.getOrPut(it) { ToneSource(it) } }
}

/**
 * Adapts a Kotlin lambda to the runtime's callback type; the lambda gets all arguments as one
 * array, so it[0] is the first.
 */
fun callback(body: (Array<out Any?>) -> Unit) = object : UTSCallback {
	override fun invoke(vararg args: Any?) = body(args)
}

/**
 * Lists by reflection only the fields declared by the value's own class, not inherited ones; null
 * prints as "null".
 */
fun fields(value: Any?): String = value?.javaClass?.declaredFields?.joinToString(", ") {
	it.isAccessible = true
	it.name + "=" + it.get(value)
} ?: "null"

/**
 * The start: does the app runtime's part, under Robolectric. Not a test; run it with
 * mvn -B -q test -Dtest=RecordExample#record (or #wechat).
 */
@RunWith(RobolectricTestRunner::class)
class RecordExample {
	@Test
	fun record() {
		UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		// Setting -Dexample.grant=false leaves the microphone permission ungranted, which shows
		// the fail path.
		if (System.getProperty("example.grant") != "false") {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
		}
		feedMicrophone()
		// example.config is a comma list of sample rate, channels, bits and frame size; any
		// missing or non-numeric entry becomes null, so that field keeps its default. "8000,2"
		// sets rate and channels only, and no property at all gives [null].
		val config = (System.getProperty("example.config") ?: "").split(",").map { it.trim().toIntOrNull() }
		var frames = 0
		var bytes = 0
		val printer = { name: String -> callback { println(name + ": " + fields(it[0])) } }
		startRecordByJs(StartRecordOptionsJSONObject(
			RecordConfig(config.getOrNull(0), config.getOrNull(1), config.getOrNull(2), config.getOrNull(3)),
			callback {
				val size = (it[0] as ArrayBuffer).byteLength.toInt()
				// Only the first three frame sizes are printed; the totals follow after stop.
				if (++frames <= 3) println("onFrame: $size bytes")
				bytes += size
			},
			printer("start success"), printer("start fail"), printer("start complete")))
		// Records for example.ms milliseconds, 1000 by default.
		Thread.sleep((System.getProperty("example.ms") ?: "1000").toLong())
		val out = System.getProperty("example.out")
		stopRecordByJs(StopRecordOptionsJSONObject(callback {
			println("stop success: " + fields(it[0]))
			val path = (it[0] as StopRecordResult).filePath
			// With -Dexample.out set, the finished file is copied there, overwriting any file
			// already at that path.
			if (out != null && !path.isNullOrEmpty()) File(path).copyTo(File(out), true)
		}, printer("stop fail"), printer("stop complete")))
		println("onFrame: $frames frames, $bytes bytes in all")
	}

	@Test
	fun wechat() {
		val intent = Intent().setClassName("uni.app.UNI21DD6F8", "uni.app.UNI21DD6F8.wxapi.WXEntryActivity")
		// Opens the activity by explicit intent and prints whether it had already begun finishing
		// during setup.
		val activity = Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
		println("WXEntryActivity opened with " + intent + ", closed: " + activity.isFinishing)
	}
}
