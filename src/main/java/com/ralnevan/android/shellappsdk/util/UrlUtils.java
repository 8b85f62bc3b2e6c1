package com.ralnevan.android.shellappsdk.util;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class UrlUtils
{
    /**
     * Parses query with URLDecoder, assuming key value pairs.
     * @param query
     * @return pair list contains [key, value, ...]
     */
    public static List<Pair<String, String>> parseQueryToPairs(String query)
    {
        // Pair order follows HashMap iteration, not the query, but the values of one key keep
        // query order. For example, "a=1&b=2&a=3" gives (a,1), (a,3) and (b,2), with the keys in
        // some order.
        Map<String, List<String>> map = parseQueryToMap(query);
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        for(String key : map.keySet())
        {
            for(String value : map.get(key))
            {
                pairs.add(new Pair<String, String>(key, value));
            }
        }
        return pairs;
    }

    /**
     * Keys and values are decoded as UTF-8, so "x+y=%41" maps "x y" to ["A"]. Malformed escapes
     * such as "%zz" make URLDecoder throw IllegalArgumentException, which is not caught.
     */
    public static Map<String, List<String>> parseQueryToMap(String query)
    {
        Map<String, List<String>> map = new HashMap<>();
        if (query == null) {
            // a URL without a query has no pairs
            return map;
        }
        String split[] = query.split("&");
        for (String pair : split)
        {
            // Limit 2 keeps later '=' in the value, so "a=b=c" gives a -> ["b=c"].
            String splitPair[] = pair.split("=", 2);
            String key;
            String value;
            try {
                key = URLDecoder.decode(splitPair[0], "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                Logger.error("UrlUtils", "parseQueryStringForNonUrl key error", e);
                key = null;
            }
            // items without a value are skipped
            if (splitPair.length >= 2)
            {
                // "a=" still counts, with the empty string as its value. Only items with no '=' at
                // all are dropped, including the single item from an empty query.
                try {
                    value = URLDecoder.decode(splitPair[1], "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    Logger.error("UrlUtils", "parseQueryStringForNonUrl value error", e);
                    value = null;
                }
                if (key != null)
                {
                    List<String> valueList = map.get(key);
                    if (valueList == null)
                    {
                        valueList = new ArrayList<>();
                        map.put(key, valueList);
                    }
                    // Repeated keys collect all their values in query order.
                    valueList.add(value);
                }
            }
        }
        return map;
    }

    /**
     * reads query and fragment part from URL, and result set them to bundle
     * Special URL scheme 'ngcore' is translated to 'http'
     *
     * @param url to compose bundle
     * @return composed bundle
     */
    public static Bundle urlToBundle(String url)
    {
        String urlWithoutSpecialScheme = url.replace("ngcore", "http");
        try {
            // Schemes that java.net.URL does not know throw MalformedURLException, which gives an
            // empty Bundle.
            URL u = new URL(urlWithoutSpecialScheme);
            Bundle query = queryToBundle(u.getQuery());
            // Fragment pairs are added after query pairs, so "?a=1#a=2" gives a = "2".
            query.putAll(queryToBundle(u.getRef()));
            return query;
        }
        catch (MalformedURLException e) {
            // ignore
        }
        return new Bundle();
    }

    /**
     * analyze query string, and result set them to bundle
     * Bundle's field shall be string type.
     *
     * @param query to compose bundle
     * @return composed bundle
     */
    public static Bundle queryToBundle(String query)
    {
        // Unlike parseQueryToMap, an item without '=' is kept with value "", and a repeated key
        // keeps its last value. An empty query string gives one entry with an empty key.
        Bundle result = new Bundle();
        if (query != null)
        {
            String[] queryItems = query.split("&");
            for (String itemStr : queryItems)
            {
                String[] item = itemStr.split("=", 2);
                try {
                    if (item.length == 2) {
                        result.putString(URLDecoder.decode(item[0], "UTF-8"),
                                URLDecoder.decode(item[1], "UTF-8"));
                    } else if (item.length == 1) {
                        result.putString(URLDecoder.decode(item[0], "UTF-8"), "");
                    }
                }
                catch (UnsupportedEncodingException e) {
                    Logger.error("UrlUtils", "could not decode URL(s).", e);
                }
            }
        }
        return result;
    }

    /**
     * check the given url is HTTP url or not
     *
     * the given url deemedd to be TRUE except if the urlString is not related to HTTP
     *
     * @param  url The url string which will be checked
     * @return false when the given url is not HTTP
     *         true is in any other case
     */
    public static boolean isHttpUrl(String url) {
        // Uri.parse throws NullPointerException for a null url, which is reported as false.
        Uri result = null;
        try {
           result = Uri.parse(url);
        }
        catch (NullPointerException e) {
          Logger.debug("UrlUtils", "null url:", e);
          return false;
        }

        if (null == result) {
          Logger.debug("UrlUtils", "null url:"+url);
          return false;
        }

        String scheme = result.getScheme();
        // A URL without a scheme, such as "/path" or "page.html", is accepted, and javascript:
        // URLs also count as HTTP here.
        if (scheme != null)
        {
            // Locale.US keeps case folding independent of the device locale.
            String s = scheme.toLowerCase(Locale.US);

            if (!"http".equals(s) && !"https".equals(s) && !"javascript".equals(s))
            {
                Logger.debug("UrlUtils", "Unexpected protocol:" + s);
                return false;
            }
        }

        return true;
    }

    /**
     * check the given url is file urlor not
     *
     * the given url deemedd to be TRUE except if the urlString is start 'file:'
     *
     * @param  url The url string which will be checked
     * @return false when the given url is a file url
     *         true is in any other case
     */
    public static boolean isNotFileUrl(String url)
    {
        Uri result = null;
        try {
            result = Uri.parse(url);
        }
        catch (NullPointerException e) {
            Logger.debug("UrlUtils", "null url:", e);
            return false;
        }

        if (null == result) {
            Logger.debug("UrlUtils", "null url:"+url);
            return false;
        }

        String scheme = result.getScheme();
        if (scheme != null)
        {
            // Locale.US keeps case folding independent of the device locale. Under a Turkish
            // locale "FILE" would lower-case with a dotless i and miss the check.
            String s = scheme.toLowerCase(Locale.US);

            // Only file: is rejected. A null url also returns false, and every other scheme, or no
            // scheme, returns true.
            if ("file".equals(s))
            {
                Logger.debug("UrlUtils", "Unexpected protocol:" + s);
                return false;
            }
        }

        return true;
    }
}
