/*
 * Declares a subclass that adds no members, inheriting all behavior from AbsWXCallbackActivity.
 */
package uni.app.UNI21DD6F8.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
