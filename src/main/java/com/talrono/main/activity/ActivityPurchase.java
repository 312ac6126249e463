/*
 * Shows the four subscription tiers offered through Google Play in-app billing and lets the user
 * buy one. onCreate builds an IabHelper, shows the wait overlay and starts setup. Setup queries
 * the inventory with SKU details, and the inventory listener consumes any owned tier purchases and
 * fills the list. Tapping a row launches the purchase flow, and onActivityResult keeps the raw
 * purchase data and signature before the helper reports the result. The purchase listener consumes
 * the purchase and passes that data to TalroNo_Purchase for verification. A subscription end date
 * arriving through onSubscription is saved and closes the screen, and that callback is registered
 * only between onResume and onPause.
 */
package com.talrono.main.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.analytics.AnalyticsModule;
import com.talrono.sdk.purchase.TalroNo_Purchase;
import com.talrono.sdk.settings.TalroNo_Settings;
import com.talrono.utils.IabHelper;
import com.talrono.utils.IabResult;
import com.talrono.utils.Inventory;
import com.talrono.utils.Purchase;
import com.talrono.utils.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class ActivityPurchase extends FragmentActivity implements TalroNo_Purchase.OnPurchase {
	private final static String TAG = "ActivityPurchase";

    /**
     * Not final, so every debug log line below depends on this runtime flag, which starts as true.
     */
    private static boolean DEBUG = true;
    private Typeface mTypeface;
    private TalroNo_Purchase mPurchase;
    
    /**
     * Holds (SKU, price) pairs, where the price is cut at its first whitespace. For example, "4.99
     * USD" is stored as "4.99". Pairs are appended on each inventory update and never cleared.
     */
    private ArrayList<Pair<String, String>> mInventory = new ArrayList<Pair<String, String>>();
    
	private String COM_TALRONO_ENCRYPTED_CALLS_SUBSCRIPTION_MONTH = "com_talrono_encrypted_calls_subscription_month";
	private String COM_TALRONO_ENCRYPTED_CALLS_SUBSCRIPTION_3_MONTHS = "com_talrono_encrypted_calls_subscription_3_months";
	private String COM_TALRONO_ENCRYPTED_CALLS_SUBSCRIPTION_6_MONTHS = "com_talrono_encrypted_calls_subscription_6_months";
	private String COM_TALRONO_ENCRYPTED_CALLS_SUBSCRIPTION_12_MONTHS = "com_talrono_encrypted_calls_subscription_12_months";
    /**
     * The order here sets both the query order and the row order in the list. A row's click buys
     * mSubscriptions at that row's index, and rows 0 to 3 get icons 1 to 4.
     */
    private String[] mSubscriptions = new String[] {
    	COM_TALRONO_ENCRYPTED_CALLS_SUBSCRIPTION_MONTH,
    	COM_TALRONO_ENCRYPTED_CALLS_SUBSCRIPTION_3_MONTHS,
    	COM_TALRONO_ENCRYPTED_CALLS_SUBSCRIPTION_6_MONTHS,
    	COM_TALRONO_ENCRYPTED_CALLS_SUBSCRIPTION_12_MONTHS
    };
    
	/**
	 * Set to null in onDestroy. Every async listener checks for null first, so a callback arriving
	 * after the activity is gone does nothing.
	 */
	private IabHelper mHelper;
	
	/**
	 * Runs after queryInventoryAsync in loadSubscriptionsList. On failure it returns early and
	 * leaves the wait overlay showing. On success it starts consuming any owned tier that passes
	 * verifyDeveloperPayload, then builds the list and hides the overlay.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (DEBUG) Log.d(TAG, "Query inventory finished.");
			if (mHelper == null) return;
			if (result.isFailure()) {
				if (DEBUG) Log.d(TAG, "Failed to query inventory: " + result);
				return;
			}
			if (DEBUG) Log.d(TAG, "Query inventory was successful.");
			for (int i = 0; i < mSubscriptions.length; i++) {
				String tier = mSubscriptions[i];
				Purchase consum = inventory.getPurchase(tier);
				if (consum != null && verifyDeveloperPayload(consum)) {
					Log.d(TAG, "We have one credit. Consuming it.");
					mHelper.consumeAsync(inventory.getPurchase(tier), mConsumeFinishedListener);
				}
			}
			updateTierButtons(inventory);
			setWaitScreen(false);
			if (DEBUG) Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};
	
	/**
	 * Request code handed to launchPurchaseFlow. handleActivityResult uses it to recognise the
	 * billing result in onActivityResult.
	 */
	private static final int RC_REQUEST = 10001;

	/**
	 * Raw purchase JSON and signature taken from the last billing result in onActivityResult. Both
	 * stay null when no intent came back.
	 */
	String mPurchaseData = null;
    String mDataSignature = null;
    
	/**
	 * On failure or a rejected payload it only hides the overlay. On success the overlay stays up
	 * until onSubscription closes the screen.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (DEBUG) Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (mHelper == null) return;
			if (result.isFailure()) {
				setWaitScreen(false);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				setWaitScreen(false);
				return;
			}
			if (DEBUG) Log.d(TAG, "Purchase successful.");
			// Consumes the purchase only if its SKU is one of the four tiers. Each of those is
			// consumed right after purchase rather than kept as owned.
			for (int i = 0; i < mSubscriptions.length; i++) {
				String tier = mSubscriptions[i];
				if (purchase.getSku().equals(tier)) {
					if (DEBUG) Log.d(TAG, "Purchase is " + tier + " credit.");
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
			
			// Sends the device id, password and the raw data and signature stored by
			// onActivityResult to the server-side check. Its answer arrives through onSubscription
			// while this activity is registered.
			mPurchase.verifyPurchase(TalroNo_Settings.getDeviceId(ActivityPurchase.this), 
					TalroNo_Settings.getUserPassword(ActivityPurchase.this), mPurchaseData, mDataSignature);
		}
	};

    /**
     * Logs the consumption outcome only. Nothing is provisioned here; the subscription date comes
     * from onSubscription instead.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	if (DEBUG) Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (DEBUG) Log.d(TAG, "Purchase json: " + purchase.getOriginalJson());
            if (mHelper == null) {
            	return;
            }
            if (result.isSuccess()) {
            	if (DEBUG) Log.d(TAG, "Consumption successful. Provisioning.");
            }
            if (DEBUG) Log.d(TAG, "End consumption flow.");
        }
    };
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Every menu item, including the home/up button enabled in onCreate, closes the screen and
	 * reports a back action for the "Tariff" screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			break;
		}
		finish();
		AnalyticsModule.sendButtonBack(this, "Tariff");
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.catalog_activity_purchase);
		setTitle(getString(R.string.catalog_str_button_purchase));
		AnalyticsModule.sendScreen(this, "Tariff");
		
		mTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.helvetica_light));
		((TextView)findViewById(R.id.info)).setTypeface(mTypeface);
		// Looks up the platform's private action bar title view by name. The id can be 0 or the
		// view absent, so the null check skips the typeface then.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		final TextView title = (TextView)findViewById(titleId);
		if (title != null)
			title.setTypeface(mTypeface);
    	getActionBar().setTitle(R.string.str_title_subscription);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		loadData();
		
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5VkWacWAblyizTSEdCMX/SkJoosyvzKN1YgzUbaq6moCqg2O2oLFYJc6qZNJoAIXPk3UI4hCLBBp/zJo0dJa3atOEuiPzuwTcS2XvZOUDKCGjBq1vgirziaj4MepC6lWfXMYe2SwfN3cjc6Ug5KAzQ5kZ/9C0XpQcTglJTg0WIotL/fNnsqJVAU/cJ4moDN4bItochVfaiCIrh3ooMZwbgwLsrO1IlkPrIxeLiYVQOlyKnwbTe7ZHUv4ItFg6gOoUA1gltW0jdWemnXeDKar2i7wmDPKn5uYXPUhpBsZyu2WKw/WHY2BWoy0sgxA28xW/6QUmqg2SEk9u0JPtbWSXQIDAQAB";
		if (DEBUG) Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		
		// Keeps the overlay up until setup fails or the inventory query succeeds.
		setWaitScreen(true);
		
		loadSubscriptionsList();
	}
	
	@Override 
	protected void onPause() {
		// Unregisters the purchase callback so no onSubscription is delivered while the activity
		// is paused.
		mPurchase.removePurchase(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetches the purchase object and registers this activity on every resume. Because
		// onResume precedes any purchase result, mPurchase is set before the purchase listener
		// uses it.
		this.mPurchase = TalroNo_Purchase.getPurchase();
		this.mPurchase.setPurchase(this);
	}
	
	/**
	 * Shows the overlay and starts the Play purchase flow for the given SKU. The result returns
	 * through onActivityResult and then mPurchaseFinishedListener.
	 */
	private void onBuyCreditsButtonClicked(String sku) {
    	if (DEBUG) Log.d(TAG, "Buy credits button clicked.");
    	setWaitScreen(true);
    	String payload = "";
    	if (DEBUG) Log.d(TAG, "Launching purchase flow for gas.");
        mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (DEBUG) Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return;
        // A cancelled flow may deliver no intent
        mPurchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        mDataSignature = data != null ? data.getStringExtra("INAPP_DATA_SIGNATURE") : null;
        if (DEBUG) Log.d(TAG, "mPurchaseData: " + mPurchaseData + " mDataSignature: " + mDataSignature);
        // Results the helper does not recognise, such as other request codes, fall through to the
        // default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
        	if (DEBUG) Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
    /**
     * Logs the developer payload and returns true for every purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        if (DEBUG) Log.d(TAG, "verifyDeveloperPayload payload: " + payload);
        return true;
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            // Releases the billing service connection. The null assignment then makes later
            // callbacks return early.
            mHelper.dispose();
            mHelper = null;
        }
    }
	
	/**
	 * Only tiers with SKU details in the response get a row, in mSubscriptions order. The adapter
	 * shows the title without "(talroNo)" and, on a second line, the price in grey at 0.8 size.
	 */
	private void updateTierButtons(Inventory response) {
		ArrayList<SkuDetails> array_sku = new ArrayList<SkuDetails>();
		for (int i = 0; i < mSubscriptions.length; i++) {
			String tier = mSubscriptions[i];
			SkuDetails skuDetails = response.getSkuDetails(tier);
			if (skuDetails != null) {
				Pair<String, String> temp = Pair.create(tier, skuDetails.getPrice().split("\\s")[0]);
				mInventory.add(temp);
				array_sku.add(skuDetails);
			}
		}
		
		ArrayAdapter<SkuDetails> adapter = new ArrayAdapter<SkuDetails>(
			this, R.layout.item_sku, R.id.text1, array_sku) {

			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
			        LayoutInflater inflater = (LayoutInflater) ActivityPurchase.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        convertView = inflater.inflate(R.layout.item_sku, null);
			    }
			    
			    TextView item = (TextView)convertView.findViewById(R.id.text1);
			    final String title = getItem(position).getTitle().replace("(talroNo)", "");
			    final String price = getItem(position).getPrice();
			    final String text = new StringBuilder(title).append("\n").append(price).toString();
		        final SpannableString content = new SpannableString(text);
		        
		        // Both spans start at the title's length and cover the newline and the price. For
		        // a title "Month" and price "1 $", they cover characters 5 to 9.
		        content.setSpan(new ForegroundColorSpan(Color.GRAY), 
		        		title.length(), 
		        		text.length(), 
		        		Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
		        content.setSpan(new RelativeSizeSpan(0.8f), 
		        		title.length(), 
		        		text.length(), 
		        		Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
			    item.setText(content);
			    item.setGravity(Gravity.CENTER_VERTICAL);
			    item.setTypeface(mTypeface);
			    
			    ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
			    if (position == 0) icon.setImageResource(R.drawable.icon_tarif_1);
			    if (position == 1) icon.setImageResource(R.drawable.icon_tarif_2);
			    if (position == 2) icon.setImageResource(R.drawable.icon_tarif_3);
			    if (position == 3) icon.setImageResource(R.drawable.icon_tarif_4);
			    
			    final int pos = position;
			    // The listener is set again on every bind, so a recycled row always buys the SKU
			    // for its current position.
			    convertView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						onBuyCreditsButtonClicked(mSubscriptions[pos]);
    	            	AnalyticsModule.sendEvent(ActivityPurchase.this, "Tariff", "Button pressed", content.toString());
					}
				});
			    return convertView;
			}
			
		};
		
		ListView list = (ListView)findViewById(R.id.list_sku);
		list.setAdapter(adapter);
		list.setSelector(android.R.color.transparent);
	}
	
	/**
	 * Toggles the full-screen wait view that hides the list while billing work runs.
	 */
	void setWaitScreen(boolean set) {
		findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
	}
	
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		if (DEBUG) Log.d(TAG, "Showing alert dialog: " + message);
		AlertDialog dlg = bld.create();
		dlg.show();
	}
    
    /**
     * Persists the subscription end date received in onSubscription through the app settings.
     */
    void saveData(long till_date) {
        TalroNo_Settings.setSubscriptionTillDate(this, till_date);
        Log.d(TAG, "Saved till subscription date = " + till_date);
    }
    
    /**
     * Only reads and logs the stored end date. Nothing in this class uses the value.
     */
    void loadData() {
    	long till_date = TalroNo_Settings.getSubscriptionTillDate(this);
        Log.d(TAG, "Till Subscription Date = " + till_date);
    }
	
	private void loadSubscriptionsList() {
		if (DEBUG) Log.i(TAG, "loadSubscriptionsList");
		if (DEBUG) Log.d(TAG, "Starting setup.");
        // Setup is asynchronous. A failure hides the overlay and stops, while a success asks for
        // the inventory plus SKU details of all four tiers.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
                if (DEBUG) Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                	if (DEBUG) Log.d(TAG, "Oh noes, there was a problem.");
                	setWaitScreen(false);
                    return;
                }
                if (mHelper == null) return;
                if (DEBUG) Log.d(TAG, "Setup successful. Querying inventory.");
                
                List<String> additionalSkuList = new ArrayList<String>();
                for (int i = 0; i < mSubscriptions.length; i++) {
                	additionalSkuList.add(mSubscriptions[i]);
                }
                mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
            }
        });
	}

	@Override
	public void onSubscription(final long till_date) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				saveData(till_date);
				setWaitScreen(false);
				finish();
			}
		});
	}
	
}
