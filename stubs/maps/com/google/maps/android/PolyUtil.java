// Stand-in for the maps-utils PolyUtil: the encoded-polyline format and a point-in-polygon test, written from the format description.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolyUtil {
    private PolyUtil() {
    }

    public static List<LatLng> decode(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int i = 0;
        long lat = 0;
        long lng = 0;
        int len = encoded.length();
        while (i < len) {
            long[] r = readValue(encoded, i);
            lat += r[0];
            i = (int) r[1];
            if (i >= len) {
                break;
            }
            r = readValue(encoded, i);
            lng += r[0];
            i = (int) r[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    public static String encode(List<LatLng> path) {
        StringBuilder out = new StringBuilder();
        long prevLat = 0;
        long prevLng = 0;
        for (LatLng p : path) {
            long lat = Math.round(p.latitude * 1e5);
            long lng = Math.round(p.longitude * 1e5);
            writeValue(lat - prevLat, out);
            writeValue(lng - prevLng, out);
            prevLat = lat;
            prevLng = lng;
        }
        return out.toString();
    }

    /**
     * Whether the point lies inside the polygon (closed implicitly). This stand-in ignores {@code geodesic}
     * and casts a ray on the plain lat/lng plane: exact enough for city-sized areas away from the 180th meridian.
     */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        int n = polygon.size();
        if (n < 3) {
            return false;
        }
        double y = point.latitude;
        double x = point.longitude;
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            LatLng a = polygon.get(i);
            LatLng b = polygon.get(j);
            if ((a.latitude > y) != (b.latitude > y)) {
                double crossX = a.longitude + (y - a.latitude) * (b.longitude - a.longitude) / (b.latitude - a.latitude);
                if (x < crossX) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    // Returns {value, next index}: 5-bit chunks, low first, each +63, 0x20 set while more follow; bit 0 is the sign.
    private static long[] readValue(String s, int i) {
        long result = 0;
        int shift = 0;
        int b;
        do {
            b = s.charAt(i++) - 63;
            result |= (long) (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20 && i < s.length());
        long value = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
        return new long[]{value, i};
    }

    private static void writeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : (v << 1);
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
