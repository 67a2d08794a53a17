// Stand-in for the game's login and order server, which these machines lack: a plain HTTP server
// on 127.0.0.1 that answers the plug-in's four requests from what it receives. It checks each
// Sign with the web-server MD5 key (the request's fields but Sign, sorted by name, "Name=value"
// joined by '&', the key appended, MD5 hex in upper case) and answers {"code":-1} on a mismatch.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServerStandIn
{
    private final String md5Key;
    private final String mchId;
    private final HttpServer server;
    private final AtomicLong sequence = new AtomicLong(100000);
    /** openId → {account, pwd} */
    private final Map<String, String[]> accounts = new HashMap<String, String[]>();
    /** refresh token → openId */
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    /** path → how many requests it had */
    private final Map<String, Integer> hits = new HashMap<String, Integer>();

    public GameServerStandIn(String md5Key, String mchId) throws IOException
    {
        this.md5Key = md5Key;
        this.mchId = mchId;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized int hits(String path)
    {
        return hits.getOrDefault(path, 0);
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer;
        try
        {
            switch (path)
            {
                case "/login":
                    answer = signed(body, this::login);
                    break;
                case "/token":
                    answer = signed(body, this::tokenLogin);
                    break;
                case "/prepay":
                    answer = signed(body, this::prepay);
                    break;
                case "/order":
                    answer = order(ex.getRequestURI().getRawQuery());
                    break;
                default:
                    ex.sendResponseHeaders(404, -1);
                    return;
            }
        } catch (Exception e)
        {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(out);
        }
    }

    private interface Handler
    {
        JSONObject answer(JSONObject req) throws Exception;
    }

    private JSONObject signed(String body, Handler handler) throws Exception
    {
        JSONObject req = new JSONObject(body);
        TreeMap<String, String> fields = new TreeMap<String, String>();
        for (java.util.Iterator<String> it = req.keys(); it.hasNext(); )
        {
            String name = it.next();
            if (!name.equals("Sign"))
                fields.put(name, req.getString(name));
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet())
            text.append(text.length() > 0 ? "&" : "").append(f.getKey()).append('=').append(f.getValue());
        if (!md5(text + md5Key).equalsIgnoreCase(req.optString("Sign")))
            return new JSONObject().put("code", -1).put("msg", "sign");
        return handler.answer(req);
    }

    private JSONObject login(JSONObject req) throws Exception
    {
        // WeChat's code stands for one player of this app.
        String openId = "o" + md5(req.getString("AppId") + req.getString("Code")).substring(0, 27);
        boolean isReg = !accounts.containsKey(openId);
        if (isReg)
            accounts.put(openId, new String[] {"wx" + sequence.incrementAndGet(), md5(openId + md5Key).substring(0, 8)});
        return account(openId, isReg);
    }

    private JSONObject tokenLogin(JSONObject req) throws Exception
    {
        String openId = refreshTokens.remove(req.getString("RefreshToken"));
        if (openId == null || !openId.equals(req.getString("OpenId")))
            return new JSONObject().put("code", -1);
        return account(openId, false);
    }

    private JSONObject account(String openId, boolean isReg) throws Exception
    {
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, openId);
        String[] account = accounts.get(openId);
        return new JSONObject().put("code", 0).put("account", account[0]).put("pwd", account[1])
                .put("isReg", isReg).put("accessToken", UUID.randomUUID().toString())
                .put("refreshToken", refreshToken).put("openId", openId);
    }

    private JSONObject order(String query) throws Exception
    {
        Map<String, String> par = new HashMap<String, String>();
        for (String kv : query == null ? new String[0] : query.split("&"))
        {
            String[] p = kv.split("=", 2);
            par.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        JSONObject result = new JSONObject();
        for (String name : new String[] {"GAMEID", "USERID", "TCNAME", "SPID", "PAYTYPE", "goodsid"})
        {
            String value = par.get(name);
            if (value == null || value.isEmpty() || value.equals("null"))
                return new JSONObject().put("result", new JSONArray().put(result.put("error", "missing " + name)));
        }
        result.put("orderid", Long.toString(System.currentTimeMillis()) + sequence.incrementAndGet())
                .put("outorderid", "wx" + par.get("GAMEID") + "_" + par.get("goodsid") + "_" + sequence.get())
                .put("goodname", par.get("TCNAME")).put("gameid", par.get("GAMEID")).put("userid", par.get("USERID"));
        return new JSONObject().put("result", new JSONArray().put(result));
    }

    private JSONObject prepay(JSONObject req) throws Exception
    {
        String prepayId = "wx" + req.getString("OrderCode") + sequence.incrementAndGet();
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        String sign = md5("appid=" + req.getString("AppId") + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid="
                + mchId + "&prepayid=" + prepayId + "&timestamp=" + timestamp + "&key=" + md5Key).toUpperCase();
        return new JSONObject().put("code", 0).put("prepayId", prepayId).put("sign", sign).put("noncestr", nonce)
                .put("timestamp", timestamp).put("mchId", mchId);
    }

    private static String md5(String text) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
