/*
 * Stand-in for the app's backend server (see README "Stand-ins"): the account endpoints TaxionApi posts to.
 * State in memory: the accounts with their validation codes, one RSA key per token handed out by getToken,
 * the feature flags of each business. The codes and passwords the server "sends" by SMS or e-mail are kept
 * per address, where a run or test reads them as the user would (lastSentTo). Messages come in the three
 * languages the app reads: D (pt), D1 (en), D2 (es).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class AccountEndpoints {

    /** An account as the server keeps it. */
    public static final class Account {
        public int id;
        public String name, email, cellphone, password, facebookId, business, deviceToken;
        public boolean validated;
        /** The code the account must still confirm (the sign-up's, or the new cellphone's). */
        String code;
        public String pendingCellphone;
        /** The registered cards, in the login reply's card form (creditCardBrand, creditCardName, …). */
        public final List<JSONObject> cards = new ArrayList<>();
    }

    private static AccountEndpoints installed;

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, PrivateKey> keys = new ConcurrentHashMap<>();
    private final Map<String, String> sent = new ConcurrentHashMap<>();
    private final Map<String, String> featureFlags = new ConcurrentHashMap<>();
    /** The maps key and the fares the login reply hands out, and the newest app version. */
    private final String apiKey = hex(16);
    private final JSONObject fares = new JSONObject();
    private String androidVersion = "1.0";

    private AccountEndpoints(Backend backend) {
        this.backend = backend;
        try {
            fares.put("tempoViatura", 5).put("valorKm", 2.75).put("valorKm2", 3.30).put("formulaKM", 1.0)
                    .put("bandeirada", 4.50).put("bandeirada2", 5.40).put("valorMin", 0.50).put("valorHora", 30.0)
                    .put("bandeiradaExecutivo", 6.0).put("valorKmExecutivo", 3.50).put("offType", 0);
        } catch (Exception ignore) {
        }
        // The app's business (R.string.code_business): cash and voucher plans.
        featureFlags.put("TX", "9");
    }

    /** Registers the account endpoints on the server. */
    public static void install(Backend backend) {
        installed = new AccountEndpoints(backend);
        backend.on("getToken", installed::getToken);
        backend.on("loginWithName", installed::login);
        backend.on("newUserPost2", installed::newUser);
        backend.on("accountValidatePost", installed::validate);
        backend.on("getNewAccessCode", installed::newCode);
        backend.on("recoveryUserPasswordPost", installed::recoverPassword);
        backend.on("GetStartupParameters", installed::startupParameters);
        backend.on("logoutSessionPost", installed::logout);
        backend.on("setUserUpdate", installed::updateUser);
        backend.on("setValidateUserUpdate", installed::validateUpdate);
        backend.on("setUpdateDeviceToken", installed::updateDeviceToken);
    }

    /** The account endpoints of the running server. */
    public static AccountEndpoints get() {
        return installed;
    }

    // For a run or test: what the user has and sees

    /** Adds a validated account, as one made earlier. */
    public synchronized Account addAccount(String name, String email, String cellphone, String password, String facebookId) {
        Account account = create(name, email, cellphone, password, facebookId, null);
        account.validated = true;
        return account;
    }

    /** The account with this e-mail or cellphone, or null. */
    public synchronized Account account(String login) {
        if (login == null || login.isEmpty()) return null;
        for (Account a : accounts) {
            if (login.equalsIgnoreCase(a.email) || login.equals(a.cellphone)) return a;
        }
        return null;
    }

    /** The last code or password sent to this e-mail or cellphone, or null. */
    public String lastSentTo(String address) {
        return sent.get(address);
    }

    /** Sets the feature flags (hexadecimal) the server gives the business; null forgets it. */
    public void setFeatureFlags(String business, String hexFlags) {
        if (hexFlags == null) featureFlags.remove(business);
        else featureFlags.put(business, hexFlags);
    }

    public void setAndroidVersion(String version) {
        androidVersion = version;
    }

    // Endpoints

    private String getToken(Backend.Request request) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024, random);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        String token = hex(16);
        keys.put(token, pair.getPrivate());
        String packed = token + "|" + key.getPublicExponent().toString(16) + "|" + key.getModulus().toString(16);
        return new JSONObject().put("V", Base64.getEncoder().encodeToString(packed.getBytes(StandardCharsets.UTF_8)))
                .put("D", "OK").toString();
    }

    /** strLogin is "b64(LGN|FBK)\token\hex(RSA(b64 login\b64 password or Facebook id))". */
    private synchronized String login(Backend.Request request) throws Exception {
        JSONObject body = request.json();
        String[] parts = body.getString("strLogin").split("\\\\");
        PrivateKey key = parts.length == 3 ? keys.get(parts[1]) : null;
        if (key == null) {
            return reply(4, "Sessão expirada, tente novamente.", "Session expired, try again.", "Sesión expirada, inténtelo de nuevo.");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        String[] credentials = new String(cipher.doFinal(unhex(parts[2])), StandardCharsets.UTF_8).split("\\\\");
        String type = decode(parts[0]);
        String login = decode(credentials[0]);
        String secret = decode(credentials[1]);

        Account account = account(login);
        if (account == null || (type.equals("FBK") && !secret.equals(account.facebookId))) {
            return reply(0, "Usuário não cadastrado.", "User not registered.", "Usuario no registrado.");
        }
        if (type.equals("LGN") && !secret.equals(account.password)) {
            return reply(2, "Senha incorreta.", "Wrong password.", "Contraseña incorrecta.");
        }
        if (!account.validated) {
            return reply(7, "Confirme o código enviado por SMS.", "Confirm the code sent by SMS.", "Confirme el código enviado por SMS.");
        }

        backend.openSession(parts[1], account.email);
        if (!body.optString("sDeviceToken").isEmpty()) account.deviceToken = decode(body.getString("sDeviceToken"));
        if (account.business == null) account.business = body.optString("sCodCoopSS", "");

        JSONObject cp = new JSONObject(fares.toString());
        cp.put("apiKey", apiKey);
        cp.put("obrigaAtualizacao", olderThan(body.optString("sVersao", ""), androidVersion) ? 1 : 0);
        cp.put("parametros", featureFlags.containsKey(account.business) ? featureFlags.get(account.business) : "0");
        cp.put("versaoAndroid", androidVersion);
        JSONObject answer = new JSONObject(reply(1, "Login autorizado.", "Login authorized.", "Inicio de sesión autorizado."));
        answer.put("Name", account.name).put("Email", account.email).put("Cellphone", account.cellphone)
                .put("CP", cp).put("P", String.valueOf(account.id)).put("PP", 0).put("B", account.business)
                .put("CL", new JSONArray(account.cards));
        return answer.toString();
    }

    private synchronized String newUser(Backend.Request request) throws Exception {
        JSONObject body = request.json();
        String email = body.optString("Email", "");
        String cellphone = body.optString("Cellphone", "");
        if (email.isEmpty() && cellphone.isEmpty()) {
            return reply(0, "Informe o e-mail ou o celular.", "Give the e-mail or the cellphone.", "Indique el correo o el celular.");
        }
        if (account(email) != null || account(cellphone) != null) {
            return reply(0, "E-mail ou celular já cadastrado.", "E-mail or cellphone already registered.", "Correo o celular ya registrado.");
        }
        Account account = create(body.optString("Name"), email, cellphone, body.optString("Password", null),
                body.optString("FacebookID", null), body.optString("CodigoSS", null));
        send(account, code(account));
        return reply(1, "Conta criada.", "Account created.", "Cuenta creada.");
    }

    private synchronized String validate(Backend.Request request) throws Exception {
        JSONObject body = request.json();
        Account account = account(body.optString("sEmail"));
        if (account == null) {
            return reply(0, "Usuário não cadastrado.", "User not registered.", "Usuario no registrado.");
        }
        if (account.validated) {
            return reply(3, "Conta já validada.", "Account already validated.", "Cuenta ya validada.");
        }
        if (!body.optString("sCode").equals(account.code)) {
            return reply(2, "Código inválido.", "Invalid code.", "Código inválido.");
        }
        account.validated = true;
        account.code = null;
        return reply(1, "Conta validada.", "Account validated.", "Cuenta validada.");
    }

    private synchronized String newCode(Backend.Request request) throws Exception {
        Account account = account(request.json().optString("sEmail"));
        if (account == null) {
            return reply(0, "Usuário não cadastrado.", "User not registered.", "Usuario no registrado.");
        }
        send(account, code(account));
        return reply(1, "Código reenviado.", "Code sent again.", "Código reenviado.");
    }

    private synchronized String recoverPassword(Backend.Request request) throws Exception {
        Account account = account(request.json().optString("sEmail"));
        if (account == null || account.email.isEmpty()) {
            return reply(0, "E-mail não cadastrado.", "E-mail not registered.", "Correo no registrado.");
        }
        account.password = hex(4);
        sent.put(account.email, account.password);
        return reply(1, "Nova senha enviada.", "New password sent.", "Nueva contraseña enviada.");
    }

    /** Answers in plain text: the business's flags in hexadecimal, or "XX" for a business it doesn't know. */
    private String startupParameters(Backend.Request request) throws Exception {
        String flags = featureFlags.get(request.json().optString("sCodTelletec"));
        return flags != null ? flags : "XX";
    }

    private String logout(Backend.Request request) throws Exception {
        String token = request.json().optString("sToken");
        backend.closeSession(token);
        keys.remove(token);
        return reply(1, "Sessão encerrada.", "Logged out.", "Sesión cerrada.");
    }

    /** V is the cellphone awaiting its code, or "" when nothing needs confirming. */
    private synchronized String updateUser(Backend.Request request) throws Exception {
        JSONObject body = request.json();
        Account account = account(backend.accountOf(body.optString("sToken")));
        if (account == null) {
            return new JSONObject(expired()).put("V", "").toString();
        }
        account.name = body.optString("sName", account.name);
        String cellphone = body.optString("sCellphone", "");
        if (cellphone.isEmpty() || cellphone.equals(account.cellphone)) {
            return new JSONObject(reply(1, "Dados atualizados.", "Details updated.", "Datos actualizados.")).put("V", "").toString();
        }
        account.pendingCellphone = cellphone;
        sent.put(cellphone, code(account));
        return new JSONObject(reply(1, "Confirme o novo celular.", "Confirm the new cellphone.", "Confirme el nuevo celular."))
                .put("V", cellphone).toString();
    }

    private synchronized String validateUpdate(Backend.Request request) throws Exception {
        JSONObject body = request.json();
        Account account = account(backend.accountOf(body.optString("sToken")));
        if (account == null) return expired();
        if (account.pendingCellphone == null || !body.optString("sCode").equals(account.code)) {
            return reply(2, "Código inválido.", "Invalid code.", "Código inválido.");
        }
        account.cellphone = account.pendingCellphone;
        account.pendingCellphone = null;
        account.code = null;
        return reply(1, "Celular atualizado.", "Cellphone updated.", "Celular actualizado.");
    }

    /** Answers the bare JSON true or false. */
    private synchronized String updateDeviceToken(Backend.Request request) throws Exception {
        JSONObject body = request.json();
        Account account = account(backend.accountOf(body.optString("sToken")));
        if (account == null) return "false";
        account.deviceToken = body.optString("sDeviceToken");
        return "true";
    }

    // Helpers

    private Account create(String name, String email, String cellphone, String password, String facebookId, String business) {
        Account account = new Account();
        account.id = accounts.size() + 1;
        account.name = name;
        account.email = email == null ? "" : email;
        account.cellphone = cellphone == null ? "" : cellphone;
        account.password = password;
        account.facebookId = facebookId;
        account.business = business;
        accounts.add(account);
        return account;
    }

    /** A new 4-digit code for the account to confirm. */
    private String code(Account account) {
        account.code = String.format("%04d", random.nextInt(10000));
        return account.code;
    }

    /** "Sends" the code by SMS to the cellphone and by e-mail. */
    private void send(Account account, String code) {
        if (!account.cellphone.isEmpty()) sent.put(account.cellphone, code);
        if (!account.email.isEmpty()) sent.put(account.email, code);
    }

    private static String expired() throws Exception {
        return reply(0, "Sessão expirada.", "Session expired.", "Sesión expirada.");
    }

    private static String reply(int code, String pt, String en, String es) throws Exception {
        return new JSONObject().put("C", code).put("D", pt).put("D1", en).put("D2", es).toString();
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, value));
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
    }

    /** True when the dotted version a is older than b. */
    private static boolean olderThan(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }
}
