package com.talrono.utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * In-app billing (version 3) through the store's billing service: setup, the products and owned
 * purchases, the buy flow and consumption. Listeners are called on the main thread. Each purchase
 * that the store hands back must carry the store's SHA1withRSA signature of its data under the
 * app's public key; one that does not is a failure and is not handed on.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so every listener posted through it runs on the main thread
	 * whichever thread finished the work.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService mService;
	private ServiceConnection mConnection;
	private boolean mDebug;
	/**
	 * Starts at 0 and is matched against the request code of each activity result; it is set only
	 * once a buy intent was obtained.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/** True when the signature is the store's SHA1withRSA signature of the data under the app's key. */
	private boolean verifyPurchase(String data, String signature) {
		// An empty or missing data or signature fails without touching the key.
		if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is decoded on every call. A malformed Base64 key or signature throws
			// IllegalArgumentException, which is caught below as a failed check.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays "unavailable" when the binder gives no service interface.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding fails, the connection is dropped so that dispose() does not unbind what was
		// never bound.
		if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			mConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service"));
		}
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					String pkg = mContext.getPackageName();
					// Runs on its own thread because the service calls block; mService must be set
					// by a finished setup.
					Bundle owned = mService.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, null);
					int response = owned.getInt(RESPONSE_CODE);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						for (int i = 0; i < data.size(); i++) {
							if (verifyPurchase(data.get(i), signatures.get(i))) {
								inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
							} else {
								// A purchase that fails the check is left out, but the rest are
								// still added. The result becomes a failure, and the product
								// details are then not queried.
								response = IABHELPER_VERIFICATION_FAILED;
							}
						}
					}
					// Details are fetched only after the owned purchases all passed; the listener
					// still gets the partly filled inventory on failure.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						Bundle skus = new Bundle();
						skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
						Bundle details = mService.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, skus);
						response = details.getInt(RESPONSE_CODE);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							for (String json : details.getStringArrayList("DETAILS_LIST")) {
								inventory.addSkuDetails(new SkuDetails(json));
							}
						}
					}
					result = new IabResult(response, "Inventory");
				} catch (RemoteException | JSONException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Inventory: " + e);
				}
				final IabResult answer = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(answer, inventory);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Buy intent for " + sku), null);
				return;
			}
			// Stored only after the buy intent came back OK, so a failed request leaves no pending
			// listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			PendingIntent pending = buy.getParcelable("BUY_INTENT");
			act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase flow: " + e), null);
		}
	}

	/** Takes the store's answer to the purchase flow; false when the result is not the flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a flow is answered once; a repeated result with the
		// same code returns false.
		mPurchaseListener = null;
		// No data at all is an error; data without a response code counts as OK, as the store
		// omits it on success.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// A purchase whose signature fails is reported as a verification failure with no
			// Purchase, even if its JSON would parse.
			if (!verifyPurchase(json, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
				return true;
			}
			try {
				listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), new Purchase(json, signature));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data"), null);
			}
		} else {
			// A cancel with no error code from the store is reported as the user's cancel; other
			// codes pass through unchanged.
			if (resultCode == Activity.RESULT_CANCELED && response == BILLING_RESPONSE_RESULT_OK) {
				response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			}
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Captured now so that a dispose() while the thread runs does not null the service under
		// it.
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				// Logged on the worker thread before the result is posted.
				if (mDebug) Log.d(TAG, "Consumed " + purchase.getSku() + ": " + response);
				final IabResult result = new IabResult(response, "Consume");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	public void dispose() {
		if (mConnection != null) {
			// Unbinds only a connection that startSetup bound.
			mContext.unbindService(mConnection);
			mConnection = null;
		}
		mService = null;
		mPurchaseListener = null;
	}
}
