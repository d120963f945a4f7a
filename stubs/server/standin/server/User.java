// Stands in for a user record of the app's web service (the server-side account behind one phone number).
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class User {

    /** One change of the coin balance (update-crtedits, or the starting credits). */
    public static class Credit {
        public final int credit;
        public final int amount;
        public final String currency;
        public final String orderId;
        public final String created; // "yyyy-MM-dd HH:mm:ss" UTC

        Credit(int credit, int amount, String currency, String orderId, String created) {
            this.credit = credit;
            this.amount = amount;
            this.currency = currency;
            this.orderId = orderId;
            this.created = created;
        }
    }

    public String id;
    public String token;
    public String phone;
    public String clientName;
    public String name = "";
    public String age = "";
    public String gender = "";
    public String country;              // ISO code, e.g. "GB"
    public boolean verified;
    public String code;                 // last 4-digit code sent
    public String deviceToken = "";
    public String langs = "";           // "English en,Hindi hi"
    public String sentiments = "";      // "Chatty,Happy"
    public String fromTime;             // slot start, UTC "HH:mm" (null: no slot)
    public String toTime;
    public String hours = "0";
    public String minutes = "0";
    public int credits;
    public final List<Credit> history = new ArrayList<>();
    public final Set<String> favourites = new LinkedHashSet<>(); // client names
    public final Set<String> blocked = new LinkedHashSet<>();    // client names this user blocked or reported
    public boolean available = true;    // "I am available" switch
    public boolean active = true;       // account not deactivated
    public boolean online;              // set-user-status / seeded presence (the socket adds to this)
    public boolean answers = true;      // seeded users: whether this phone answers calls
    public boolean seeded;
    public String inCallWith;           // client name dialled (update-user-status) until call-status
    public int paidAccountCalls;        // update-paid-account calls so far
    public boolean premiumRequested;

    @Override
    public String toString() {
        return clientName + "(" + id + ", " + phone + ", " + name + ")";
    }
}
