/*
 * Container of StopAreaBean entries plus a redBike flag. setList replaces the list reference
 * outright rather than merging entries.
 */
package com.pelritix.ride.map.bean;

import java.util.List;

public class StopArea {

    private List<StopAreaBean> list;
    private boolean redBike;

    public List<StopAreaBean> getList() {
        return list;
    }

    public void setList(List<StopAreaBean> list) {
        this.list = list;
    }

    public void setRedBike(boolean redBike) {
        this.redBike = redBike;
    }
}
