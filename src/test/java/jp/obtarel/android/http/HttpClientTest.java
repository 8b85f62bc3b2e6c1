/*
 * Runs HttpClient against a local MockWebServer under Robolectric and checks what reaches its
 * response handler. An unfollowed redirect and a 400 both arrive as HttpResponseException
 * failures. Cookies the server sets are saved by PersistentCookieStore and sent back by a client
 * built on a new store, and once expired they are gone everywhere. Each request goes through send,
 * which pumps the main looper until onFinish, so callbacks posted to the main thread are delivered
 * while the test waits.
 */
package jp.obtarel.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import jp.obtarel.android.http.util.HttpResponseException;
import jp.obtarel.android.http.util.PersistentCookieStore;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private MockWebServer server;

    /** Records what the client delivered; onFailure is reached through onFailureWithRequest's default. */
    private static class Result extends HttpResponseHandler {
        int status;
        String content;
        Throwable error;
        HttpRequest request;
        /**
         * Polled by send to know the handler has been told the request is over.
         */
        boolean finished;

        @Override
        public void onSuccessWithStatus(String content, int statusCode) {
            this.status = statusCode;
            this.content = content;
        }

        @Override
        public void onFailureWithRequest(Throwable error, String content, HttpRequest request) {
            this.request = request;
            super.onFailureWithRequest(error, content, request);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            this.error = error;
            this.content = content;
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private HttpClient client(PersistentCookieStore store) {
        HttpClient client = new HttpClient();
        // MockWebServer picks a free port on start, so the base URL is read from the running
        // server for each client.
        client.setUrl(server.url("/").toString());
        client.setCookieStore(store);
        return client;
    }

    private static HttpRequest request(String path) {
        HttpRequest request = new HttpRequest();
        request.setPath(path);
        return request;
    }

    private static Result send(HttpClient client, HttpRequest request) throws InterruptedException {
        Result result = new Result();
        client.execute(request, result);
        long deadline = System.currentTimeMillis() + 5000;
        // Each pass idles the main looper to run callbacks posted there, then sleeps briefly so
        // other threads can progress; after 5 s the assert fails the test instead of letting it
        // hang.
        while (!result.finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no callback within 5 s", result.finished);
        return result;
    }

    @Test
    public void redirectNotFollowedIsAFailureWithLocation() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/next"));
        HttpRequest request = request("start");
        // With redirects off, the 302 is not followed: only one request reaches the server, and
        // the response comes back as a failure carrying its status and headers.
        request.setInstanceFollowRedirects(false);

        Result result = send(client(null), request);

        // The failure callback receives the very request object that was sent.
        assertSame(request, result.request);
        HttpResponseException error = (HttpResponseException) result.error;
        assertEquals(302, error.getStatusCode());
        assertEquals(Collections.singletonList("/next"), error.getHeaderFields().get("Location"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void errorStatusDeliversErrorBody() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(400).setBody("{\"error\":\"bad_request\"}"));
        HttpRequest request = request("api");
        request.setMethod(HttpRequest.POST);
        request.setBody("a=1");

        Result result = send(client(null), request);

        assertEquals(400, ((HttpResponseException) result.error).getStatusCode());
        // On an error status the response body is still delivered, as the failure content.
        assertEquals("{\"error\":\"bad_request\"}", result.content);
        // takeRequest yields the first recorded request, so this checks the POST body went out as
        // given.
        assertEquals("a=1", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void cookiesPersistAndExpire() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc; Max-Age=3600; Path=/").setBody("ok"));
        // Two responses are queued: one sets a one-hour cookie for the login, the other answers
        // the later request made with the restored store.
        server.enqueue(new MockResponse().setBody("ok"));

        Result login = send(client(new PersistentCookieStore(context)), request("login"));
        assertNull(login.error);
        assertEquals(200, login.status);
        assertEquals("ok", login.content);

        // A new store on the same context reads the cookie back and sends it
        PersistentCookieStore restored = new PersistentCookieStore(context);
        URI uri = server.url("/me").uri();
        List<HttpCookie> cookies = restored.get(uri);
        assertEquals(1, cookies.size());
        assertEquals("abc", cookies.get(0).getValue());
        send(client(restored), request("me"));
        // Skips the login request, so the next one taken is the request to /me.
        server.takeRequest();
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"));

        // Expired as CookieUtils.expireStoreCookies does: gone from memory and from preferences
        restored.get(uri).get(0).setMaxAge(0);
        assertTrue(restored.getCookies().isEmpty());
        assertTrue(restored.get(uri).isEmpty());
        assertTrue(new PersistentCookieStore(context).getCookies().isEmpty());
    }
}
