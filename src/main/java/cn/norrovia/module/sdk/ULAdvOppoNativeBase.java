/*
 * Shared behaviour for the Oppo native ads. A successful SDK start marks the SDK ready and loads
 * the ad, and a reinit loads it again; a failed start only records false. A JSON-RPC request with
 * cmd /c/clickAdv passes its data object to handleClick, and closeAdv forwards to handleClose, so
 * subclasses supply only loading, clicking, closing and showing. The getters read text fields from
 * the platform's ad data and give empty strings when there is none.
 */
package cn.norrovia.module.sdk;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;

import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.utils.JsonUtil;
import cn.norrovia.utils.ULTool;

/**
 * Base of the Oppo native ads: the ad is set up by loadAdv once the SDK and the game's Activity are
 * there; the game's /c/clickAdv and /c/closeAdv reach handleClick and handleClose.
 */
public abstract class ULAdvOppoNativeBase extends ULAdvObjectBase {
    /** The config the native loader is created with. */
    protected final JsonObject advConfig = ULTool.getConfig();

    public ULAdvOppoNativeBase(String advId, String advType, String advKey) {
        super(advId, advType, advKey);
        // This name, not getModuleName's result, is what notifyShown and notifyRewarded send.
        setModuleName("ULOppoAdv");
    }

    protected abstract void handleClick(JsonValue value);

    protected abstract void handleClose(JsonValue value);

    @Override
    protected void initAdv() {
        loadAdv();
    }

    @Override
    protected void reinitAdv() {
        loadAdv();
    }

    @Override
    protected void hideAdv() {
    }

    @Override
    public void onSdkInit(boolean success) {
        // Set on failure too, so a failed start clears a flag that an earlier success had set.
        sdkInitialized = success;
        if (success) {
            initAdv();
        }
    }

    @Override
    public void closeAdv(JsonValue data) {
        handleClose(data);
    }

    @Override
    public String onJsonRpcCall(String requestJsonString) {
        // Any other cmd is ignored; a data member that is missing or not an object gives
        // handleClick an empty object.
        JsonObject request = JsonObject.readFrom(requestJsonString);
        if ("/c/clickAdv".equals(JsonUtil.getString(request, "cmd", ""))) {
            handleClick(JsonUtil.getObject(request, "data", new JsonObject()));
        }
        return null;
    }

    @Override
    public void onInitModule() {
    }

    @Override
    public JsonObject getModuleInfo(JsonObject request) {
        return null;
    }

    @Override
    public String getValue(String key) {
        return null;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public String getModuleName() {
        // Gives "ULAdvOppo", the simple name of the platform module class.
        return ULAdvOppo.class.getSimpleName();
    }

    protected String getAdTitle(INativeAdvanceData data) {
        return data != null ? data.getTitle() : "";
    }

    protected String getAdDesc(INativeAdvanceData data) {
        return data != null ? data.getDesc() : "";
    }

    protected String getAdUrl(INativeAdvanceData data) {
        return data != null ? data.getIconUrl() : "";
    }

    protected String getAdTargetTitle(INativeAdvanceData data) {
        return data != null ? data.getClickBnText() : "";
    }
}
