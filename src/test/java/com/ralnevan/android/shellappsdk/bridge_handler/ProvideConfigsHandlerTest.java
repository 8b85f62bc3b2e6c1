package com.ralnevan.android.shellappsdk.bridge_handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvideConfigsHandlerTest {

    private PlatformServer platform;

    @Before
    public void setUp() throws Exception {
        platform = new PlatformServer();
    }

    @After
    public void tearDown() throws Exception {
        platform.close();
    }

    @Test
    public void configsSetCookiesAndAnswerDeviceInfo() throws Exception {
        GamePage page = GamePage.open();
        JSONObject result = page.call("ralnevan.provideConfigs", platform.configs("12023022-abc"));

        assertEquals("jp.ralnevan.am.g12023022.lite", result.getString("package"));
        assertEquals(platform.url("/connect/authorize"), page.webView.getRalnevanSession().getServerConfig().getAuthorize());
        String cookies = CookieManager.getInstance().getCookie(platform.origin());
        assertTrue(cookies, cookies.contains("SP_SDK_GAME_ID=12023022"));
    }
}
