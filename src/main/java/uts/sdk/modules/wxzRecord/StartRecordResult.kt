/*
 * What a started recording reports: whether it succeeded, and its sample rate, channels and bits
 * per sample.
 */
package uts.sdk.modules.wxzRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartRecordResult (
    @JsonNotNull
    open var success : Boolean = false,
    @JsonNotNull
    open var sampleRate : Number,
    @JsonNotNull
    open var channels : Number,
    @JsonNotNull
    open var bitsPerSample : Number
) : UTSObject()
