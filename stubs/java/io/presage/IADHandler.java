// Stand-in for the Presage (Ogury) ads SDK, which no registry serves: no ad is ever found.
package io.presage;

public interface IADHandler {
    void onAdNotFound();
    void onAdFound();
    void onAdClosed();
    void onAdError(int errorCode);
    void onAdDisplayed();
}
