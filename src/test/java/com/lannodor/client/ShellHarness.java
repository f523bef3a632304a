package com.lannodor.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannodor.stub.AccountsStub;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs MainActivity under Robolectric against the accounts stand-in, and works its screens as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellHarness {
    protected static final String EMAIL = "mei@example.com", PASSWORD = "pw-1234";
    protected static final String SITE = "https://accounts-site.example";
    protected final AccountsStub stub = new AccountsStub();
    protected MainActivity a;

    @Before
    public void startStub() throws Exception {
        System.setProperty("site.origin", stub.start());
    }

    @After
    public void stopStub() {
        stub.stop();
        System.clearProperty("site.origin");
    }

    protected MainActivity start() {
        return a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The dialog on top, or the activity when none shows. */
    protected View screen() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        return a.getWindow().getDecorView();
    }

    /** The first view of class c under v whose hint is s or whose text holds s (any view when s is null). */
    protected static <T extends View> T find(View v, Class<T> c, String s) {
        if (c.isInstance(v) && (s == null || v instanceof TextView && (s.equals(String.valueOf(((TextView) v).getHint()))
                || ((TextView) v).getText().toString().contains(s)))) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c, s);
            if (t != null) return t;
        }
        return null;
    }

    protected boolean shows(String text) {
        TextView t = find(screen(), TextView.class, text);
        return t != null && t.isShown();
    }

    protected void type(String hint, String text) {
        find(screen(), EditText.class, hint).setText(text);
    }

    /** Clicks the button, then lets the pool's calls and their callbacks finish. */
    protected void click(String button) throws Exception {
        find(screen(), Button.class, button).performClick();
        settle();
    }

    protected void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            a.pool.submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected WebView web() {
        return find(a.getWindow().getDecorView(), WebView.class, null);
    }

    protected String loadedUrl() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    protected String snapshot(String key) throws Exception {
        return new JSONObject(a.accountSnapshotJson()).getString(key);
    }

    /** Logs in from the login form. */
    protected void login(String email, String password) throws Exception {
        type("邮箱", email);
        type("密码", password);
        click("登录");
    }
}
