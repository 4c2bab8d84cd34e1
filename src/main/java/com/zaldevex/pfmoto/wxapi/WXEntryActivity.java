/*
 * Callback activity whose behaviour all comes from AbsWXCallbackActivity.
 */
package com.zaldevex.pfmoto.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
