package app.geofence.model;

/**
 * One circular fence of a geofence job: centre, radius and its unit (1 kilometres, 2 miles,
 * otherwise metres).
 */
public class GeofenceRegion {
    public double latitude;
    public double longitude;
    public float radius;
    public int radiusUnit;

    @Override
    public String toString() {
        return latitude + "," + longitude + "," + radius + "," + radiusUnit;
    }
}
