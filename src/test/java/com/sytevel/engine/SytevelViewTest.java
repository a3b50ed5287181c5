/*
 * Exercises a started view through its public calls and checks both the listener's recorded calls
 * and the engine's log. Pages are written into a temporary folder as HTML with a title and loaded
 * by file URL. load, loaded's callers and script clear the recorded calls first, so that await
 * finds only the call the action caused. Scripts are javascript: URLs whose calls make the engine
 * call the listener. Answers such as alertHandled are checked by the lines the engine logs once it
 * has them.
 */
package com.sytevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 4 to 8, 10 and 11 on a started view, with the rules and error paths that they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SytevelViewTest {

  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  private EngineHost mHost;
  private SytevelView mView;

  @Before
  public void startView() {
    mHost = new EngineHost();
    mView = mHost.start(new SytevelView(mHost.mActivity));
  }

  private String page(String name, String title) throws IOException {
    File file = mFolder.newFile(name);
    Files.write(file.toPath(), ("<html><head><title>" + title + "</title></head></html>")
        .getBytes(StandardCharsets.UTF_8));
    return "file://" + file.getAbsolutePath();
  }

  /** Loads the URL and returns the URL that the engine then loaded. */
  private String load(String url, int flags) {
    mHost.mCalls.clear();
    mView.loadUrl(url, flags);
    return loaded();
  }

  /** The URL of the load that the listener has been told of since its calls were cleared. */
  private String loaded() {
    // The call reads "onLoadEnd URL id", so element 1 is the URL.
    return mHost.await("onLoadEnd").split(" ")[1];
  }

  /** Runs the script in the engine and returns the listener's call that it makes. */
  private String script(String script, String call) {
    mHost.mCalls.clear();
    mView.loadUrl("javascript:" + script);
    return mHost.await(call);
  }

  @Test
  public void configuresTheEngine() {
    try {
      mView.setConfig("browser.cache.capacity", "100");
      mView.setConfig("", "refused");
      fail();
    } catch (SytevelConfigException e) {
      // The first setting is accepted and logged; the empty name throws, with a message of name
      // and value joined by a colon.
      assertEquals(":refused", e.getMessage());
    }
    mView.setHTTPProxy("http://proxy.test:80");
    mView.setHTTPSProxy("http://proxy.test:443");
    mView.setNoHTTPProxy("localhost");
    mView.setScrollingBehaviour(SytevelView.ScrollingBehaviour.NO_SCROLLING);
    mHost.assertLogged("onSetConfigNative browser.cache.capacity 100",
        "onSetHTTPProxyNative http://proxy.test:80", "onSetHTTPSProxyNative http://proxy.test:443", "onSetNoHTTPProxyNative localhost",
        "onSetScrollBehaviourNative 1");
  }

  @Test
  public void loadsPages() throws IOException {
    String url = page("one.html", "Page One");
    mHost.mCalls.clear();
    mView.loadUrl(url);
    mHost.await("onLoadEnd " + url);
    // The transaction id is the third word of the first call, onLoadStart, and each call for this
    // load must carry it.
    String id = mHost.mCalls.get(0).split(" ")[2];
    assertEquals(Arrays.asList("onLoadStart " + url + " " + id,
        "onLoadProgress " + id + " " + new File(url.substring(7)).length(), "onTitle Page One",
        "onLoadEnd " + url + " " + id), mHost.mCalls);

    mHost.mCalls.clear();
    mView.reload(false);
    assertEquals(url, loaded());

    mHost.mCalls.clear();
    mView.loadUrl(url + ".missing");
    // A file that does not exist ends in onLoadError.
    mHost.await("onLoadError");

    mView.stop();
    assertEquals("onCallbackNative stop", mHost.lastLog("onCallbackNative"));
  }

  @Test
  public void scriptsRunInThePageAndShortUrlsLoad() throws IOException {
    String one = page("one.html", "One");
    load(one, SytevelView.LOAD_DEFAULT);
    load(page("two.html", "Two"), SytevelView.LOAD_DEFAULT);
    // The script's onStatus(busy) reaches the listener as "busy", and the engine gets the whole
    // javascript: URL through onCallbackNative.
    assertEquals("onStatus busy", script("onStatus(busy)", "onStatus"));
    assertEquals("onCallbackNative javascript:onStatus(busy)", mHost.lastLog("onCallbackNative"));
    mHost.mCalls.clear();
    assertTrue(mView.back());
    // Back lands on one, not two, so neither the script nor two's reload became the current entry
    // after two.
    assertEquals(one, loaded());

    assertEquals("about:x", load("about:x", SytevelView.LOAD_DEFAULT));
  }

  @Test
  public void walksHistory() throws IOException {
    String one = page("one.html", "One");
    String two = page("two.html", "Two");
    String four = page("four.html", "Four");
    load(one, SytevelView.LOAD_DEFAULT);
    load(two, SytevelView.LOAD_DEFAULT);
    // LOAD_NO_HISTORY keeps three out of history, so back from four goes to two and forward from
    // two goes to four.
    load(page("three.html", "Three"), SytevelView.LOAD_NO_HISTORY);
    load(four, SytevelView.LOAD_DEFAULT);

    mHost.mCalls.clear();
    assertTrue(mView.back());
    assertEquals(two, loaded());
    mHost.mCalls.clear();
    assertTrue(mView.back());
    assertEquals(one, loaded());
    // At the first entry back returns false and loads nothing.
    assertFalse(mView.back());
    mHost.mCalls.clear();
    assertTrue(mView.forward());
    assertEquals(two, loaded());
    mHost.mCalls.clear();
    assertTrue(mView.forward());
    assertEquals(four, loaded());
  }

  @Test
  public void zooms() {
    mView.setZoom(1.25);
    // The zoom is sent as a percentage: 1.25 becomes 125.
    assertEquals("onCallbackNative zoom:125", mHost.lastLog("onCallbackNative"));
    assertEquals(1.25, mView.getZoom(), 0);
    mView.setTextZoom(SytevelView.TextZoomValue.BIGGER);
    // BIGGER text zoom is sent as 133.
    assertEquals("onCallbackNative zoomText:133", mHost.lastLog("onCallbackNative"));
    assertEquals(SytevelView.TextZoomValue.BIGGER, mView.getTextZoom());
  }

  @Test
  public void pageDialogsWaitForTheAnswer() {
    assertEquals("onAlert Hello", script("onAlert(Hello)", "onAlert"));
    // Before alertHandled the engine has logged no answer.
    assertFalse(mHost.log().contains("onAlert -> true"));
    mView.alertHandled();
    mHost.awaitLog("onAlert -> true");

    assertEquals("onConfirm Sure?", script("onConfirm(Sure?)", "onConfirm"));
    mView.confirmHandled(true);
    mHost.awaitLog("onConfirm -> true");

    // The default value is quoted in the script and reaches the listener as Bob.
    assertEquals("onPrompt Name? Bob", script("onPrompt(Name?, \"Bob\")", "onPrompt"));
    mView.promptHandled("Alice");
    mHost.awaitLog("onPrompt -> Alice");

    assertEquals("onSelect red,green,blue 1", script("onSelect(red, green, blue, 1)", "onSelect"));
    mView.selectHandled(2);
    mHost.awaitLog("onSelect -> 2");

    assertEquals("onAuthRequired site.test 80 Staff",
        script("onAuthRequired(site.test, 80, Staff)", "onAuthRequired"));
    mView.authRequestHandled("ann", "secret");
    // Credentials are logged as user, a colon, then password.
    mHost.awaitLog("onAuthRequired -> ann:secret");
  }

  @Test
  public void authWithoutPasswordGivesNoCredentials() {
    script("onAuthRequired(site.test, 80, Staff)", "onAuthRequired");
    mView.authRequestHandled("ann", null);
    // A null password makes the engine log no credentials at all.
    mHost.awaitLog("onAuthRequired -> none");
  }

  @Test
  public void answerWithNoRequestThrows() {
    try {
      // With no dialog pending, an answer throws.
      mView.confirmHandled(true);
      fail();
    } catch (RuntimeException e) {
      assertEquals("unexpected callback", e.getMessage());
    }
  }

  @Test
  public void notifiesThePage() {
    assertEquals("onConsole started", script("onConsole(started)", "onConsole"));
    assertEquals("onStatus Done", script("onStatus(Done)", "onStatus"));
    assertEquals("onTitle Home", script("onTitle(Home)", "onTitle"));
    assertEquals("onMeta refresh 5 0 5", script("onMeta(refresh, 5, 0, 5)", "onMeta"));
    assertEquals("onMetaEnd", script("onMetaEnd()", "onMetaEnd"));
    // The four numbers arrive as a Rect whose toShortString reads [1,2][30,40].
    assertEquals("onInputMethod true text [1,2][30,40]",
        script("onInputMethod(true, text, 1, 2, 30, 40)", "onInputMethod"));
  }

  @Test
  public void givesTheEngineLocations() {
    for (double latitude : new double[] {51.5, -33.25}) {
      // The constructor's 1000 heads the logged line, followed by latitude, longitude and
      // accuracy.
      mHost.mLocation = new SytevelLocation(1000);
      mHost.mLocation.mLatitude = latitude;
      mHost.mLocation.mLongitude = 7.5;
      mHost.mLocation.mAccuracy = 12;
      script("onGetCachedLocation()", "getCachedLocation");
      mHost.awaitLog("onGetCachedLocation -> 1000 " + latitude + " 7.5 12");
    }
    assertEquals("startLocationUpdates true", script("onStartLocationUpdates(true)", "startLocationUpdates"));
    assertEquals("stopLocationUpdates", script("onStopLocationUpdates()", "stopLocationUpdates"));
    // mHost.mLocation holds the last round's values, latitude -33.25.
    mView.locationUpdate(mHost.mLocation);
    mView.locationError(SytevelView.LocationErrorCode.TIMEOUT, "too slow");
    // TIMEOUT is logged as 3, followed by the message.
    mHost.assertLogged("onLocationUpdateNative 1000 -33.25 7.5 12", "onLocationErrorNative 3 too slow");
  }

  @Test
  public void playsMedia() {
    assertEquals("onPlayMedia http://media.test/clip.mp4",
        script("onMediaPlay(http://media.test/clip.mp4)", "onPlayMedia"));
    mView.mediaStopped();
    // mediaStopped is passed on as onCallbackNative mediaStopped.
    assertEquals("onCallbackNative mediaStopped", mHost.lastLog("onCallbackNative"));
  }
}
