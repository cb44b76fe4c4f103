// Stand-in for Google sign-in's GoogleSignInAccount: the signed-in user, as far as the app reads
// it (the server auth code that the server exchanges).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mServerAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        mServerAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return mServerAuthCode;
    }
}
