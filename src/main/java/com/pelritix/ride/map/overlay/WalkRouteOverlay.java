/*
 * Draws a walking Route as one polyline and moves the camera to show it. setRoute must be called
 * before addToMap or getLatLngBounds, since both read the route. Unlike the trip overlay, the
 * bounds come from the two corner points the Route reports, not from its individual points.
 */
package com.pelritix.ride.map.overlay;

import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelritix.ride.map.Route;

/**
 * 用于显示地图走路线的类
 *
 */
public class WalkRouteOverlay {
    private GoogleMap aMap;
    private Polyline mPolyline;
    /**
     * Null until setRoute is called; removeFromMap does not need it.
     */
    private Route route;
    private PolylineOptions mPolylineOptions;

    /**
     * 通过此构造函数创建步行路线图层。
     * 
     * @param amap 地图对象
     */
    public WalkRouteOverlay(GoogleMap amap) {
        this.aMap = amap;
    }

    public Route getRoute(){
        return route;
    }

    public void setRoute(Route route){
        this.route = route;
    }

    /**
     * 移除步行路线节点
     */
    public void removeFromMap() {
        if (null != mPolyline) {
            mPolyline.remove();
        }
    }

    /**
     * 将步行路线添加到地图中。
     */
    public void addToMap(){
        // Fresh options are made on each call, so repeated calls do not append the route's points
        // twice to the same options.
        initPolylineOptions();

        mPolylineOptions.addAll(route.getPointsLatLng());
        mPolyline = aMap.addPolyline(mPolylineOptions);
    }

    /**
     * 该函数将步行路线移动至用户可视图内
     */
    public void zoomToSpan() {
        if (aMap == null) {
            return;
        }
        LatLngBounds bounds = getLatLngBounds();

        // The 100 is padding in pixels between the bounds and the map edges.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
    }

    /**
     * @return 根据当前路线坐标点返回地图坐标范围
     */
    public LatLngBounds getLatLngBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Including just the northeast and southwest corners yields exactly that rectangle.
        builder.include(route.getNortheast());
        builder.include(route.getSouthwest());

        return builder.build();
    }

    private void initPolylineOptions() {
        mPolylineOptions = new PolylineOptions();
        mPolylineOptions.color(getRouteColor()).width(getRouteWidth());
    }

    public int getRouteColor() {
        return Color.parseColor("#e10020");
    }

    public float getRouteWidth() {
        return 8f;
    }

}
