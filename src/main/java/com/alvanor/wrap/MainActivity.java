/*
 * Shows one fixed website in a full-screen WebView under white system bars. If the WebView cannot
 * be built, or the main page fails to load, it lays an error panel over the content offering to
 * open the site in an external browser. onCreate configures the WebView, and its client shows or
 * hides the shared err panel, which showFail creates once on first need. Back steps through
 * WebView history before leaving.
 */
package com.alvanor.wrap;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    // 站点首页
    static final String HOME = "https://www.webwrap.example/";
    // 品牌色：用于任务描述
    static final String BRAND = "#0f766e";

    private WebView wv;
    /**
     * Stays null until the first showFail call, which is why onPageStarted checks it.
     */
    private LinearLayout err;

    /** 状态栏 / 导航栏：白底、深色图标 */
    private void chrome() {
        // Any failure here is swallowed, so the activity still starts with the default bars.
        try {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().setNavigationBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } catch (Throwable ignored) {}
    }

    @Override protected void onCreate(Bundle b) {
        // Set before super.onCreate so the theme is in place before the window content is created.
        try { setTheme(android.R.style.Theme_Light_NoTitleBar); } catch (Throwable ignored) {}
        super.onCreate(b);
        try { getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE)); } catch (Throwable ignored) {}
        chrome();
        try {
            wv = new WebView(this);
            WebSettings s = wv.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setLoadsImagesAutomatically(true);
            s.setAllowFileAccess(false);
            // Compatibility mode lets an HTTPS page load some plain-HTTP subresources instead of
            // blocking them all.
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            wv.setWebViewClient(new WebViewClient() {
                @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                    // Each new page load hides the panel left over from an earlier failure.
                    if (err != null) { err.setVisibility(View.GONE); }
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                    // Only main-frame failures show the panel; a broken image or script inside a
                    // loaded page does not.
                    if (req.isForMainFrame()) { showFail(); }
                }
            });

            // 关闭远程调试
            WebView.setWebContentsDebuggingEnabled(false);
            wv.loadUrl(HOME);
            setContentView(wv);
        } catch (Throwable t) {
            // 任何组件失败：显示错误页，不崩
            showFail();
        }

        // 任务描述：标题与品牌色
        try {
            // Uses the activity title, or an empty string when it is null, tinted with the brand
            // color.
            setTaskDescription(new ActivityManager.TaskDescription(getTitle() == null ? "" : getTitle().toString(), null, Color.parseColor(BRAND)));
        } catch (Throwable ignored) {}
    }

    private void showFail() {
        try {
            // The panel is built only once; later calls reuse it and just make it visible again.
            if (err == null) {
                err = new LinearLayout(this); err.setOrientation(LinearLayout.VERTICAL); err.setGravity(Gravity.CENTER);
                err.setBackgroundColor(Color.WHITE);
                // 28 dp in pixels, e.g. density 2.0 gives 56 px padding on each side.
                int dp = (int)(28 * getResources().getDisplayMetrics().density); err.setPadding(dp,dp,dp,dp);
                TextView t = new TextView(this); t.setText("网络或系统组件不可用"); t.setTextSize(17); t.setTextColor(Color.parseColor("#0b1324")); t.setGravity(Gravity.CENTER);
                err.addView(t);
                Button btn = new Button(this); btn.setText("用浏览器打开");
                btn.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME))));
                err.addView(btn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // addContentView layers the panel over any existing content and fills the window.
                addContentView(err, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            err.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {}
    }

    /**
     * Goes back in page history first; the activity handles back normally only when there is none.
     */
    @Override public void onBackPressed() { if (wv != null && wv.canGoBack()) wv.goBack(); else super.onBackPressed(); }

    /** Releases the WebView with the activity, so it does not hold the finished activity. */
    @Override protected void onDestroy() { if (wv != null) wv.destroy(); super.onDestroy(); }
}
