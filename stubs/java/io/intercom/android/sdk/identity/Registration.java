// Stand-in for Intercom's Registration: the user to register with Intercom. Intercom is not
// reached here, so nothing is kept.
package io.intercom.android.sdk.identity;

import io.intercom.android.sdk.UserAttributes;

public class Registration {
    public Registration withUserId(String userId) {
        return this;
    }

    public Registration withEmail(String email) {
        return this;
    }

    public Registration withUserAttributes(UserAttributes userAttributes) {
        return this;
    }
}
