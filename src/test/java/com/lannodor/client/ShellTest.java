/*
 * Checks start-up, page sync, the bridge, the drawer and logout by calling the activity's hooks
 * directly through Robolectric shadows instead of running pages.
 */
package com.lannodor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.TextView;

import com.lannodor.mobile.WebShellActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Start, the web shell's page sync and bridge, the drawer and logout. */
public class ShellTest extends ShellHarness {

    private void startSignedIn() {
        // The first activity only creates the store for writing the id; the second start reads the
        // same preferences and takes the signed-in path, which the tests check by the loaded URL.
        start().store.put("acct_id", "ab12cd34");
        start();
    }

    @Test
    public void signedOutStartShowsTheLoginForm() {
        start();
        assertEquals("Lannodor", a.getTitle().toString());
        assertTrue(shows("邮箱登录，站内所有页面无需重复登录"));
        assertTrue(find(screen(), EditText.class, "邮箱").isShown());
        // While signed out the WebView has loaded nothing.
        assertNull(loadedUrl());
    }

    @Test
    public void signedInStartLoadsArticlesWithTheUaTag() {
        startSignedIn();
        assertEquals(SITE + "/articles", loadedUrl());
        assertTrue(web().getSettings().getUserAgentString().endsWith(" LannodorMobile/1.0.0"));
    }

    @Test
    public void finishedPageGetsTheAccountAndPageAccountsSyncBack() throws Exception {
        startSignedIn();
        ShadowWebView w = shadowOf(web());
        // Called by hand because no page really loads under Robolectric.
        w.getWebViewClient().onPageFinished(web(), SITE + "/articles");
        // The injected script carries the stored id.
        assertTrue(w.getLastEvaluatedJavascript().contains("'lannodor_account_id',\"ab12cd34\""));
        ValueCallback<String> probe = w.getLastEvaluatedJavascriptCallback();
        // A string result with an empty id, and a result that is an object rather than a string,
        // both leave the snapshot id unchanged.
        probe.onReceiveValue(JSONObject.quote("{\"id\":\"\",\"name\":\"nobody\"}"));
        probe.onReceiveValue("{\"id\":\"notastr\"}");
        assertEquals("ab12cd34", snapshot("id"));
        probe.onReceiveValue(JSONObject.quote("{\"id\":\"zz99yy88\",\"name\":\"页面\",\"official\":\"1\"}"));
        // Reads the synced values back through the same bridge object that pages reach as
        // NativeApp.
        JSONObject seen = new JSONObject(((WebShellActivity.Bridge) w.getJavascriptInterface("NativeApp")).account());
        assertEquals("zz99yy88", seen.getString("id"));
        assertEquals("页面", seen.getString("name"));
        assertEquals("1", seen.getString("official"));
    }

    @Test
    public void drawerOpensSitePagesAndNativeDialogs() {
        startSignedIn();
        find(a.drawer, TextView.class, "☰").performClick();
        find(a.drawer, TextView.class, "首页").performClick();
        assertEquals(SITE + "/client", loadedUrl());
        find(a.drawer, TextView.class, "文章").performClick();
        assertEquals(SITE + "/articles", loadedUrl());
        find(a.drawer, TextView.class, "重置密码").performClick();
        assertTrue(find(screen(), EditText.class, "邮箱").isShown());
        assertTrue(shows("重置"));
    }

    @Test
    public void menuLogoutSignsOutAndShowsTheLoginForm() {
        startSignedIn();
        // Menu item 0 ends the session, as the assertions below show.
        shadowOf(a).clickMenuItem(0);
        assertFalse(a.signedIn());
        assertTrue(shows("邮箱登录，站内所有页面无需重复登录"));
    }
}
