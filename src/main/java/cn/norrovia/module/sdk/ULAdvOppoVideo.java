/*
 * Wraps the imported RewardVideoAd as a rewarded video unit that loads only when asked to show.
 * showAdv checks readiness, resets the per-show flags and calls loadAdv, and the listener built in
 * initAdv shows the ad once onAdSuccess arrives. Each loadAdv raises loadCount and starts
 * retryTimer under the key advKey_loadCount; onTimeout reloads, and a success or failure callback
 * cancels the current key. The clicked, rewarded and closed flags are shared by showAdv and the
 * listener, so click, reward and close are each reported once per show. initAdv must run, through
 * onSdkInit(true) or reinitAdv, before showAdv can succeed, and onDestroy undoes it.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.base.adv.AdvTimeoutListener;
import cn.norrovia.base.adv.ULAdvManager;
import cn.norrovia.base.adv.AdvLogger;
import cn.norrovia.base.adv.AdvTimeoutTimer;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;

/**
 * Oppo 广告视频
 */
public class ULAdvOppoVideo extends ULAdvObjectBase implements AdvTimeoutListener {

	private static final String TAG = ULAdvOppoVideo.class.getSimpleName();
	/**
	 * Fetch timeout handed to the ad library in loadAdv; it is separate from retryTimer, whose
	 * length comes from config in initAdv.
	 */
	private static final long TIMEOUT_MS = 3000L;

	public ULAdvOppoVideo(String advId) {
		// The third argument joins the class name and advId with an underscore, so advId "123"
		// gives "ULAdvOppoVideo_123".
		super(advId, ULAdvManager.AdvType.video.name(), String.format("%s%s%s",
			ULAdvOppoVideo.class.getSimpleName(), "_", advId));
		setModuleName("ULOppoAdv");
	}

	private RewardVideoAd rewardAd;
	private boolean clicked = false;
	private boolean rewarded = false;
	private boolean closed = false;
	private AdvTimeoutTimer retryTimer;
	/**
	 * Counts loadAdv calls over the object's life; the timer key uses the current value, so after
	 * a timeout reload the callbacks cancel only the newest timer.
	 */
	private int loadCount;

	@Override
	public void showAdv(JsonObject request) {
		// initialized guards loadAdv, which dereferences rewardAd and retryTimer, both created in
		// initAdv.
		if (!initialized) {
			ULLog.error(TAG, "广告对象还未创建，初始化还未完成,无法展示广告");
			postEvent("eventShowOppoAdvCallBack", "广告对象还未创建，初始化还未完成,无法展示广告");
			callbackShowFailed(request, "adv not init");
			return;
		}
		// 2: loading, 3: load failed
		if (loadState == 2) {
			ULLog.error(TAG, "广告未加载就绪,直接跳过当前广告展示");
			postEvent("eventShowOppoAdvCallBack", "adv is loading");
			callbackShowFailed(request, "adv is loading");
			return;
		}
		// errorMessage holds the last text built in onAdFailed(int, String).
		if (loadState == 3) {
			ULLog.error(TAG, "广告未加载就绪,直接跳过当前广告展示");
			postEvent("eventShowOppoAdvCallBack", errorMessage);
			callbackShowFailed(request, errorMessage);
			return;
		}
		AdvLogger.getInstance()
			.write(
				AdvLogger.getInstance()
					.buildMessage(TAG, "showAdv", getAdvId()));
		ULAdvManager.reportShowRequest(getAdvKey());
		setShowing(true);
		setShowData(request);

		// The per-show flags must be cleared before loading, otherwise a previous show's click,
		// reward or close would suppress this show's reports.
		clicked = false;
		rewarded = false;
		closed = false;
		// Loading starts on every show; the ad itself is shown from onAdSuccess, not from this
		// method.
		loadAdv();
	}

	@Override
	public void onTimeout() {
		// Called by retryTimer when a load has not reported back in time, and starts another load
		// under a new key: if key _1 expires, the reload runs under _2.
		loadAdv();
	}

	@Override
	protected void initAdv() {
		Activity activity = NorroViaManager.getActivity();
		if (activity == null) {
			return;
		}
		if (!sdkInitialized) {
			return;
		}
		if (initialized) {
			return;
		}
		// Set only after the activity and enabled checks pass. A missing activity or a disabled
		// module leaves this false, so reinitAdv or onSdkInit(true) can try again.
		initialized = true;
		AdvLogger.getInstance()
			.write(
				AdvLogger.getInstance()
					.buildMessage(TAG, "initAdv", getAdvId()));
		rewardAd = new RewardVideoAd(activity, getAdvId(), new IRewardVideoAdListener() {
			@Override
			public void onAdSuccess() {
				ULLog.info(TAG, "onAdSuccess: ");
				AdvLogger.getInstance()
					.write(
						AdvLogger.getInstance()
							.buildMessage(TAG, "initAdv", "onAdSuccess", getAdvId()));
				ULAdvManager.reportLoadSuccess(getAdvKey());
				// Cancels only the timer for the current loadCount; an earlier timer has already
				// fired, which is why a newer load exists.
				retryTimer.cancel(getAdvKey() + "_" + loadCount);
				// rewardAd is null after onDestroy, and the pending show request is then failed
				// rather than left open.
				if (rewardAd != null) {
					rewardAd.showAd();
				} else {
					setShowing(false);
					postEvent("eventShowOppoAdvCallBack", "mRewardVideoAd is Destroyed");
					callbackShowFailed(getShowData(), "mRewardVideoAd is Destroyed");
				}
			}

			@Override
			public void onAdClick(long duration) {
				ULLog.info(TAG, "onAdClick: " + duration);
				AdvLogger.getInstance()
					.write(
						AdvLogger.getInstance()
							.buildMessage(TAG, "initAdv", "onAdClick", getAdvId()));
				// Only the first click of a show is reported; showAdv resets clicked.
				if (!clicked) {
					clicked = true;
					ULAdvManager.reportClick(getAdvKey(), "点击广告", null, getShowData());
				}
			}

			// This overload only logs; failure reporting and timer cancellation happen in the
			// (int, String) overload.
			@Override
			public void onAdFailed(String error) {
				ULLog.error(TAG, "onAdFailed(String): " + error);

			}

			@Override
			public void onAdFailed(int code, String error) {
				String errorMsg = "errCode=" + code + ";errMsg=" + error;
				ULLog.error(TAG, "onAdFailed(int,String):" + errorMsg);
				AdvLogger.getInstance()
					.write(
						AdvLogger.getInstance()
							.buildMessage(TAG, "initAdv", "onAdFailed", getAdvId(), errorMsg));
				// Stored so that showAdv can return this text when loadState is 3.
				errorMessage = errorMsg;
				ULAdvManager.recordLoadFailure(getAdvKey());
				ULAdvManager.reportLoadFailed(getAdvKey(), errorMsg);
				// Clearing the showing state and failing getShowData ends the show that triggered
				// this load.
				setShowing(false);
				postEvent("eventShowOppoAdvCallBack", errorMessage);
				callbackShowFailed(getShowData(), errorMessage);
				retryTimer.cancel(getAdvKey() + "_" + loadCount);
			}

			@Override
			public void onReward(Object... arg) {
				// Either this callback or onVideoPlayComplete marks the reward as earned for
				// onShowFinished.
				rewarded = true;
				ULLog.info(TAG, "onReward: " + rewardAd.getRewardScene());
				AdvLogger.getInstance()
					.write(
						AdvLogger.getInstance()
							.buildMessage(TAG, "initAdv", "onReward", getAdvId()));
			}

			@Override
			public void onLandingPageOpen() {
				ULLog.info(TAG, "onLandingPageOpen: ");
				AdvLogger.getInstance()
					.write(
						AdvLogger.getInstance()
							.buildMessage(TAG, "initAdv", "onLandingPageOpen", getAdvId()));
			}

			@Override
			public void onLandingPageClose() {
				ULLog.info(TAG, "onLandingPageClose: ");
				AdvLogger.getInstance()
					.write(
						AdvLogger.getInstance()
							.buildMessage(TAG, "initAdv", "onLandingPageClose", getAdvId()));
				// Both this callback and onVideoPlayClose can end a show; closed lets only the
				// first of them run onShowFinished.
				if (closed) {
					return;
				}
				closed = true;
				onShowFinished();
			}

			@Override
			public void onVideoPlayStart() {
				ULLog.info(TAG, "onVideoPlayStart: ");
				AdvLogger.getInstance()
					.write(
						AdvLogger.getInstance()
							.buildMessage(TAG, "initAdv", "onVideoPlayStart", getAdvId()));
				// Full-screen start is signalled when play begins and ended in onShowFinished or
				// onVideoPlayError.
				ULAdvManager.onFullScreenStart();
				ULAdvManager.reportShowSuccess(getAdvKey(), "展示广告成功", getShowData());
				notifyShown();
			}

			@Override
			public void onVideoPlayComplete() {
				ULLog.info(TAG, "onVideoPlayComplete: ");
				AdvLogger.getInstance()
					.write(
						AdvLogger.getInstance()
							.buildMessage(TAG, "initAdv", "onVideoPlayComplete", getAdvId()));
				rewarded = true;
			}

			@Override
			public void onVideoPlayError(String error) {
				ULLog.error(TAG, "onVideoPlayError: " + error);
				AdvLogger.getInstance()
					.write(
						AdvLogger.getInstance()
							.buildMessage(TAG, "initAdv", "onVideoPlayError", getAdvId()));
				// closed is left unchanged here, so a later close callback would still run
				// onShowFinished.
				ULAdvManager.onFullScreenEnd();
				setShowing(false);
				postEvent("eventShowOppoAdvCallBack", error);
				callbackShowFailed(getShowData(), error);
			}

			@Override
			public void onVideoPlayClose(long duration) {
				ULLog.info(TAG, "onVideoPlayClose: " + duration);
				AdvLogger.getInstance()
					.write(
						AdvLogger.getInstance()
							.buildMessage(TAG, "initAdv", "onVideoPlayClose", getAdvId()));
				if (closed) {
					return;
				}
				closed = true;
				onShowFinished();
			}
		});
		// Read on each setup; the default 0 is passed straight to AdvTimeoutTimer.
		int timeout = ULTool.getConfigInt("i_sdk_adv_oppo_video_timeout", 0);
		retryTimer = new AdvTimeoutTimer(timeout, this);
		// Marks the unit as set up; this class calls setLoadState only here.
		setLoadState(1);
	}

	@Override
	protected void hideAdv() {
	}

	@Override
	protected void reinitAdv() {
		initAdv();
	}

	@Override
	protected void loadAdv() {
		// Each call builds fresh params with the 3000 ms fetch timeout.
		RewardVideoAdParams rewardVideoAdParams =
			new RewardVideoAdParams.Builder().setFetchTimeout(TIMEOUT_MS)
				.build();
		rewardAd.loadAd(rewardVideoAdParams);
		// Incremented after loadAd so the timer key matches the count the callbacks read when they
		// cancel.
		loadCount++;
		retryTimer.start(getAdvKey() + "_" + loadCount);
	}

	@Override
	public String getModuleName() {
		// Returns the simple name of ULAdvOppo, not of this class.
		return ULAdvOppo.class.getSimpleName();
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
	public void closeAdv(JsonValue request) {

	}

	@Override
	public void onDestroy() {
		// The null check makes a second onDestroy do nothing; cancelling the current key keeps a
		// pending timeout from calling loadAdv on the destroyed ad.
		if (rewardAd != null) {
			retryTimer.cancel(getAdvKey() + "_" + loadCount);
			rewardAd.destroyAd();
			rewardAd = null;
			// A later reinitAdv or onSdkInit(true) creates the ad again; until then showAdv fails.
			initialized = false;
		}
	}

	@Override
	public String onJsonRpcCall(String key) {
		return null;
	}

	@Override
	public void onInitModule() {

	}

	@Override
	public void onSdkInit(boolean enable) {
		// enable false only blocks later initAdv calls; an ad already created stays in place.
		sdkInitialized = enable;
		if (enable) {
			initAdv();
		}
	}

	private void onShowFinished() {
		// rewarded is true only if onReward or onVideoPlayComplete fired during this show; closing
		// before either reports the reward as not completed.
		if (!rewarded) {
			ULAdvManager.reportRewardFailed(getAdvKey(), ULAdvManager.REWARD_NOT_COMPLETED, getShowData());
		} else {
			ULAdvManager.reportRewardSuccess(getAdvKey(), "展示广告成功", null, getShowData());
			notifyRewarded();
		}
		// Full-screen end, the showing reset and the close report follow the reward report, in
		// this order.
		ULAdvManager.onFullScreenEnd();
		setShowing(false);
		ULAdvManager.reportClose(getAdvKey(), getShowData());
	}
}
