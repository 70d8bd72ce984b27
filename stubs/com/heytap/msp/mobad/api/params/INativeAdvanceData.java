/* Stand-in for Oppo's ad SDK (an outside ad service): called members only. */
package com.heytap.msp.mobad.api.params;

public interface INativeAdvanceData {
    String getTitle();

    String getDesc();

    String getIconUrl();

    String getClickBnText();

    /** The player clicked the ad. */
    void onClick();
}
