// Stand-in for JVerification: the settings of loginAuth.
package cn.jiguang.verifysdk.api;

public class LoginSettings {
    private boolean autoFinish = true;
    private int timeout;

    public boolean getAutoFinish() {
        return autoFinish;
    }

    public void setAutoFinish(boolean autoFinish) {
        this.autoFinish = autoFinish;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * The listener is dropped, so it never gets any events, unlike JVerification, which reports
     * auth page events to it.
     */
    public void setAuthPageEventListener(AuthPageEventListener listener) {
    }
}
