package com.calralio.dockneighbor;

import android.location.Location;

/**
 * The pure decisions of the anchor watch: which fixes are forwarded, and where a position lies
 * against the anchor rings.
 */
public final class AnchorDecision {
  private AnchorDecision() {}

  /** Ring states returned by {@link #ring}. */
  public static final int INSIDE = 0, WARNING = 1, DRAGGING = 2;

  /** Anchor point and rings. A warnRadiusM of 0 or below means no warning ring. */
  public static final class Config {
    final double lat;
    final double lon;
    final double radiusM;
    final double warnRadiusM;
    public Config(double lat, double lon, double radiusM, double warnRadiusM) {
      this.lat = lat; this.lon = lon; this.radiusM = radiusM; this.warnRadiusM = warnRadiusM;
    }
  }

  /** The forward gate for GPS fixes. */
  public static final class Feed {
    private Feed() {}

    /**
     * True for the first fix (lastAt <= 0), else when the fix lies at least minDistanceM from the
     * last forwarded one or heartbeatMs has passed since it.
     */
    public static boolean shouldForward(double lastLat, double lastLon, double lastAt,
        double lat, double lon, double at, double minDistanceM, double heartbeatMs) {
      return lastAt <= 0 || (at - lastAt) >= heartbeatMs
          || distanceM(lastLat, lastLon, lat, lon) >= minDistanceM;
    }
  }

  /**
   * Outside radiusM is DRAGGING; outside warnRadiusM (when above 0) and not dragging is WARNING;
   * else INSIDE.
   */
  public static int ring(Config c, double distanceM) {
    if (distanceM > c.radiusM) return DRAGGING;
    return c.warnRadiusM > 0 && distanceM > c.warnRadiusM ? WARNING : INSIDE;
  }

  public static double distanceM(double lat1, double lon1, double lat2, double lon2) {
    float[] d = new float[1];
    Location.distanceBetween(lat1, lon1, lat2, lon2, d);
    return d[0];
  }
}
