// Stand-in for Google Play services sign-in, which no registry serves: it signs in with the
// device's Google account from android.accounts.AccountManager.
// The sign-in screen of the stand-in: it shows nothing and at once returns the device's
// account (or none), which GoogleSignInApi.getSignInResultFromIntent reads.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, GoogleSignInApi.deviceAccountEmail(this));
        setResult(RESULT_OK, data);
        finish();
    }
}
