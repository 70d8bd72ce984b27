/* Stand-in for Oppo's game-center SDK (sign-in and billing service): called members only. */
package com.nearme.game.sdk.callback;

public interface ApiCallback {
    void onSuccess(String resultMsg);

    void onFailure(String resultMsg, int resultCode);
}
