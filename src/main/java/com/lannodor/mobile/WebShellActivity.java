/*
 * Hosts the site in a WebView with an optional PullDrawer over it, and builds the account forms as
 * dialogs, while subclasses supply texts, drawer entries and the account calls through the
 * abstract methods. onCreate wires a SharedPreferences-backed Store, the WebView and the NativeApp
 * bridge, then loads sitePath() when signedIn() is true and shows the login dialog otherwise.
 * After every page load the WebViewClient runs injectScript() followed by accountProbeScript() and
 * passes a JSON-string result to onAccountSynced. Each form button calls a do* method with a
 * callback from Form.then, which posts the outcome to the UI thread: a failure writes the status
 * line and keeps the dialog, a success runs the next step. Registration chains showRegister,
 * registerPassword and registerName, and each step dismisses the dialog before it.
 */
package com.lannodor.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The shell an app extends: the site in a web view with a navigation drawer over it, and the login,
 * registration, reset and change-id forms as dialogs. The app supplies the texts, the drawer entries
 * and the account calls; the calls run on pool and report through callbacks, which the shell hands
 * to the UI thread.
 */
public abstract class WebShellActivity extends Activity {
    /** The site: the web view shows this origin + a path. */
    protected static final String SITE = "https://accounts-site.example";
    /**
     * EMAIL and PASSWORD combine the text class with a variation flag; NUMBER is used for the code
     * fields.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT, NUMBER = InputType.TYPE_CLASS_NUMBER,
            EMAIL = TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            PASSWORD = TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    /**
     * Callers may invoke these from any thread, because Form.then wraps each method in
     * runOnUiThread; onNeedCode reveals the hidden code field and shows the masked address.
     */
    public interface AuthCallback {
        void onSuccess(String message);
        void onFailure(String message);
        void onNeedCode(String masked);
    }

    /**
     * onToken carries the registration token that doRegisterFinish takes in the password step.
     */
    public interface RegCallback {
        void onToken(String regToken, String masked);
        void onFailure(String message);
    }

    /** The signed-in account's fields, kept in SharedPreferences so that they survive a restart. */
    public static final class Store {
        private final SharedPreferences p;

        Store(SharedPreferences p) { this.p = p; }

        /**
         * A missing key gives null.
         */
        public String get(String k) { return p.getString(k, null); }
        /**
         * apply() updates the in-memory values at once and writes them to disk asynchronously.
         */
        public void put(String k, String v) { p.edit().putString(k, v).apply(); }
        public void clear() { p.edit().clear().apply(); }
    }

    /**
     * Stays null until onCreate runs.
     */
    public Store store;
    /**
     * A single thread runs tasks in submission order, so waiting on an empty submitted task also
     * waits for every earlier task, which ShellHarness.settle relies on.
     */
    public final ExecutorService pool = Executors.newSingleThreadExecutor();
    /** null when navEnabled() is false. */
    public PullDrawer drawer;
    private WebView web;
    /** The email field of the login form, which the registration wizard fills when it ends. */
    private EditText loginEmail;

    /**
     * Appended to SITE on a signed-in start and after a successful login.
     */
    protected abstract String sitePath();
    protected abstract String appTitle();
    protected abstract String loginHint();
    protected abstract String loginIdHint();
    protected abstract String loginIdEmptyText();
    /**
     * Chooses the EMAIL or the TEXT input type for every id field.
     */
    protected abstract boolean loginIdIsEmail();
    /**
     * When true, the login form has no registration button.
     */
    protected abstract boolean adminShell();
    /**
     * The drawer is built only when this is true.
     */
    protected abstract boolean navEnabled();
    protected abstract List<PullDrawer.Item> navItems();
    /**
     * The value that Bridge.account returns to pages.
     */
    protected abstract String accountSnapshotJson();
    /**
     * Runs after injectScript on each finished page; only a string result is parsed and handed to
     * onAccountSynced.
     */
    protected abstract String accountProbeScript();
    protected abstract void onAccountSynced(JSONObject account);
    protected abstract String uaTag();
    protected abstract boolean signedIn();
    protected abstract String injectScript();
    protected abstract void doSendCode(String email, AuthCallback cb);
    protected abstract void doAuth(String email, String password, String code, AuthCallback cb);
    protected abstract void doLoginByCode(String email, String code, AuthCallback cb);
    protected abstract void doRegisterSendCode(String email, AuthCallback cb);
    protected abstract void doRegisterStart(String email, String code, RegCallback cb);
    protected abstract void doRegisterFinish(String regToken, String password, AuthCallback cb);
    protected abstract void doSetName(String name, AuthCallback cb);
    protected abstract void doResetSendCode(String email, AuthCallback cb);
    protected abstract void doResetFinish(String email, String code, String newPassword, AuthCallback cb);
    /**
     * Prefills the current-id field of showChangeId when no id is passed.
     */
    protected abstract String localAccountId();
    protected abstract void onIdChanged(String newId);
    protected abstract void doChangeId(String id, String newId, String password, AuthCallback cb);

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The store exists before any of the abstract calls below run.
        store = new Store(getSharedPreferences("account", MODE_PRIVATE));
        setTitle(appTitle());
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // The tag is appended after one space, so the default agent string stays a prefix.
        s.setUserAgentString(s.getUserAgentString() + " " + uaTag());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                // One script: the injection first, then the probe, whose value is the result.
                v.evaluateJavascript(injectScript() + "\n;" + accountProbeScript(), r -> {
                    // evaluateJavascript delivers the result JSON-encoded, so a probe that returns
                    // the string {"id":"x"} arrives quoted; nextValue unquotes it to a Java
                    // String, which is then parsed as an object. An object or null result is not a
                    // String and is skipped, and parse errors are dropped.
                    try {
                        Object o = new JSONTokener(r).nextValue();
                        if (o instanceof String) onAccountSynced(new JSONObject((String) o));
                    } catch (Exception ignored) {}
                });
            }
        });
        // Pages see this as window.NativeApp, and only methods marked @JavascriptInterface can be
        // called.
        web.addJavascriptInterface(new Bridge(), "NativeApp");
        FrameLayout root = new FrameLayout(this);
        root.addView(web);
        // Added after the WebView, so the FrameLayout draws the drawer on top of it.
        if (navEnabled()) root.addView(drawer = new PullDrawer(this, navItems()));
        setContentView(root);
        // While signed out nothing is loaded until the login succeeds.
        if (signedIn()) open(sitePath()); else showLogin();
    }

    /** The JavaScript bridge that pages reach as NativeApp. */
    public final class Bridge {
        /**
         * The WebView calls this on its own thread, not on the UI thread.
         */
        @JavascriptInterface
        public String account() { return accountSnapshotJson(); }
    }

    private void open(String path) {
        // The path is appended as is: "/articles" gives SITE + "/articles", and an empty path
        // gives SITE itself.
        web.loadUrl(SITE + path);
    }

    protected void openNavItem(PullDrawer.Item it) {
        if (drawer != null) drawer.close();
        // A null item or a null path opens the site root.
        open(it == null || it.path == null ? "" : it.path);
    }

    protected void logout() {
        // Clears the saved account first, then the page's sessionStorage, all web storage and the
        // cookies, and only then shows the login form.
        store.clear();
        web.evaluateJavascript("sessionStorage.clear()", null);
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        showLogin();
    }

    private void showLogin() {
        final Form f = new Form(appTitle(), loginHint());
        // Not cancelable, so the back key cannot leave the shell without a login.
        f.dialog.setCancelable(false);
        // Remembered so that registerName can fill in the registered address later.
        final EditText email = loginEmail = f.idField();
        final EditText pwd = f.field("密码", PASSWORD);
        final EditText code = f.hidden("验证码", NUMBER);
        // On success the dialog closes with a Toast, then the site path loads.
        final AuthCallback in = f.then(m -> {
            f.done(m);
            open(sitePath());
        });
        f.button("登录", v -> {
            String e = f.id(email), p = text(pwd), c = text(code);
            // id() has already written the empty-id text to the status line.
            if (e == null) return;
            // An empty password with a code goes to code login; in every other case doAuth
            // receives the password and the code, which may be empty. After onNeedCode the second
            // click therefore sends both.
            if (p.isEmpty() && !c.isEmpty()) doLoginByCode(e, c, in);
            else doAuth(e, p, c, in);
        });
        f.sendCode(email, this::doSendCode);
        if (!adminShell()) f.button("注册", v -> showRegister());
        // The reset form starts with the trimmed email typed here, which may be empty.
        f.button("忘记密码", v -> showReset(text(email).trim()));
    }

    private void showRegister() {
        final Form f = new Form("注册", null);
        final EditText email = f.idField();
        final EditText code = f.hidden("验证码", NUMBER);
        f.sendCode(email, this::doRegisterSendCode);
        f.button("下一步", v -> {
            final String e = f.id(email);
            // The code is sent even when empty; the account call decides.
            if (e != null) doRegisterStart(e, text(code), new RegCallback() {
                public void onToken(String regToken, String masked) {
                    // On a token the email step closes and the password step opens with the same
                    // email.
                    runOnUiThread(() -> {
                        f.dialog.dismiss();
                        registerPassword(e, regToken);
                    });
                }

                // A failure keeps this step open with the code still typed.
                public void onFailure(String m) { runOnUiThread(() -> f.status.setText(m)); }
            });
        });
    }

    private void registerPassword(final String email, final String regToken) {
        final Form f = new Form("注册", "设置登录密码");
        final EditText pwd = f.field("密码", PASSWORD);
        // The success message becomes the hint line of the name step.
        f.button("下一步", v -> doRegisterFinish(regToken, text(pwd), f.then(m -> {
            f.dialog.dismiss();
            registerName(email, m);
        })));
    }

    private void registerName(final String email, String message) {
        final Form f = new Form("注册", message);
        final EditText name = f.field("名称", TEXT);
        f.button("保存", v -> doSetName(text(name), f.then(m -> {
            f.done(m);
            // Fills the login form that lies under the registration dialogs, so the user only
            // types the password.
            if (loginEmail != null) loginEmail.setText(email);
        })));
    }

    /**
     * Protected so that subclasses, such as a drawer entry, can open it; a null email leaves the
     * field empty.
     */
    protected void showReset(String email) {
        final Form f = new Form("重置密码", null);
        final EditText em = f.idField();
        if (email != null) em.setText(email);
        final EditText code = f.hidden("验证码", NUMBER);
        // The code and new-password fields stay hidden until a code is sent.
        final EditText pwd = f.hidden("新密码", PASSWORD);
        f.sendCode(em, this::doResetSendCode);
        f.button("重置", v -> {
            String e = f.id(em);
            if (e != null) doResetFinish(e, text(code), text(pwd), f.then(f::done));
        });
    }

    protected void showChangeId(String id) {
        final Form f = new Form("更改编号", null);
        final EditText cur = f.field("当前编号", TEXT);
        cur.setText(id != null ? id : localAccountId());
        // The hint doubles as the format rule for the new id.
        final EditText nid = f.field("8 位数字、字母或 @", TEXT);
        final EditText pwd = f.field("密码", PASSWORD);
        f.button("更改", v -> {
            final String n = text(nid);
            doChangeId(text(cur), n, text(pwd), f.then(m -> {
                // Runs only on success, so a rejected change leaves the local id as it was.
                onIdChanged(n);
                f.done(m);
            }));
        });
    }

    private static String text(EditText e) {
        // Not trimmed; only Form.id trims.
        return e.getText().toString();
    }

    private interface Then {
        void run(String message);
    }

    /** One of the app's send-code calls. */
    private interface Sender {
        void send(String email, AuthCallback cb);
    }

    /** A form in a dialog: a hint line, fields by hint, a status line and buttons that leave it open. */
    private final class Form {
        final Dialog dialog = new Dialog(WebShellActivity.this);
        final LinearLayout box = new LinearLayout(WebShellActivity.this);
        final TextView status = new TextView(WebShellActivity.this);

        Form(String title, String hint) {
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(48, 24, 48, 24);
            if (hint != null) {
                TextView h = new TextView(WebShellActivity.this);
                h.setText(hint);
                box.addView(h);
            }
            box.addView(status);
            ScrollView sv = new ScrollView(WebShellActivity.this);
            sv.addView(box);
            dialog.setTitle(title);
            dialog.setContentView(sv);
            dialog.show();
        }

        /** A field, placed above the status line. */
        EditText field(String hint, int type) {
            EditText e = new EditText(WebShellActivity.this);
            e.setHint(hint);
            e.setInputType(type);
            // Inserting at the status line's index puts each new field below the earlier ones and
            // above the status line.
            box.addView(e, box.indexOfChild(status));
            return e;
        }

        EditText idField() {
            return field(loginIdHint(), loginIdIsEmail() ? EMAIL : TEXT);
        }

        /** A field shown once a code is sent or asked for. */
        EditText hidden(String hint, int type) {
            EditText e = field(hint, type);
            e.setVisibility(View.GONE);
            return e;
        }

        /**
         * Buttons are appended after the status line, and a click never dismisses the dialog by
         * itself.
         */
        void button(String text, View.OnClickListener l) {
            Button b = new Button(WebShellActivity.this);
            b.setText(text);
            b.setOnClickListener(l);
            box.addView(b);
        }

        /** The 发送验证码 button: sends a code to the id typed in e, then shows the hidden fields. */
        void sendCode(final EditText e, final Sender s) {
            button("发送验证码", v -> {
                String id = id(e);
                // Sends only a non-empty trimmed id; a success reveals the hidden fields through
                // sent.
                if (id != null) s.send(id, then(this::sent));
            });
        }

        /** The id typed in e, or null after the status line says it is empty. */
        String id(EditText e) {
            // Surrounding spaces are trimmed, so an id of only spaces counts as empty.
            String s = text(e).trim();
            if (!s.isEmpty()) return s;
            status.setText(loginIdEmptyText());
            return null;
        }

        /** A code went out: the hidden fields show, and so does the message. */
        void sent(String message) {
            // Sets every child of box visible, which reveals the hidden fields; the other children
            // were visible already.
            for (int i = 0; i < box.getChildCount(); i++) box.getChildAt(i).setVisibility(View.VISIBLE);
            status.setText(message);
        }

        /** The flow's last success: the form closes and the message shows as a Toast. */
        void done(String message) {
            dialog.dismiss();
            Toast.makeText(WebShellActivity.this, message, Toast.LENGTH_LONG).show();
        }

        /** A flow's callback on the UI thread: a failure shows in the status line and keeps the form. */
        AuthCallback then(final Then ok) {
            return new AuthCallback() {
                // Each method wraps its work in runOnUiThread, so the account calls may report
                // from any thread.
                public void onSuccess(String m) { runOnUiThread(() -> ok.run(m)); }
                public void onFailure(String m) { runOnUiThread(() -> status.setText(m)); }
                public void onNeedCode(String masked) {
                    runOnUiThread(() -> sent("验证码已发送至 " + masked + "，请输入验证码后再登录"));
                }
            };
        }
    }
}
