/*
 * Checks SytevelViewHistory alone, with no engine. It keeps at most thirty entries, and back and
 * forward step over entries added as skipped and give null at either end. Adding the current page
 * again adds nothing, and adding after back drops the entries that were ahead.
 */
package com.sytevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The history rules that job 5 rests on. */
@RunWith(RobolectricTestRunner.class)
public class SytevelViewHistoryTest {

  private final SytevelViewHistory mHistory = new SytevelViewHistory();

  @Test
  public void keepsTheLatestThirty() {
    // Thirty-one adds drop page1. Back from page31 then reaches page2 in 29 steps, and the next
    // back gives null.
    for (int i = 1; i <= 31; i++) {
      mHistory.add("page" + i, false);
    }
    for (int i = 30; i >= 2; i--) {
      assertEquals("page" + i, mHistory.back());
    }
    assertNull(mHistory.back());
  }

  @Test
  public void stepsOverSkippedEntries() {
    mHistory.add("a", false);
    mHistory.add("skipped", true);
    mHistory.add("b", false);
    assertEquals("a", mHistory.back());
    assertEquals("b", mHistory.forward());
    assertNull(mHistory.forward());
  }

  @Test
  public void addingTheCurrentPageAgainAddsNothing() {
    mHistory.add("a", false);
    mHistory.add("b", false);
    mHistory.add("b", false);
    assertEquals("a", mHistory.back());
    assertNull(mHistory.back());
  }

  @Test
  public void addingAfterGoingBackDropsTheForwardEntries() {
    mHistory.add("a", false);
    mHistory.add("b", false);
    mHistory.back();
    mHistory.add("c", false);
    assertNull(mHistory.forward());
    assertEquals("a", mHistory.back());
  }
}
