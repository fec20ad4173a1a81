// Stand-in for JVerification, the one-tap phone sign-in service: no operator is reached. preLogin
// answers 7000 and loginAuth 6000 with a token, unless a test's own call sets the next code.
package cn.jiguang.verifysdk.api;

import android.content.Context;

import java.util.UUID;

public class JVerificationInterface {
    public static final int PRE_LOGIN_SUCCESS = 7000;
    public static final int LOGIN_SUCCESS = 6000;

    private static boolean initialised;
    private static boolean preLoginCached;
    private static boolean authPageOpen;
    private static JVerifyUIConfig uiConfig;
    private static int nextPreLoginCode = PRE_LOGIN_SUCCESS;
    private static int nextLoginAuthCode = LOGIN_SUCCESS;

    public static void init(Context context) {
        initialised = true;
    }

    public static boolean isInitSuccess() {
        return initialised;
    }

    public static boolean isValidePreloginCache(Context context) {
        return preLoginCached;
    }

    /** For tests: the code that the next preLogin answers with. */
    public static void setNextPreLoginCode(int code) {
        nextPreLoginCode = code;
    }

    /** For tests: the code that the next loginAuth answers with. */
    public static void setNextLoginAuthCode(int code) {
        nextLoginAuthCode = code;
    }

    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        int code = nextPreLoginCode;
        nextPreLoginCode = PRE_LOGIN_SUCCESS;
        preLoginCached = code == PRE_LOGIN_SUCCESS;
        listener.onResult(code, preLoginCached ? "pre login success" : "pre login failed", null);
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
        uiConfig = config;
    }

    public static JVerifyUIConfig getCustomUIConfig() {
        return uiConfig;
    }

    public static void loginAuth(Context context, LoginSettings settings, VerifyListener listener) {
        int code = nextLoginAuthCode;
        nextLoginAuthCode = LOGIN_SUCCESS;
        authPageOpen = true;
        if (code == LOGIN_SUCCESS) {
            preLoginCached = false;
            listener.onResult(code, "token-" + UUID.randomUUID(), "CM", null);
        } else {
            listener.onResult(code, "login auth failed", "CM", null);
        }
        if (settings.getAutoFinish()) authPageOpen = false;
    }

    public static boolean isAuthPageOpen() {
        return authPageOpen;
    }

    public static void dismissLoginAuthActivity() {
        authPageOpen = false;
    }
}
