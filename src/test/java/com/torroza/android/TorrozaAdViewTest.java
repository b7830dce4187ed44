/*
 * Starts stubs/AdServer.java as a child JVM on the port the library posts to, inflates
 * TorrozaAdViews from the test layouts into a Robolectric Activity, and checks the printed
 * request, listener calls, WebView HTML, ad switching, clicks, rich-ad expanding and the debug
 * code. A reader thread fills s_Printed, which setUp clears, so printed(i) counts from each test's
 * start: two lines per request, body then cookie.
 */
package com.torroza.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The library's work, through a TorrozaAdView in an activity, against the ad server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrozaAdViewTest {
    /**
     * Started once for the class and destroyed after it, so its cookie counter keeps rising across
     * the tests.
     */
    private static Process s_Server;
    /** What the stand-in prints: each request's body, then its Cookie header. */
    private static final List<String> s_Printed = Collections.synchronizedList(new ArrayList<String>());

    private Activity m_Activity;
    private final List<String> m_Heard = new ArrayList<String>();

    @BeforeClass
    public static void startServer() throws Exception {
        String port = String.valueOf(new URL(Constants.ADMAX_SDK_URL_BASE).getPort());
        // The test JVM's own java runs the source file directly, from the project root; merged
        // stderr makes a start error the first line.
        s_Server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java", port)
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(s_Server.getInputStream()));
        // Reading the first line blocks until the server listens, so no test posts too early; any
        // other first line fails with that text.
        String first = out.readLine();
        assertTrue(first, first.startsWith("AdServer listening"));
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null; )
                        s_Printed.add(line);
                } catch (Exception e) {
                    // the stand-in has stopped
                }
            }
        }.start();
    }

    @AfterClass
    public static void stopServer() {
        s_Server.destroy();
    }

    @Before
    public void setUp() {
        // TorrozaAdManager.init keeps only its first context: let it take this test's application
        TorrozaContext.s_Context = null;
        // Set for every test, since the server answers a request without a dcn with no ad.
        TorrozaAdManager.setDCN("test-dcn");
        s_Printed.clear();
        m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Puts the TorrozaAdView of one of the tests' layouts on screen, and waits for its fetch. */
    private TorrozaAdView show(String layout) throws Exception {
        // LayoutInflater takes an XmlResourceParser here; it is made by reflection from the
        // framework's hidden XmlBlock class over the layout file's bytes.
        byte[] xml = getClass().getResourceAsStream("/res/layout/" + layout + ".xml").readAllBytes();
        Object block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"),
                ClassParameter.from(byte[].class, xml));
        XmlResourceParser parser = ReflectionHelpers.callInstanceMethod(block, "newParser");
        // The constructor already starts the fetch; its callbacks reach this listener through work
        // on the main looper, which Host.await runs.
        TorrozaAdView view = (TorrozaAdView) LayoutInflater.from(m_Activity).inflate(parser, null);
        view.setListener(new TorrozaListener() {
            public void onReceiveAd(TorrozaAdView adView) {
                m_Heard.add("received");
            }

            public void onDisplayAd(TorrozaAdView adView) {
                m_Heard.add("displayed");
            }

            public void onFailedToReceiveAd(TorrozaAdView adView) {
                m_Heard.add("failed");
            }
        });
        m_Activity.setContentView(view);
        // Waits for the first listener call, received or failed; displayed comes only after a page
        // finishes.
        Host.await(() -> m_Heard.isEmpty() ? null : m_Heard);
        return view;
    }

    /** A line that the stand-in has printed since this test began. */
    private String printed(int index) {
        return Host.await(() -> s_Printed.size() > index ? s_Printed.get(index) : null);
    }

    @Test
    public void requestCarriesEveryValueSet() throws Exception {
        // Permission plus a last known GPS fix make the request carry req(loc), latitude and
        // longitude joined by a comma sent as %2C.
        shadowOf(m_Activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.5);
        location.setLongitude(-122.25);
        shadowOf(m_Activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        TorrozaAdManager.setTestMode(true);
        TorrozaAdManager.setApplicationName("App");
        TorrozaAdManager.setApplicationVersion("2.1");
        TorrozaAdManager.setCn("cn1");
        TorrozaAdManager.setAge(33);
        // Year, month and day are joined in u(dob) as four digits, then two and two, the month not
        // shifted.
        TorrozaAdManager.setBirthday(1990, 5, 17);
        TorrozaAdManager.setCity("Springfield");
        TorrozaAdManager.setState("IL");
        TorrozaAdManager.setPostCode("62701");
        // Five characters are sent as the first four, USAX.
        TorrozaAdManager.setCountryCode("USAX1");
        TorrozaAdManager.setDesignatedMarketArea("648");
        // Enums go out as codes: Asian as u(eth)=1, Female as F, Married as M, and true kids as Y.
        TorrozaAdManager.setEnthnicity(TorrozaAdManager.Ethnicity.Asian);
        TorrozaAdManager.setGender(TorrozaAdManager.Gender.Female);
        TorrozaAdManager.setMarital(TorrozaAdManager.MaritalStatus.Married);
        TorrozaAdManager.setHouseholdIncome(50000);
        TorrozaAdManager.setHasKids(true);
        TorrozaAdManager.setKeywords("sports,news");
        TorrozaAdManager.addCustomAttribute("team_1", "lions");
        // A key with a space is dropped; the body is later checked to hold no "bad".
        TorrozaAdManager.addCustomAttribute("bad key", "x");
        TorrozaAdManager.setRequestAreaCode("217");
        TorrozaAdManager.setRequestPostCode("62702");
        TorrozaAdManager.setRequestKeywords("tickets");

        show("ad_header");

        String body = printed(0).substring("POST /adServe ".length());
        // dcn and pos lead the body; the other parameters are checked for presence only, in any
        // order.
        assertTrue(body, body.startsWith("dcn=test-dcn&pos=header&"));
        List<String> params = Arrays.asList(body.split("&"));
        // The + in d(name) is a form-encoded space; v joins the library version, application name
        // and version with hyphens.
        for (String expected : new String[] {"cn=cn1", "d(name)=ANDROID+" + Build.VERSION.RELEASE,
                "d(id)=" + TorrozaContext.getUuid(), "mode=test", "req(loc)=37.5%2C-122.25", "req(ac)=217",
                "req(keywords)=tickets", "req(zip)=62702", "sdk=ANDROID", "v=1.0.0.10595-App-2.1",
                "u(age)=33", "u(city)=Springfield", "u(country)=USAX", "u(dma)=648", "u(dob)=19900517",
                "u(eth)=1", "u(gender)=F", "u(hhi)=50000", "u(keywords)=sports%2Cnews", "u(kids)=Y",
                "u(marital)=M", "u(state)=IL", "u(zip)=62701", "p(team_1)=lions"})
            assertTrue(expected + " in " + body, params.contains(expected));
        assertTrue(body, body.contains("&ua=Mozilla"));
        assertFalse(body, body.contains("bad"));
    }

    @Test
    public void showsTheStyledAdOnceItsPageHasLoaded() throws Exception {
        TorrozaAdView view = show("ad_header");
        // Only onReceiveAd has fired: the page has not finished loading.
        assertEquals(Arrays.asList("received"), m_Heard);

        WebView web = Host.webView(view);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The layout's colors show in the body style and link color, and its alignment wraps the
        // creative in two centering divs.
        assertTrue(html, html.startsWith("<body style=\"margin:0;padding:0;background-color:#336699;color:#FFFFFF\""
                + " link=\"#FFFFFF\"><div align=\"center\"><div style=\"text-align:center\">"));
        assertTrue(html, html.contains("/adClick.do?ad=1001&d(id)=" + TorrozaContext.getUuid() + "&pos=header"));
        assertFalse("comments are stripped", html.contains("<!--"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
        // The switcher stays empty until the page finishes.
        assertEquals(0, ((ViewGroup) view.getChildAt(0)).getChildCount());

        Host.finishPage(web);
        TorrozaAdSwitcher switcher = (TorrozaAdSwitcher) view.getChildAt(0);
        // The WebView's parent is the ad's layout view, now the switcher's displayed child.
        assertSame(web.getParent(), switcher.getCurrentView());
        assertTrue(web.isShown());
        assertEquals(Arrays.asList("received", "displayed"), m_Heard);

        // A later page load hands the same layout over again: nothing new is shown
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://ads.example/", null);
        Host.finishPage(web);
        // Still one child and one onDisplayAd: the switcher returned early for the view already
        // shown.
        assertEquals(1, switcher.getChildCount());
        assertEquals(Arrays.asList("received", "displayed"), m_Heard);
    }

    @Test
    public void nextAdReplacesTheFirstAndTheCookieGoesBack() throws Exception {
        TorrozaAdView view = show("ad_header");
        WebView first = Host.webView(view);
        Host.finishPage(first);
        TorrozaAdSwitcher switcher = (TorrozaAdSwitcher) view.getChildAt(0);

        m_Heard.clear();
        // A new fetcher on the first ad's context makes a second request for the same view.
        new TorrozaAdFetcher(view.m_Ad.m_TorrozaContext);
        Host.await(() -> m_Heard.isEmpty() ? null : m_Heard);
        // Index 3 is the second request's Cookie line, carrying the uid the first answer set.
        assertTrue(printed(3), printed(3).matches("Cookie: uid=\\d+"));
        WebView second = Host.webView(view);
        assertNotSame(first, second);
        Host.finishPage(second);

        assertEquals(Arrays.asList("received", "displayed"), m_Heard);
        // The first ad's view has been removed, leaving only the new one.
        assertEquals(1, switcher.getChildCount());
        assertSame(second.getParent(), switcher.getCurrentView());
        // Its destroy is posted with the fade-out's duration as delay and the looper clock has not
        // moved; one second covers that delay.
        assertFalse(shadowOf(first).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("the first ad's WebView is destroyed after its fade-out", shadowOf(first).wasDestroyCalled());
    }

    @Test
    public void unknownPositionFails() throws Exception {
        show("ad_nowhere");
        // The server's empty answer for an unknown position reaches the listener only as failed.
        assertEquals(Arrays.asList("failed"), m_Heard);
    }

    @Test
    public void clickOpensTheBrowserOrAnEmail() throws Exception {
        WebView web = Host.webView(show("ad_header"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The library keeps the application, not the activity, and starts both from it
        assertSame(m_Activity.getApplication(), TorrozaContext.s_Context);

        String click = "https://adserver.example/adClick.do?ad=1001&pos=header";
        // true means the WebView does not load the link itself; an ACTION_VIEW intent for it is
        // started instead.
        assertTrue(client.shouldOverrideUrlLoading(web, click));
        Intent browse = Host.await(() -> shadowOf(m_Activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(click, browse.getDataString());

        // A mailto link becomes an ACTION_SEND whose recipients and subject come from the address
        // and its subject query.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:ads@example.com?subject=Hello"));
        Intent email = Host.await(() -> shadowOf(m_Activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // Android refuses to start an activity from the application without a new task
        assertTrue((email.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertArrayEquals(new String[] {"ads@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void richAdExpandsAndCollapsesOrGoesBackOnBack() throws Exception {
        TorrozaAdView view = show("ad_rich");
        WebView web = Host.webView(view);
        ViewGroup layout = (ViewGroup) web.getParent();
        Host.finishPage(web);
        // Idling a second lets the display's fade finish, so the size read next is the laid-out
        // one compared after collapsing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int width = web.getWidth(), height = web.getHeight();
        View root = m_Activity.getWindow().getDecorView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Expand and collapse arrive as resource loads whose URL carries mm4rm=; expanding moves
        // the WebView out of its layout into another window.
        client.onLoadResource(web, "https://adserver.example/mm4rm.gif?mm4rm=expand");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(layout, web.getParent());
        // The popup fills the window below its 56 px action bar
        assertEquals(root.getWidth(), web.getRootView().getWidth());
        assertEquals(root.getHeight() - 56, web.getRootView().getHeight());

        client.onLoadResource(web, "https://adserver.example/mm4rm.gif?mm4rm=collapse");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(layout, web.getParent());
        // Collapsing puts the WebView back with the size it had before expanding.
        assertEquals(width, web.getLayoutParams().width);
        assertEquals(height, web.getLayoutParams().height);

        client.onLoadResource(web, "https://adserver.example/mm4rm.gif?mm4rm=expand");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(layout, web.getParent());
        // A full back press on the expanded window, down then up, returns the WebView to its
        // layout as collapse does.
        web.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(layout, web.getParent());
    }

    @Test
    public void typingTheDebugCodeTogglesLogging() throws Exception {
        WebView web = Host.webView(show("ad_header"));
        TorrozaAdManager.setLogging(false);
        // Each complete typing of the code flips logging, so typing it twice restores the start
        // state.
        type(web, "nexagesdk");
        assertTrue(TorrozaAdManager.isLogging());
        type(web, "nexagesdk");
        assertFalse(TorrozaAdManager.isLogging());
    }

    private static void type(View view, String text) {
        for (char c : text.toCharArray()) {
            // Each character is upper-cased and looked up as a KEYCODE_ name, so only letters and
            // digits map to real keys.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c));
            view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
    }
}
