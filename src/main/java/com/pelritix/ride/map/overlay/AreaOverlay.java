/*
 * Draws one parking area as a filled, outlined polygon on a Google map and moves the camera to
 * frame it. The constructor only stores the context, map and area. addToMap rebuilds the polygon
 * style from color resources, adds the area's points and keeps the returned Polygon so that
 * removeFromMap can take it off. getLatLngBounds and zoomToSpan read the area's points directly,
 * so they work whether or not the polygon has been added.
 */
package com.pelritix.ride.map.overlay;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.pelritix.ride.R;
import com.pelritix.ride.map.bean.StopAreaBean;

/**
 * 停车区域叠加物
 *
 */
public class AreaOverlay {

    private Context context; // activity上下文

    private GoogleMap googleMap;

    private StopAreaBean stopArea; // 要展示的停车区域

    /**
     * Replaced on each addToMap call, so points from an earlier call are not added a second time.
     */
    PolygonOptions rectOptions = new PolygonOptions();

    /**
     * Null until addToMap runs, which is why removeFromMap checks it.
     */
    Polygon polygon;

    /**
     * Overlay类的构造函数
     *
     */
    public AreaOverlay(Context context, GoogleMap map, StopAreaBean stopArea) {

        this.context = context;
        this.googleMap = map;
        this.stopArea = stopArea;
    }

    /**
     * 移除绘制的区域
     */
    public void removeFromMap() {
        if (null != polygon) {
            polygon.remove();
        }
    }

    /**
     * 将区域添加到地图上
     */
    public void addToMap() {
        initPolygonOptions();

        rectOptions.addAll(stopArea.getMapLatLng());
        polygon = googleMap.addPolygon(rectOptions);
    }

    /**
     * 根据坐标范围移动地图视角
     */
    public void zoomToSpan() {
        if (googleMap == null) {
            return;
        }
        LatLngBounds bounds = getLatLngBounds();

        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
    }

    /**
     * @return 地图坐标范围
     */
    public LatLngBounds getLatLngBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : stopArea.getMapLatLng()) {
            builder.include(latLng);
        }

        // build throws IllegalStateException when the area has no points.
        return builder.build();
    }

    /**
     * 初始化区域外观
     */
    private void initPolygonOptions() {
        rectOptions = new PolygonOptions();
        rectOptions.strokeColor(ContextCompat.getColor(context, R.color.main_colors));
        rectOptions.fillColor(ContextCompat.getColor(context, R.color.stop_area_color));
    }

}
