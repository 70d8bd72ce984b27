/* Stand-in for Oppo's game-center SDK (sign-in service): called members only. */
package com.nearme.game.sdk.common.model.biz;

public class ReqUserInfoParam {
    final String token;
    final String ssoid;

    public ReqUserInfoParam(String token, String ssoid) {
        this.token = token;
        this.ssoid = ssoid;
    }

    public String getToken() {
        return token;
    }

    public String getSsoid() {
        return ssoid;
    }
}
