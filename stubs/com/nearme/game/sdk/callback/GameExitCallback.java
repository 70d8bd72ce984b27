/* Stand-in for Oppo's game-center SDK (its exit dialog): called members only. */
package com.nearme.game.sdk.callback;

public interface GameExitCallback {
    void exitGame();
}
