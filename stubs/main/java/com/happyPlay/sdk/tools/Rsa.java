// Stand-in for the game's SDK framework (com.happyPlay.*): its request signing.
package com.happyPlay.sdk.tools;

import org.apache.http.NameValuePair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Rsa
{
    public static String getMD5(String text)
    {
        return UtilTools.encodeMD5MessageDigest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Pairs sorted by name, "Name=value" joined by '&', the key appended; MD5 hex in upper case. */
    public static String makeSignMd5(List<NameValuePair> pairs, String key)
    {
        List<NameValuePair> sorted = new ArrayList<NameValuePair>(pairs);
        sorted.sort(Comparator.comparing(NameValuePair::getName));
        StringBuilder sb = new StringBuilder();
        for (NameValuePair nv : sorted)
        {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(nv.getName()).append('=').append(nv.getValue());
        }
        return getMD5(sb.append(key).toString()).toUpperCase();
    }
}
