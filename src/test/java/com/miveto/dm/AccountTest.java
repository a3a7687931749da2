package com.miveto.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends AppHarness {

    private JSONObject login(String username, String password) throws Exception {
        return call("accountLogin", new JSONObject().put("apiBase", service.base()).put("username", username).put("password", password));
    }

    private String token() throws Exception {
        return call("getConfig").getJSONObject("account").getString("token");
    }

    @Test
    public void registerLoginRedeemAndLogout() throws Exception {
        service = new StandInService();
        service.start();
        start();
        JSONObject noBase = call("accountLogin", new JSONObject().put("apiBase", "").put("username", "alice").put("password", "x"));
        assertEquals("no-api-base", noBase.getString("reason"));
        assertEquals("未配置账号服务地址", call("accountCaptcha").getString("error"));

        call("setConfig", new JSONObject().put("account", new JSONObject().put("apiBase", service.base())));
        JSONObject captcha = call("accountCaptcha").getJSONObject("data");
        JSONObject wrong = call("accountRegister", new JSONObject().put("apiBase", service.base()).put("username", "alice")
                .put("password", "pw-alice").put("captchaId", captcha.getString("captchaId")).put("captchaCode", "0000"));
        assertFalse(wrong.getBoolean("ok"));
        assertEquals("验证码错误", wrong.getString("error"));
        JSONObject registered = signUp(service, "alice", "pw-alice");
        assertTrue(registered.getBoolean("ok"));
        assertEquals("free", registered.getJSONObject("member").getString("level"));
        assertFalse(token().isEmpty());

        JSONObject refused = login("alice", "not-her-password");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("用户名或密码错误", refused.getString("error"));
        call("accountLogout");
        JSONObject loggedIn = login("alice", "pw-alice");
        assertEquals("free", loggedIn.getJSONObject("member").getString("level"));
        assertEquals("free", call("getConfig").getJSONObject("account").getJSONObject("member").getString("level"));
        assertFalse(token().isEmpty());
        // Signing in also points the cloud channel at the account service.
        assertEquals(service.base().replace("http://", "ws://") + "/", call("getConfig").getJSONObject("cloud").getString("url"));
        assertTrue(call("accountStatus").getBoolean("ok"));

        // Billing stands in unpaid: no code is valid until the test itself adds one.
        JSONObject unpaid = call("accountRedeem", "ANY-CODE");
        assertFalse(unpaid.getBoolean("ok"));
        service.addRedeemCode("VIP-2026");
        JSONObject paid = call("accountRedeem", "VIP-2026");
        assertEquals("vip", paid.getJSONObject("member").getString("level"));
        assertEquals("vip", call("getConfig").getJSONObject("account").getJSONObject("member").getString("level"));
        assertFalse(call("accountRedeem", "VIP-2026").getBoolean("ok"));

        assertTrue(call("accountLogout").getBoolean("ok"));
        assertEquals("", token());
        assertEquals("no-token", call("accountStatus").getString("reason"));
        assertEquals("no-token", call("accountRedeem", "VIP-2026").getString("reason"));
        JSONObject signedOut = call("profile");
        assertEquals(401, signedOut.getInt("status"));
        assertEquals("登录已失效，请重新登录", signedOut.getString("error"));
    }

    @Test
    public void profileSecurityPasswordsAndPhone() throws Exception {
        startSignedUp("bob");
        assertEquals("bob@example.com", call("profile").getJSONObject("data").getString("email"));
        assertTrue(call("setNickname", "主播小B").getBoolean("ok"));
        assertEquals("主播小B", call("profile").getJSONObject("data").getString("nickname"));
        assertFalse(call("setEmail", new JSONObject().put("email", "b@example.com").put("password", "wrong")).getBoolean("ok"));
        assertTrue(call("setEmail", new JSONObject().put("email", "b@example.com").put("password", "pw-bob")).getBoolean("ok"));

        assertFalse(call("changePassword", new JSONObject().put("oldPassword", "wrong").put("newPassword", "pw2")).getBoolean("ok"));
        assertTrue(call("changePassword", new JSONObject().put("oldPassword", "pw-bob").put("newPassword", "pw2")).getBoolean("ok"));
        assertTrue(login("bob", "pw2").getBoolean("ok"));

        JSONObject who = new JSONObject().put("username", "bob").put("email", "b@example.com");
        assertTrue(call("passwordResetSend", who).getBoolean("ok"));
        assertFalse(call("passwordResetConfirm", new JSONObject(who.toString()).put("code", "x").put("newPassword", "pw3")).getBoolean("ok"));
        assertTrue(call("passwordResetConfirm", new JSONObject(who.toString()).put("code", service.resetCode("bob")).put("newPassword", "pw3")).getBoolean("ok"));
        assertFalse(login("bob", "pw2").getBoolean("ok"));
        assertTrue(login("bob", "pw3").getBoolean("ok"));

        JSONObject phone = new JSONObject().put("phone", "13800000000");
        assertTrue(call("smsSend", new JSONObject(phone.toString()).put("purpose", "bind")).getBoolean("ok"));
        assertTrue(call("bindPhone", new JSONObject(phone.toString()).put("code", service.smsCode("13800000000"))).getBoolean("ok"));
        JSONObject security = call("security").getJSONObject("data");
        assertTrue(security.getBoolean("phoneBound"));
        assertTrue(security.getBoolean("emailBound"));

        call("accountLogout");
        call("smsSend", new JSONObject(phone.toString()).put("purpose", "login"));
        assertFalse(call("smsLogin", new JSONObject(phone.toString()).put("code", "000000x")).getBoolean("ok"));
        assertTrue(call("smsLogin", new JSONObject(phone.toString()).put("code", service.smsCode("13800000000"))).getBoolean("ok"));
        assertFalse(token().isEmpty());
        assertTrue(call("accountStatus").getBoolean("ok"));

        assertEquals(404, call("appVersion").getInt("status"));
        service.publishVersion(3, "0.3.0", "新功能");
        assertEquals(3, call("appVersion").getJSONObject("data").getInt("versionCode"));
        assertEquals("隐私政策", call("privacy").getJSONObject("data").getString("title"));
    }
}
