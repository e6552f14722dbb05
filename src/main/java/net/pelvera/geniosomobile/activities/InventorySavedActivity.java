/*
 * Shows the outcome of a finished import: the inventory description followed by the HTML from
 * ImportSummary.toSummaryHtml. Both objects come from intent extras on first start and from saved
 * state after recreation, under the same keys, which onSaveInstanceState writes back. The delete
 * button asks for confirmation; only the positive button deletes the local inventory file,
 * broadcasts an inventory update and closes the screen.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.ImportSummary;
import app.invoice.InventoryDocument;
import app.invoice.InventoryFileRef;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import app.util.ActivityUtils;

public class InventorySavedActivity extends BaseInventoryActivity {
	private TextView successMessageView;
	private View deleteButton;
	private InventoryDocument inventory;
	private ImportSummary result;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceivers();
		// A true result ends onCreate before the content view and fields are set.
		if (ActivityUtils.checkConnectionOrShowError(this))
			return;
		setContentView(R.layout.activity_inventory_saved);
		if (savedInstanceState == null) {
			Bundle intentExtras = getIntent().getExtras();
			inventory = intentExtras.getParcelable("inventory");
			result = intentExtras.getParcelable("result-summary");			
		} else {
			// Restored with Bundle.get and a cast, using the keys onSaveInstanceState writes.
			inventory = (InventoryDocument)savedInstanceState.get("inventory");
			result = (ImportSummary)savedInstanceState.get("result-summary");
		}
		StringBuilder message = new StringBuilder();
		message.append(String.format(
				"L'inventario del magazzino<br>"
				+ "<b>%s</b><br>è stato eseguito correttamente.<br><br>",
				inventory.getDescription()));
		message.append(result.toSummaryHtml());
		successMessageView =
				(TextView)findViewById(R.id.textSuccessMessage);
		successMessageView.setText(Html.fromHtml(message.toString()));
		deleteButton = findViewById(R.id.buttonDeleteInventory);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				confirmDelete();
			}
		});
		applyActionBarIcon();
	}

	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelable("inventory", inventory);
		savedInstanceState.putParcelable("result-summary", result);
	}

	/**
	 * Uses the error dialog helper with a listener as a confirmation prompt showing the
	 * description in bold.
	 */
	private void confirmDelete() {
		PelveraMobile.showErrorDialogWithListener(
				this, "Elimina inventario", "Confermi l'eliminazione "
						+ "dell'inventario del magazzino: "
						+  "<b>" + inventory.getDescription() + "</b>",
				new DialogInterface.OnClickListener() {
					@Override public void onClick(
							DialogInterface dialog, int which) {
						// Any button other than the positive one leaves the file in place.
						if (which != DialogInterface.BUTTON_POSITIVE)
							return;
						// Context.deleteFile removes the file from the app's private storage,
						// using the name InventoryFileRef derives from the document.
						deleteFile(InventoryFileRef.fileNameOfInventory(
								inventory));
						broadcastInventoryUpdate();
						finish();
					}
				});
	}
}
