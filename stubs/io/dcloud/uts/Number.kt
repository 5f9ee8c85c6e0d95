// Replacement for the app runtime's script numbers (not served by any registry): one number type,
// `/` keeps the fraction, whole results stay whole, and numbers compare by value.
package io.dcloud.uts

internal fun toNumber(value: Double): Number = when {
	value % 1.0 != 0.0 -> value
	value >= Int.MIN_VALUE && value <= Int.MAX_VALUE -> value.toInt()
	else -> value.toLong()
}

operator fun Number.plus(other: Number): Number = toNumber(toDouble() + other.toDouble())
operator fun Number.minus(other: Number): Number = toNumber(toDouble() - other.toDouble())
operator fun Number.times(other: Number): Number = toNumber(toDouble() * other.toDouble())
operator fun Number.div(other: Number): Number = toNumber(toDouble() / other.toDouble())
operator fun Number.rem(other: Number): Number = toNumber(toDouble() % other.toDouble())
operator fun Number.inc(): Number = this + 1
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/**
 * For a fraction the radix is ignored: 2.5.toString(2) gives "2.5" here, while JavaScript gives
 * "10.1".
 */
fun Number.toString(radix: Int): String = if (toDouble() % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix) else toDouble().toString()

object Math {
	fun floor(x: Number): Number = toNumber(kotlin.math.floor(x.toDouble()))
	fun max(a: Number, b: Number): Number = if (b > a) b else a
	fun random(): Number = kotlin.random.Random.nextDouble()
}

object Date {
	fun now(): Number = System.currentTimeMillis()
}
