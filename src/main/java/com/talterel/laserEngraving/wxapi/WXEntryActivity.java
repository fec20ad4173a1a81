/*
 * Passes the launching intent to WeChatLibModule for handling, then finishes at once without
 * showing any content.
 */
package com.talterel.laserEngraving.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.wechatlib.WeChatLibModule;

public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WeChatLibModule.handleIntent(getIntent());
        finish();
    }
}
