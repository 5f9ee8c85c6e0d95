package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSObject

/**
 * The options as the app's JavaScript passes them; startRecordByJs wraps the callbacks.
 */
open class StartRecordOptionsJSONObject (
    open var config : RecordConfig? = null,
    open var onFrame : UTSCallback? = null,
    open var success : UTSCallback? = null,
    open var fail : UTSCallback? = null,
    open var complete : UTSCallback? = null
) : UTSObject()
