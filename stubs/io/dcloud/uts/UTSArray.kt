// Replacement for the app runtime's script arrays and maps (not served by any registry).
package io.dcloud.uts

internal fun sameValue(a: Any?, b: Any?): Boolean = if (a is Number && b is Number) numberEquals(a, b) else a == b

open class UTSArray<T> : ArrayList<T>() {
	val length: Number get() = size

	fun push(item: T): Number {
		add(item)
		return size
	}

	override fun indexOf(element: T): Int = indexOfFirst { sameValue(it, element) }

	operator fun get(index: Number): T = get(index.toInt())
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

/** A script Map: built from [key, value] pairs, number keys found by value. */
open class Map<K, V>(entries: Iterable<List<*>>) {
	/**
	 * Only get exists here; a JavaScript Map also has set, has and size.
	 */
	private val pairs = entries.map { it[0] to it[1] }

	@Suppress("UNCHECKED_CAST")
	fun get(key: K): V? = pairs.lastOrNull { sameValue(it.first, key) }?.second as V?
}
