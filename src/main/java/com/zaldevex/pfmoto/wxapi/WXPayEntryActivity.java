package com.zaldevex.pfmoto.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信支付结果回调处理
 *
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
