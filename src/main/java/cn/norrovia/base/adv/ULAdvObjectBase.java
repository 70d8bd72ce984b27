/*
 * Holds the ids and show state of one ad and reports what happens to it. The constructor hands the
 * object to ULAdvManager, and subclasses supply the init, load, show, hide and close steps. As the
 * platform reports back, subclasses call notifyShown, notifyRewarded and callbackShowFailed. The
 * first two send the ad's type, key and module name on the event bus, while show failures go to
 * ULAdvManager by key. The flags and the current show's data are plain fields that the manager and
 * subclasses set and read through the accessors.
 */
package cn.norrovia.base.adv;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import cn.norrovia.base.ULModuleBase;
import sdk.common.event.EventManager;

/**
 * One ad of one platform: its ids, its state, and the game's data of the show in progress. The
 * object registers itself with ULAdvManager, which hands it the game's requests.
 */
public abstract class ULAdvObjectBase extends ULModuleBase {
    private final String advId;
    private final String advType;
    private final String advKey;
    /**
     * Starts as an empty string rather than null, so the module member that info() sends is empty
     * until setModuleName is called.
     */
    private String moduleName = "";
    /** The ad platform's SDK is ready. */
    protected boolean sdkInitialized;
    /** The platform's ad object exists. */
    protected boolean initialized;
    /** 1 ready, 2 a show's load is running, 3 the last load failed. */
    protected int loadState;
    protected String errorMessage = "";
    private JsonObject showData;
    private JsonObject advData;
    private boolean showing;
    private boolean rendering;
    private boolean available;

    public ULAdvObjectBase(String advId, String advType, String advKey) {
        this.advId = advId;
        this.advType = advType;
        this.advKey = advKey;
        // Runs inside the base constructor, so the manager gets the object before any subclass
        // field initializer or constructor body has run.
        ULAdvManager.register(this);
    }

    protected abstract void initAdv();

    protected abstract void reinitAdv();

    protected abstract void loadAdv();

    public abstract void showAdv(JsonObject showData);

    protected abstract void hideAdv();

    public abstract void onSdkInit(boolean success);

    public abstract void closeAdv(JsonValue data);

    public abstract String getModuleName();

    public String getAdvId() {
        return advId;
    }

    public String getAdvType() {
        return advType;
    }

    public String getAdvKey() {
        return advKey;
    }

    public void setModuleName(String name) {
        moduleName = name;
    }

    public void setLoadState(int state) {
        loadState = state;
    }

    public JsonObject getShowData() {
        return showData;
    }

    public void setShowData(JsonObject data) {
        showData = data;
    }

    public void setAdvData(JsonObject data) {
        advData = data;
    }

    public void setShowing(boolean isShowing) {
        showing = isShowing;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setRendering(boolean isRendering) {
        rendering = isRendering;
    }

    /** The ad is ready to be shown. */
    public void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** Sends a plain message on the event bus. */
    protected void postEvent(String event, String message) {
        EventManager.getInstance().dispatch(event, message);
    }

    protected void callbackShowFailed(JsonObject data, String message) {
        // Reports by advKey, not advId, and passes the data on as given.
        ULAdvManager.notifyShowFailed(advKey, message, data);
    }

    /** Tells the other modules that this ad was seen. */
    protected void notifyShown() {
        EventManager.getInstance().dispatch("eventOnAdvShown", info());
    }

    /** Tells the other modules that this ad earned its reward. */
    protected void notifyRewarded() {
        EventManager.getInstance().dispatch("eventOnAdvRewarded", info());
    }

    private JsonObject info() {
        return new JsonObject().set("advType", advType).set("advKey", advKey).set("module", moduleName);
    }
}
