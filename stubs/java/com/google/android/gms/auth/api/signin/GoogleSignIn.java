// Stand-in for Google sign-in's GoogleSignIn. The sign-in screen is an activity started with
// ACTION_SIGN_IN; the host answers it as a user would. Result data present means the user signed
// in, as the stand-in user whose server auth code (SERVER_AUTH_CODE) the stand-in server accepts;
// no data means the sign-in was cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import javax.annotation.Nullable;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String SERVER_AUTH_CODE = "google-code";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
        if (data == null) {
            return Tasks.forException(new Exception("Google sign-in cancelled"));
        }
        return Tasks.forResult(new GoogleSignInAccount(SERVER_AUTH_CODE));
    }
}
