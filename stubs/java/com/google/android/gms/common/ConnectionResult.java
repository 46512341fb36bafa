// Stand-in for Google Play services sign-in, which no registry serves: it signs in with the
// device's Google account from android.accounts.AccountManager (see auth.api.signin.GoogleSignInApi).
// Nothing connects here, so no ConnectionResult is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
