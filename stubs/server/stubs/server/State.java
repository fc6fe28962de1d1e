/*
 * Stand-in for the conference-call backend: the in-memory records it keeps (users, groups,
 * members, calls and their legs). Nothing is stored on disk; a restart starts empty.
 */
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class State {

    /** The app's date-time form ("MM/dd/yyyy hh:mm:ss aa", AppUtils.parseDateTime). */
    static String fmt(Date d) {
        return d == null ? "" : new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).format(d);
    }

    /** Digits only, so "+91 98450 12345", "919845012345" and "+919845012345" are one number. */
    static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    /** Same number, with or without the country code (the shorter has at least 8 digits). */
    static boolean sameNumber(String a, String b) {
        String x = digits(a), y = digits(b);
        if (x.isEmpty() || y.isEmpty()) return false;
        if (x.length() < y.length()) { String t = x; x = y; y = t; }
        return x.equals(y) || (y.length() >= 8 && x.endsWith(y));
    }

    public static class User {
        public String name = "", mobile, email = "", deviceToken = "", otp, txnId;
        public boolean confirmed, calledIn, autoSync, webSync;
        public String currency = "INR";
        public double balance;
        public int bonusMinutes, callsCount;
        public boolean premium;
        public String webQr = "", webLocation = "", webOs = "", webBrowser = "";
        public boolean webLoggedIn;
        public final Map<String, String> contacts = new LinkedHashMap<>();
        public final List<String[]> purchases = new ArrayList<>(); // amount, date, type, order id
    }

    public static class Member {
        public String name, number;
        public boolean admin;
        public Date leftOn;

        Member(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }

    public static class Group {
        public int id;
        public String name, image = "", room, pin;
        public User creator;
        public boolean quick;
        public String schType = "100", schDate = "", schTime = "", endDate = "", endTime = "", weekDays = "",
                reminder = "30", agenda = "", startDateTime = "";
        public String muteDial = "0", onlyDialIn = "0", allowNonMembers = "0", openLineBefore = "0";
        public Date created = new Date();
        public final List<Member> members = new ArrayList<>();
        public final List<Member> left = new ArrayList<>();
        public final List<Call> history = new ArrayList<>();
        public Call active;

        public Member member(String number) {
            for (Member m : members) if (sameNumber(m.number, number)) return m;
            return null;
        }
    }

    public static class Leg {
        public String name, number, status = "dialing";
        public int seq;
        public boolean moderator, mute, joined;
        public Date joinedAt, leftAt;
    }

    public static class Call {
        public String uuid, batchId, rating = "", ratingReasons = "", feedback = "";
        public Group group;
        public User host;
        public boolean fromBonus;
        public Date start = new Date(), end;
        public double price;
        public final Map<String, Leg> legs = new LinkedHashMap<>();

        public int count(String status) {
            int n = 0;
            for (Leg l : legs.values()) if (l.status.equals(status)) n++;
            return n;
        }

        int unmuted() {
            int n = 0;
            for (Leg l : legs.values()) if (l.status.equals("inprogress") && !l.mute) n++;
            return n;
        }

        int connected() {
            int n = 0;
            for (Leg l : legs.values()) if (l.joined) n++;
            return n;
        }

        Leg leg(String number, String seq) {
            for (Leg l : legs.values())
                if ((number != null && sameNumber(l.number, number)) || (seq != null && seq.equals("" + l.seq))) return l;
            return null;
        }

        /** Minutes a leg spent on the call, rounded up, 0 if it never joined. */
        static long minutes(Leg l) {
            if (!l.joined) return 0;
            long ms = (l.leftAt != null ? l.leftAt : new Date()).getTime() - l.joinedAt.getTime();
            return (ms + 59999) / 60000;
        }

        long totalMinutes() {
            long n = 0;
            for (Leg l : legs.values()) n = Math.max(n, minutes(l));
            return n;
        }
    }
}
