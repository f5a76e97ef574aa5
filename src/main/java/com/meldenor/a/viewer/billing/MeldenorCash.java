/*
 * Shows the user's Q-cash balance and recent transactions, and sells Q-cash packs. Buy hands the
 * chosen product id to BillingService. Its observer logs the store's answer on screen and sends
 * each verified purchase to the server with "buyMeldenorCash". When that call succeeds, the
 * returned balance is stored on the shared user and both the balance and the history are redrawn.
 */
package com.meldenor.a.viewer.billing;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

import org.codehaus.jackson.JsonNode;

/**
 * The Q-cash screen: the user's balance and recent transactions, and Q-cash to buy from the app
 * store. A paid purchase is sent to the server, which credits it.
 */
public class MeldenorCash extends MeldenorViewerActivity {
	/**
	 * These are in the same order as the spinner's three labels, so position 0 buys q_cash_100; a
	 * new pack needs an entry in both lists.
	 */
	private static final String[] PRODUCTS = {"q_cash_100", "q_cash_200", "q_cash_300"};
	private BillingService billingService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meldenor_cash);
		final Spinner itemChoices = (Spinner) findViewById(R.id.item_choices);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				new String[] {getString(R.string.q_cash_100), getString(R.string.q_cash_200), getString(R.string.q_cash_300)});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		itemChoices.setAdapter(adapter);
		billingService = new BillingService();
		// The observer must be set before checkBillingSupported runs below, because that method
		// calls it.
		billingService.setObserver(new CashPurchaseObserver());
		Button buy = (Button) findViewById(R.id.buy_button);
		buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				billingService.requestPurchase(PRODUCTS[itemChoices.getSelectedItemPosition()]);
			}
		});
		// Buy stays disabled when billing is unsupported; in that case the observer also shows a
		// dialog.
		buy.setEnabled(billingService.checkBillingSupported());
		showBalance();
		loadHistory();
	}

	private void showBalance() {
		// Any balance of zero or less shows the no-Q-cash text and an empty number; for example, 0
		// shows nothing, while 150 shows the balance text and "150".
		int balance = user.getCashBalance();
		((TextView) findViewById(R.id.currentBalanceText)).setText(getString(balance > 0 ? R.string.currentQCashBalance : R.string.youHaveNoQCash));
		((TextView) findViewById(R.id.currentBalance)).setText(balance > 0 ? Integer.toString(balance) : "");
	}

	private void log(String line) {
		((TextView) findViewById(R.id.log)).append(line + "\n");
	}

	private void loadHistory() {
		ViewerAPITask task = new ViewerAPITask(api, this, new ViewerCBTask() {
			public void loaded(ViewerAPIResult r) {
				if (r.isSuccess()) {
					TableLayout table = (TableLayout) findViewById(R.id.qCashRecentTransactionsTable);
					// Clearing first makes a reload after a purchase replace the rows instead of
					// adding to them.
					table.removeAllViews();
					LayoutInflater inflater = getLayoutInflater();
					// Each transaction fills one inflated row from its date, amount and pack_name
					// text fields.
					for (JsonNode t : r.getJson().get("transactions")) {
						TableRow row = (TableRow) inflater.inflate(R.layout.meldenor_cash_recent_transactions_row, null);
						((TextView) row.findViewById(R.id.qCashRecentTransactionDate)).setText(t.get("date").getTextValue());
						((TextView) row.findViewById(R.id.qCashRecentTransactionAmount)).setText(t.get("amount").getTextValue());
						((TextView) row.findViewById(R.id.qCashRecentTransactionPackName)).setText(t.get("pack_name").getTextValue());
						table.addView(row);
					}
				}
			}
			public void closed(ViewerAPIResult r) {
			}
			public void disconnected() {
			}
		});
		task.execute("getCashHistory", "10");
	}

	private class CashPurchaseObserver extends PurchaseObserver {
		CashPurchaseObserver() {
			// A Handler created here is bound to the looper of the creating thread, which is the
			// main thread when onCreate runs.
			super(MeldenorCash.this, new Handler());
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (!supported) {
				new AlertDialog.Builder(MeldenorCash.this).setTitle(R.string.billing_not_supported_title)
						.setMessage(R.string.billing_not_supported_message).setPositiveButton(R.string.ok, null).show();
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			// Logs the product id followed by the response code's enum name, for example
			// "q_cash_100: RESULT_OK".
			log(request.mProductId + ": " + responseCode);
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		}

		/**
		 * Called once per verified purchase; the server call carries the signed data, signature
		 * and nonce so the server can check them.
		 */
		@Override
		public void onPurchaseStateChange(final Security.MeldenorVerifiedPurchase purchase) {
			ViewerAPITask task = new ViewerAPITask(api, MeldenorCash.this, new ViewerCBTask() {
				public void loaded(ViewerAPIResult r) {
				}
				public void closed(ViewerAPIResult r) {
					// The result is handled in closed, not in loaded. Only a success updates the
					// shared user's balance from the reply's "balance" field and refreshes the
					// screen.
					if (r.isSuccess()) {
						user.setCashBalance(r.getJson().get("balance").getIntValue());
						showBalance();
						loadHistory();
						log(purchase.productId + ": credited");
					} else {
						log(purchase.productId + ": " + r.getErrorMessage());
					}
				}
				public void disconnected() {
					log(purchase.productId + ": " + getString(R.string.networkDisconnected));
				}
			});
			task.execute("buyMeldenorCash", purchase.signedData, purchase.signature, Long.toString(purchase.nonce));
		}
	}
}
