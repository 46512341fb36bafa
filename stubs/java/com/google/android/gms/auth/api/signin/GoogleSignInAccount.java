// Stand-in for Google Play services sign-in, which no registry serves: it signs in with the
// device's Google account from android.accounts.AccountManager (see auth.api.signin.GoogleSignInApi).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
