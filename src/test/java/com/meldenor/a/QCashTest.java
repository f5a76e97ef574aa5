/*
 * Robolectric tests of the Q-cash purchase screen, reached from the viewer home through options
 * after logging in. qCash waits until the recent-transactions table has rows, because the history
 * loads asynchronously. The tests set the AppStore's billing and payment behaviour, then check the
 * shown balance, the purchase log, the server's user cash and its purchases record.
 */
package com.meldenor.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.meldenor.a.qp1051.R;
import com.meldenor.a.viewer.ViewerHomeActivity;
import com.meldenor.a.viewer.ViewerOptionsActivity;
import com.meldenor.a.viewer.billing.MeldenorCash;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import appstore.AppStore;

public class QCashTest extends AppTest {

	private MeldenorCash qCash() throws Exception {
		ViewerHomeActivity home = viewerHome("alice", "alice-pw");
		home.onOptionsButton(null);
		ViewerOptionsActivity options = next(home);
		options.onQCashButton(null);
		MeldenorCash cash = next(options);
		waitFor(() -> history(cash) > 0);
		return cash;
	}

	/**
	 * Counts the rows of the recent-transactions table, one per transaction.
	 */
	private static int history(MeldenorCash cash) {
		return ((TableLayout) cash.findViewById(R.id.qCashRecentTransactionsTable)).getChildCount();
	}

	@Test
	public void anUnpaidPurchaseCreditsNothing() throws Exception {
		MeldenorCash cash = qCash();
		assertEquals(cash.getString(R.string.currentQCashBalance), text(cash, R.id.currentBalanceText));
		assertEquals("80", text(cash, R.id.currentBalance));
		assertEquals("+100", text(cash, R.id.qCashRecentTransactionAmount));
		assertEquals("100 Q-cash", text(cash, R.id.qCashRecentTransactionPackName));
		click(cash, R.id.buy_button);
		// Without payment the store reports that the user cancelled; the balance stays 80, yet the
		// server holds one purchase record.
		assertEquals("q_cash_100: RESULT_USER_CANCELED\n", text(cash, R.id.log));
		assertEquals("80", text(cash, R.id.currentBalance));
		assertEquals(80, server.userBy("username", "alice").get("cash").getIntValue());
		assertEquals(1, server.db.get("purchases").size());
	}

	@Test
	public void aPaidPurchaseIsCreditedByTheServer() throws Exception {
		AppStore.setPaid(true);
		MeldenorCash cash = qCash();
		((Spinner) cash.findViewById(R.id.item_choices)).setSelection(1);
		click(cash, R.id.buy_button);
		waitFor(() -> "280".equals(text(cash, R.id.currentBalance)));
		assertEquals(280, server.userBy("username", "alice").get("cash").getIntValue());
		waitFor(() -> history(cash) == 2);
		assertEquals("+200", ((TextView) ((TableLayout) cash.findViewById(R.id.qCashRecentTransactionsTable)).getChildAt(0)
				.findViewById(R.id.qCashRecentTransactionAmount)).getText().toString());
	}

	@Test
	public void withoutBillingTheNotSupportedDialogShows() throws Exception {
		// Billing is switched off before the screen opens, so its start-up check shows the dialog
		// and disables the buy button.
		AppStore.setBillingSupported(false);
		MeldenorCash cash = qCash();
		assertEquals(cash.getString(R.string.billing_not_supported_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(cash.findViewById(R.id.buy_button).isEnabled());
	}
}
