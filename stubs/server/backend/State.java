// Stand-in for the operator's backend: the in-memory state of the stand-in server, its seed data and geometry helpers.
package backend;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class State {
    public static class User {
        public int uId;
        public String phone = "", phoneCode = "", email = "", passwordMd5 = "", firstname = "", lastname = "", gender = "";
        public String inviteCode, invitedBy = "", headUrl = "", deviceUUID = "", deviceToken = "";
        public boolean suspended, emailVerified;
        public double balance;
        public double lat, lng;
    }

    public static class VCode {
        public String account, code;
        public long expiresAt;
    }

    public static class Region {
        public String chinese_name, country_code, english_name, phone_code, local_name;
        Region(String cn, String cc, String en, String pc, String local) {
            chinese_name = cn; country_code = cc; english_name = en; phone_code = pc; local_name = local;
        }
    }

    public static class PriceType {
        public int id, bikeType;
        public double unlockPrice, price, outAreaPrice;
        public int count;
    }

    public static class Area {
        public int id, type;
        public String name;
        public List<LatLng> points = new ArrayList<>();
        public double lat, lng;
    }

    public static class RedpackRule {
        public int id, couponNum;
        public String areaIds;
    }

    /** status: free, reserved, in_use, damaged, scrapped, offline, inactive. */
    public static class Bike {
        public int bid, bikeType, powerPercent, power;
        public String number, mac = "", status = "free";
        public boolean tcpConnected = true, readpack;
        public double lat, lng;
        public PriceType type;
        public RedpackRule redpackRule;
        public int rings;
    }

    /** state: active, cancelled, expired, used. */
    public static class Reservation {
        public int rid, uId;
        public Bike bike;
        public long date, outDate;
        public String state = "active";
    }

    /** status: "0" unlocking, "1" riding, "2" ended, "-1" cancelled; hostId: the payer's own ride of a co-rider's ride, else 0. */
    public static class Ride {
        public int id, uId, polls, hostId;
        public Bike bike;
        public long date, startTime, endTime, lockedAt;
        public String status = "0", outArea = "0", lockStatus = "1", rideUser = "", orbit = "";
        public double startLat, startLng, lat, lng, distance, fare, outFee;
        public boolean paid, summaryShown, ble;
        public String tradeNo = "";
    }

    /** kind: recharge, ride, membership; state: pending, paid, failed. */
    public static class Trade {
        public String tradeNo, kind, state = "pending";
        public int uId, payType;
        public double amount, gift;
        public long date;
    }

    public static class RechargeOption {
        public int id;
        public double amount, gift;
    }

    public static class Card {
        public int id, uId;
        public String brand, last4, expMonth, expYear;
    }

    public static class Promo {
        public String code, type;
        public double value;
        public long endTime;
        public int maxUses, uses;
    }

    /** type "1" percent off the next fare, else a fixed amount credited; status: 0 unused, 1 active, 2 used. */
    public static class Coupon {
        public int id, uId;
        public String type, status = "0", name = "";
        public double value;
        public long endTime;
    }

    public static class Plan {
        public int id, periodMinutes;
        public String title, description;
        public double planPrice;
        public boolean renewable;
    }

    public static class Membership {
        public int id, uId;
        public Plan plan;
        public long start, end;
        public boolean autoRenew;
    }

    public static class Message {
        public int id, uId;
        public String title, content, status = "0";
        public long dateStamp;
        public boolean deleted, read;
    }

    public static class Upload {
        public int id, uId;
        public String fileType, fileName, url;
        public byte[] bytes;
    }

    public static class Report {
        public int id, uId, requestType;
        public String number, type, lat, lng, content, imageUrls, imageWidths, imageHeights;
        public long date;
    }

    public static class News {
        public int id, width = 600, height = 800;
        public String title, html;
    }

    public final List<User> users = new ArrayList<>();
    public final Map<String, Integer> tokens = new LinkedHashMap<>();
    public final Map<String, VCode> codes = new LinkedHashMap<>();
    public final Map<String, Integer> sendsToday = new LinkedHashMap<>();
    public final List<Region> regions = new ArrayList<>();
    public final List<PriceType> priceTypes = new ArrayList<>();
    public final List<Area> areas = new ArrayList<>();
    public final List<LatLng> cityBoundary = new ArrayList<>();
    public final List<RedpackRule> redpackRules = new ArrayList<>();
    public final List<Bike> bikes = new ArrayList<>();
    public final List<Reservation> reservations = new ArrayList<>();
    public final List<Ride> rides = new ArrayList<>();
    public final List<Trade> trades = new ArrayList<>();
    public final List<RechargeOption> rechargeOptions = new ArrayList<>();
    public final List<Card> cards = new ArrayList<>();
    public final Map<Integer, Integer> defaultCard = new LinkedHashMap<>();
    public final List<Promo> promos = new ArrayList<>();
    public final List<Coupon> coupons = new ArrayList<>();
    public final List<Plan> plans = new ArrayList<>();
    public final List<Membership> memberships = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Upload> uploads = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final List<News> news = new ArrayList<>();
    /** Last verification code generated, and the account it was sent to. */
    public volatile String lastCode, lastCodeAccount;
    /** Seconds added to the clock, so a test can let reservations, codes and rides run on. */
    public volatile long clockOffset;
    public int latestVersionCode;
    public String latestVersionContent = "";
    public int forcedBorderDistance = 50, cityBorderDistance = 100, holdMinutes = 15, holdMaxCount = 5;
    /** unlockTimeout: seconds a pending unlock waits for a lock to confirm it. */
    public int invalidMinute = 5, maxSendsPerDay = 10, unlockPolls = 2, unlockTimeout = 60;
    public String currency = "PLN";
    int nextId = 1;

    public State() {
        seed();
    }

    public long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    int id() {
        return nextId++;
    }

    /** Seeded near Krakow old town (about 50.062, 19.940). */
    private void seed() {
        regions.add(new Region("波兰", "PL", "Poland", "48", "Polska"));
        regions.add(new Region("墨西哥", "MX", "Mexico", "52", "México"));
        regions.add(new Region("美国", "US", "United States", "1", "United States"));
        regions.add(new Region("英国", "GB", "United Kingdom", "44", "United Kingdom"));
        regions.add(new Region("西班牙", "ES", "Spain", "34", "España"));
        regions.add(new Region("德国", "DE", "Germany", "49", "Deutschland"));
        PriceType scooter = priceType(2, 2.00, 0.60, 1, 10.00);
        PriceType bicycle = priceType(1, 1.00, 0.30, 1, 10.00);
        cityBoundary.addAll(List.of(new LatLng(50.120, 19.840), new LatLng(50.120, 20.060),
                new LatLng(50.000, 20.060), new LatLng(50.000, 19.840)));
        area(1, "Main Square parking", 50.0617, 19.9373, 0.0006, 0.0009);
        area(1, "Railway station parking", 50.0660, 19.9450, 0.0005, 0.0008);
        area(2, "Wawel no-parking zone", 50.0540, 19.9355, 0.0010, 0.0015);
        Area lucky = area(1, "Lucky zone", 50.0680, 19.9550, 0.0006, 0.0009);
        RedpackRule rule = new RedpackRule();
        rule.id = id();
        rule.couponNum = 2;
        rule.areaIds = "" + lucky.id;
        redpackRules.add(rule);
        bike("SC00001001", 2, scooter, 50.0632, 19.9405, 86, "C8:47:8C:10:10:01", true, null);
        bike("SC00001002", 2, scooter, 50.0641, 19.9462, 64, "C8:47:8C:10:10:02", true, null);
        bike("SC00001003", 2, scooter, 50.0608, 19.9391, 12, "C8:47:8C:10:10:03", true, null);
        bike("SC00001004", 2, scooter, 50.0655, 19.9480, 93, "C8:47:8C:10:10:04", true, rule);
        bike("BK00002001", 1, bicycle, 50.0625, 19.9430, 90, "D4:36:39:20:01:01", true, null);
        bike("BK00002002", 1, bicycle, 50.0619, 19.9448, 88, "D4:36:39:20:01:02", false, null);
        bike("BK00002003", 1, bicycle, 50.0636, 19.9381, 95, "", true, null);
        bike("BK00002004", 1, bicycle, 50.0612, 19.9417, 80, "D4:36:39:20:01:04", true, null).status = "damaged";
        double[][] rc = {{20, 0}, {50, 5}, {100, 15}, {200, 40}};
        for (double[] r : rc) {
            RechargeOption o = new RechargeOption();
            o.id = id();
            o.amount = r[0];
            o.gift = r[1];
            rechargeOptions.add(o);
        }
        promo("WELCOME10", "2", 10, now() + 365L * 86400, 1000);
        promo("RIDE20", "1", 20, now() + 365L * 86400, 1000);
        promo("SPRING5", "2", 5, now() - 86400, 1000);
        plan("Day pass", "Free unlocks for 24 hours.", 9.99, 1440, false);
        plan("Monthly pass", "Free unlocks for 30 days, renewed every month.", 49.00, 43200, true);
        plan("Yearly pass", "Free unlocks for a year, renewed every year.", 399.00, 525600, true);
        News n = new News();
        n.id = id();
        n.title = "Ride into spring";
        n.html = "<h2>Ride into spring</h2><p>Redeem the code RIDE20 in Coupons for 20% off your next ride.</p>";
        news.add(n);
    }

    private PriceType priceType(int bikeType, double unlock, double price, int count, double out) {
        PriceType t = new PriceType();
        t.id = id();
        t.bikeType = bikeType;
        t.unlockPrice = unlock;
        t.price = price;
        t.count = count;
        t.outAreaPrice = out;
        priceTypes.add(t);
        return t;
    }

    private Area area(int type, String name, double lat, double lng, double dLat, double dLng) {
        Area a = new Area();
        a.id = id();
        a.type = type;
        a.name = name;
        a.lat = lat;
        a.lng = lng;
        for (double[] d : new double[][]{{dLat, -dLng}, {dLat, dLng}, {-dLat, dLng}, {-dLat, -dLng}}) {
            a.points.add(new LatLng(Math.round((lat + d[0]) * 1e6) / 1e6, Math.round((lng + d[1]) * 1e6) / 1e6));
        }
        areas.add(a);
        return a;
    }

    private Bike bike(String number, int bikeType, PriceType t, double lat, double lng, int pct, String mac, boolean tcp, RedpackRule rule) {
        Bike b = new Bike();
        b.bid = id();
        b.number = number;
        b.bikeType = bikeType;
        b.type = t;
        b.lat = lat;
        b.lng = lng;
        b.powerPercent = pct;
        b.power = bikeType == 1 ? 420 : pct;
        b.mac = mac;
        b.tcpConnected = tcp;
        b.readpack = rule != null;
        b.redpackRule = rule;
        bikes.add(b);
        return b;
    }

    private void promo(String code, String type, double value, long end, int max) {
        Promo p = new Promo();
        p.code = code;
        p.type = type;
        p.value = value;
        p.endTime = end;
        p.maxUses = max;
        promos.add(p);
    }

    private void plan(String title, String desc, double price, int minutes, boolean renewable) {
        Plan p = new Plan();
        p.id = id();
        p.title = title;
        p.description = desc;
        p.planPrice = price;
        p.periodMinutes = minutes;
        p.renewable = renewable;
        plans.add(p);
    }

    /** A new account gets an invite code, two welcome coupons and the inbox messages. */
    public User newUser(String account, String phoneCode) {
        User u = new User();
        u.uId = 10000 + id();
        if (account.contains("@")) {
            u.email = account;
            u.emailVerified = true;
        } else {
            u.phone = account;
            u.phoneCode = phoneCode == null ? "" : phoneCode;
        }
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(chars.charAt((int) (Math.random() * chars.length())));
            }
            u.inviteCode = sb.toString();
        } while (userByInvite(u.inviteCode) != null);
        users.add(u);
        coupon(u.uId, "2", 5, "Welcome credit", now() + 30L * 86400);
        coupon(u.uId, "1", 10, "Welcome discount", now() + 30L * 86400);
        String[][] tips = {
                {"Welcome aboard", "Your account is ready. Find a scooter or bicycle on the map and scan its code to ride."},
                {"How to unlock", "Scan the QR code on the handlebar, or type the vehicle number, then wait for the lock to open."},
                {"Park with care", "End your ride inside a recommended parking area. Parking in a no-parking zone adds a fee."},
                {"Reserve ahead", "Tap a vehicle and reserve it; we hold it for you for " + holdMinutes + " minutes."},
                {"Top up your wallet", "Rides are paid from your wallet. Top up in Wallet, or add a card."},
                {"Coupons", "Redeem promo codes in Coupons. Percent coupons apply to your next ride."},
                {"Memberships", "A pass makes every unlock free for its whole period."},
                {"Ride safely", "Wear a helmet, keep to bike lanes and ride one person per vehicle."},
                {"Battery", "The map shows each scooter's battery. Low-battery scooters can't be unlocked."},
                {"Report a problem", "Found a damaged vehicle? Report it from the menu with a photo."},
                {"Invite friends", "Share your invite code " + u.inviteCode + "; you both get ride credit."},
                {"Night riding", "Turn on the light after dark and ride at a moderate speed."}};
        long t = now() - tips.length * 3600L;
        for (String[] tip : tips) {
            message(u.uId, tip[0], tip[1], t += 3600);
        }
        return u;
    }

    public Coupon coupon(int uId, String type, double value, String name, long end) {
        Coupon c = new Coupon();
        c.id = id();
        c.uId = uId;
        c.type = type;
        c.value = value;
        c.name = name;
        c.endTime = end;
        coupons.add(c);
        return c;
    }

    public Message message(int uId, String title, String content, long date) {
        Message m = new Message();
        m.id = id();
        m.uId = uId;
        m.title = title;
        m.content = content;
        m.dateStamp = date;
        messages.add(m);
        return m;
    }

    public User user(int uId) {
        for (User u : users) if (u.uId == uId) return u;
        return null;
    }

    public User userByAccount(String account) {
        for (User u : users) if (account.equalsIgnoreCase(u.email) || account.equals(u.phone)) return u;
        return null;
    }

    public User userByInvite(String code) {
        for (User u : users) if (u.inviteCode != null && u.inviteCode.equalsIgnoreCase(code)) return u;
        return null;
    }

    public User userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : user(id);
    }

    /** Issues a new token; the account's older tokens stop working (logged in elsewhere). */
    public String issueToken(User u) {
        tokens.values().removeIf(id -> id == u.uId);
        String t = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.uId);
        return t;
    }

    public Bike bike(String number) {
        for (Bike b : bikes) if (b.number.equalsIgnoreCase(number)) return b;
        return null;
    }

    public Bike bike(int bid) {
        for (Bike b : bikes) if (b.bid == bid) return b;
        return null;
    }

    public PriceType cityPrice() {
        return priceTypes.get(0);
    }

    public Membership activeMembership(int uId) {
        for (Membership m : memberships) if (m.uId == uId && m.end > now()) return m;
        return null;
    }

    public List<Card> cards(int uId) {
        List<Card> l = new ArrayList<>();
        for (Card c : cards) if (c.uId == uId) l.add(c);
        return l;
    }

    // ---- geometry ----

    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        return SphericalUtil.computeDistanceBetween(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
    }

    public static boolean contains(List<LatLng> poly, double lat, double lng) {
        return PolyUtil.containsLocation(new LatLng(lat, lng), poly, false);
    }
}
