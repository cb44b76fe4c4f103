// Stand-in for the Intercom SDK (customer messaging). There is no Intercom here: every call does
// nothing, and no unread count is ever reported.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static final Intercom CLIENT = new Intercom();

    public static void initialize(Application application, String apiKey, String appId) {
    }

    public static Intercom client() {
        return CLIENT;
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
    }

    public void registerIdentifiedUser(Registration registration) {
    }

    public void logout() {
    }

    public void displayHelpCenter() {
    }

    public void displayMessenger() {
    }
}
