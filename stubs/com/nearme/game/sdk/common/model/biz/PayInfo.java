/* Stand-in for Oppo's game-center SDK (billing service): called members only. */
package com.nearme.game.sdk.common.model.biz;

public class PayInfo {
    private final String order;
    private final String attach;
    private final int amount;
    private String productName;
    private String productDesc;

    /**
     * @param amount the price in fen
     */
    public PayInfo(String order, String attach, int amount) {
        this.order = order;
        this.attach = attach;
        this.amount = amount;
    }

    public String getOrder() {
        return order;
    }

    public int getAmount() {
        return amount;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    /**
     * Discards the flag here, whereas the SDK's PayInfo stores it.
     */
    public void setShowCpSmsChannel(boolean show) {
    }

    /**
     * This flag is discarded too.
     */
    public void setUseCachedChannel(boolean use) {
    }
}
