/*
 * Kotlin-typed options for starting a recording: an optional config, a per-frame callback, and
 * success, fail and complete callbacks.
 */
package uts.sdk.modules.wxzRecord

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSObject

open class StartRecordOptions (
    open var config : RecordConfig? = null,
    open var onFrame : ((ArrayBuffer, Number) -> Unit)? = null,
    open var success : ((StartRecordResult) -> Unit)? = null,
    open var fail : ((RecordFailImpl) -> Unit)? = null,
    open var complete : ((Any) -> Unit)? = null
) : UTSObject()
