// Stand-in for JVerification: the look of the auth page, kept as the builder was told it.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

public class JVerifyUIConfig {
    public final Map<String, Object> settings;

    private JVerifyUIConfig(Map<String, Object> settings) {
        this.settings = settings;
    }

    public interface CustomViewListener {
        void onClicked(Context context, View view);
    }

    public static class Builder {
        private final Map<String, Object> settings = new LinkedHashMap<>();

        private Builder set(String name, Object value) {
            settings.put(name, value);
            return this;
        }

        public Builder setAuthBGImgPath(String path) { return set("AuthBGImgPath", path); }
        public Builder setStatusBarTransparent(boolean on) { return set("StatusBarTransparent", on); }
        public Builder setStatusBarDarkMode(boolean on) { return set("StatusBarDarkMode", on); }
        public Builder setNavHidden(boolean on) { return set("NavHidden", on); }
        public Builder setLogoImgPath(String path) { return set("LogoImgPath", path); }
        public Builder setLogoWidth(int value) { return set("LogoWidth", value); }
        public Builder setLogoHeight(int value) { return set("LogoHeight", value); }
        public Builder setLogoOffsetY(int value) { return set("LogoOffsetY", value); }
        public Builder setNumberTextBold(boolean on) { return set("NumberTextBold", on); }
        public Builder setNumberColor(int color) { return set("NumberColor", color); }
        public Builder setNumberSize(int value) { return set("NumberSize", value); }
        public Builder setNumFieldOffsetY(int value) { return set("NumFieldOffsetY", value); }
        public Builder setSloganTextColor(int color) { return set("SloganTextColor", color); }
        public Builder setSloganTextSize(int value) { return set("SloganTextSize", value); }
        public Builder setSloganOffsetY(int value) { return set("SloganOffsetY", value); }
        public Builder setLogBtnImgPath(String path) { return set("LogBtnImgPath", path); }
        public Builder setLogBtnText(String text) { return set("LogBtnText", text); }
        public Builder setLogBtnTextColor(int color) { return set("LogBtnTextColor", color); }
        public Builder setLogBtnHeight(int value) { return set("LogBtnHeight", value); }
        public Builder setLogBtnWidth(int value) { return set("LogBtnWidth", value); }
        public Builder setLogBtnOffsetY(int value) { return set("LogBtnOffsetY", value); }
        public Builder setPrivacyState(boolean on) { return set("PrivacyState", on); }
        public Builder setPrivacyTextSize(int value) { return set("PrivacyTextSize", value); }
        public Builder setPrivacyMarginL(int value) { return set("PrivacyMarginL", value); }
        public Builder setPrivacyMarginB(int value) { return set("PrivacyMarginB", value); }
        public Builder setPrivacyWithBookTitleMark(boolean on) { return set("PrivacyWithBookTitleMark", on); }
        public Builder setAppPrivacyColor(int baseColor, int linkColor) { return set("AppPrivacyColor", new int[]{baseColor, linkColor}); }
        /**
         * Only the switch is kept and the toast is dropped; JVerification shows that toast when
         * login is tapped before the privacy box is checked.
         */
        public Builder enableHintToast(boolean on, Object toast) { return set("HintToast", on); }

        /**
         * Only the view is kept, under one key, so a later call replaces an earlier one and the
         * listener is never called; JVerification adds each view and calls its listener on a
         * click.
         */
        public Builder addCustomView(View view, boolean finishOnClick, CustomViewListener listener) {
            return set("CustomView", view);
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(new LinkedHashMap<>(settings));
        }
    }
}
