/*
 * Runs the item shop screen for hats, backgrounds and VIP items, plus single purchases: special
 * birds, stamp slots, coconuts, a boost and a starter package. onCreate reads coconut prices from
 * preferences and defers initLayout by one millisecond on the main thread. initLayout sets up ads
 * and billing, fills the price lists and fetches the profile; applyProfile then rebuilds the three
 * item grids and wires the buy buttons. Each grid keeps a saved index (mSelectedX) and a browsed
 * index (mTempSelectedX), and the update methods compare them to decide whether the action button
 * does nothing, applies an owned item through saveItemSetting, or starts a purchase. Purchases go
 * either through the server, with coconut balance checks, or through BillingManager, whose
 * onBuyComplete updates the grids, the preferences and the result code returned to the caller.
 */
package com.dalnolin.postcard._main.items;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.log.Logger;
import app.permissionui.PermissionActivity;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;
import app.ads.AdBase;
import app.ads.AdSwitcher;
import app.ads.BackgroundConfig;
import app.ads.CardConstants;
import app.ads.ItemConfig;
import app.ads.RewardAdLoader;
import app.billing.BillingManager;
import app.billing.result.BillingCallbacks;
import app.billing.result.BillingResult;
import app.billing.result.Inventory;
import app.dialog.MessageBox;
import app.model.AdInfo;
import app.model.ShopItem;
import app.network.ResponseCallback;
import app.network.ServiceFactory;
import app.util.LayoutUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.items.view.ItemCell;
import com.dalnolin.postcard._main.profile.model.UserProfile;
import com.dalnolin.postcard.application.Keys;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.postcard.common.custom.SnackbarMenus;
import com.dalnolin.postcard.common.custom.ToastHelper;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the billing purchase listener, so onQueryInventoryFinished can overwrite the
 * placeholder prices that loadPrices took from resources with prices reported by the store.
 */
public class ItemsActivity extends PermissionActivity implements BillingCallbacks.PurchaseListener {
	/**
	 * Created in initBilling. initLayout ignores any exception thrown there, so this can stay
	 * null; every store purchase path checks for null and shows an invalid-purchase toast instead.
	 */
	BillingManager mbillingHelper;

	/**
	 * The same object as this, set in onCreate. It serves both as the Context for helpers and as
	 * the activity whose setResult carries 11 or 36 back to the caller.
	 */
	Activity mContext;

	@CustomAnnontationInterface.FindView(textsize = 14) View btn_close;
	@CustomAnnontationInterface.FindView View layout_root;
	/**
	 * loadProfile switches this to VISIBLE after the first successful profile fetch. initAds also
	 * passes it as the container for the banner when ads are not removed.
	 */
	@CustomAnnontationInterface.FindView(visible = 4) View layout_contents;
	@CustomAnnontationInterface.FindView View layout_store;

	@CustomAnnontationInterface.FindView View btn_store;

	@CustomAnnontationInterface.FindView(textsize = 16) TextView tv_store;

	//Hats
	@CustomAnnontationInterface.FindView(textsize = 12) TextView tv_hat_desc;
	@CustomAnnontationInterface.FindView(textsize = 13) TextView tv_hat_price;
	@CustomAnnontationInterface.FindView(textsize = 15) TextView tv_hat_name;
	@CustomAnnontationInterface.FindView ImageView iv_bird_hat;
	/**
	 * Although grouped with the hat views, it is only made VISIBLE at the end of setupBgItems,
	 * after the background grid has been built.
	 */
	@CustomAnnontationInterface.FindView View layout_bg;
	@CustomAnnontationInterface.FindView(textsize = 14) Button btn_select_hat;

	//BackGrounds
	@CustomAnnontationInterface.FindView(textsize = 12) TextView tv_bg_desc;
	@CustomAnnontationInterface.FindView(textsize = 13) TextView tv_bg_price;
	@CustomAnnontationInterface.FindView(textsize = 15) TextView tv_bg_name;
	@CustomAnnontationInterface.FindView ImageView iv_bg;
	@CustomAnnontationInterface.FindView(textsize = 14) Button btn_select_bg;
	/**
	 * Opens StagePreviewActivity with the browsed background index, so a background that is not
	 * owned yet can also be previewed.
	 */
	@CustomAnnontationInterface.FindView(textsize = 14) TextView btn_preview_bg;

	//VIP
	@CustomAnnontationInterface.FindView(textsize = 12) TextView tv_vip_desc;
	@CustomAnnontationInterface.FindView(textsize = 13) TextView tv_vip_price;
	@CustomAnnontationInterface.FindView(textsize = 15) TextView tv_vip_name;
	@CustomAnnontationInterface.FindView(textsize = 14) Button btn_select_vip;

	/**
	 * Glide manager tied to this activity; onDestroy pauses its requests.
	 */
	RequestManager mRequestManager;

	String mOldRID;

	/**
	 * Profile counters that confirmBuyVip uses as thresholds. Buy type 2 needs mSNew, and type 3
	 * needs mSReply, to reach ITEM_BUY_CONDITION for the chosen item.
	 */
	int mSReply;
	int mSNew;

	@CustomAnnontationInterface.FindView(textsize = 12) TextView tv_s_brid_count;
	@CustomAnnontationInterface.FindView(textsize = 12) TextView tv_stamp_item_count;
	@CustomAnnontationInterface.FindView(textsize = 14) TextView btn_buy;
	@CustomAnnontationInterface.FindView(textsize = 14) TextView btn_buy_coconut;
	@CustomAnnontationInterface.FindView(textsize = 14) TextView btn_buy_boost;
	@CustomAnnontationInterface.FindView(textsize = 14) TextView btn_buy_stamp;
	@CustomAnnontationInterface.FindView(textsize = 14) TextView btn_buy_package;
	@CustomAnnontationInterface.FindView View btn_buy_sbird_coconut;
	@CustomAnnontationInterface.FindView View btn_buy_stamp_coconut;

	@CustomAnnontationInterface.FindView(textsize = 14) TextView tv_loading2;

	/**
	 * Rebuilt on every setupX call with one ItemCell per slot, in index order. Position i
	 * therefore matches item index i in the resource, name and price arrays.
	 */
	ArrayList<ItemCell> mArrayHatItems;
	ArrayList<ItemCell> mArrayBGItems;
	ArrayList<ItemCell> mArrayVIPItems;

	/**
	 * Taken from the "type" intent extra on first creation, or from saved state after recreation.
	 * onSaveInstanceState writes it back so it survives recreation.
	 */
	boolean mIsTypeProfileCover;

	@CustomAnnontationInterface.FindView(textsize = 14) TextView tv_s_brid_coconut;

	@CustomAnnontationInterface.FindView(textsize = 14) TextView tv_stamp_coconut;

	/**
	 * True while the profile reports no boost held. onBuyBoostClicked uses it to choose between a
	 * purchase dialog and an info-only dialog.
	 */
	boolean mIsBoostCanBuyer;

	/**
	 * Display prices indexed by item id. Each list starts as the resource array, is padded with
	 * the generic in-app price up to ITEM_ID.length, and can then have entries overwritten by
	 * store prices in onQueryInventoryFinished.
	 */
	ArrayList<CharSequence> mItemBGPrice;
	ArrayList<CharSequence> mItemVIPPrice;

	/**
	 * mSelectedX is the item the profile reports as in use. mBuyX holds the index being bought and
	 * is then replaced by the index the server or billing result returns; a negative returned
	 * index marks a failed purchase.
	 */
	int mSelectedHat, mSelectedBG, mSelectedVIP, mBuyHatItem, mBuyBGItem, mBuyVIPItem;

	/**
	 * The slot currently shown in the detail panel. It is -1 until an update method sees a
	 * matching index, and it is what the apply and preview buttons act on.
	 */
	int mTempSelectedHat, mTempSelectedBG, mTempSelectedVIP;

	/**
	 * Returns early on a failed query or a null inventory, so the resource prices stay. The
	 * background loop starts at 1 and the VIP loop at 2, so those leading entries always keep
	 * their resource text. SKUs without details keep their placeholder. The size checks keep the
	 * panel refresh from reading past the end of the list.
	 */
	public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
		if (result.isFailure() || inventory == null) {
			return;
		}

		// Hat prices are coconut amounts from the profile, not store prices. ITEM_BUY_PRICE is
		// still 0 if this runs before applyProfile has set it.
		tv_hat_price.setText(String.format(getString(R.string.coconut_price), ITEM_BUY_PRICE));

		for (int i = 1; i < BackgroundConfig.ITEM_ID.length; i++) {
			if (inventory.getSkuDetails(BackgroundConfig.ITEM_ID[i]) != null) {
				String p = inventory.getSkuDetails(BackgroundConfig.ITEM_ID[i]).getPrice();
				// set(i, ...) relies on loadPrices having made the list at least ITEM_ID.length
				// long; a shorter list would throw IndexOutOfBoundsException here.
				mItemBGPrice.set(i, p);
			}
		}
		if (mItemBGPrice.size() > mSelectedBG) tv_bg_price.setText(mItemBGPrice.get(mSelectedBG));

		for (int i = 2; i < ItemConfig.ITEM_ID.length; i++) {
			if (inventory.getSkuDetails(ItemConfig.ITEM_ID[i]) != null) {
				String p = inventory.getSkuDetails(ItemConfig.ITEM_ID[i]).getPrice();
				mItemVIPPrice.set(i, p);
			}
		}
		if (mItemVIPPrice.size() > mSelectedVIP) tv_vip_price.setText(mItemVIPPrice.get(mSelectedVIP));
	}

	/**
	 * Read from preferences in initAds. When it is true no banner is created, so mADBanner stays
	 * null and the lifecycle calls skip it.
	 */
	boolean mAdRemoval;

	/**
	 * ITEM_BUY_PRICE is the coconut cost of every hat except index 0 and is refreshed by each
	 * applyProfile. The two PRICE_COCONUT values are read from preferences once, in onCreate.
	 */
	int ITEM_BUY_PRICE;
	int PRICE_COCONUT_SBIRD;
	int PRICE_COCONUT_STAMP;

	/**
	 * Released in onDestroy when non-null.
	 */
	RewardAdLoader mReward;

	/**
	 * Starts the shop for a result under request code 1000. The caller later receives the code set
	 * through setResult: 36 after background changes, 11 after other purchases or settings.
	 * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance of this screen in
	 * the task.
	 */
	public static void open(Activity context) {
		Intent i = new Intent(context, ItemsActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivityForResult(i, 1000);
		if (!PreferenceUtil.readBoolean(context, "SETTING_LOW_SYSTEM")) {//낮은 시스템사양이 아닌경우에만 적용
			context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * Needs the views bound first, because the banner is attached to layout_contents. The rewarded
	 * video instance is fetched whether or not ads are removed.
	 */
	private void initAds() {
		MobileAds.initialize(mContext);
		mAd = MobileAds.getRewardedVideoAdInstance(this);
		mAdRemoval = PreferenceUtil.readBoolean(mContext, "SETTING_AD_REMOVAL");
		if (!mAdRemoval) {
			mADBanner = AdSwitcher.initBanner(mContext, getClass().getSimpleName(),
					AdSwitcher.BannerSizeType.LARGE, (ViewGroup) layout_contents);
		}
	}

	/**
	 * Re-shows the root first on every result, because onPause may have left it INVISIBLE while
	 * the other screen was in front. Request 1000 with result 11 reloads the profile. Request 1001
	 * is forwarded to the billing helper's result handler, and only when the helper exists.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		layout_root.setVisibility(View.VISIBLE);
		switch (requestCode) {
			case 1000:
				if (resultCode == 11) {
					loadProfile();
				}
				break;
			case 1001:
				if (mbillingHelper == null) break;
				mbillingHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Result 36 is set here when a background was bought from the store in this session. The
	 * activity finishes only when SnackbarMenus.closeSnackBar() returns true; otherwise the press
	 * does nothing else. Because this setResult runs last, buying a background and then a hat
	 * returns 36, not the 11 the hat purchase set.
	 */
	public void onBackPressed() {
		if (mIsBGChanged) mContext.setResult(36);
		if (SnackbarMenus.closeSnackBar()) {
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * Rewarded video instance obtained from MobileAds in initAds.
	 */
	private RewardedVideoAd mAd;

	/**
	 * The loading dialog shown here is dismissed by the first profile response. The 1 ms
	 * Completable.timer delivers onComplete on the main thread after onCreate has returned, so
	 * ads, billing and the network calls start outside onCreate. An error from the timer is
	 * ignored, and in that case initLayout would never run.
	 */
	@SuppressLint("SetTextI18n") protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutUtils.setStatusBarTranslucent(this, true);
		mContext = this;
		mRequestManager = Glide.with(this);
		setContentView(R.layout.activity_items);
		setup(this, true, false);
		LoadingDialog.show(mContext, true);
		mIsTypeProfileCover = (savedInstanceState == null) ?
				getIntent().getBooleanExtra("type", false) :
				savedInstanceState.getBoolean("type", false);
		// Read once per creation. They feed both the "x N" labels and the minimum balance checked
		// in the coconut purchase dialogs.
		PRICE_COCONUT_SBIRD = PreferenceUtil.readInteger(mContext, "S_BIRD_PRICE");
		PRICE_COCONUT_STAMP = PreferenceUtil.readInteger(mContext, "STAMP_PRICE");

		tv_s_brid_coconut.setText("x " + PRICE_COCONUT_SBIRD);
		tv_stamp_coconut.setText("x " + PRICE_COCONUT_STAMP);

		Completable.timer(1, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new CompletableObserver() {
					public void onSubscribe(Disposable d) {}

					public void onError(Throwable e) {}

					@Override public void onComplete() {
						initLayout(savedInstanceState);
					}
				});
	}

	/**
	 * The order matters. initBilling resets the pending purchase indexes, and the temp selections
	 * are reset to -1. loadPrices fills mItemBGPrice and mItemVIPPrice synchronously, so they are
	 * ready before loadProfile's asynchronous response reaches the update methods that read them
	 * by index.
	 */
	private void initLayout(Bundle savedInstanceState) {
		initAds();
		try {
			initBilling();
		} catch (Exception e) {}

		mTempSelectedHat = -1;
		mTempSelectedBG = -1;
		mTempSelectedVIP = -1;

		btn_close.setOnClickListener(v -> onBackClicked(v));

		loadPrices();
		loadProfile();
	}


	/**
	 * Each release is null-guarded, because onDestroy can run before the deferred initLayout has
	 * created the billing helper.
	 */
	protected void onDestroy() {
		if (mReward != null) {
			mReward.release();
		}
		if (mRequestManager != null) {
			mRequestManager.pauseAllRequests();
		}
		if (mbillingHelper != null) {
			mbillingHelper.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Restores full alpha after the fade that onPause may have started. The banner is resumed only
	 * when it exists: it is null when ads are removed or before initLayout has run.
	 */
	protected void onResume() {
		super.onResume();
		if (layout_root != null) {
			ViewCompat.animate(layout_root).cancel();
			layout_root.setAlpha(1f);
		}
		if (layout_root != null && layout_root.getVisibility() != View.VISIBLE) layout_root.setVisibility(View.VISIBLE);
		if (mADBanner != null) {
			mADBanner.resume();
		}
	}

	/**
	 * Alpha is reset to 1 while the root is hidden, so the next switch to VISIBLE shows it fully
	 * opaque even if onResume does not touch it.
	 */
	private void hideLayoutRoot() {
		layout_root.setAlpha(1);
		layout_root.setVisibility(View.INVISIBLE);
	}

	protected void onPause() {
		super.onPause();
		// The banner is paused before the fade starts, and only when a banner was created.
		if (mADBanner != null) {
			mADBanner.pause();
		}
		// Fades the root out, then hideLayoutRoot makes it INVISIBLE at full alpha. Resuming cancels
		// a fade still running, restores alpha and sets VISIBLE.
		if (layout_root != null && layout_root.getVisibility() == View.VISIBLE) {
			ViewCompat.animate(layout_root)
					.alpha(0).withEndAction(() -> hideLayoutRoot())
					.start();
		}

	}

	/**
	 * Created by AdSwitcher.initBanner only when ads are not removed; null otherwise.
	 */
	AdBase mADBanner;

	/**
	 * Browsing only. It moves the detail panel and mTempSelectedBG; nothing is saved until the
	 * action button is pressed.
	 */
	private void onBgItemClicked(int nSel, View v) {
		updateBgSelection(nSel);
	}

	private void onHatItemClicked(int nSel, View v) {
		updateHatSelection(nSel);
	}

	private void onBackClicked(View v) {
		onBackPressed();
	}

	private void onPreviewBgClicked(View v) {
		// After applyProfile, mTempSelectedBG holds the in-use background whenever that index is
		// inside the grid, and -1 otherwise.
		StagePreviewActivity.open(mContext, mTempSelectedBG);
	}

	/**
	 * Store purchase with "item_special_bird" as both SKU and payload. The outcome arrives
	 * asynchronously in the onBuyComplete defined in initBilling.
	 */
	private void onBuySpecialBirdClicked(View v) {
		MessageBox.open(mContext, String.format(getString(R.string.msg_special_bird), 3),
				getString(R.string.buy), getString(R.string.close), R.drawable.img_cute_special, 0, true,
				new MessageBox.YesNoListener() {
					@Override public void OnNo() {

					}

					@Override public void OnYes() {
						if (mbillingHelper == null) {
							ToastHelper.show(mContext, getString(R.string.error_invalid_purchase));
						} else {
							mbillingHelper.buyItem("item_special_bird", "item_special_bird");
						}
					}
				});
	}

	/**
	 * Store purchase with "item_stamp_slot" as both SKU and payload. The new slot total arrives
	 * later in onBuyComplete.
	 */
	private void onBuyStampClicked(View v) {
		MessageBox.open(mContext, getString(R.string.msg_stamp_book_expand),
				getString(R.string.buy), getString(R.string.close), R.drawable.item_stamp_slot, 0, true,
				new MessageBox.YesNoListener() {
					@Override public void OnNo() {

					}

					@Override public void OnYes() {
						if (mbillingHelper == null) {
							ToastHelper.show(mContext, getString(R.string.error_invalid_purchase));
						} else {
							mbillingHelper.buyItem("item_stamp_slot", "item_stamp_slot");
						}
					}
				});
	}

	/**
	 * Fetches the current coconut balance before anything else, then shows the balance with the
	 * price. OnYes compares the balance captured at fetch time, not a fresh one. Example:
	 * PRICE_COCONUT_SBIRD 5 with a balance of 4 shows the minimum-coconut message; a balance of 5
	 * calls buyCoconutAdItem("sbird").
	 */
	private void onBuySbirdCoconutClicked(View v) {
		LoadingDialog.show(mContext, true, 0);
		ServiceFactory.call().getCoconut(Keys.getAKey(mContext))
				.enqueue(new ResponseCallback<AdInfo>(mContext, false) {
					public void onResponse(boolean ok, Call<AdInfo> call, Response<AdInfo> response, String errorMessage) {
						super.onResponse(ok, call, response, errorMessage);
						// The dialog is dismissed before branching, so it closes on every response
						// path, including an empty body.
						LoadingDialog.show(mContext, false);
						if (ok) {
							AdInfo ad = response.body();
							// An empty body ends silently, with no message to the user.
							if (ad == null) return;
							int nCoconut = ad.coco;

							MessageBox.open(mContext,
									String.format(getString(R.string.msg_special_bird), 1) + "\n\n" +
											String.format(getString(R.string.msg_buy_coconut_sbird), PRICE_COCONUT_SBIRD)
											+ StringUtils.makeComma(nCoconut),
									getString(R.string.buy),
									getString(R.string.no),
									R.drawable.img_cute_special,
									new MessageBox.YesNoListener() {
										@Override public void OnNo() {}

										@Override public void OnYes() {
											if (nCoconut < PRICE_COCONUT_SBIRD) {
												LoadingDialog.show(mContext, false);
												MessageBox.openSingle(mContext,
														getString(R.string.error_coconut_min),
														R.drawable.img_coconut_help,
														null);
											} else {
												buyCoconutAdItem("sbird");
											}
										}
									});
						} else {
							LoadingDialog.show(mContext, false);
							ToastHelper.showWithImage(mContext,
									R.drawable.img_coupon_coconut_fill, errorMessage);
						}
					}
				});
	}

	/**
	 * Same flow as onBuySbirdCoconutClicked, but checks against PRICE_COCONUT_STAMP and buys item
	 * "stamp".
	 */
	private void onBuyStampCoconutClicked(View v) {
		LoadingDialog.show(mContext, true, 0);
		ServiceFactory.call().getCoconut(Keys.getAKey(mContext))
				.enqueue(new ResponseCallback<AdInfo>(mContext, false) {
					public void onResponse(boolean ok, Call<AdInfo> call, Response<AdInfo> response, String errorMessage) {
						super.onResponse(ok, call, response, errorMessage);
						LoadingDialog.show(mContext, false);
						if (ok) {
							AdInfo ad = response.body();
							if (ad == null) return;
							int nCoconut = ad.coco;
							MessageBox.open(mContext,
									getString(R.string.msg_stamp_book_expand) + "\n\n" +
											String.format(getString(R.string.msg_buy_coconut_stamp), PRICE_COCONUT_STAMP)
											+ StringUtils.makeComma(nCoconut)
									,
									getString(R.string.buy),
									getString(R.string.no),
									R.drawable.item_stamp_slot,
									new MessageBox.YesNoListener() {
										@Override public void OnNo() {}

										@Override public void OnYes() {
											if (nCoconut < PRICE_COCONUT_STAMP) {
												LoadingDialog.show(mContext, false);
												MessageBox.openSingle(mContext,
														getString(R.string.error_coconut_min),
														R.drawable.img_coconut_help,
														null);
											} else {
												buyCoconutAdItem("stamp");
											}
										}
									});
						} else {
							LoadingDialog.show(mContext, false);
							ToastHelper.showWithImage(mContext,
									R.drawable.img_coupon_coconut_fill, errorMessage);
						}
					}
				});
	}

	/**
	 * Store purchase of "item_coconut_50". Completion only shows a toast; the balance is fetched
	 * again on the next coconut purchase.
	 */
	private void onBuyCoconutClicked(View v) {
		MessageBox.open(mContext, getString(R.string.msg_buy_coconut),
				getString(R.string.buy), getString(R.string.close), R.drawable.img_coconut2, 0, true,
				new MessageBox.YesNoListener() {
					@Override public void OnNo() {

					}

					@Override public void OnYes() {
						if (mbillingHelper == null) {
							ToastHelper.show(mContext, getString(R.string.error_invalid_purchase));
						} else {
							mbillingHelper.buyItem("item_coconut_50", "item_coconut_50");
						}
					}
				});
	}

	/**
	 * When a boost is already held, the same message opens as a single-button info box and no
	 * purchase starts.
	 */
	private void onBuyBoostClicked(View v) {
		if (mIsBoostCanBuyer) {
			MessageBox.open(mContext, getString(R.string.msg_buy_boost),
					getString(R.string.buy), getString(R.string.close), R.drawable.item_cloud, 0, true,
					new MessageBox.YesNoListener() {
						@Override public void OnNo() {

						}

						@Override public void OnYes() {
							if (mbillingHelper == null) {
								ToastHelper.show(mContext, getString(R.string.error_invalid_purchase));
							} else {
								mbillingHelper.buyItem("item_boost_01", "item_boost_01");
							}
						}
					});
		} else {
			MessageBox.openSingle(mContext, getString(R.string.msg_buy_boost),
					getString(R.string.close),
					R.drawable.item_cloud,
					null);
		}
	}

	/**
	 * mIsCanStarter comes from applyProfile. It is true only while fewer than two each of VIPs,
	 * hats and backgrounds are owned; otherwise only an info box is shown.
	 */
	private void onBuyPackageClicked(View v) {
		if (mIsCanStarter) {
			MessageBox.open(mContext, getString(R.string.msg_buy_package),
					getString(R.string.buy), getString(R.string.close), R.drawable.item_package1, 0, true,
					new MessageBox.YesNoListener() {
						@Override public void OnNo() {

						}

						@Override public void OnYes() {
							if (mbillingHelper == null) {
								ToastHelper.show(mContext, getString(R.string.error_invalid_purchase));
							} else {
								mbillingHelper.buyItem("item_package_01", "item_package_01");
							}
						}
					});
		} else {
			MessageBox.openSingle(mContext, getString(R.string.msg_buy_package),
					getString(R.string.close),
					R.drawable.item_package1,
					null);
		}
	}

	private void onVipItemClicked(int nSel, View v) {
		updateVipSelection(nSel);
	}

	/**
	 * Pressing apply on the background already in use does nothing. Type "11" sends the index in
	 * the background field of setItem.
	 */
	private void onUseBgClicked(View v) {
		if (mSelectedBG == mTempSelectedBG) return;
		saveItemSetting("11", String.valueOf(mTempSelectedBG));
	}

	/**
	 * Background purchases go straight to the store with ITEM_ID[nSel] as SKU and payload. nSel is
	 * the index captured when updateBgSelection set this listener.
	 */
	private void onBuyBgClicked(int nSel, View v) {
		if (mbillingHelper == null) {
			ToastHelper.show(mContext, getString(R.string.error_invalid_purchase));
		} else {
			mbillingHelper.buyItem(BackgroundConfig.ITEM_ID[nSel], BackgroundConfig.ITEM_ID[nSel]);
		}
	}

	/**
	 * Type "10" sends the browsed index in the hat field of setItem; the guard skips the request
	 * when that hat is already in use.
	 */
	private void onUseHatClicked(View v) {
		if (mSelectedHat == mTempSelectedHat) return;
		saveItemSetting("10", String.valueOf(mTempSelectedHat));
	}

	private void onBuyHatClicked(int nSel, View v) {
		confirmBuyHat(nSel);
	}

	/**
	 * Type "12" sends the browsed index in the VIP field; an unchanged selection sends nothing.
	 */
	private void onUseVipClicked(View v) {
		if (mSelectedVIP == mTempSelectedVIP) return;
		saveItemSetting("12", String.valueOf(mTempSelectedVIP));
	}

	private void onBuyVipClicked(int nSel, View v) {
		confirmBuyVip(nSel);
	}

	//구입
	private void confirmBuyHat(int nSel) {
		mBuyHatItem = nSel;
		LoadingDialog.show(mContext, true, 0);
		ServiceFactory.call().getCoconut(Keys.getAKey(mContext))
				.enqueue(new ResponseCallback<AdInfo>(mContext, false) {
					public void onResponse(boolean ok, Call<AdInfo> call, Response<AdInfo> response, String errorMessage) {
						super.onResponse(ok, call, response, errorMessage);
						LoadingDialog.show(mContext, false);
						if (ok) {
							AdInfo ad = response.body();
							if (ad == null) return;
							int nCoconut = ad.coco;
							MessageBox.open(mContext,
									String.format(getString(R.string.msg_buy_free_hat), ITEM_BUY_PRICE) + StringUtils.makeComma(nCoconut),
									getString(R.string.buy),
									getString(R.string.no),
									CardConstants.ITEM_RES[nSel],
									new MessageBox.YesNoListener() {
										@Override public void OnNo() {}

										@Override public void OnYes() {
											if (nCoconut < ITEM_BUY_PRICE) {
												LoadingDialog.show(mContext, false);
												MessageBox.openSingle(mContext,
														getString(R.string.error_coconut_min),
														R.drawable.img_coconut_help,
														null);
											} else {
												buyHatWithAd();
											}
										}
									}
							);
						} else {
							LoadingDialog.show(mContext, false);
							ToastHelper.showWithImage(mContext,
									R.drawable.img_coupon_coconut_fill, errorMessage);
						}
					}
				});
	}

	//구입
	private void confirmBuyVip(int nSel) {
		mBuyVIPItem = nSel;
		int nBuyType = ItemConfig.ITEM_BUY_TYPE[nSel];
		switch (nBuyType) {
			case 1:
			case 2:
			case 3:
				if (nBuyType == 2) {
					int nCondition = ItemConfig.ITEM_BUY_CONDITION[nSel];
					if (mSNew < nCondition) {
						ToastHelper.show(mContext, String.format(getString(R.string.error_ad_buy_condition_failed1), mSNew, nCondition));
						return;
					}
				}
				if (nBuyType == 3) {
					int nCondition = ItemConfig.ITEM_BUY_CONDITION[nSel];
					if (mSReply < nCondition) {
						ToastHelper.show(mContext, String.format(getString(R.string.error_ad_buy_condition_failed2), mSReply, nCondition));
						return;
					}
				}
				LoadingDialog.show(mContext, true, 0);
				ServiceFactory.call().getCoconut(Keys.getAKey(mContext))
						.enqueue(new ResponseCallback<AdInfo>(mContext, false) {
							public void onResponse(boolean ok, Call<AdInfo> call, Response<AdInfo> response, String errorMessage) {
								super.onResponse(ok, call, response, errorMessage);
								LoadingDialog.show(mContext, false);
								if (ok) {
									AdInfo ad = response.body();
									if (ad == null) return;
									final AdInfo data = ad;
									MessageBox.open(mContext,
											String.format(getString(R.string.msg_buy_free_vip), 1) + data.coco,
											getString(R.string.yes),
											getString(R.string.no),
											ItemConfig.ITEM_RES[nSel],
											new MessageBox.YesNoListener() {
												@Override public void OnNo() {}

												@Override public void OnYes() {
													// For VIP items the only balance check is at least
													// one coconut, unlike hats, which compare against
													// ITEM_BUY_PRICE.
													if (data.coco < 1) {
														LoadingDialog.show(mContext, false);
														MessageBox.openSingle(mContext,
																getString(R.string.error_coconut_min),
																R.drawable.img_coconut_help,
																null);
													} else {
														buyVipWithAd();
													}
												}
											}
									);
								} else {
									LoadingDialog.show(mContext, false);
									ToastHelper.showWithImage(mContext,
											R.drawable.img_coupon_coconut_fill, errorMessage);
								}
							}
						});
				break;
			case 4:
				if (mbillingHelper == null) {
					ToastHelper.show(mContext, getString(R.string.error_invalid_purchase));
				} else {
					mbillingHelper.buyItem(ItemConfig.ITEM_ID[nSel], ItemConfig.ITEM_ID[nSel]);
				}
				break;
		}
	}

	/**
	 * On success it sets result 11 so the caller can refresh. For "sbird" it also caches the new
	 * special-bird count in preferences. It then reapplies the returned profile, which refreshes
	 * the counters, grids and buttons.
	 */
	private void buyCoconutAdItem(String item) {
		ServiceFactory.call().getAdCoconutItems(Keys.getAKey(mContext), item)
				.enqueue(new ResponseCallback<UserProfile>(mContext, true) {
					public void onResponse(boolean ok, Call<UserProfile> call, Response<UserProfile> response, String errorMessage) {
						super.onResponse(ok, call, response, errorMessage);
						LoadingDialog.show(mContext, false);
						if (ok) {
							UserProfile data = response.body();
							mContext.setResult(11);
							if (data != null) {
								if (item == "sbird") {
									PreferenceUtil.write(mContext, "S_BIRD_COUNT", data.getS_bird());
									ToastHelper.showBuyItemCustom(mContext, R.drawable.img_speacialbird_stand, getString(R.string.msg_buy_complete));
								}
								else if (item == "stamp") {
									ToastHelper.showBuyItemCustom(mContext, R.drawable.item_stamp_slot, getString(R.string.msg_buy_complete));
								}
							}
							applyProfile(data);
						}
					}
				});
	}

	/**
	 * Sends the index in exactly one of three fields and empty strings in the other two: "10" for
	 * hat, "11" for background, "12" for VIP. Example: ("11", "3") sends hat "", background "3",
	 * VIP "". Success reapplies the profile and sets 36 for a background or 11 otherwise. Failure
	 * shows a toast and closes the screen.
	 */
	private void saveItemSetting(String type, String sNo) {
		LoadingDialog.show(mContext, true, 1000);
		String
				sHat = (type.equals("10")) ? sNo : "",
				sBG = (type.equals("11")) ? sNo : "",
				sVIP = (type.equals("12")) ? sNo : "";

		ServiceFactory.call().setItem(Keys.getAKey(mContext), sHat, sBG, sVIP).enqueue(new ResponseCallback<UserProfile>() {
			public void onResponse(boolean ok, Call call, Response response, String errorMessage) {
				super.onResponse(ok, call, response, errorMessage);
				LoadingDialog.show(mContext, false);
				if (ok) {
					UserProfile data = (UserProfile) response.body();
					applyProfile(data);
					if (type.equals("11")) {
						mContext.setResult(36);
					} else {
						mContext.setResult(11);
					}
				} else {
					ToastHelper.show(mContext, getString(R.string.error_profile_get));
					finish();
				}
			}
		});
	}


	/**
	 * The server answers with the bought index; a negative value means the purchase was not saved,
	 * and result 11 is set anyway. On success the bought hat becomes mSelectedHat locally, and the
	 * grid is rebuilt from the returned owned list, so the hat shows as owned and in use.
	 */
	private void buyHatWithAd() {
		ServiceFactory.call().getAdBuyHat(Keys.getAKey(mContext), String.valueOf(mBuyHatItem))
				.enqueue(new ResponseCallback<ShopItem>(mContext, true) {
					public void onResponse(boolean ok, Call<ShopItem> call, Response<ShopItem> response, String errorMessage) {
						super.onResponse(ok, call, response, errorMessage);
						if (ok) {
							ShopItem data = response.body();
							mBuyHatItem = data.getBuy_index();
							if (mBuyHatItem < 0) {
								ToastHelper.show(mContext, getString(R.string.error_save_failed));
								mContext.setResult(11);
								return;
							}
							mSelectedHat = mBuyHatItem;
							setupHatItems(data.getHats());
							ToastHelper.showBuyItemCustom(mContext, CardConstants.ITEM_RES[mSelectedHat],
									mContext.getResources().getStringArray(R.array.item_hat_name)[mSelectedHat]);
							mContext.setResult(11);
						}
					}
				});
	}

	/**
	 * Mirrors buyHatWithAd for VIP items. The owned VIP list is read from the ShopItem's
	 * getHats().
	 */
	private void buyVipWithAd() {
		ServiceFactory.call().getAdBuyVIP(Keys.getAKey(mContext), String.valueOf(mBuyVIPItem))
				.enqueue(new ResponseCallback<ShopItem>(mContext, true) {
					public void onResponse(boolean ok, Call<ShopItem> call, Response<ShopItem> response, String errorMessage) {
						super.onResponse(ok, call, response, errorMessage);
						if (ok) {
							ShopItem data = response.body();
							mBuyVIPItem = data.getBuy_index();
							if (mBuyVIPItem < 0) {
								ToastHelper.show(mContext, getString(R.string.error_save_failed));
								mContext.setResult(11);
								return;
							}
							mSelectedVIP = mBuyVIPItem;
							setupVipItems(data.getHats());
							ToastHelper.showBuyItemCustom(mContext, ItemConfig.ITEM_RES[mSelectedVIP],
									mContext.getResources().getStringArray(R.array.item_vip_name)[mSelectedVIP]);
							mContext.setResult(11);
						}
					}
				});
	}

	/**
	 * Success applies the profile and reveals layout_contents on the first load. Failure shows a
	 * toast and finishes the activity, so the shop never stays open without profile data. Either
	 * way the loading dialog from onCreate is dismissed.
	 */
	private void loadProfile() {
		ServiceFactory.call().getProfile(Keys.getAKey(mContext)).enqueue(new ResponseCallback<UserProfile>() {
			public void onResponse(boolean ok, Call call, Response response, String errorMessage) {
				super.onResponse(ok, call, response, errorMessage);
				LoadingDialog.show(mContext, false);
				if (ok) {
					UserProfile profileCard = (UserProfile) response.body();
					applyProfile(profileCard);
					if (layout_contents.getVisibility() != View.VISIBLE)
						layout_contents.setVisibility(View.VISIBLE);
				} else {
					ToastHelper.show(mContext, getString(R.string.error_profile_get));
					finish();
				}
			}
		});
	}

	/**
	 * Example: a resource array of 3 prices and an ITEM_ID of length 5 gives indexes 3 and 4 the
	 * generic in-app price. A resource array longer than ITEM_ID is kept whole.
	 */
	private void loadPrices() {
		String[] prices = getResources().getStringArray(R.array.item_bg_price);
		mItemBGPrice = new ArrayList<>(Arrays.asList(prices));
		for (int i = prices.length; i < BackgroundConfig.ITEM_ID.length; i++) {
			mItemBGPrice.add(getString(R.string.inapp_price));
		}
		prices = getResources().getStringArray(R.array.item_vip_price);
		mItemVIPPrice = new ArrayList<>(Arrays.asList(prices));
		for (int i = prices.length; i < ItemConfig.ITEM_ID.length; i++) {
			mItemVIPPrice.add(getString(R.string.inapp_price));
		}
	}

	/**
	 * mTempKey and mVid are copied from the profile at the end of applyProfile.
	 */
	String mVid;
	String mTempKey;
	int mTempObjectID;

	/**
	 * Mirrors the profile into preferences, then rebuilds each grid. Each mSelectedX is assigned
	 * before its setupX call, because setupX marks the check on i == mSelectedX and ends with
	 * updateXSelection(mSelectedX); so after a rebuild the panel shows the in-use item. Button
	 * listeners are set again on every call, replacing the earlier ones.
	 */
	private void applyProfile(UserProfile data) {
		tv_loading2.setVisibility(View.GONE);
		mSNew = data.getS_new();
		mSReply = data.getS_reply();
		mOldRID = data.getPic();
		// Must be set before setupHatItems, whose panel update formats the hat price from it.
		ITEM_BUY_PRICE = data.getHat_price();

		PreferenceUtil.write(mContext, "VIP_NO", data.getVIP());
		PreferenceUtil.write(mContext, "HAT_NO", data.getHat());
		PreferenceUtil.write(mContext, "SETTING_BG", data.getBg());
		PreferenceUtil.write(mContext, "S_BIRD_COUNT", data.getS_bird());
		PreferenceUtil.write(mContext, "SETTING_STAMP_MAX", data.getStamp_max());

		mSelectedHat = data.getHat();
		mTempSelectedHat = -1;
		setupHatItems(data.getHats());
		mSelectedBG = data.getBg();
		mTempSelectedBG = -1;
		setupBgItems(data.getBGs());
		mSelectedVIP = data.getVIP();
		mTempSelectedVIP = -1;
		setupVipItems(data.getVIPs());

		int sbird = data.getS_bird();
		tv_s_brid_count.setText(String.format("%s : %s", getString(R.string.has), StringUtils.makeComma(sbird)));
		int stamp = data.getStamp_max();
		tv_stamp_item_count.setText(String.format("%s : %s", getString(R.string.has), StringUtils.makeComma(stamp)));

		// Example: owning one VIP, one hat and one background gives true and a buy button. Owning
		// a second hat makes it false, and the button shows sold out in the grey colour.
		mIsCanStarter = data.getVIPs().size() < 2 && data.getHats().size() < 2 && data.getBGs().size() < 2;

		btn_preview_bg.setOnClickListener(v -> onPreviewBgClicked(v));
		btn_buy.setOnClickListener(v -> onBuySpecialBirdClicked(v));
		btn_buy_stamp.setOnClickListener(v -> onBuyStampClicked(v));
		btn_buy_sbird_coconut.setOnClickListener(v -> onBuySbirdCoconutClicked(v));
		btn_buy_stamp_coconut.setOnClickListener(v -> onBuyStampCoconutClicked(v));
		btn_buy_coconut.setOnClickListener(v -> onBuyCoconutClicked(v));
		btn_buy_boost.setOnClickListener(v -> onBuyBoostClicked(v));
		btn_buy_package.setOnClickListener(v -> onBuyPackageClicked(v));

		btn_buy_package.setText(getString((mIsCanStarter) ? R.string.buy : R.string.soldout));
		btn_buy_package.setBackgroundColor((mIsCanStarter) ? Color.parseColor("#0397e8") : Color.parseColor("#807a72"));

		// isCboost_has true means a boost is held, so buying is blocked and the button reads as
		// used.
		mIsBoostCanBuyer = !data.isCboost_has();
		btn_buy_boost.setText(getString((mIsBoostCanBuyer) ? R.string.buy : R.string.used_bg));
		btn_buy_boost.setBackgroundColor((mIsBoostCanBuyer) ? Color.parseColor("#0397e8") : Color.parseColor("#807a72"));

		mTempKey = data.getTempkey();
		mVid = data.getVid();
	}

	boolean mIsCanStarter;

	/**
	 * Resets the pending purchase indexes to -1 and creates the helper only once; later calls keep
	 * the existing instance. onBuyComplete dispatches on the ShopItem type, and each branch
	 * decides its own result code and how much of the screen to refresh.
	 */
	private void initBilling() {
		mBuyHatItem = -1;
		mBuyBGItem = -1;
		mBuyVIPItem = -1;
		if (mbillingHelper == null) mbillingHelper = new BillingManager(this, this) {
			@Override public void onBuyComplete(boolean result, boolean isSubscribed, ShopItem data, String errorMsg) {
				// The VIP branch reloads the whole profile. The background branch rebuilds from
				// data.getHats(), sets mIsBGChanged so onBackPressed keeps 36, and returns before
				// the shared setResult(11) at the end. Boost and package also return early;
				// package sets 36 and leaves the loading dialog for loadProfile's response to
				// dismiss.
				if (result) {
					if (data.getType() == ShopItem.TYPE_ITEM_VIP) {
						mBuyVIPItem = data.getBuy_index();
						if (mBuyVIPItem < 0) {
							ToastHelper.show(mContext, getString(R.string.error_billing_action));
							mContext.setResult(11);
							return;
						}
						mSelectedVIP = mBuyVIPItem;
						LoadingDialog.show(mContext, false);
						ToastHelper.showBuyItemCustom(mContext, ItemConfig.ITEM_RES[mSelectedVIP],
								mContext.getResources().getStringArray(R.array.item_vip_name)[mSelectedVIP]);
						loadProfile();
					} else if (data.getType() == ShopItem.TYPE_ITEM_BG) {
						mBuyBGItem = data.getBuy_index();
						Logger.e("mBuyBGItem  " + mBuyBGItem);
						if (mBuyBGItem < 0) {
							ToastHelper.show(mContext, getString(R.string.error_billing_action));
							mContext.setResult(11);
							return;
						}
						mSelectedBG = mBuyBGItem;
						setupBgItems(data.getHats());
						LoadingDialog.show(mContext, false);
						ToastHelper.showBuyItemCustom(mContext, BackgroundConfig.ITEM_DAY_RES[mSelectedBG],
								mContext.getResources().getStringArray(R.array.item_bg_name)[mSelectedBG]);
						mIsBGChanged = true;
						mContext.setResult(36);
						return;
					} else if (data.getType() == ShopItem.TYPE_ITEM_BOOST) {
						LoadingDialog.show(mContext, false);
						ToastHelper.showBuyItemCustom(mContext, R.drawable.item_cloud, getString(R.string.msg_buy_complete));
						mContext.setResult(11);
						loadProfile();
						return;
					} else if (data.getType() == ShopItem.TYPE_ITEM_PACKAGE) {
						ToastHelper.showBuyItemCustom(mContext, R.drawable.item_package1, getString(R.string.msg_buy_complete));
						mContext.setResult(36);
						loadProfile();
						return;
					} else {
						// Hat, ad removal, special bird, coconut and stamp book fall through to
						// the setResult(11) after this block. An unrecognised type only closes the
						// dialog and returns without setting a result.
						if (data.getType() == ShopItem.TYPE_ITEM_HAT) {
							mBuyHatItem = data.getBuy_index();
							if (mBuyHatItem < 0) {
								ToastHelper.show(mContext, getString(R.string.error_billing_action));
								mContext.setResult(11);
								return;
							}
							mSelectedHat = mBuyHatItem;
							setupHatItems(data.getHats());
							LoadingDialog.show(mContext, false);
							ToastHelper.showBuyItemCustom(mContext, CardConstants.ITEM_RES[mSelectedHat],
									mContext.getResources().getStringArray(R.array.item_hat_name)[mSelectedHat]);
						} else if (data.getType() == ShopItem.TYPE_ITEM_AD_REMOVAL) {
							LoadingDialog.show(mContext, false);
							// Only the preference is written. The banner already shown on this
							// screen stays until initAds runs again on a later creation.
							PreferenceUtil.write(mContext, "SETTING_AD_REMOVAL", true);
						} else if (data.getType() == ShopItem.TYPE_ITEM_SPECIAL_BIRD) {
							// For special birds and stamp books, getBuy_index carries the new
							// total rather than an item index; it is shown directly and cached in
							// preferences.
							int sbird = data.getBuy_index();
							tv_s_brid_count.setText(String.format("%s : %s", getString(R.string.has), StringUtils.makeComma(sbird)));
							PreferenceUtil.write(mContext, "S_BIRD_COUNT", sbird);
							LoadingDialog.show(mContext, false);
							ToastHelper.showBuyItemCustom(mContext, R.drawable.img_speacialbird_stand, getString(R.string.msg_buy_complete));
						} else if (data.getType() == ShopItem.TYPE_ITEM_COCONUT_50) {
							LoadingDialog.show(mContext, false);
							ToastHelper.showBuyItemCustom(mContext, R.drawable.img_coconut2, getString(R.string.msg_buy_complete));
						} else if (data.getType() == ShopItem.TYPE_ITEM_STAMP_BOOK) {
							int nSlot = data.getBuy_index();
							tv_stamp_item_count.setText(String.format("%s : %s", getString(R.string.has), StringUtils.makeComma(nSlot)));
							PreferenceUtil.write(mContext, "SETTING_STAMP_MAX", nSlot);
							LoadingDialog.show(mContext, false);
							ToastHelper.showBuyItemCustom(mContext, R.drawable.item_stamp_slot, getString(R.string.msg_buy_complete));
						} else {
							LoadingDialog.show(mContext, false);
							return;
						}
					}
					mContext.setResult(11);
				} else {
					LoadingDialog.show(mContext, false);
					MessageBox.openSingle(mContext, errorMsg, null);
				}
			}
		};
	}

	/**
	 * Finds the slot views through generated ids item_hat_0, item_hat_1 and so on, one per
	 * CardConstants.ITEM_RES entry, so the layout must contain a view for every index or the cast
	 * line throws.
	 */
	private void setupHatItems(List<Integer> has) {
		mArrayHatItems = new ArrayList<>();
		View[] view = new View[CardConstants.ITEM_RES.length];
		String packageName = mContext.getPackageName();
		for (int i = 0; i < CardConstants.ITEM_RES.length; i++) {
			view[i] = findViewById(getResources().getIdentifier("item_hat_" + i, "id", packageName));
			((ImageView) view[i].findViewById(R.id.iv_img)).setImageResource(CardConstants.ITEM_RES[i]);

			FrameLayout frameLayout = (FrameLayout) view[i].findViewById(R.id.layout_frame);
			View viewLock = view[i].findViewById(R.id.iv_lock);
			View viewCheck = view[i].findViewById(R.id.iv_check);
			View viewSelect = view[i].findViewById(R.id.iv_select);

			// Example: has = [0, 2] unlocks slots 0 and 2 and locks the rest. A null list unlocks
			// only slot 0.
			boolean bOwn = (has != null) ? has.contains(i) : (i == 0);

			// An effectively final copy is needed for the lambda to capture the loop index.
			int finalI = i;
			view[i].setOnClickListener(v -> onHatItemClicked(finalI, v));
			mArrayHatItems.add(new ItemCell(frameLayout, viewSelect, viewLock, viewCheck, bOwn, i == mSelectedHat));
		}

		updateHatSelection(mSelectedHat);
	}

	/**
	 * For the browsed slot the button has three states: in use (grey, no listener), owned (apply,
	 * via onUseHatClicked), and not owned (buy, via confirmBuyHat). Example: with mSelectedHat 2,
	 * browsing owned slot 4 shows apply, and browsing slot 2 shows the inert grey button.
	 */
	private void updateHatSelection(int nSel) {
		CharSequence[] names = getResources().getTextArray(R.array.item_hat_name);
		for (int i = 0; i < mArrayHatItems.size(); i++) {
			ItemCell item = mArrayHatItems.get(i);
			// The check marks the in-use item, the lock marks unowned items, and the select frame
			// follows the browsed slot.
			item.checkView.setVisibility((item.bCheck) ? View.VISIBLE : View.GONE);
			item.lockView.setVisibility((item.bHas) ? View.GONE : View.VISIBLE);
			item.selectView.setVisibility((nSel == i) ? View.VISIBLE : View.GONE);

			if (nSel == i) {
				if (mSelectedHat == i) {
					btn_select_hat.setText(getString(R.string.wear));
					btn_select_hat.setBackgroundColor(Color.parseColor("#807a72"));
					btn_select_hat.setOnClickListener(null);
				} else {
					if (item.bHas) {
						btn_select_hat.setText(getString(R.string.wearing));
						btn_select_hat.setBackgroundColor(Color.parseColor("#0397e8"));
						btn_select_hat.setOnClickListener(v -> onUseHatClicked(v));
					} else {
						btn_select_hat.setText(getString(R.string.buy));
						btn_select_hat.setBackgroundColor(Color.parseColor("#0397e8"));
						btn_select_hat.setOnClickListener(v -> onBuyHatClicked(nSel, v));
					}
				}

				// Changes only when nSel matches a slot. An out-of-range nSel hides every select
				// frame and leaves the panel and button as they were.
				mTempSelectedHat = i;

				tv_hat_name.setText(names[i]);
				// Slot 0 shows the default-owned label; every other slot shows ITEM_BUY_PRICE in
				// coconuts.
				tv_hat_price.setText(
						(i == 0) ?
								getString(R.string.default_has) :
								String.format(getString(R.string.coconut_price), ITEM_BUY_PRICE)
				);
				iv_bird_hat.setImageResource(CardConstants.STAND_RES[i]);
			}
		}
	}

	/**
	 * Same lookup scheme as setupHatItems, using ids item_bg_0 and onward, one per
	 * BackgroundConfig.ITEM_DAY_RES entry.
	 */
	private void setupBgItems(List<Integer> has) {
		mArrayBGItems = new ArrayList<>();
		View[] view = new View[BackgroundConfig.ITEM_DAY_RES.length];
		String packageName = mContext.getPackageName();
		for (int i = 0; i < BackgroundConfig.ITEM_DAY_RES.length; i++) {
			view[i] = findViewById(getResources().getIdentifier("item_bg_" + i, "id", packageName));
			((ImageView) view[i].findViewById(R.id.iv_img)).setImageResource(BackgroundConfig.ITEM_DAY_RES[i]);

			FrameLayout frameLayout = (FrameLayout) view[i].findViewById(R.id.layout_frame);
			View viewLock = view[i].findViewById(R.id.iv_lock);
			View viewCheck = view[i].findViewById(R.id.iv_check);
			View viewSelect = view[i].findViewById(R.id.iv_select);

			boolean bOwn = (has != null) ? has.contains(i) : (i == 0);

			int finalI = i;
			view[i].setOnClickListener(v -> onBgItemClicked(finalI, v));
			mArrayBGItems.add(new ItemCell(frameLayout, viewSelect, viewLock, viewCheck, bOwn, i == mSelectedBG));
		}

		updateBgSelection(mSelectedBG);

		layout_bg.setVisibility(View.VISIBLE);
	}

	/**
	 * Set only after a store background purchase succeeds; onBackPressed then sets result 36.
	 */
	boolean mIsBGChanged = false;

	/**
	 * Uses the same three button states as the hat grid, but the buy path goes straight to the
	 * store. The price text comes from mItemBGPrice, which needs an entry for every slot index.
	 */
	private void updateBgSelection(int nSel) {
		CharSequence[] names = getResources().getTextArray(R.array.item_bg_name);
		CharSequence[] desc = getResources().getTextArray(R.array.item_bg_desc);
		for (int i = 0; i < mArrayBGItems.size(); i++) {
			ItemCell item = mArrayBGItems.get(i);
			item.checkView.setVisibility((item.bCheck) ? View.VISIBLE : View.GONE);
			item.lockView.setVisibility((item.bHas) ? View.GONE : View.VISIBLE);
			item.selectView.setVisibility((nSel == i) ? View.VISIBLE : View.GONE);

			if (nSel == i) {
				if (mSelectedBG == i) {
					btn_select_bg.setText(getString(R.string.used_bg));
					btn_select_bg.setBackgroundColor(Color.parseColor("#807a72"));
					btn_select_bg.setOnClickListener(null);
				} else {
					if (item.bHas) {
						btn_select_bg.setText(getString(R.string.use_bg));
						btn_select_bg.setBackgroundColor(Color.parseColor("#0397e8"));
						btn_select_bg.setOnClickListener(v -> onUseBgClicked(v));
					} else {
						btn_select_bg.setText(getString(R.string.buy));
						btn_select_bg.setBackgroundColor(Color.parseColor("#0397e8"));
						btn_select_bg.setOnClickListener(v -> onBuyBgClicked(nSel, v));
					}
				}

				mTempSelectedBG = i;

				tv_bg_name.setText(names[i]);
				tv_bg_desc.setText(desc[i]);
				// Holds resource text or a store price, depending on whether
				// onQueryInventoryFinished has replaced this entry.
				tv_bg_price.setText(mItemBGPrice.get(i));

				iv_bg.setImageResource(BackgroundConfig.ITEM_DAY_RES[i]);
			}
		}
	}

	/**
	 * Same lookup scheme as the other grids, using ids item_vip_0 and onward, one per
	 * ItemConfig.ITEM_RES entry.
	 */
	private void setupVipItems(List<Integer> has) {
		mArrayVIPItems = new ArrayList<>();
		View[] view = new View[ItemConfig.ITEM_RES.length];
		String packageName = mContext.getPackageName();
		for (int i = 0; i < ItemConfig.ITEM_RES.length; i++) {
			view[i] = findViewById(getResources().getIdentifier("item_vip_" + i, "id", packageName));
			((ImageView) view[i].findViewById(R.id.iv_img)).setImageResource(ItemConfig.ITEM_RES[i]);

			FrameLayout frameLayout = (FrameLayout) view[i].findViewById(R.id.layout_frame);
			View viewLock = view[i].findViewById(R.id.iv_lock);
			View viewCheck = view[i].findViewById(R.id.iv_check);
			View viewSelect = view[i].findViewById(R.id.iv_select);

			boolean bOwn = (has != null) ? has.contains(i) : (i == 0);

			int finalI = i;
			view[i].setOnClickListener(v -> onVipItemClicked(finalI, v));
			mArrayVIPItems.add(new ItemCell(frameLayout, viewSelect, viewLock, viewCheck, bOwn, i == mSelectedVIP));
		}

		updateVipSelection(mSelectedVIP);
	}

	/**
	 * Same button states as the other grids. The buy path goes through confirmBuyVip, which may
	 * still refuse on buy type or thresholds. The VIP panel has no preview image.
	 */
	private void updateVipSelection(int nSel) {
		CharSequence[] names = getResources().getTextArray(R.array.item_vip_name);
		CharSequence[] desc = getResources().getTextArray(R.array.item_vip_desc);
		for (int i = 0; i < mArrayVIPItems.size(); i++) {
			ItemCell item = mArrayVIPItems.get(i);
			item.checkView.setVisibility((item.bCheck) ? View.VISIBLE : View.GONE);
			item.lockView.setVisibility((item.bHas) ? View.GONE : View.VISIBLE);
			item.selectView.setVisibility((nSel == i) ? View.VISIBLE : View.GONE);

			if (nSel == i) {
				if (mSelectedVIP == i) {
					btn_select_vip.setText(getString(R.string.used_bg));
					btn_select_vip.setBackgroundColor(Color.parseColor("#807a72"));
					btn_select_vip.setOnClickListener(null);
				} else {
					if (item.bHas) {
						btn_select_vip.setText(getString(R.string.use_bg));
						btn_select_vip.setBackgroundColor(Color.parseColor("#0397e8"));
						btn_select_vip.setOnClickListener(v -> onUseVipClicked(v));
					} else {
						btn_select_vip.setText(getString(R.string.buy));
						btn_select_vip.setBackgroundColor(Color.parseColor("#0397e8"));
						btn_select_vip.setOnClickListener(v -> onBuyVipClicked(nSel, v));
					}
				}

				mTempSelectedVIP = i;

				tv_vip_name.setText(names[i]);
				tv_vip_desc.setText(desc[i]);
				tv_vip_price.setText(mItemVIPPrice.get(i));
			}
		}
	}

	/**
	 * Only the flag is saved. Selections and ownership are fetched again from the server when
	 * onCreate reruns after recreation.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("type", mIsTypeProfileCover);
	}
}
