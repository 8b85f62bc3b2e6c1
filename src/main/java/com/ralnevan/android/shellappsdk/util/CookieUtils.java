package com.ralnevan.android.shellappsdk.util;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.android.http.util.HttpDateUtils;
import jp.obtarel.android.http.util.PersistentCookieStore;

/**
 * Moves HttpCookie values into the WebView CookieManager or a PersistentCookieStore, and expires
 * them again.
 */
public class CookieUtils
{
	/**
	 * Adds cookies to the container's CookieManager. The cookies will persist between container
	 * instances, so we depend on explicitly calling 'clearCookies()' to clear them, versus
	 * depending on the container to clear them.
	 * 
	 * @param url
	 *            The URL to set the cookies for.
	 * @param cookies
	 *            List of cookies
	 */
	public static void addCookies(String url, List<HttpCookie> cookies)
	{
		CookieManager cookieManager = CookieManager.getInstance();
		for (HttpCookie cookie : cookies)
		{
			// The URL is parsed only so buildCookieHeader can compare a host-only cookie's domain
			// with its host.
			Uri cookieUrl = Uri.parse(url);
			String cookieStr = buildCookieHeader(cookieUrl, cookie);
			cookieManager.setCookie(url, cookieStr);
			Logger.verbose("CookieUtils", "adding cookie to CookieManager: " + url + ", " + cookieStr);
		}
		// CookieSyncManager.getInstance throws IllegalStateException unless createInstance was
		// called earlier in the process.
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Builds a Set-Cookie style string for the given cookie.
	 * 
	 * @param url
	 *            The URL the cookie is set for.
	 * @param cookie
	 *            The cookie to convert.
	 * @return cookie string
	 */
	private static String buildCookieHeader(Uri url, HttpCookie cookie)
	{
		// name of cookie must be in [0-9A-Za-z!#$%&'*+\-.^_`|~]+
		if (!cookie.getName().matches("[0-9A-Za-z!#$%&'*+\\-.^_`|~]+"))
		{
			// Invalid names and values are only logged; the cookie is still written unchanged.
			Logger.warn("CookieUtils", "Cookie name is invalid: " + cookie.getName());
		}
		// value of cookie must be in [0-9A-Za-z!#$%&'()*+\-./:<=>?@\[\]^_`{|}~]*
		// or empty string
		if (!cookie.getValue().matches("[0-9A-Za-z!#$%&'()*+\\-./:<=>?@\\[\\]^_`{|}~]*"))
		{
			Logger.warn("CookieUtils", "Cookie value is invalid: " + cookie.getValue());
		}

		StringBuffer headerBuilder = new StringBuffer();
		// define cookie name and value
		headerBuilder.append(cookie.getName());
		headerBuilder.append('=');
		headerBuilder.append(cookie.getValue());

		// 'Max-Age' attribute
		if (cookie.getMaxAge() >= 0)
		{
			// Max-Age becomes an absolute Expires based on the device clock. A max age of 3600
			// gives now plus one hour, and 0 gives an already expired cookie. A negative max age
			// adds no Expires, which leaves a session cookie.
			Date date = new Date(System.currentTimeMillis() + cookie.getMaxAge() * 1000);
			headerBuilder.append("; Expires=");
			headerBuilder.append(HttpDateUtils.formatDate(date));
		}
		// 'Domain' attribute
		String domain = cookie.getDomain();
		// A null domain adds no Domain attribute, so the cookie binds to the URL's host.
		if (domain != null)
		{
			if (domain.startsWith("."))
			{
				// cookie domains with leading dots
				headerBuilder.append("; Domain=");
				headerBuilder.append(domain);
			}
			else
			{
				// Host only cookie
				if (!domain.equals(url.getHost()))
				{
					// A mismatching host-only domain is only logged. No Domain attribute is
					// written, so the cookie still binds to the URL's host.
					Logger.warn("CookieUtils", "Host cookie is specified, but host doesn't match specified url: domain="
							+ domain + ", url=" + url);
				}
			}
		}
		// 'Path' attributes
		String path = cookie.getPath();
		// A null path adds no Path attribute.
		if (path != null)
		{
			headerBuilder.append("; Path=");
			headerBuilder.append(path);
		}
		// 'Secure' attributes
		if (cookie.getSecure())
		{
			headerBuilder.append("; Secure");
		}
		return headerBuilder.toString();
	}

	/**
	 * Stores Cookie to the PersistentCookieStore.
	 * 
	 * @param url
	 *            The URL to set the cookies for.
	 * @param cookies
	 *            List of cookies
	 * @param manager
	 *            PersistentCookieStore.
	 */
	public static void addCookiesToStore(String url, List<HttpCookie> cookies, PersistentCookieStore manager)
	{
		for (HttpCookie cookie : cookies)
		{
			Logger.verbose("CookieUtils", "adding cookie to PersistentCookieStore: " + cookie);
		}

		try
		{
			// If url is not a valid URI, only a stack trace is printed and nothing is stored.
			manager.addAll(new URI(url), cookies);
		}
		catch (URISyntaxException e)
		{

			e.printStackTrace();
		}
	}

	/**
	 * Expires every cookie the CookieManager returns for url by rewriting it with an expiry in the
	 * past, then purges expired entries.
	 */
	public static void clearCookies(String url)
	{
		CookieManager cookieManager = CookieManager.getInstance();
		Logger.verbose("CookieUtils", "cookies pre: " + cookieManager.getCookie(url));
		Map<String, String> cookies = parseCookies(cookieManager, url);
		for (String cookieName : cookies.keySet())
		{
			// to delete a cookie, we change it's expiration date to some
			// long, long time ago.
			cookieManager.setCookie(url, cookieName + "=null;" + "expires=Thu, 01 Jan 1970 00:00:00 GMT");
		}
		cookieManager.removeExpiredCookie();

		Logger.verbose("CookieUtils", "cookies post: " + cookieManager.getCookie(url));
	}

	/**
	 * Parse the cookies for a particular URL and return a Map of strings
	 * 
	 * @params url
	 * @return cookies Map
	 */
	public static Map<String, String> parseCookies(CookieManager cookieManager, String url)
	{
		// getCookie returns null when no cookies exist, otherwise a string like "a=1; b=2", which
		// is parsed to {a=1, b=2}.
		String cookiesString = cookieManager.getCookie(url);
		Map<String, String> cookies = new HashMap<String, String>();
		if (cookiesString == null)
		{
			return cookies;
		}
		String[] cookiesList = cookiesString.split(";");
		for (String cookie : cookiesList)
		{
			// Limit 2 keeps later '=' in the value, so "t=x=y" gives t -> "x=y". A name without
			// '=' maps to "", and a repeated name keeps its last value.
			String[] cookieSplit = cookie.split("=", 2);
			if (cookieSplit.length == 1)
			{
				cookies.put(cookieSplit[0].trim(), "");
			}

			if (cookieSplit.length == 2)
			{
				cookies.put(cookieSplit[0].trim(), cookieSplit[1].trim());
			}
		}
		return cookies;
	}

	/**
	 * Only cookies whose domain equals the URL's host exactly get max age 0. A malformed url
	 * returns without changes.
	 */
	public static void expireStoreCookies(String url, PersistentCookieStore store)
	{
		List<HttpCookie> cookies = null;
		try
		{
			cookies = store.get(new URI(url));
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
			return;
		}
		Logger.verbose("CookieUtils", "cookies pre: " + cookies);

		String host = Uri.parse(url).getHost();
		// to delete a cookie, we change it's maxAgeDate date to be 0.
		for (HttpCookie cookie : cookies)
		{
			if (domainMatches(cookie, host))
			{
				cookie.setMaxAge(0);
			}
		}
		Logger.verbose("CookieUtils", "cookies post: " + store.getCookies());
	}

	// matches only when the cookie domain equals the host exactly
	private static boolean domainMatches(HttpCookie cookie, String host)
	{
		String currentHost = cookie.getDomain();
		if (currentHost == null)
		{
			// cookie has no domain
			return false;
		}
		// This is a case-sensitive exact match, so a leading-dot domain such as ".example.com"
		// never matches host "example.com".
		if (host.equals(currentHost))
		{
			// cookie is match
			return true;
		}
		return false;
	}

}
