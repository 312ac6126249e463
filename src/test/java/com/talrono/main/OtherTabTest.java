package com.talrono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.talrono.Host;
import com.talrono.R;
import com.talrono.main.activity.ActivityMain;
import com.talrono.main.activity.ActivityPurchase;
import com.talrono.main.fragment.FragmentEncryptedCalls;
import com.talrono.sdk.settings.TalroNo_Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherTabTest {

	private ActivityMain mMain;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		Host.registered();
		Host.catalogue();
		mMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	/**
	 * Tabs nest their screens. This runs pending work, then returns the child fragment's view in
	 * the tab's container.
	 */
	private View shown(String tab) {
		shadowOf(mMain.getMainLooper()).idle();
		Fragment f = mMain.getSupportFragmentManager().findFragmentByTag(tab);
		return f.getChildFragmentManager().findFragmentById(R.id.container_framelayout).getView();
	}

	private void openTab(String tab) {
		((android.support.v4.app.FragmentTabHost) mMain.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
	}

	@Test
	public void choosingRegionsChangesTheCatalogue() {
		// Three catalogue entries while all regions are on.
		assertEquals(3, ((GridView) shown(ActivityMain.TAB_TALRONO).findViewById(R.id.grid)).getAdapter().getCount());
		openTab(ActivityMain.TAB_OTHER);
		shown(ActivityMain.TAB_OTHER).findViewById(R.id.catalog).performClick();
		ListView regions = (ListView) shown(ActivityMain.TAB_OTHER).findViewById(R.id.list);
		// rows are recycled: switching one row must not write another's region
		View row = regions.getAdapter().getView(0, null, regions);
		// Passes row 0's view as the convert view for row 1. A recycled switch must show and write
		// row 1's region only.
		row = regions.getAdapter().getView(1, row, regions);
		// The row itself is the Switch.
		assertEquals("Saint Petersburg", ((Switch) row).getText().toString());
		((Switch) row).setChecked(false);
		openTab(ActivityMain.TAB_TALRONO);
		// Shops has companies in Saint Petersburg only
		assertEquals(2, ((GridView) shown(ActivityMain.TAB_TALRONO).findViewById(R.id.grid)).getAdapter().getCount());
	}

	/** Opens the purchase screen from the encrypted-calls screen and buys the first tariff. */
	private ActivityPurchase buy(StoreBillingService store) throws Exception {
		openTab(ActivityMain.TAB_OTHER);
		// Other tab → encrypted calls → the item that starts the purchase screen.
		shown(ActivityMain.TAB_OTHER).findViewById(R.id.encrypted_call).performClick();
		shown(ActivityMain.TAB_OTHER).findViewById(R.id.text2).performClick();
		final ActivityPurchase purchase = Robolectric.buildActivity(ActivityPurchase.class,
				shadowOf(mMain).getNextStartedActivity()).setup().get();
		final ListView skus = (ListView) purchase.findViewById(R.id.list_sku);
		// The tariffs are loaded once the adapter exists and the wait screen is hidden.
		Host.waitFor(() -> skus.getAdapter() != null && !purchase.findViewById(R.id.screen_wait).isShown());
		assertEquals(4, skus.getAdapter().getCount());
		View first = skus.getAdapter().getView(0, null, skus);
		// Each row is the name, " \n", then the price.
		assertEquals("Encrypted calls, 1 month \n99.00 RUB", ((TextView) first.findViewById(R.id.text1)).getText().toString());
		first.performClick();
		Host.finishBuying(purchase, store);
		return purchase;
	}

	private String encryptedCallsText() {
		openTab(ActivityMain.TAB_OTHER);
		Fragment tab = mMain.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAB_OTHER);
		Fragment shown = tab.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
		assertTrue(shown instanceof FragmentEncryptedCalls);
		// Called directly so the text is read again after the purchase attempt.
		shown.onResume();
		return ((TextView) shown.getView().findViewById(R.id.text1)).getText().toString();
	}

	@Test
	public void anUnpaidBuyFlowSavesNothing() throws Exception {
		// The default store leaves the purchase unpaid.
		ActivityPurchase purchase = buy(Host.store());
		shadowOf(purchase.getMainLooper()).idle();
		assertFalse(purchase.findViewById(R.id.screen_wait).isShown());
		// 0 means no subscription end date was saved.
		assertEquals(0, TalroNo_Settings.getSubscriptionTillDate(mMain));
		assertEquals("Encrypted calls are off", encryptedCallsText());
	}

	@Test
	public void aPurchaseTheStoreMarksPaidIsRefusedByTheSignatureCheck() throws Exception {
		StoreBillingService store = Host.store();
		store.setPaid(true);
		// the purchase server would take it: only the app's own check stops it
		Host.standIn("api.service.example", "paid?device_id=" + TalroNo_Settings.getDeviceId(mMain)
				+ "&password=" + TalroNo_Settings.getUserPassword(mMain) + "&till=1893456000");
		ActivityPurchase purchase = buy(store);
		shadowOf(purchase.getMainLooper()).idle();
		assertFalse(purchase.findViewById(R.id.screen_wait).isShown());
		assertFalse(Host.standIn("api.service.example", "log").contains("googleplay"));
		assertEquals(0, TalroNo_Settings.getSubscriptionTillDate(mMain));
		assertEquals("Encrypted calls are off", encryptedCallsText());
	}
}
