/*
 * Connects the Lannodor account service to a web-shell activity. It supplies the shell's texts and
 * drawer entries, and it runs login, registration, password reset and id change as JSON posts to
 * one accounts endpoint. Each post runs inside a Runnable given to pool and reports back through
 * its callback. Account fields are kept in store under the K_ keys: injectScript copies them into
 * page sessionStorage, and accountProbeScript with onAccountSynced copies page values back.
 * Passwords are only ever sent as SHA-256 of salt + ":" + password, with the salt either fetched
 * by a challenge call or made by randomSalt.
 */
package com.lannodor.client;

import android.view.Menu;
import android.view.MenuItem;

import com.lannodor.mobile.Net;
import com.lannodor.mobile.PullDrawer;
import com.lannodor.mobile.WebShellActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lannodor 客户端：邮箱登录（可要求邮箱验证码二因素）、注册、重置密码与更改编号；
 * 已登录后向站内页面注入登录态，不再重复登录。
 */
public class MainActivity extends WebShellActivity {

    /**
     * Keys under which the signed-in account is kept in store. doAuth and doLoginByCode write all
     * five, while onAccountSynced writes every key except K_EMAIL.
     */
    private static final String K_ID = "acct_id";
    private static final String K_NAME = "acct_name";
    private static final String K_CREATED = "acct_created";
    private static final String K_OFFICIAL = "acct_official";
    private static final String K_EMAIL = "acct_email";

    /** 注册完成后保存编号与密码哈希，便于随后设置名称 */
    private volatile String regId = "";
    /**
     * doRegisterFinish writes these on the pool thread and doSetName reads them on the caller's
     * thread, which is why they are volatile. Both stay empty until a registration succeeds, and
     * doSetName refuses to run while either one is empty.
     */
    private volatile String regPwdHash = "";

    @Override protected String sitePath() { return "/articles"; }
    @Override protected String appTitle() { return "Lannodor"; }
    @Override protected String loginHint() { return "邮箱登录，站内所有页面无需重复登录"; }
    @Override protected String loginIdHint() { return "邮箱"; }
    @Override protected String loginIdEmptyText() { return "请输入邮箱"; }
    /**
     * The login identifier is an email; the overrides around it are fixed texts and switches that
     * the shell reads.
     */
    @Override protected boolean loginIdIsEmail() { return true; }
    @Override protected boolean adminShell() { return false; }
    @Override protected boolean navEnabled() { return true; }

    @Override
    protected List<PullDrawer.Item> navItems() {
        // Each entry pairs an icon, a title, a subtitle and a path. Site paths are opened by the
        // shell, while the last two use a native: prefix that openNavItem catches first.
        List<PullDrawer.Item> items = new ArrayList<>();
        items.add(new PullDrawer.Item("⌂", "首页", "Lannodor 首页", "/client"));
        items.add(new PullDrawer.Item("☺", "我的", "账号资料与个人主页", "/mine"));
        items.add(new PullDrawer.Item("⚙", "设置", "主题、通知与隐私", "/settings"));
        items.add(new PullDrawer.Item("💬", "聊天室", "进入站内聊天室", "/chat"));
        items.add(new PullDrawer.Item("👥", "好友", "好友列表与申请", "/friends"));
        items.add(new PullDrawer.Item("📄", "文章", "阅读站内文章", "/articles"));
        items.add(new PullDrawer.Item("🚩", "建议与举报", "提交建议与举报内容", "/suggestion"));
        // 原生功能：更改编号 / 重置密码
        items.add(new PullDrawer.Item("✎", "更改编号", "8 位数字、字母或 @", "native:changeId"));
        items.add(new PullDrawer.Item("🔑", "重置密码", "用邮箱验证码重设密码", "native:resetPwd"));
        return items;
    }

    @Override
    protected void openNavItem(PullDrawer.Item it) {
        // A null item or null path becomes an empty string, which fails the native: check and
        // falls through to super.openNavItem.
        String p = it != null && it.path != null ? it.path : "";
        // Native entries are handled here: the drawer is closed first, then the matching dialog
        // opens with null. An unknown native: path only closes the drawer and never reaches super.
        if (p.startsWith("native:")) {
            if (drawer != null) drawer.close();
            if ("native:changeId".equals(p)) showChangeId(null);
            else if ("native:resetPwd".equals(p)) showReset(null);
            return;
        }
        super.openNavItem(it);
    }

    /** 本机已存的账号快照（JSON） */
    @Override
    protected String accountSnapshotJson() {
        // Builds the snapshot through safe, so absent keys read as empty strings. Only official
        // gets a default, "0", when it is empty.
        JSONObject o = new JSONObject();
        try {
            o.put("id", safe(K_ID));
            o.put("name", safe(K_NAME));
            o.put("created", safe(K_CREATED));
            o.put("official", safe(K_OFFICIAL).isEmpty() ? "0" : safe(K_OFFICIAL));
        } catch (Exception ignored) {}
        return o.toString();
    }

    /** 从页面 sessionStorage 读取账号信息的脚本，结果交给 onAccountSynced */
    @Override
    protected String accountProbeScript() {
        // The script reads the same four sessionStorage keys that injectScript writes and returns
        // them as a JSON string. Any exception yields '{}', whose missing id makes onAccountSynced
        // return without touching store.
        return "(function(){try{var g=function(k){return sessionStorage.getItem(k)||''};"
                + "return JSON.stringify({id:g('lannodor_account_id'),name:g('lannodor_account_name'),"
                + "created:g('lannodor_account_created'),official:g('lannodor_account_official')});}catch(e){return '{}';}})()";
    }

    /** 页面登录态反向同步到本机 */
    @Override
    protected void onAccountSynced(JSONObject a) {
        try {
            String id = a.optString("id", "");
            // An empty id means the page holds no login, so nothing is stored and the local
            // account stays as it was.
            if (id.isEmpty()) return;
            store.put(K_ID, id);
            store.put(K_NAME, a.optString("name", ""));
            String created = a.optString("created", "");
            // created is only overwritten when the page supplies one, so a value saved at login
            // survives a page that lacks it.
            if (!created.isEmpty()) store.put(K_CREATED, created);
            store.put(K_OFFICIAL, a.optString("official", "0"));
        } catch (Exception ignored) {}
    }

    /** store.get 可能返回 null，统一转为空串 */
    private String safe(String k) {
        String v = store.get(k);
        return v == null ? "" : v;
    }

    @Override protected String uaTag() { return "LannodorMobile/1.0.0"; }

    @Override
    protected boolean signedIn() {
        // Signed-in status rests only on a non-empty stored id; name, email and the other fields
        // are not checked.
        String id = store.get(K_ID);
        return id != null && !id.isEmpty();
    }

    @Override
    protected String injectScript() {
        String id = store.get(K_ID);
        // With no stored id nothing is injected, so pages don't get the lannodor_client marker
        // either.
        if (id == null || id.isEmpty()) return "";
        String name = store.get(K_NAME);
        String created = store.get(K_CREATED);
        String official = store.get(K_OFFICIAL);
        String email = store.get(K_EMAIL);
        StringBuilder sb = new StringBuilder();
        // Every value goes through Net.jsString before it is spliced into the script, and the
        // whole block sits in try/catch so a page whose sessionStorage throws simply skips it. A
        // missing name or email becomes an empty string, a missing official becomes "0", and
        // created is written only when it is non-empty.
        sb.append("try{sessionStorage.setItem('lannodor_client','1');");
        sb.append("sessionStorage.setItem('lannodor_account_id',").append(Net.jsString(id)).append(");");
        sb.append("sessionStorage.setItem('lannodor_account_name',").append(Net.jsString(name != null ? name : "")).append(");");
        sb.append("sessionStorage.setItem('lannodor_account_email',").append(Net.jsString(email != null ? email : "")).append(");");
        if (created != null && !created.isEmpty()) sb.append("sessionStorage.setItem('lannodor_account_created',").append(Net.jsString(created)).append(");");
        sb.append("sessionStorage.setItem('lannodor_account_official',").append(Net.jsString(official != null ? official : "0")).append(");");
        sb.append("}catch(e){}");
        return sb.toString();
    }

    /** 发送登录验证码 */
    @Override
    protected void doSendCode(String email, AuthCallback cb) {
        // Posts sendCode with scene login. On ok the message shows the server's masked address,
        // falling back to the raw email when masked is absent; exceptions are reported by class
        // name only.
        pool.execute(new Runnable() { public void run() {
            try {
                JSONObject b = new JSONObject();
                b.put("action", "sendCode");
                b.put("scene", "login");
                b.put("email", email);
                JSONObject r = Net.postJson("https://accounts-site.example/api/accounts", b, 20000);
                if (!r.optBoolean("ok")) {
                    cb.onFailure(failureText(r, "验证码发送失败，请稍后重试"));
                    return;
                }
                cb.onSuccess("验证码已发送至 " + r.optString("masked", email) + "，10 分钟内有效");
            } catch (Exception e) {
                cb.onFailure("验证码发送失败：" + e.getClass().getSimpleName());
            }
        }});
    }

    @Override
    protected void doAuth(final String mail, final String password, final String code, final AuthCallback cb) {
        // Login can take two calls from the caller. The first call always fetches the salt and the
        // twofa flag through challenge. If twofa is set and no code came in, a code is mailed and
        // onNeedCode ends this call; a later doAuth that carries the code goes on to the login
        // step.
        pool.execute(new Runnable() { public void run() {
            try {
                // 1) challenge：取盐并判断该用户是否强制二因素登录
                JSONObject challenge = new JSONObject();
                challenge.put("action", "challenge");
                challenge.put("email", mail);
                JSONObject cr = Net.postJson("https://accounts-site.example/api/accounts", challenge, 15000);
                if (!cr.optBoolean("ok")) {
                    cb.onFailure(failureText(cr, "邮箱或密码不正确"));
                    return;
                }
                String salt = cr.optString("salt", "");
                boolean twofa = cr.optBoolean("twofa", false);

                // 第一步：强制二因素且尚未提交验证码 → 发送验证码，交界面输入
                if (twofa && (code == null || code.isEmpty())) {
                    JSONObject sc = new JSONObject();
                    sc.put("action", "sendCode");
                    sc.put("scene", "login");
                    sc.put("email", mail);
                    JSONObject sr = Net.postJson("https://accounts-site.example/api/accounts", sc, 20000);
                    if (!sr.optBoolean("ok")) {
                        cb.onFailure(failureText(sr, "验证码发送失败，请稍后重试"));
                        return;
                    }
                    cb.onNeedCode(sr.optString("masked", mail));
                    return;
                }

                // 第二步：校验密码（+ 可选验证码）。密码哈希 pwdHash = SHA-256(salt + ":" + 明文)
                JSONObject b = new JSONObject();
                b.put("action", "login");
                b.put("email", mail);
                // The hash ties the challenge salt to the password: for example, salt "a1" with
                // password "pw" hashes the string "a1:pw".
                b.put("pwdHash", Net.sha256Hex(salt + ":" + password));
                // A code is sent whenever one is present, even when challenge reported no twofa.
                if (code != null && !code.isEmpty()) b.put("code", code);
                JSONObject r = Net.postJson("https://accounts-site.example/api/accounts", b, 15000);
                if (!r.optBoolean("ok")) {
                    cb.onFailure(failureText(r, "密码不正确"));
                    return;
                }
                String id = r.optString("id", "");
                String name = r.optString("name", "");
                // A missing createdAt is stored as "0", so K_CREATED is never empty after this
                // login, and official is stored as "1" or "0".
                long createdAt = r.optLong("createdAt", 0L);
                boolean official = r.optBoolean("official", false);
                store.put(K_ID, id);
                store.put(K_NAME, name);
                store.put(K_CREATED, String.valueOf(createdAt));
                store.put(K_OFFICIAL, official ? "1" : "0");
                // The email is kept for doChangeId, which sends it with its challenge.
                store.put(K_EMAIL, mail);
                cb.onSuccess("登录成功");
            } catch (Exception e) {
                cb.onFailure("登录失败：" + e.getClass().getSimpleName());
            }
        }});
    }

    /** 免密码，仅邮箱 + 验证码一步登录 */
    @Override
    protected void doLoginByCode(final String mail, final String vcode, final AuthCallback cb) {
        // Code-only login needs no salt or challenge. On ok it stores the same fields in the same
        // form as doAuth, so both paths leave store in one shape.
        pool.execute(new Runnable() { public void run() {
            try {
                JSONObject b = new JSONObject();
                b.put("action", "loginByCode");
                b.put("email", mail);
                b.put("code", vcode);
                JSONObject r = Net.postJson("https://accounts-site.example/api/accounts", b, 20000);
                if (!r.optBoolean("ok")) {
                    cb.onFailure(failureText(r, "验证码不正确或已失效，请重新获取"));
                    return;
                }
                store.put(K_ID, r.optString("id", ""));
                store.put(K_NAME, r.optString("name", ""));
                store.put(K_CREATED, String.valueOf(r.optLong("createdAt", 0L)));
                store.put(K_OFFICIAL, r.optBoolean("official", false) ? "1" : "0");
                store.put(K_EMAIL, mail);
                cb.onSuccess("登录成功");
            } catch (Exception e) {
                cb.onFailure("登录失败：" + e.getClass().getSimpleName());
            }
        }});
    }

    // ---------- 注册向导 ----------

    /** 16 字节随机数的小写十六进制串作盐 */
    private String randomSalt() {
        // Each byte is masked to 0..255 and padded to two hex digits. For example, byte -5 becomes
        // 251, giving "fb", and byte 10 becomes "a", padded to "0a"; the full salt is 32
        // characters.
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 16; i++) {
            int v = b[i] & 0xff;
            if (v < 16) sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    @Override
    protected void doRegisterSendCode(final String email, final AuthCallback cb) {
        // Same request shape as doSendCode but with scene register; the code the user receives
        // here is what doRegisterStart sends next.
        pool.execute(new Runnable() { public void run() {
            try {
                JSONObject b = new JSONObject();
                b.put("action", "sendCode");
                b.put("scene", "register");
                b.put("email", email);
                JSONObject r = Net.postJson("https://accounts-site.example/api/accounts", b, 20000);
                if (!r.optBoolean("ok")) {
                    cb.onFailure(failureText(r, "验证码发送失败，请稍后重试"));
                    return;
                }
                cb.onSuccess("验证码已发送至 " + r.optString("masked", email) + "，10 分钟内有效");
            } catch (Exception e) {
                cb.onFailure("验证码发送失败：" + e.getClass().getSimpleName());
            }
        }});
    }

    @Override
    protected void doRegisterStart(final String email, final String code, final RegCallback cb) {
        pool.execute(new Runnable() { public void run() {
            try {
                JSONObject b = new JSONObject();
                b.put("action", "registerStart");
                b.put("email", email);
                b.put("code", code);
                JSONObject r = Net.postJson("https://accounts-site.example/api/accounts", b, 20000);
                if (!r.optBoolean("ok")) {
                    cb.onFailure(failureText(r, "验证码不正确或已失效，请重新获取"));
                    return;
                }
                // A response with ok but no regToken still counts as a failure, because
                // doRegisterFinish cannot run without the token.
                String token = r.optString("regToken", "");
                if (token.isEmpty()) {
                    cb.onFailure("注册会话已失效，请重新获取验证码");
                    return;
                }
                cb.onToken(token, r.optString("masked", email));
            } catch (Exception e) {
                cb.onFailure("注册失败：" + e.getClass().getSimpleName());
            }
        }});
    }

    @Override
    protected void doRegisterFinish(final String regToken, final String pwd, final AuthCallback cb) {
        pool.execute(new Runnable() { public void run() {
            try {
                // The salt is made here rather than fetched, and it travels in the same request as
                // the hash built from it.
                String salt = randomSalt();
                JSONObject b = new JSONObject();
                b.put("action", "registerFinish");
                b.put("regToken", regToken);
                b.put("salt", salt);
                String pwdHash = Net.sha256Hex(salt + ":" + pwd);
                b.put("pwdHash", pwdHash);
                JSONObject r = Net.postJson("https://accounts-site.example/api/accounts", b, 20000);
                if (!r.optBoolean("ok")) {
                    cb.onFailure(failureText(r, "注册失败，请稍后重试"));
                    return;
                }
                String id = r.optString("id", "");
                // The id and hash are saved for doSetName only after ok, so a failed finish leaves
                // any earlier values in place.
                regId = id;
                regPwdHash = pwdHash;
                cb.onSuccess(id.isEmpty() ? "注册成功，请用该邮箱登录" : "注册成功，账号编号 " + id + "，请用该邮箱登录");
            } catch (Exception e) {
                cb.onFailure("注册失败：" + e.getClass().getSimpleName());
            }
        }});
    }

    @Override
    protected void doSetName(final String name, final AuthCallback cb) {
        // Both fields are copied once, so the check and the request use the same pair. The check
        // fails fast without any network call, and the saved hash, not a password, is what the
        // setName request sends.
        final String id = regId, hash = regPwdHash;
        if (id.isEmpty() || hash.isEmpty()) {
            cb.onFailure("账号信息已过期，请先用该邮箱登录，再在「我的」里设置名称");
            return;
        }
        pool.execute(new Runnable() { public void run() {
            try {
                JSONObject b = new JSONObject();
                b.put("action", "setName");
                b.put("id", id);
                b.put("name", name);
                b.put("pwdHash", hash);
                JSONObject r = Net.postJson("https://accounts-site.example/api/accounts", b, 20000);
                if (!r.optBoolean("ok")) {
                    cb.onFailure(failureText(r, "名称保存失败，请稍后重试"));
                    return;
                }
                cb.onSuccess("名称已保存");
            } catch (Exception e) {
                cb.onFailure("名称保存失败：" + e.getClass().getSimpleName());
            }
        }});
    }

    // ---------- 重置密码 ----------

    @Override
    protected void doResetSendCode(final String email, final AuthCallback cb) {
        // Uses its own action, resetSendCode, rather than sendCode with a scene.
        pool.execute(new Runnable() { public void run() {
            try {
                JSONObject b = new JSONObject();
                b.put("action", "resetSendCode");
                b.put("email", email);
                JSONObject r = Net.postJson("https://accounts-site.example/api/accounts", b, 20000);
                if (!r.optBoolean("ok")) {
                    cb.onFailure(failureText(r, "验证码发送失败，请稍后重试"));
                    return;
                }
                cb.onSuccess("重置验证码已发送至 " + r.optString("masked", email) + "，10 分钟内有效");
            } catch (Exception e) {
                cb.onFailure("验证码发送失败：" + e.getClass().getSimpleName());
            }
        }});
    }

    @Override
    protected void doResetFinish(final String email, final String code, final String newPwd, final AuthCallback cb) {
        pool.execute(new Runnable() { public void run() {
            try {
                // Reset replaces the salt as well as the hash. The new password is hashed with a
                // fresh random salt, so no challenge is needed first.
                String newSalt = randomSalt();
                JSONObject b = new JSONObject();
                b.put("action", "resetFinish");
                b.put("email", email);
                b.put("code", code);
                b.put("newSalt", newSalt);
                b.put("newPwdHash", Net.sha256Hex(newSalt + ":" + newPwd));
                JSONObject r = Net.postJson("https://accounts-site.example/api/accounts", b, 20000);
                if (!r.optBoolean("ok")) {
                    cb.onFailure(failureText(r, "密码重置失败，请稍后重试"));
                    return;
                }
                cb.onSuccess("密码已重置，请用新密码登录");
            } catch (Exception e) {
                cb.onFailure("密码重置失败：" + e.getClass().getSimpleName());
            }
        }});
    }

    // ---------- 更改编号 ----------

    @Override
    protected String localAccountId() {
        // Returns the stored id, or an empty string when none is stored.
        return safe(K_ID);
    }

    @Override
    protected void onIdChanged(String newId) {
        // doChangeId itself never writes the new id to store; this method is what does. Storage
        // errors are swallowed.
        try { store.put(K_ID, newId); } catch (Exception ignored) {}
    }

    @Override
    protected void doChangeId(final String id, final String newId, final String pwd, final AuthCallback cb) {
        // A challenge comes first to learn the account's salt. The request is keyed by id and also
        // carries the stored email when one exists, which is only after a login through doAuth or
        // doLoginByCode.
        pool.execute(new Runnable() { public void run() {
            try {
                // 1) challenge：拿到该账号的盐（本机存有邮箱时一并提交）
                String em = safe(K_EMAIL);
                JSONObject challenge = new JSONObject();
                challenge.put("action", "challenge");
                if (!em.isEmpty()) challenge.put("email", em);
                challenge.put("id", id);
                JSONObject cr = Net.postJson("https://accounts-site.example/api/accounts", challenge, 20000);
                if (!cr.optBoolean("ok")) {
                    cb.onFailure(failureText(cr, "无法校验当前账号，请稍后重试"));
                    return;
                }
                String salt = cr.optString("salt", "");
                // An empty salt stops here with a message asking the user to set a password first,
                // before any changeId request goes out.
                if (salt.isEmpty()) {
                    cb.onFailure("账号尚未设置密码，请先在网页端设置");
                    return;
                }
                // 2) changeId：pwdHash = SHA-256(salt + ":" + 明文)
                JSONObject b = new JSONObject();
                b.put("action", "changeId");
                b.put("id", id);
                b.put("newId", newId);
                b.put("pwdHash", Net.sha256Hex(salt + ":" + pwd));
                JSONObject r = Net.postJson("https://accounts-site.example/api/accounts", b, 20000);
                if (!r.optBoolean("ok")) {
                    cb.onFailure(failureText(r, "编号更改失败，请稍后重试"));
                    return;
                }
                // The id returned by the server is preferred, with newId as the fallback for the
                // success message.
                String nid = r.optString("id", newId);
                cb.onSuccess("编号已更改为 " + nid + "，此后请使用新编号登录");
            } catch (Exception e) {
                cb.onFailure("编号更改失败：" + e.getClass().getSimpleName());
            }
        }});
    }

    /** 把后端错误码转为面向用户的中文，避免原样显示 net / bad_cred 等 */
    private String failureText(JSONObject j, String fallback) {
        // A "net" value in either error or code takes priority and may append message in
        // parentheses: {error:"net", message:"timeout"} gives the network text followed by
        // （timeout）. Known codes map to fixed Chinese texts. Any other response returns error if
        // it is non-empty, otherwise fallback; for example, {code:"zzz"} with no error gives
        // fallback.
        String error = j.optString("error", "");
        String code = j.optString("code", "");
        if ("net".equals(error) || "net".equals(code)) {
            String d = j.optString("message", "");
            return "网络异常，未能连接站点" + (d.isEmpty() ? "" : "（" + d + "）");
        }
        if ("bad_cred".equals(code)) return "邮箱或密码不正确";
        if ("email_bad".equals(code)) return "邮箱格式不正确";
        if ("email_required".equals(code)) return "请填写邮箱";
        if ("code_required".equals(code)) return "请输入邮箱验证码";
        if ("code_bad".equals(code)) return "验证码不正确或已失效，请重新获取";
        if ("code_cooldown".equals(code)) return "验证码发送过于频繁，请稍后再试";
        if ("code_daily".equals(code)) return "该邮箱今日收码次数已达上限，请明天再试";
        if ("mail_not_configured".equals(code)) return "邮件服务未配置，暂时无法发送验证码";
        if ("id_short".equals(code) || "id_bad".equals(code)) return "编号格式不正确";
        return error.isEmpty() ? fallback : error;
    }

    // ---------- 菜单 ----------

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds only this one item, so onOptionsItemSelected logs out on any selection
        // without checking which item was picked.
        menu.add("退出登录");
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        logout();
        return true;
    }
}
