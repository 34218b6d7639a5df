/*
 * Turns a walking Directions JSON reply into a Route. parser reads only the first route and its
 * first leg, copying distance, duration and end address. It also decodes the overview polyline
 * into points and takes the two bounds corners. Any missing piece leaves its default, so callers
 * always get an object and should check isRouteOk before using the corners.
 */
package com.pelritix.ride.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 步行路线: the first route of a Directions reply (status, routes[0].bounds, legs[0], overview_polyline).
 */
public class Route {

    private boolean routeOk;
    private double distance; // 米
    private int durationSecond;
    private String endAddress = "";
    private List<LatLng> pointsLatLng = new ArrayList<>();
    private LatLng northeast;
    private LatLng southwest;

    public static Route parser(JSONObject json) {
        Route route = new Route();
        // A null reply, or any status other than "OK", returns an empty route with routeOk false.
        if (json == null || !"OK".equals(json.optString("status"))) {
            return route;
        }
        JSONArray routes = json.optJSONArray("routes");
        // optJSONObject(0) yields null on an empty or missing array, so a reply with zero routes
        // ends parsing early instead of throwing.
        JSONObject first = routes == null ? null : routes.optJSONObject(0);
        if (first == null) {
            return route;
        }
        JSONArray legs = first.optJSONArray("legs");
        JSONObject leg = legs == null ? null : legs.optJSONObject(0);
        if (leg != null) {
            JSONObject distance = leg.optJSONObject("distance");
            JSONObject duration = leg.optJSONObject("duration");
            // Only the numeric value fields are read, and each defaults to 0 when its object or
            // key is absent.
            route.distance = distance == null ? 0 : distance.optDouble("value", 0);
            route.durationSecond = duration == null ? 0 : duration.optInt("value", 0);
            route.endAddress = leg.optString("end_address", "");
        }
        JSONObject polyline = first.optJSONObject("overview_polyline");
        // Decoding is skipped for an empty points string, so the preset empty list stays in place
        // rather than being replaced.
        if (polyline != null && polyline.optString("points").length() > 0) {
            route.pointsLatLng = PolyUtil.decode(polyline.optString("points"));
        }
        JSONObject bounds = first.optJSONObject("bounds");
        if (bounds != null) {
            route.northeast = toLatLng(bounds.optJSONObject("northeast"));
            route.southwest = toLatLng(bounds.optJSONObject("southwest"));
        }
        // routeOk depends only on both bounds corners; a route with no legs or polyline still
        // counts as ok when bounds are present.
        route.routeOk = route.northeast != null && route.southwest != null;
        return route;
    }

    private static LatLng toLatLng(JSONObject o) {
        // Both keys must exist, because optDouble would otherwise give NaN for a missing one.
        return o == null || !o.has("lat") || !o.has("lng") ? null : new LatLng(o.optDouble("lat"), o.optDouble("lng"));
    }

    public boolean isRouteOk() {
        return routeOk;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * 步行分钟数, rounded up.
     */
    public int getDurationMinute() {
        // Adding 59 before integer division rounds up: 61 s gives 2, 60 s gives 1, 0 s gives 0.
        return (durationSecond + 59) / 60;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public List<LatLng> getPointsLatLng() {
        return pointsLatLng;
    }

    public LatLng getNortheast() {
        return northeast;
    }

    public LatLng getSouthwest() {
        return southwest;
    }
}
