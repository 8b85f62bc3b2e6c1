/*
 * Checks GooglePlayScraper against a page served by the local PlatformServer. A softwareVersion
 * span yields its trimmed version. A page without one still succeeds, but with a null version. A
 * 404 fails with an HttpResponseException that carries the status code. The fetch helper turns the
 * asynchronous listener into a plain result array.
 */
package com.ralnevan.android.shellappsdk.requester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;

import jp.obtarel.android.http.util.HttpResponseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store's page is on the public internet; the scraper reads a local page of the same form. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayScraperTest {

    @Rule
    public final PlatformServer platform = new PlatformServer();

    @Test
    public void readsTheSoftwareVersionOfTheStorePage() throws Exception {
        platform.answer("/store/details", 200,
                "<div class=\"hAyfc\"><span itemprop=\"softwareVersion\" class=\"htlgb\"> 1.2.0 </span></div>");
        // The span text " 1.2.0 " is padded with spaces, and the answer is trimmed to "1.2.0".
        assertEquals("1.2.0", fetch()[0]);

        platform.answer("/store/details", 200, "<div>バージョンは端末によって異なります</div>");
        Object[] none = fetch();
        assertNull(none[0]);
        // Both slots are null, so onSuccess ran and reported no version, and no failure was
        // passed.
        assertNull(none[1]);

        platform.answer("/store/details", 404, "Not Found");
        HttpResponseException e = (HttpResponseException) fetch()[1];
        assertEquals(404, e.getStatusCode());
    }

    /** Returns {version, failure}. */
    private Object[] fetch() {
        // Slot 2 marks that a callback ran, so the wait ends on success and failure alike. Slots 0
        // and 1 hold the version and the error.
        final Object[] result = new Object[3];
        new GooglePlayScraper(null).fetchLatestVersion(platform.url("/store/details"), new GooglePlayScraper.GooglePlayListener() {
            @Override
            public void onSuccess(GooglePlayScraper.GooglePlayVersion version) {
                result[0] = version.getVersion();
                result[2] = true;
            }

            @Override
            public void onFailure(Throwable error) {
                result[1] = error;
                result[2] = true;
            }
        });
        // The wait ends once either callback has set slot 2.
        GamePage.idleUntil(() -> result[2] != null);
        return result;
    }
}
