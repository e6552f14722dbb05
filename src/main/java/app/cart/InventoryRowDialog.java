/*
 * Asks for the counted quantity of one inventory row and hands the result to a listener. The row,
 * its product and the mode travel in the arguments and are read back in onCreate. onCreateDialog
 * builds only the dialog shell. onStart fills the views, limits the decimals to those of the
 * product and installs the confirm handler. The listener reads getQuantityText while the dialog is
 * still open.
 */
package app.cart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.pelvera.geniosomobile.R;

import app.invoice.OrderLine;
import app.invoice.Product;
import app.util.InputFilters;

/**
 * Sets the counted quantity of an inventory row. Mode 1 adds a new row, 0 edits an existing one.
 */
public class InventoryRowDialog extends DialogFragment {

	private Listener listener;
	/**
	 * Remembers which EditText was last set up, so onStart can tell a fresh dialog view from a
	 * repeated start of the same one.
	 */
	private EditText quantityEdit;
	private OrderLine row;
	private Product product;

	public interface Listener {
		void onCancel(DialogFragment dialog);
		void onConfirm(DialogFragment dialog);
	}

	public static InventoryRowDialog newInstance(OrderLine row, Product product, int mode) {
		InventoryRowDialog f = new InventoryRowDialog();

		Bundle args = new Bundle();
		args.putParcelable("row", row);
		args.putParcelable("product", product);
		args.putInt("mode", mode);

		f.setArguments(args);
		return f;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Valid only after onStart has run; returns the raw text, which may be empty.
	 */
	public String getQuantityText() {
		return quantityEdit.getText().toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		row = (OrderLine) getArguments().getParcelable("row");
		product = (Product) getArguments().getParcelable("product");
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_inventory_row, null))
			.setPositiveButton(getArguments().getInt("mode") == 1 ? "Aggiungi" : "Aggiorna", null)
			.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onCancel(InventoryRowDialog.this);
					}
				}
			})
		.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		final AlertDialog dialog = (AlertDialog) getDialog();

		((TextView) dialog.findViewById(R.id.descProdottoDettaglio)).setText(row.getDisplayName());
		((TextView) dialog.findViewById(R.id.idProdotto)).setText(row.getKey());

		// Quantità
		((TextView) dialog.findViewById(R.id.labelQta))
		.setText(String.format("Quantità (%s)", row.getUnit()));
		EditText edit = (EditText) dialog.findViewById(R.id.editQta);
		// True on the first start of a dialog view. On later starts of the same dialog the text is
		// left alone, so a quantity being typed is not reset to the row's value.
		boolean firstStart = edit != quantityEdit;
		quantityEdit = edit;
		quantityEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(product.getQuantityDecimals())});
		if (firstStart) {
			quantityEdit.setText(row.getQuantity().toPlainString());
		}

		// The buttons of an AlertDialog exist only once it is shown.
		dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onConfirm(InventoryRowDialog.this);
				}
				// Dismissed by hand because the handler set in onStart replaces the one that would
				// close the dialog; the listener runs first so the field can still be read.
				dialog.dismiss();
			}
		});
	}
}
