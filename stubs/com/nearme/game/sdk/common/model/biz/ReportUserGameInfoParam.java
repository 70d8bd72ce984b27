/* Stand-in for Oppo's game-center SDK (sign-in service): called members only. */
package com.nearme.game.sdk.common.model.biz;

import java.util.Map;

public class ReportUserGameInfoParam {
    /**
     * Discards every argument, unlike the SDK's class.
     */
    public ReportUserGameInfoParam(String gameId, String service, int level, String roleId, String roleName,
                                   String chapter, Map<String, Number> extras) {
    }
}
