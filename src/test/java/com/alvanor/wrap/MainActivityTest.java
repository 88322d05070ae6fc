/*
 * Robolectric tests that start MainActivity through its real launch intent and inspect the views
 * under the content root. Child 0 of that root is the WebView, and an error panel is added later
 * as child 1; when WebView construction throws, the panel is child 0 instead. The launch, content
 * and fail helpers are shared by every test; fail imitates the engine reporting a load error. The
 * checks cover web settings, system bar styling, how the panel shows and hides across page starts,
 * the browser fallback, the task description and back navigation.
 */
package com.alvanor.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does: the package manager's launch intent, then setup(). */
    static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.alvanor.wrap");
        // Fails here if the manifest's launcher entry stops resolving to MainActivity, before any
        // view is checked.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives create, start, resume and visible, so the WebView is built and has begun
        // its first load when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** Reports a failed load, as the WebView engine does; the client reads only isForMainFrame. */
    static void fail(WebView wv, boolean mainFrame) {
        // Every proxied method returns the Boolean, so a call to any method with a non-boolean
        // return type would throw ClassCastException; the WebResourceError argument is null.
        WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(
            WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> mainFrame);
        shadowOf(wv).getWebViewClient().onReceivedError(wv, req, null);
    }

    @Test public void launchLoadsHomeInConfiguredWebView() {
        WebView wv = (WebView) content(launch()).getChildAt(0);
        assertEquals("https://www.webwrap.example/", shadowOf(wv).getLastLoadedUrl());
        WebSettings s = wv.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getDatabaseEnabled());
        assertFalse(s.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, s.getMixedContentMode());
    }

    @Test public void systemBarsAreWhiteWithDarkIcons() {
        MainActivity activity = launch();
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        // Masking with both light flags keeps unrelated visibility bits from affecting the
        // comparison.
        assertEquals(light, activity.getWindow().getDecorView().getSystemUiVisibility() & light);
    }

    @Test public void errorPanelFollowsMainFrameFailuresOnly() {
        ViewGroup content = content(launch());
        WebView wv = (WebView) content.getChildAt(0);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // A page start is reported first, so the failures that follow belong to a page in
        // progress; the sub-frame failure must leave the content root with only the WebView.
        client.onPageStarted(wv, MainActivity.HOME, null);
        fail(wv, false);
        assertEquals("no panel before a main-frame failure", 1, content.getChildCount());

        fail(wv, true);
        ViewGroup panel = (ViewGroup) content.getChildAt(1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("网络或系统组件不可用", ((TextView) panel.getChildAt(0)).getText().toString());
        assertEquals("用浏览器打开", ((TextView) panel.getChildAt(1)).getText().toString());

        // A new page start hides the panel. The second main-frame failure must show that same
        // panel object again rather than add another, which keeps the child count at 2.
        client.onPageStarted(wv, MainActivity.HOME, null);
        assertEquals(View.GONE, panel.getVisibility());
        fail(wv, true);
        assertEquals("one single panel", 2, content.getChildCount());
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test public void panelButtonOpensHomeInBrowser() {
        MainActivity activity = launch();
        fail((WebView) content(activity).getChildAt(0), true);
        ((ViewGroup) content(activity).getChildAt(1)).getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://www.webwrap.example/"), started.getData());
    }

    @Test public void taskDescriptionHasLabelAndBrandColor() {
        // Reads the task description the activity stored, through the framework's private field,
        // because no public getter exposes it.
        ActivityManager.TaskDescription td = ReflectionHelpers.getField(launch(), "mTaskDescription");
        assertEquals("Wrap", td.getLabel());
        assertEquals(Color.parseColor("#0f766e"), td.getPrimaryColor());
    }

    @Test public void backStepsThroughHistoryBeforeLeaving() {
        MainActivity activity = launch();
        WebView wv = (WebView) content(activity).getChildAt(0);
        // With history available, back must call goBack once and leave the activity running. With
        // no history, the count stays at 1 and the activity finishes.
        shadowOf(wv).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(wv).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /** A WebView that cannot be built, as on a device without a working WebView component. */
    @Implements(WebView.class)
    public static class ShadowBrokenWebView {
        /**
         * Replacing the WebView constructor with one that throws makes every WebView creation in
         * this test fail.
         */
        @Implementation protected void __constructor__(Context context) {
            throw new IllegalStateException("WebView unavailable");
        }
    }

    @Test @Config(shadows = ShadowBrokenWebView.class)
    public void missingWebViewShowsPanelInsteadOfCrash() {
        // With no WebView added, the panel is the first and only child, and it shows the same
        // unavailable message.
        ViewGroup panel = (ViewGroup) content(launch()).getChildAt(0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("网络或系统组件不可用", ((TextView) panel.getChildAt(0)).getText().toString());
    }
}
