/*
 * Callback that AdvTimeoutTimer runs when a started key is not cancelled in time.
 */
package cn.norrovia.base.adv;

public interface AdvTimeoutListener {
    void onTimeout();
}
