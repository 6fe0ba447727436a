/*
 * Part of the stand-in for the app's community server (see CommunityServer): one user account.
 * Generated accounts are named "user0..." and are anonymous until api/convertRegister names them.
 */
package de.norrelia.ufxloops.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class Account {

    String name;
    String email;
    /** What the client sends as "password": SampleUtils.saltedHash of the typed password. */
    String passwordHash;
    boolean anonymous;
    boolean admin;
    int coins;
    /** Coins credited through api/tjreward since the last premium reward. */
    int tapJoyCoins;
    /** Coins credited by others (a recommendation) and not yet announced at a login. */
    int pendingReward;
    boolean premium;
    /** End of a timed premium in ms; 0 with premium set means premium without end. */
    long premiumEnd;
    boolean interstitialsOff;
    int uploads;
    /** Items bought (primary keys); they may be downloaded. */
    final Set<Integer> owned = new LinkedHashSet<Integer>();
    /** Items waiting to be downloaded by the app (api/download/list). */
    final List<Integer> downloads = new ArrayList<Integer>();
    final Set<Integer> liked = new HashSet<Integer>();
    final Set<Integer> disliked = new HashSet<Integer>();

    Account(String name, String email, String passwordHash) {
        this.name = name;
        this.email = email;
        this.passwordHash = passwordHash;
    }

    /** Premium counts until its end; an expired timed premium is dropped here. */
    boolean isPremium() {
        if (premium && premiumEnd != 0 && premiumEnd < System.currentTimeMillis()) {
            premium = false;
            premiumEnd = 0;
        }
        return premium;
    }
}
