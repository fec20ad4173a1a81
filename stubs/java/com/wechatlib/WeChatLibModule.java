// Stand-in for WeChat's sign-in and share library: keeps the intents handed to it.
package com.wechatlib;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class WeChatLibModule {
    public static final List<Intent> handledIntents = new ArrayList<>();

    public static void handleIntent(Intent intent) {
        handledIntents.add(intent);
    }
}
