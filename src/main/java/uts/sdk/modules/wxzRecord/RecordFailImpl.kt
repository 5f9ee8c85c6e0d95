package uts.sdk.modules.wxzRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The error that fail and complete receive; its message comes from RecordErrors.
 */
open class RecordFailImpl (
    @JsonNotNull
    open var errCode : Number,
    @JsonNotNull
    open var errSubject : String = UniErrorSubject,
    @JsonNotNull
    open var errMsg : String = RecordErrors.get(errCode) ?: ""
) : UTSObject()
