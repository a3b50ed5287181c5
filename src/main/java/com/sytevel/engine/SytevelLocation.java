package com.sytevel.engine;

/**
 * The SytevelLocation class contains location information in a format suitable for W3C Geolocation.
 * It is used by {@link com.sytevel.engine.SytevelViewListener}.
 * @see com.sytevel.engine.SytevelViewListener#getCachedLocation getCachedLocation
 * @see com.sytevel.engine.SytevelViewListener#startLocationUpdates startLocationUpdates
 */  
public class SytevelLocation {
  /** The timestamp for when the Location was created, represented in milliseconds
      since the epoch.  */
  public long mTimestamp;

  /** Latitude represented in decimal degrees with the WGS 84 datum. */
  public double mLatitude = 0.0;
  /** Longitude represented in decimal degrees with the WGS 84 datum. */
  public double mLongitude = 0.0;
  /** Accuracy in meters.  */
  public double mAccuracy = 0.0;

  /** Altitude represented in meters above a ellipsoid WGS 84 datum. */
  public double mAltitude = 0.0;
  /** Accuracy in meters. */
  public double mAltitudeAccuracy = 0.0;
  
  /** Heading represented in decimal degrees counting clockwise relative to true north.  */
  public double mHeading = 0.0;
  /** Speed in meters per second. */
  public double mSpeed = 0.0;

  /** Whether {@link #mAltitude} is available. */
  public boolean mHasAltitude = false;
  /** Whether {@link #mAltitudeAccuracy} is available. */
  public boolean mHasAltitudeAccuracy = false;
  /** Whether {@link #mHeading} is available. */
  public boolean mHasHeading = false;
  /** Whether {@link #mSpeed} is available. */
  public boolean mHasSpeed = false;
  
  /**
   * The timestamp is milliseconds since the epoch, e.g. 1000 means one second after it. The
   * coordinates start at 0.0 and every mHas flag starts false, so a caller must set each optional
   * field and its flag together.
   */
  public SytevelLocation(long timestamp) {
    mTimestamp = timestamp;
  }

  /**
   * Constructor that sets  {@link #mTimestamp} to the current time.
   */
  public SytevelLocation() {
    // Uses the wall clock, so two locations created in the same millisecond share a timestamp.
    this(System.currentTimeMillis());
  }
}
