/*
 * Stand-in for the accounts service, a sign-in service that is not rebuilt here: a plain in-memory
 * server on 127.0.0.1 that answers the POST /api/accounts calls that MainActivity makes. It checks
 * password hashes and codes for real and "mails" each code by printing it. Runs and tests point the
 * app at it with the system property site.origin, read the last code sent to an address with
 * lastCode, and switch two-factor login on with setTwofa.
 */
package com.lannodor.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountsStub {
    private static final class Account {
        String email, id, salt, pwdHash, name = "";
        final long createdAt = System.currentTimeMillis();
        boolean twofa;
    }

    private final Map<String, Account> byEmail = new HashMap<>();
    /** "scene email" -> the code that was mailed for it; a code is good once. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCode = new HashMap<>();
    /** registration token -> email */
    private final Map<String, String> regTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    /** Starts on a free port and returns the origin for site.origin. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/accounts", x -> {
            byte[] out;
            try (InputStream in = x.getRequestBody()) {
                out = answer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))).toString()
                        .getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                out = "{\"ok\":false,\"code\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8);
            }
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String lastCode(String email) {
        return lastCode.get(email);
    }

    public synchronized void setTwofa(String email, boolean on) {
        byEmail.get(email).twofa = on;
    }

    /** Adds an account whose password is hashed as the app hashes it; returns its id. */
    public synchronized String addAccount(String email, String password) {
        String salt = Long.toHexString(random.nextLong());
        return add(email, salt, sha256Hex(salt + ":" + password)).id;
    }

    private Account add(String email, String salt, String pwdHash) {
        Account a = new Account();
        a.email = email;
        a.id = newId();
        a.salt = salt;
        a.pwdHash = pwdHash;
        byEmail.put(email, a);
        return a;
    }

    public synchronized String idOf(String email) {
        return byEmail.get(email).id;
    }

    synchronized JSONObject answer(JSONObject q) throws JSONException {
        String email = q.optString("email"), scene = q.optString("scene");
        Account a = byEmail.get(email);
        switch (q.optString("action")) {
            case "challenge":
                if (a == null) a = byId(q.optString("id"));
                return a == null ? fail("bad_cred") : ok().put("salt", a.salt).put("twofa", a.twofa);
            case "sendCode":
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("email_bad");
                if ("register".equals(scene)) return a != null ? fail("email_taken") : mail(scene, email);
                return a == null ? fail("bad_cred") : mail("login", email);
            case "login":
                if (a == null || !a.pwdHash.equals(q.optString("pwdHash"))) return fail("bad_cred");
                if (a.twofa && q.optString("code").isEmpty()) return fail("code_required");
                if (a.twofa && !take("login", email, q.optString("code"))) return fail("code_bad");
                return signedIn(a);
            case "loginByCode":
                if (a == null) return fail("bad_cred");
                return take("login", email, q.optString("code")) ? signedIn(a) : fail("code_bad");
            case "registerStart":
                if (!take("register", email, q.optString("code"))) return fail("code_bad");
                String token = Long.toHexString(random.nextLong());
                regTokens.put(token, email);
                return ok().put("regToken", token).put("masked", mask(email));
            case "registerFinish":
                String em = regTokens.remove(q.optString("regToken"));
                if (em == null || byEmail.containsKey(em)) return fail("code_bad");
                return ok().put("id", add(em, q.optString("salt"), q.optString("pwdHash")).id);
            case "setName":
                a = byId(q.optString("id"));
                if (a == null || !a.pwdHash.equals(q.optString("pwdHash"))) return fail("bad_cred");
                a.name = q.optString("name");
                return ok();
            case "resetSendCode":
                return a == null ? fail("bad_cred") : mail("reset", email);
            case "resetFinish":
                if (a == null || !take("reset", email, q.optString("code"))) return fail("code_bad");
                a.salt = q.optString("newSalt");
                a.pwdHash = q.optString("newPwdHash");
                return ok();
            case "changeId":
                a = byId(q.optString("id"));
                if (a == null || !a.pwdHash.equals(q.optString("pwdHash"))) return fail("bad_cred");
                String newId = q.optString("newId");
                if (!newId.matches("[0-9A-Za-z@]{8}") || byId(newId) != null) return fail("id_bad");
                a.id = newId;
                return ok().put("id", newId);
            default:
                return fail("bad_action");
        }
    }

    private JSONObject mail(String scene, String email) throws JSONException {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(scene + " " + email, code);
        lastCode.put(email, code);
        System.out.println("mail to " + email + ": " + code);
        return ok().put("masked", mask(email));
    }

    private boolean take(String scene, String email, String code) {
        return !code.isEmpty() && codes.remove(scene + " " + email, code);
    }

    private Account byId(String id) {
        for (Account a : byEmail.values()) if (a.id.equals(id)) return a;
        return null;
    }

    private String newId() {
        String id;
        do id = String.format("%08d", random.nextInt(100_000_000)); while (byId(id) != null);
        return id;
    }

    private static String mask(String email) {
        return email.charAt(0) + "***" + email.substring(email.indexOf('@'));
    }

    private static JSONObject signedIn(Account a) throws JSONException {
        return ok().put("id", a.id).put("name", a.name).put("createdAt", a.createdAt).put("official", false);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("ok", true);
    }

    private static JSONObject fail(String code) throws JSONException {
        return new JSONObject().put("ok", false).put("code", code);
    }

    private static String sha256Hex(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
