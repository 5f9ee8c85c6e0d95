// Replacement for the app runtime's Android bridge (not served by any registry): the host hands it
// the app's activity, and permission requests go to the system through that activity.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager

object UTSAndroid {
	var activity: Activity? = null

	fun getUniActivity(): Activity? = activity

	/** Asks the system, then calls back with the permissions' state as it stands. */
	fun requestSystemPermission(
		context: Activity,
		requestPermission: UTSArray<String>,
		success: (Boolean, UTSArray<String>) -> Unit,
		fail: (Boolean, UTSArray<String>) -> Unit
	) {
		context.requestPermissions(requestPermission.toTypedArray(), 0)
		// Checks at once, not after the user answers; only grants made beforehand count.
		val denied = requestPermission.filterTo(UTSArray()) { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
		if (denied.isEmpty()) success(true, requestPermission) else fail(false, denied)
	}
}
