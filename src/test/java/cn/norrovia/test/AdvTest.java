/*
 * Drives each ad type through the JSON-RPC bridge: rewarded video, template, banner, interstitial
 * and native text banner. It checks both the replies the game receives and the views placed on the
 * Activity. Every show request carries advId "game-<type>" and userData "d-<type>", so each reply
 * can be matched to its request.
 */
package cn.norrovia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eclipsesource.json.JsonObject;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.ad.RewardVideoAd;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.utils.ULTool;
import foundation.app.bus.EventDispatcher;

public class AdvTest extends ModuleTestBase {

    private static JsonObject show(String type) {
        return new JsonObject().set("advType", type).set("advId", "game-" + type).set("userData", "d-" + type);
    }

    /**
     * Idling runs everything the request posted to the main looper, so the show result is already
     * recorded when this returns.
     */
    private void showAdv(String type) {
        request("/c/showAdv", show(type));
        idle();
    }

    @Test
    public void rewardVideoPlaysThroughAndRewards() {
        startGame();
        showAdv("video");
        JsonObject shown = last("/c/showAdvResult");
        assertEquals(1, shown.getInt("code", -1));
        assertEquals("d-video", shown.getString("userData", ""));
        // Advancing the clock by the playback length lets the video finish, which produces the
        // reward and then the close.
        idleFor(RewardVideoAd.VIDEO_MILLIS);
        JsonObject reward = last("/c/onAdvReward");
        assertEquals(1, reward.getInt("code", -1));
        assertEquals("video", reward.getString("advType", ""));
        assertEquals("d-video", last("/c/onAdvClose").getString("userData", ""));
    }

    @Test
    public void videoClosedEarlyIsNotRewardedAndAFailedLoadFailsTheShow() {
        startGame();
        showAdv("video");
        // Closing during playback answers the reward with code 0 and REWARD_NOT_COMPLETED, and
        // still sends exactly one close.
        RewardVideoAd.closePlaying();
        JsonObject reward = last("/c/onAdvReward");
        assertEquals(0, reward.getInt("code", -1));
        assertEquals(ULAdvManager.REWARD_NOT_COMPLETED, reward.getString("msg", ""));
        assertEquals(1, callsOf("/c/onAdvClose").size());
        // The next load fails, and its error comes back inside the show result as
        // errCode=-1;errMsg=no fill.
        MobAdManager.failNextLoad("no fill");
        showAdv("video");
        JsonObject failed = last("/c/showAdvResult");
        assertEquals(0, failed.getInt("code", -1));
        assertEquals("errCode=-1;errMsg=no fill", failed.getString("msg", ""));
    }

    @Test
    public void destroyedVideoDropsItsPendingRetryAndRefusesTheNextShow() {
        // A 1000 ms timeout lets the 2000 ms idle below pass any retry queued by the first show.
        // After onDestroy none of them may revive the video, so the next show meets a module that
        // is not initialised.
        config().set("i_sdk_adv_oppo_video_timeout", 1000);
        startGame();
        request("/c/showAdv", show("video"));
        NorroViaManager.startAdv(game).onDestroy();
        idleFor(2000);
        showAdv("video");
        assertEquals("adv not init", last("/c/showAdvResult").getString("msg", ""));
    }

    @Test
    public void secondShowWhileLoadingIsRefused() {
        startGame();
        // There is no idle between the two requests, so the second arrives while the first is
        // still loading and is refused at once. The idle then lets the first one finish, and its
        // code 1 becomes the last result.
        request("/c/showAdv", show("video"));
        request("/c/showAdv", show("video"));
        assertEquals("adv is loading", last("/c/showAdvResult").getString("msg", ""));
        idle();
        assertEquals(1, last("/c/showAdvResult").getInt("code", -1));
    }

    @Test
    public void adsBeforeSdkInitAreRefused() {
        // An empty app id keeps the ad SDK from initialising, so every known type is answered with
        // code 0, the first with "adv not init". An unknown type gets its own message.
        config().set("s_sdk_adv_oppo_app_id", "");
        startGame();
        for (String type : new String[]{"video", "template", "banner", "inter", "textBanner"}) {
            showAdv(type);
            assertEquals(type, 0, last("/c/showAdvResult").getInt("code", -1));
        }
        assertEquals("adv not init", callsOf("/c/showAdvResult").get(0).getString("msg", ""));
        showAdv("unknown");
        assertEquals("unsupported advType unknown", last("/c/showAdvResult").getString("msg", ""));
    }

    /**
     * Relies on the ad module's container being the last child of the content view, with the ad as
     * that container's first child.
     */
    private View adView() {
        ViewGroup content = game.findViewById(android.R.id.content);
        FrameLayout container = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        return container.getChildAt(0);
    }

    @Test
    public void templateShowsCenteredWithBackdropReportsOneClickAndCloses() {
        startGame();
        showAdv("template");
        View ad = adView();
        FrameLayout container = (FrameLayout) ad.getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(Gravity.CENTER, params.gravity);
        // The width is 60 % of the screen width, truncated to int: a screen 1080 pixels wide gives
        // 648.
        assertEquals((int) (0.6 * ULTool.getScreenWidth(game)), params.width);
        assertEquals(0x66000000, ((ColorDrawable) container.getBackground()).getColor());
        assertEquals(1, last("/c/showAdvResult").getInt("code", -1));
        // Two clicks report a single onAdvClick.
        ad.performClick();
        ad.performClick();
        assertEquals(1, callsOf("/c/onAdvClick").size());
        // The button tagged "close" ends the ad. After idling, the container is empty and no
        // longer clickable.
        ad.findViewWithTag("close").performClick();
        idle();
        assertEquals("d-template", last("/c/onAdvClose").getString("userData", ""));
        assertEquals(0, container.getChildCount());
        assertFalse(container.isClickable());
    }

    @Test
    public void templateAdsWithoutPositionConfigAreCenteredAtDefaultWidthAndTheGamesCloseLiftsTheBackdrop() {
        // Without the position config, template, banner and interstitial ads all fall back to a
        // centred ad at 60 % width with a clickable backdrop. The game's closeAdv then makes the
        // backdrop unclickable and sets its color to 0.
        config().remove("o_sdk_adv_oppo_template_ad_position");
        startGame();
        for (String type : new String[]{"template", "banner", "inter"}) {
            showAdv(type);
            View ad = adView();
            FrameLayout container = (FrameLayout) ad.getParent();
            assertEquals(type, (int) (0.6 * ULTool.getScreenWidth(game)), ad.getLayoutParams().width);
            assertTrue(type, container.isClickable());
            request("/c/closeAdv", show(type));
            idle();
            assertFalse(type, container.isClickable());
            assertEquals(type, 0, ((ColorDrawable) container.getBackground()).getColor());
        }
    }

    @Test
    public void bannerAtBottomHasNoBackdropAndIsOffsetAndClosedByTheGame() {
        startGame();
        showAdv("banner");
        View ad = adView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(Gravity.CENTER | Gravity.BOTTOM, params.gravity);
        assertEquals((int) (0.8 * ULTool.getScreenWidth(game)), params.width);
        // The ad is shifted up by 2 % of the screen height: on a screen 1000 pixels tall the
        // translation is -20. A bottom banner also gets no backdrop, so its parent has no
        // background.
        assertEquals((int) (-0.02 * ULTool.getScreenHeight(game)), (int) ad.getTranslationY());
        assertNull(((View) ad.getParent()).getBackground());
        request("/c/closeAdv", show("banner"));
        idle();
        assertEquals(1, last("/c/closeAdvResult").getInt("code", -1));
        assertEquals(1, callsOf("/c/onAdvClose").size());
        assertNull(ad.getParent());
    }

    @Test
    public void interstitialWithOppositeEdgesIsCentered() {
        // Left and right are opposite edges, so they cancel out and the ad is centred, here at
        // half the screen width.
        config().get("o_sdk_adv_oppo_template_ad_position").asObject()
                .set("inter-01", new JsonObject().set("position", new com.eclipsesource.json.JsonArray().add("left").add("right")).set("width", 0.5));
        startGame();
        showAdv("inter");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adView().getLayoutParams();
        assertEquals(Gravity.CENTER, params.gravity);
        assertEquals((int) (0.5 * ULTool.getScreenWidth(game)), params.width);
        assertEquals(1, last("/c/showAdvResult").getInt("code", -1));
    }

    @Test
    public void nativeBannerGoesToTheRendererClicksOnceAndCloses() {
        // Listeners on the two native-render events are added before the game starts, so the ad is
        // handed to them instead of to the game.
        List<Object> rendered = new ArrayList<>();
        EventDispatcher.getInstance().addEventListener("eventNativeAdRender", (name, data) -> rendered.add(data));
        EventDispatcher.getInstance().addEventListener("eventNativeAdRenderClose", (name, data) -> rendered.add(data));
        startGame();
        showAdv("textBanner");
        // The render event's data is an array: index 1 holds the advId and index 3 the ad's JSON
        // data.
        Object[] args = (Object[]) rendered.get(0);
        assertEquals("game-textBanner", args[1]);
        JsonObject advData = (JsonObject) args[3];
        assertEquals("Ad native-01", advData.getString("title", ""));
        assertEquals("Open", advData.getString("targetTitle", ""));
        // While a renderer is listening, no nativeAdvData reaches the game.
        assertTrue(callsOf("/c/nativeAdvData").isEmpty());
        assertEquals(1, last("/c/showAdvResult").getInt("code", -1));
        // Two clickAdv requests report one click, and the click reply carries the ad's data.
        request("/c/clickAdv", show("textBanner"));
        request("/c/clickAdv", show("textBanner"));
        JsonObject click = last("/c/onAdvClick");
        assertEquals(1, callsOf("/c/onAdvClick").size());
        assertEquals("Ad native-01", click.get("advData").asObject().getString("title", ""));
        request("/c/closeAdv", show("textBanner"));
        // closeAdv fires the render-close event with the ad type as its data.
        assertEquals("textBanner", rendered.get(1));
    }

    @Test
    public void nativeBannerWithoutRendererSendsItsDataToTheGameAndAFailedLoadFailsTheShow() {
        // No renderer is registered here, so the native ad's data goes to the game as
        // nativeAdvData, together with the request's userData.
        startGame();
        showAdv("textBanner");
        JsonObject data = last("/c/nativeAdvData");
        assertEquals("d-textBanner", data.getString("userData", ""));
        assertEquals("A plain ad of position native-01", data.get("advData").asObject().getString("desc", ""));
        MobAdManager.failNextLoad("no fill");
        showAdv("textBanner");
        JsonObject failed = last("/c/showAdvResult");
        assertEquals(0, failed.getInt("code", -1));
        assertEquals("errCode=-1;errMsg=no fill", failed.getString("msg", ""));
        // A failed native load still echoes the request's advId and userData in its show result.
        assertEquals("game-textBanner", failed.getString("advId", ""));
        assertEquals("d-textBanner", failed.getString("userData", ""));
    }
}
