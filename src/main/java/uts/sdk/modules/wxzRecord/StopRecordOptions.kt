/*
 * Kotlin-typed callbacks for stopping a recording, each optional; fail receives a RecordFailImpl.
 */
package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSObject

open class StopRecordOptions (
    open var success : ((StopRecordResult) -> Unit)? = null,
    open var fail : ((RecordFailImpl) -> Unit)? = null,
    open var complete : ((Any) -> Unit)? = null
) : UTSObject()
