// Replacement for the app runtime's ArrayBuffer (not served by any registry): it holds the bytes
// of a little-endian ByteBuffer, from position 0 to its limit.
package io.dcloud.uts

import java.nio.ByteBuffer

open class ArrayBuffer(val byteBuffer: ByteBuffer) {
	val byteLength: Number get() = byteBuffer.limit()

	companion object {
		fun fromByteBuffer(byteBuffer: ByteBuffer): ArrayBuffer = ArrayBuffer(byteBuffer)
	}
}
