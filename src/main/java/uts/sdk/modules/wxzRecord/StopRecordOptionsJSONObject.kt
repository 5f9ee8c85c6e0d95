package uts.sdk.modules.wxzRecord

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSObject

/**
 * The options as the app's JavaScript passes them; stopRecordByJs wraps the callbacks.
 */
open class StopRecordOptionsJSONObject (
    open var success : UTSCallback? = null,
    open var fail : UTSCallback? = null,
    open var complete : UTSCallback? = null
) : UTSObject()
