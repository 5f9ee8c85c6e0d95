/*
 * Tests the recorder through the same JavaScript-facing entry points the app uses. Before each
 * test it sets up a fresh activity and the tone microphone from RecordExample. Every callback
 * appends its name to events and its argument to results at the same index, so assertions pick a
 * result by its place in the call order. Further tests check the top-level helpers for sample-rate
 * order, frame size and WAV data length. One test checks that the WeChat callback activity is
 * exported and closes itself.
 */
package uts.sdk.modules.wxzRecord

import android.Manifest
import android.app.Activity
import android.content.Intent
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uni.app.UNI21DD6F8.wxapi.WXEntryActivity

@RunWith(RobolectricTestRunner::class)
class RecordTest {
	private val events = ArrayList<String>()
	private val results = ArrayList<Any?>()

	private fun log(name: String) = callback {
		events.add(name)
		results.add(it[0])
	}

	/**
	 * The tests read results as soon as start and stop return, so they rely on success or fail,
	 * and complete, having already run by then.
	 */
	private fun start(config: RecordConfig? = null, onFrame: UTSCallback? = null) =
		startRecordByJs(StartRecordOptionsJSONObject(config, onFrame, log("success"), log("fail"), log("complete")))

	private fun stop() = stopRecordByJs(StopRecordOptionsJSONObject(log("success"), log("fail"), log("complete")))

	private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

	@Before
	fun setUp() {
		UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		feedMicrophone()
	}

	@Test
	fun recordsFramesAndAFinishedWav() {
		grant()
		val frames = ByteArrayOutputStream()
		val sizes = HashSet<Int>()
		// 642 bytes is not a multiple of the 4-byte stereo 16-bit frame, so the recorder rounds it
		// up to 644, which the sizes check at the end confirms.
		start(RecordConfig(8000, 2, 16, 642), callback {
			val buffer = (it[0] as ArrayBuffer).byteBuffer
			sizes.add(buffer.remaining())
			frames.write(ByteArray(buffer.remaining()).also { bytes -> buffer.get(bytes) })
		})
		// results[0] is start's success, which echoes the rate, channels and bits asked for.
		val started = results[0] as StartRecordResult
		assertEquals(listOf<Number>(8000, 2, 16), listOf(started.sampleRate, started.channels, started.bitsPerSample))
		Thread.sleep(300)
		stop()
		assertEquals(listOf("success", "complete", "success", "complete"), events)
		val stopped = results[2] as StopRecordResult
		// The duration must cover at least the 300 ms slept between start and stop.
		assertTrue(stopped.success && stopped.duration.toInt() >= 300)
		val bytes = File(stopped.filePath!!).readBytes()
		val data = bytes.size - 44
		// Expected header for 8000 Hz stereo 16-bit PCM: RIFF size = data + 36, format 1, byte
		// rate 8000 × 2 × 2 = 32000, block align 2 × 2 = 4.
		val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(data + 36)
			.put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(8000).putInt(32000).putShort(4)
			.putShort(16).put("data".toByteArray()).putInt(data)
		assertArrayEquals(header.array(), bytes.copyOf(44))
		assertTrue(data > 0)
		assertEquals(setOf(644), sizes)
		// The data bytes equal the frames handed to onFrame, in order, so the file holds exactly
		// what onFrame saw, no more and no less.
		assertArrayEquals(bytes.copyOfRange(44, bytes.size), frames.toByteArray())
	}

	@Test
	fun reportsErrors() {
		// With no permission granted, start fails, and the plug-in must still have asked the
		// system for RECORD_AUDIO.
		start()
		val refused = results[0] as RecordFailImpl
		assertEquals(listOf<Any>(9010001, "wxz-record", "录音权限被拒绝"), listOf(refused.errCode, refused.errSubject, refused.errMsg))
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(UTSAndroid.activity).lastRequestedPermission.requestedPermissions[0])
		grant()
		// Robolectric's recorder takes no 8-bit PCM at any rate.
		start(RecordConfig(bitsPerSample = 8))
		assertEquals(9010002, (results[2] as RecordFailImpl).errCode)
		// Stopping with nothing recording goes to success, with success false and duration 0, not
		// to fail.
		stop()
		val stopped = results[4] as StopRecordResult
		assertEquals(listOf<Any>(false, 0), listOf(stopped.success, stopped.duration))
		assertEquals(listOf("fail", "complete", "fail", "complete", "success", "complete"), events)
	}

	@Test
	fun startWhileRecordingKeepsTheEarlierFile() {
		grant()
		start()
		Thread.sleep(200)
		// A second start while the first is running still succeeds; both files remain, each
		// finished with a correct data size.
		start()
		Thread.sleep(200)
		stop()
		assertEquals(listOf("success", "complete", "success", "complete", "success", "complete"), events)
		val files = File(UTSAndroid.activity!!.getExternalFilesDir(null), "wxz-record").listFiles()!!
		assertEquals(2, files.size)
		for (file in files) {
			val bytes = file.readBytes()
			assertEquals("RIFF", String(bytes, 0, 4))
			assertTrue(bytes.size > 44)
			// Byte 40 holds the data size: the file length minus the 44-byte header.
			assertEquals(bytes.size - 44, ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(40))
		}
	}

	@Test
	fun wechatCallbackCloses() {
		val intent = Intent().setClassName("uni.app.UNI21DD6F8", "uni.app.UNI21DD6F8.wxapi.WXEntryActivity")
		// Declared exported in the manifest, so another app can start it.
		assertTrue(RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo.exported)
		assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get().isFinishing)
	}

	@Test
	fun sampleRateCandidates() {
		// The preferred rate goes first, and the others keep their fixed order without repeating
		// it; 0 gives the default list, which begins with 16000.
		assertEquals(listOf(44100, 16000, 48000, 22050, 11025, 8000), buildSampleRateCandidates(44100))
		assertEquals(listOf(16000, 44100, 48000, 22050, 11025, 8000), buildSampleRateCandidates(16000))
		assertEquals(listOf(16000, 44100, 48000, 22050, 11025, 8000), buildSampleRateCandidates(0))
	}

	@Test
	fun frameBytes() {
		// Frame size rounds up to a multiple of channels × bytes per sample: with 2 × 2 = 4, 642
		// becomes 644 and 1 becomes 4; mono 16-bit 640 is already a multiple of 2.
		assertEquals(644, normalizeFrameBytes(642, 2, 16))
		assertEquals(4, normalizeFrameBytes(1, 2, 16))
		assertEquals(640, normalizeFrameBytes(640, 1, 16))
	}

	@Test
	fun recordedDataLength() {
		val file = File.createTempFile("record", ".wav")
		file.writeBytes(ByteArray(100))
		// 100 bytes on disk give 100 − 44 = 56 data bytes; a file shorter than the header, or no
		// file at all, gives back the fallback 7.
		assertEquals(56, resolveRecordedFileDataLength(file.path, 7))
		file.writeBytes(ByteArray(10))
		assertEquals(7, resolveRecordedFileDataLength(file.path, 7))
		file.delete()
		assertEquals(7, resolveRecordedFileDataLength(file.path, 7))
	}
}
