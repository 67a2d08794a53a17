// Stand-in for the game's SDK framework (com.happyPlay.*): its tools. Channel values come from the
// host, the device id from the device; HTTP requests run off the UI thread and answer on it.
package com.happyPlay.sdk.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

public class UtilTools
{
    public interface HttpResponseCallback
    {
        void success(byte[] data);

        void failed(int state);
    }

    private static String channelCode = "";
    private static String channelName = "";
    private static String deviceId = "";

    /** The host hands in its channel; the device id is the device's own. */
    public static void init(Context context, String code, String name)
    {
        channelCode = code;
        channelName = name;
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = id == null ? "" : id;
    }

    public static String getChannelCode() { return channelCode; }

    public static String getChannelName() { return channelName; }

    public static String getIMEI() { return deviceId; }

    public static String getMetaData(String name, Context context)
    {
        try
        {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = meta == null ? null : meta.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    public static String mapToUrlGetPar(Map<String, Object> map)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : map.entrySet())
        {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    public static String encodeMD5MessageDigest(byte[] data)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static void sendHttpRequestBack(Activity activity, String url, HttpResponseCallback callback)
    {
        request(activity, url, null, null, callback);
    }

    public static void sendHttpRequestPost(Activity activity, String url, String jsonBody, String promptMsg,
                                           HttpResponseCallback callback)
    {
        request(activity, url, jsonBody, promptMsg, callback);
    }

    private static void request(final Activity activity, final String url, final String body, String promptMsg,
                                final HttpResponseCallback callback)
    {
        final ProgressDialog prompt = promptMsg == null ? null : ProgressDialog.show(activity, null, promptMsg);
        new Thread(new Runnable()
        {
            public void run()
            {
                byte[] data = null;
                int state = -1;
                try
                {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (body != null)
                    {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = conn.getOutputStream())
                        {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    state = conn.getResponseCode();
                    if (state == HttpURLConnection.HTTP_OK)
                    {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        try (InputStream in = conn.getInputStream())
                        {
                            byte[] chunk = new byte[4096];
                            for (int n; (n = in.read(chunk)) > 0; )
                                buf.write(chunk, 0, n);
                        }
                        data = buf.toByteArray();
                    }
                } catch (Exception e)
                {
                    state = -1;
                }
                final byte[] result = data;
                final int failState = state;
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (prompt != null)
                            prompt.dismiss();
                        if (result != null)
                            callback.success(result);
                        else
                            callback.failed(failState);
                    }
                });
            }
        }).start();
    }
}
