/*
 * Read-only record of a ride's state, with all scalar fields as strings. Only rideStatus and
 * duration have setters, so just those can be updated in place. bikeVo carries the vehicle's
 * number and bikeType.
 */
package com.pelritix.ride.map.bean;

public class RunBikeState {

    private String id;
    private String hostId;
    private String rideStatus;
    private String rideUser;
    private String duration;
    private String startTime;
    private String out_area;
    private String status;
    private String date;
    private RunBikeVo bikeVo;

    public String getId() {
        return id;
    }

    public String getHostId() {
        return hostId;
    }

    public String getRideStatus() {
        return rideStatus;
    }

    /**
     * Changes the shared instance in place, so every holder of this object sees the new status.
     */
    public void setRideStatus(String rideStatus) {
        this.rideStatus = rideStatus;
    }

    public String getRideUser() {
        return rideUser;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getOut_area() {
        return out_area;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public RunBikeVo getBikeVo() {
        return bikeVo;
    }

    /**
     * Lists every field. bikeVo prints through Object's default toString, because RunBikeVo does
     * not override it.
     */
    @Override
    public String toString() {
        return "RunBikeState{id=" + id + ", hostId=" + hostId + ", rideStatus=" + rideStatus + ", rideUser=" + rideUser + ", duration=" + duration + ", startTime=" + startTime + ", out_area=" + out_area + ", status=" + status + ", date=" + date + ", bikeVo=" + bikeVo + "}";
    }
}
