/*
 * Checks TorrozaAd.prepare, the manager's DCN and keyword rules and TorrozaContext.md5 directly,
 * without a view or server; Robolectric supplies the application that getUuid needs.
 */
package com.torroza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that showing an ad rests on: preparing it, the keywords and DCN rules, the device id.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrozaAdTest {
    private static final String NOSCRIPT = "<noscript><p>No JavaScript support, or turned off.</p></noscript>";

    @Test
    public void prepareTakesTheMm4rmClickAndAddsNoscriptOnce() {
        TorrozaAd ad = new TorrozaAd(null);
        String script = "<script type=\"text/javascript\">var _mm4rm_click = \"";
        // prepare returns 1 for this script ad, moves the _mm4rm_click URL into getMM4RMClick,
        // puts #mm4rm=click in its place and appends the noscript block.
        assertEquals(1, ad.prepare(script + "http://c/x\";</script><a href=\"#\">x</a>"));
        assertTrue(ad.isMM4RM());
        assertEquals("http://c/x", ad.getMM4RMClick());
        assertEquals(script + "#mm4rm=click\";</script><a href=\"#\">x</a>" + NOSCRIPT, ad.getHtml());

        TorrozaAd withNoscript = new TorrozaAd(null);
        String html = script + "u\";</script><noscript>none</noscript>";
        withNoscript.prepare(html);
        // A creative that already has a noscript block gets none appended.
        assertEquals(html.replace("\"u\"", "\"#mm4rm=click\""), withNoscript.getHtml());

        TorrozaAd banner = new TorrozaAd(null);
        // getUuid needs the application, so it is set before preparing a banner whose adClick link
        // gains d(id).
        TorrozaContext.s_Context = RuntimeEnvironment.getApplication();
        banner.prepare("<a href=\"http://c/adClick.do?ad=1\">x</a>");
        assertFalse(banner.isMM4RM());
        assertEquals("<a href=\"http://c/adClick.do?ad=1&d(id)=" + TorrozaContext.getUuid() + "\">x</a>", banner.getHtml());
        // Empty HTML gives -1.
        assertEquals(-1, new TorrozaAd(null).prepare(""));
    }

    @Test
    public void dcnMustBeSetAndKeywordsAreCutToWholeKeywords() {
        assertThrows(IllegalArgumentException.class, () -> TorrozaAdManager.setDCN(""));

        String first = "a".repeat(200), second = "b".repeat(60);
        // With 200 a's, a comma and 60 b's the second keyword would cross the limit, so only the
        // first whole keyword is kept.
        TorrozaAdManager.setKeywords(first + "," + second + ",c");
        assertEquals(first, TorrozaAdManager.getKeywords());
    }

    @Test
    public void deviceIdIsTheMd5OfAndroidId() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", TorrozaContext.md5("abc"));
    }
}
