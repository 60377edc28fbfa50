package standin.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.gps18.Gps18;

/**
 * Stand-in for the QQ and WeChat sign-in services (their apps, which authorise this app, and the
 * open APIs the app calls next), which are not part of this repository and are not rebuilt: a
 * user is the account name given when signing in, and nothing more.
 *
 * signIn(platform, account) is the apps' side (the ThirdTools LoginManager stand-in calls it):
 *   "qq"  -> the login JSON the QQ SDK hands on: ret, openid, access_token, encrytoken
 *   "wx"  -> a WeChat authorisation code (used once)
 * The openid is the same for the same platform and account; tokens and codes are random.
 * HTTPS (start(host, port); application.server.urlqq and urlwx point there):
 *   GET /user/get_user_info?access_token&oauth_consumer_key&openid       -> ret 0, nickname
 *   GET /sns/oauth2/access_token?appid&secret&code&grant_type            -> access_token,
 *       expires_in, openid, scope
 *   GET /sns/userinfo?access_token&openid                                -> openid, nickname,
 *       unionid
 * An unknown token or code, or an openid it was not given for, answers the APIs' error form
 * (QQ ret 100016; WeChat errcode 40029 for a code, 40001 for a token).
 * The certificate is self-signed for 127.0.0.1 and localhost, made with the JDK's keytool at the
 * first start; context() serves with it and trusts it, for a client that is to call this server.
 */
public class SignIn {
    /** token or code -> {kind ("qq", "wx" or "wxcode"), account}. */
    private static final Map<String, String[]> grants = new ConcurrentHashMap<>();
    private static SSLContext context;

    private HttpsServer server;

    /** The user authorises the app with account on platform ("qq" or "wx"). */
    public static String signIn(String platform, String account) {
        if (platform.equals("qq")) {
            String token = random();
            grants.put(token, new String[] {"qq", account});
            return json("ret", "0", "openid", openid("qq", account), "access_token", token, "encrytoken", random());
        }
        String code = random();
        grants.put(code, new String[] {"wxcode", account});
        return code;
    }

    public synchronized void start(String host, int port) throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Gps18.query(ex.getRequestURI().getRawQuery());
        String text;
        if (path.equals("/user/get_user_info")) {
            String[] user = grant(q.get("access_token"), "qq", q.get("openid"));
            text = user == null ? json("ret", "100016", "msg", "access token check failed")
                    : json("ret", "0", "nickname", user[1]);
        } else if (path.equals("/sns/oauth2/access_token")) {
            String[] user = q.get("code") == null ? null : grants.remove(q.get("code"));
            if (user == null || !user[0].equals("wxcode")) {
                text = json("errcode", "40029", "errmsg", "invalid code");
            } else {
                String token = random();
                grants.put(token, new String[] {"wx", user[1]});
                text = json("access_token", token, "expires_in", "7200", "openid", openid("wx", user[1]),
                        "scope", "snsapi_userinfo");
            }
        } else if (path.equals("/sns/userinfo")) {
            String[] user = grant(q.get("access_token"), "wx", q.get("openid"));
            text = user == null ? json("errcode", "40001", "errmsg", "invalid credential")
                    : json("openid", openid("wx", user[1]), "nickname", user[1], "unionid", openid("wxunion", user[1]));
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    /** The user a token was given to on platform, when openid is theirs; else null. */
    private static String[] grant(String token, String platform, String openid) {
        String[] user = token == null ? null : grants.get(token);
        return user != null && user[0].equals(platform) && openid(platform, user[1]).equals(openid) ? user : null;
    }

    /** The TLS context of this server's certificate: it serves with it and trusts it. */
    public static synchronized SSLContext context() throws IOException, GeneralSecurityException {
        if (context == null) {
            File file = File.createTempFile("signin", ".p12");
            file.delete();
            char[] pass = "standin".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "signin",
                    "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                    "-validity", "30").inheritIO().start();
            try {
                if (keytool.waitFor() != 0)
                    throw new IOException("keytool failed");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, pass);
            }
            file.delete();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, pass);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        }
        return context;
    }

    private static String openid(String platform, String account) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((platform + ":" + account).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(digest, 0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** A flat JSON object of the key, value pairs (values as strings). */
    private static String json(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2)
            b.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":\"")
                    .append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        return b.append('}').toString();
    }
}
