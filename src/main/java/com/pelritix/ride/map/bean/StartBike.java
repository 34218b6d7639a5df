/*
 * Mutable bean for one ride record: start and end coordinates and times, track, amount, distance,
 * duration, calorie and carbon figures, several status fields and a nested RunBikeVo. All
 * twenty-four scalar fields are Strings that the plain accessors copy in and out unchanged.
 * Nothing is parsed or checked, and unset fields stay null. toString renders the scalar fields in
 * declaration order and leaves out the nested object.
 */
package com.pelritix.ride.map.bean;

public class StartBike {
     /*calorie 卡路里 carbon 碳 ispay是否计费 status状态   date 开锁时间*/
    private String uid;
    /**
     * Longitude and latitude are stored as text in the separate pairs startLng/startLat and
     * endLng/endLat; nothing here keeps a start pair or an end pair complete.
     */
    private String endLng;
    private String startLng;
    private String endTime;
    /**
     * orbit is a single opaque string; any structure inside it is left to callers.
     */
    private String orbit;
    private String amount;
    private String startTime;
    private String id;
    private String distance;
    private String duration;
    private String startLat;
    /**
     * ispay is a String, not a boolean, so callers must compare it against the text values they
     * expect rather than test it as a flag.
     */
    private String ispay;
    private String bid;
    private String endLat;
    private String number;
    private String calorie;
    private String carbon;
    /**
     * useStatus, status and rideStatus are independent fields set separately; no code here keeps
     * them consistent with each other.
     */
    private String useStatus;
    private String out_area;
    private String status;
    private String rideUser;
    private String rideStatus;
    private String hostId;
    /**
     * date is separate from startTime and endTime; setting one never updates the others.
     */
    private String date;
    /**
     * Typed as RunBikeVo, unlike the BikeVo held by OrderBikeState, and left out of toString.
     */
    private RunBikeVo bikeVo;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEndLng() {
        return endLng;
    }

    public void setEndLng(String endLng) {
        this.endLng = endLng;
    }

    public String getStartLng() {
        return startLng;
    }

    public void setStartLng(String startLng) {
        this.startLng = startLng;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getOrbit() {
        return orbit;
    }

    public void setOrbit(String orbit) {
        this.orbit = orbit;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getStartLat() {
        return startLat;
    }

    public void setStartLat(String startLat) {
        this.startLat = startLat;
    }

    public String getIspay() {
        return ispay;
    }

    public void setIspay(String ispay) {
        this.ispay = ispay;
    }

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public String getEndLat() {
        return endLat;
    }

    public void setEndLat(String endLat) {
        this.endLat = endLat;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCalorie() {
        return calorie;
    }

    public void setCalorie(String calorie) {
        this.calorie = calorie;
    }

    public String getCarbon() {
        return carbon;
    }

    public void setCarbon(String carbon) {
        this.carbon = carbon;
    }

    public String getUseStatus() {
        return useStatus;
    }

    public void setUseStatus(String useStatus) {
        this.useStatus = useStatus;
    }

    public String getOut_area() {
        return out_area;
    }

    public void setOut_area(String out_area) {
        this.out_area = out_area;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRideUser() {
        return rideUser;
    }

    public void setRideUser(String rideUser) {
        this.rideUser = rideUser;
    }

    public String getRideStatus() {
        return rideStatus;
    }

    public void setRideStatus(String rideStatus) {
        this.rideStatus = rideStatus;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }


    public RunBikeVo getBikeVo() {
        return bikeVo;
    }
    /**
     * Stores the given reference, so later changes to that RunBikeVo are visible through
     * getBikeVo.
     */
    public void setBikeVo(RunBikeVo bikeVo) {
        this.bikeVo = bikeVo;
    }
    /**
     * Joins the twenty-four String fields in declaration order, leaving out bikeVo, separated by
     * commas and unquoted; unset fields print as null. Example: with only uid set to 7, the result
     * starts StartBike{uid=7,endLng=null,startLng=null and ends with ,date=null}.
     */
    @Override
    public String toString() {
        return "StartBike{" +
                "uid=" + uid +
                ",endLng=" + endLng +
                ",startLng=" + startLng +
                ",endTime=" + endTime +
                ",orbit=" + orbit +
                ",amount=" + amount +
                ",startTime=" + startTime +
                ",id=" + id +
                ",distance=" + distance +
                ",duration=" + duration +
                ",startLat=" + startLat +
                ",ispay="+ispay+
                ",bid="+bid+
                ",endLat="+endLat +
                ",number="+number +
                ",calorie="+calorie +
                ",carbon="+carbon +
                ",useStatus="+useStatus +
                ",out_area="+out_area +
                ",status="+status +
                ",rideUser="+rideUser +
                ",rideStatus="+rideStatus +
                ",hostId="+hostId +
                ",date="+date+
                '}';
    }
}
