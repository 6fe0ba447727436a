/*
 * Stores one string value under a unique id; withUniqueId builds an instance with only the id set,
 * leaving value null.
 */
package de.norrelia.ufxloops.bo;

public class UserStatus extends BOBase {

    public static UserStatus withUniqueId(String uniqueId) {
        UserStatus userStatus = new UserStatus();
        userStatus.setUniqueId(uniqueId);
        return userStatus;
    }

    private String                  value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
