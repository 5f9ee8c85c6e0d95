// Replacement for the app runtime's base types, console and script callbacks (not served by any
// registry).
package io.dcloud.uts

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

/** A function of the app's JavaScript, handed in by the runtime. */
interface UTSCallback {
	fun invoke(vararg args: Any?)
}

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
}
