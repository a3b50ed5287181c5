/*
 * Drives touches and keys into a started view and checks the engine's logged native calls.
 * FramedView lets a test set the window's visible frame, which the view compares with its own
 * height on a global layout to tell the engine whether the soft keyboard shows. Each test gets a
 * fresh host and view from startView. sent filters the host's log down to one native call's lines,
 * keeping their order.
 */
package com.sytevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: touches, keys and the soft keyboard reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

  /** A view whose window shows the frame that the test gives, as the window manager would. */
  static class FramedView extends SytevelView {
    /**
     * The frame that getWindowVisibleDisplayFrame reports; empty until a test sets it.
     */
    final Rect mFrame = new Rect();

    FramedView(Context context) {
      super(context);
    }

    @Override
    public void getWindowVisibleDisplayFrame(Rect outRect) {
      outRect.set(mFrame);
    }
  }

  private EngineHost mHost;
  private FramedView mView;

  @Before
  public void startView() {
    mHost = new EngineHost();
    mView = mHost.start(new FramedView(mHost.mActivity));
  }

  private void touch(int action, int x, int y, int metaState) {
    mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, metaState));
  }

  private boolean key(int action, int code, int metaState) {
    return mView.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, metaState));
  }

  /** The engine's log lines for the given native call since the host was made. */
  private List<String> sent(String call) {
    List<String> lines = mHost.log();
    // log builds a new list on each call, so removing lines here changes nothing that another call
    // sees.
    lines.removeIf(line -> !line.startsWith(call + " "));
    return lines;
  }

  @Test
  public void sendsInputToTheEngine() {
    touch(MotionEvent.ACTION_DOWN, 10, 20, KeyEvent.META_SHIFT_ON);
    touch(MotionEvent.ACTION_MOVE, 15, 25, KeyEvent.META_ALT_ON);
    touch(MotionEvent.ACTION_MOVE, 18, 25, 0);
    touch(MotionEvent.ACTION_UP, 18, 25, 0);
    assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
    // A touch line holds x, y, shift and alt, so SHIFT_ON gives "true false" and ALT_ON gives
    // "false true". A key line holds the key code (29 for A), the character (97), shift, alt and
    // true for a down.
    mHost.assertLogged("onTouchEventDownNative 10 20 true false",
        "onTouchEventMoveNative 15 25 false true", "onTouchEventMoveNative 18 25 false false",
        "onTouchEventUpNative 18 25 false false", "onKeyNative 29 97 false false true");

    int height = mView.getHeight();
    mView.onSizeChanged(20, height);
    // The frame ends 151 below the view's height, more than 150, so the keyboard counts as shown.
    mView.mFrame.set(0, 0, 300, height - 151);
    mView.getViewTreeObserver().dispatchOnGlobalLayout();
    // The expected height is the frame's height less the 20 given to onSizeChanged: height - 151 -
    // 20 = height - 171.
    assertEquals("onKeyboardNative true 300 " + (height - 171), mHost.lastLog("onKeyboardNative"));
  }

  @Test
  public void movesWaitForTheEngineAndForANewPoint() throws Exception {
    touch(MotionEvent.ACTION_DOWN, 10, 20, 0);
    // This move repeats the down's point, so it is not sent.
    touch(MotionEvent.ACTION_MOVE, 10, 20, 0);
    java.lang.reflect.Field ready = SytevelView.class.getDeclaredField("mReadyForMove");
    ready.setAccessible(true);
    // The engine has not yet taken the last move (the stand-in takes each at once).
    ready.setBoolean(mView, false);
    touch(MotionEvent.ACTION_MOVE, 30, 40, 0);
    // Neither move is sent: the first has no new point, and the second comes while the view is not
    // ready.
    assertEquals(Arrays.asList(), sent("onTouchEventMoveNative"));
  }

  @Test
  public void keysLeftToTheSystemAreNotSent() {
    // Keys left to the system make dispatchKeyEvent return false.
    assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));
    assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
    assertEquals(Arrays.asList(), sent("onKeyNative"));
  }

  @Test
  public void multipleKeysAreSentOneByOne() {
    // An event carrying the characters "hi" is sent one character at a time, each as a down and an
    // up whose code and character are both its value: h is 104, i is 105.
    mView.dispatchKeyEvent(new KeyEvent(0, "hi", 0, 0));
    // A repeat count of 2 for B sends two downs (code 30, character 98) and no ups.
    mView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_B, 2));
    assertEquals(Arrays.asList("onKeyNative 104 104 false false true",
        "onKeyNative 104 104 false false false", "onKeyNative 105 105 false false true",
        "onKeyNative 105 105 false false false", "onKeyNative 30 98 false false true",
        "onKeyNative 30 98 false false true"), sent("onKeyNative"));
  }

  @Test
  public void aShiftKeyClearsTheModifiersOfTheNextKeyOnly() {
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.META_SHIFT_ON);
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON);
    key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON);
    // The shift key's own line has shift true and character 0. The next key, A down, has shift
    // false but character 65, and the A up after it has shift again.
    assertEquals(Arrays.asList("onKeyNative 59 0 true false true", "onKeyNative 29 65 false false true",
        "onKeyNative 29 65 true false false"), sent("onKeyNative"));
  }

  @Test
  public void theKeyboardShowsWhenMoreThanTheThresholdIsHidden() {
    int height = mView.getHeight();
    // Exactly 150 hidden is not more than the threshold, so the keyboard is reported not shown,
    // with the frame's own height.
    mView.mFrame.set(0, 0, 300, height - 150);
    mView.getViewTreeObserver().dispatchOnGlobalLayout();
    assertEquals("onKeyboardNative false 300 " + (height - 150), mHost.lastLog("onKeyboardNative"));
  }
}
