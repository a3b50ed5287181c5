/*
 * Keeps navigation history in a ring of URLs: add records a visit and drops forward entries, while
 * back and forward step toward the oldest (mLast) or newest (mFirst) slot, returning the first
 * non-null URL.
 */
package com.sytevel.engine;

import android.util.Log;

/**
 *  History class to keep track of the navigation history for SytevelView
 */
class SytevelViewHistory {

  private static final String TAG = "SytevelViewHistory";
  private static final int MAX_HISTORY = 30;

  private String[] mUrls;
  private int mFirst = -1;
  private int mCurrent = -1;
  private int mLast = -1;

  /**
   * Constructor that creates a history holding up to {@code maxSize} entries.
   */
  SytevelViewHistory(int maxSize) {
    Log.i(TAG, "created size " + maxSize);
    mUrls = new String[maxSize];
  }

  /**
   * Constructor that uses the default max history size.
   */
  SytevelViewHistory() {
    this(MAX_HISTORY);
  }

  private int next(int i) {
    return (i + 1) % mUrls.length;
  }

  private int prev(int i) {
    return i == 0 ? mUrls.length - 1 : i - 1;
  }

  /**
   * A URL equal to the one at mCurrent is ignored. With size 3, adding A, B, C, D wraps D onto
   * slot 0, which equals mLast, so mLast moves to 1 and A is lost.
   */
  void add(String url, boolean skipOnNavigate) {
    if (mCurrent == -1 || mUrls[mCurrent] == null || !mUrls[mCurrent].equals(url)) {
      mCurrent = next(mCurrent);
      mFirst = mCurrent;

      if (mLast == -1) {
        mLast = mCurrent;
      } else if (mCurrent == mLast) {
        mLast = next(mLast);
      }

      // A null marks a skipped entry that back and forward pass over.
      mUrls[mCurrent] = skipOnNavigate ? null : url;
      Log.i(TAG, "history top now " + (skipOnNavigate ? "null" : mUrls[mCurrent]));
    }
  }

  String forward() {
    while (mCurrent != mFirst) {
      mCurrent = next(mCurrent);
      if (mUrls[mCurrent] != null) {
        Log.i(TAG, "forward returns " + mUrls[mCurrent]);
        return mUrls[mCurrent];
      }
      Log.i(TAG, "forward skips null");
    } 
    return null;
  }

  String back() {
    // If only nulls remain, mCurrent still ends on mLast and null is returned.
    while (mCurrent != mLast) {
      mCurrent = prev(mCurrent);
      if (mUrls[mCurrent] != null) {
        Log.i(TAG, "back returns " + mUrls[mCurrent]);
        return mUrls[mCurrent];
      }
      Log.i(TAG, "back skips null");
    } 

    return null;
  }
}
