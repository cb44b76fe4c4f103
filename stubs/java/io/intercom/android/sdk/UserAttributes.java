// Stand-in for Intercom's UserAttributes: profile details sent with a registration. Intercom is
// not reached here, so nothing is kept.
package io.intercom.android.sdk;

public class UserAttributes {
    public static class Builder {
        public Builder withName(String name) {
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes();
        }
    }
}
