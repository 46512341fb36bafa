// Stand-in for Google Play services sign-in, which no registry serves: it signs in with the
// device's Google account from android.accounts.AccountManager.
// silentSignIn is done at once: a success with the first account of type "com.google" (its
// e-mail, and the part before '@' as the display name), or a failure when the device has none.
// getSignInIntent starts SignInActivity, whose result gives the same answer. signOut and
// revokeAccess succeed; nothing is kept between calls, so a later sign-in finds the account again.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL";
    private static final int SIGN_IN_REQUIRED = 4;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return resultFor(data == null ? null : data.getStringExtra(EXTRA_EMAIL));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(resultFor(deviceAccountEmail(client.getContext())));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }

    static String deviceAccountEmail(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    private static GoogleSignInResult resultFor(String email) {
        if (email == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email, email.split("@")[0]), new Status(0));
    }
}
