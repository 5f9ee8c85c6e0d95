package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSObject

/**
 * A field left null keeps the plug-in's default: 16000 Hz, 1 channel, 16 bits, 640-byte frames.
 */
open class RecordConfig (
    open var sampleRate : Number? = null,
    open var channels : Number? = null,
    open var bitsPerSample : Number? = null,
    open var frameSize : Number? = null
) : UTSObject()
