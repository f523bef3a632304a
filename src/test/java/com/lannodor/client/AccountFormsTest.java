/*
 * Drives the account dialogs as a user would: accounts are seeded on stub, fields are typed by
 * hint, and buttons are clicked by text, each click waiting for the pool and the main looper. The
 * checks read the shown texts, the account snapshot, the loaded URL and the latest Toast.
 */
package com.lannodor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The login form, the registration wizard, reset password and change id, against the stand-in. */
public class AccountFormsTest extends ShellHarness {

    @Test
    public void passwordLoginStoresTheAccountAndOpensTheShell() throws Exception {
        String id = stub.addAccount(EMAIL, PASSWORD);
        start();
        // A wrong password leaves the login dialog open with the failure text in its status line.
        login(EMAIL, "wrong");
        assertTrue(shows("邮箱或密码不正确"));
        assertFalse(a.signedIn());
        login(EMAIL, PASSWORD);
        assertTrue(a.signedIn());
        assertEquals(id, snapshot("id"));
        assertEquals(SITE + "/articles", loadedUrl());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // The login dialog is gone once the success Toast shows.
        assertFalse(shows("邮箱登录"));
    }

    @Test
    public void twoFactorLoginAsksForTheMailedCode() throws Exception {
        stub.addAccount(EMAIL, PASSWORD);
        stub.setTwofa(EMAIL, true);
        start();
        login(EMAIL, PASSWORD);
        assertFalse(a.signedIn());
        assertTrue(shows("验证码已发送至 m***@example.com"));
        type("验证码", stub.lastCode(EMAIL));
        // The password is still typed, so this click goes to doAuth with both the password and the
        // code.
        click("登录");
        assertTrue(a.signedIn());
    }

    @Test
    public void codeOnlyLoginWithTheMailedCode() throws Exception {
        String id = stub.addAccount(EMAIL, PASSWORD);
        start();
        type("邮箱", EMAIL);
        click("发送验证码");
        assertTrue(find(screen(), EditText.class, "验证码").isShown());
        type("验证码", stub.lastCode(EMAIL));
        // The password field is empty and the code is not, so this click goes to doLoginByCode.
        click("登录");
        assertEquals(id, snapshot("id"));
    }

    @Test
    public void emptyEmailAndNetworkFailureShowTheirTexts() throws Exception {
        start();
        click("发送验证码");
        assertTrue(shows("请输入邮箱"));
        // With the server stopped, the next login fails to connect and the form stays open.
        stub.stop();
        login(EMAIL, PASSWORD);
        assertTrue(shows("网络异常，未能连接站点（"));
        // The failure keeps the dialog, so the typed password is still there.
        assertEquals(PASSWORD, find(screen(), EditText.class, "密码").getText().toString());
    }

    @Test
    public void registrationWizardThenLoginWithTheNewAccount() throws Exception {
        start();
        click("注册");
        type("邮箱", EMAIL);
        click("发送验证码");
        type("验证码", stub.lastCode(EMAIL));
        click("下一步");
        type("密码", PASSWORD);
        click("下一步");
        // The registration success message shows as the hint line of the name step.
        assertTrue(shows("注册成功，账号编号 " + stub.idOf(EMAIL)));
        type("名称", "小梅");
        click("保存");
        assertEquals("名称已保存", ShadowToast.getTextOfLatestToast());
        // registerName wrote the registered address into the login form.
        assertEquals(EMAIL, find(screen(), EditText.class, "邮箱").getText().toString());
        type("密码", PASSWORD);
        click("登录");
        assertEquals("小梅", snapshot("name"));
    }

    @Test
    public void wrongRegistrationCodeKeepsTheStep() throws Exception {
        start();
        click("注册");
        type("邮箱", EMAIL);
        click("发送验证码");
        // Five digits can never match a six-digit mailed code.
        type("验证码", "12345");
        click("下一步");
        assertTrue(shows("验证码不正确或已失效，请重新获取"));
        assertEquals("12345", find(screen(), EditText.class, "验证码").getText().toString());
    }

    @Test
    public void resetPasswordWithTheMailedCode() throws Exception {
        stub.addAccount(EMAIL, PASSWORD);
        start();
        type("邮箱", EMAIL);
        click("忘记密码");
        click("发送验证码");
        type("验证码", stub.lastCode(EMAIL));
        type("新密码", "new-pw-9");
        click("重置");
        assertEquals("密码已重置，请用新密码登录", ShadowToast.getTextOfLatestToast());
        login(EMAIL, PASSWORD);
        // After the reset the old password is rejected.
        assertTrue(shows("邮箱或密码不正确"));
        login(EMAIL, "new-pw-9");
        assertTrue(a.signedIn());
    }

    @Test
    public void changeIdFromTheDrawer() throws Exception {
        String id = stub.addAccount(EMAIL, PASSWORD);
        start();
        login(EMAIL, PASSWORD);
        find(a.drawer, TextView.class, "☰").performClick();
        find(a.drawer, TextView.class, "更改编号").performClick();
        assertEquals(id, find(screen(), EditText.class, "当前编号").getText().toString());
        // Three characters fail the 8-character rule; "mei@2026" has exactly 8 characters from the
        // allowed set.
        type("8 位数字、字母或 @", "mei");
        type("密码", PASSWORD);
        click("更改");
        assertTrue(shows("编号格式不正确"));
        type("8 位数字、字母或 @", "mei@2026");
        type("密码", "wrong");
        click("更改");
        assertTrue(shows("邮箱或密码不正确"));
        // A rejected change leaves the local id as it was.
        assertEquals(id, a.localAccountId());
        type("密码", PASSWORD);
        click("更改");
        assertEquals("mei@2026", a.localAccountId());
        assertEquals("mei@2026", stub.idOf(EMAIL));
    }
}
