/*
 * Carries the result of stopping a recording as a UTSObject: success flag, duration and optional
 * file paths.
 */
package uts.sdk.modules.wxzRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only duration has no default, so every caller must pass it, while both paths default to null.
 */
open class StopRecordResult (
    @JsonNotNull
    open var success : Boolean = false,
    @JsonNotNull
    open var duration : Number,
    open var tempFilePath : String? = null,
    open var filePath : String? = null
) : UTSObject()
