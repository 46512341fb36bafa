// Stand-in for the Presage (Ogury) ads SDK, which no registry serves: no ad is ever found or
// shown; adToServe answers onAdNotFound at once.
package io.presage;

import android.content.Context;

public class Presage {

    private static final Presage instance = new Presage();

    public static Presage getInstance() {
        return instance;
    }

    public void setContext(Context context) {
    }

    public void start() {
    }

    public void adToServe(IADHandler handler) {
        handler.onAdNotFound();
    }
}
