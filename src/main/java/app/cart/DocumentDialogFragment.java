/*
 * Shows a read-only summary of an invoice document, passed in with its cart, and reports Save or
 * Cancel to a listener. newInstance puts both objects into the arguments. onCreateDialog formats
 * the amounts through the cart, builds a small HTML message and lets Html.fromHtml render the bold
 * values and line breaks.
 */
package app.cart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import app.invoice.Cart;
import app.invoice.DueDocument;
import app.invoice.InvoiceDocument;
import app.util.DateUtils;

/**
 * Preview of a computed document: totals and due dates. Confirming saves it.
 */
public class DocumentDialogFragment extends DialogFragment {

	public interface DocumentListener {
		void onNegativeClick(DialogFragment dialog);
		void onPositiveClick(DialogFragment dialog);
	}

	/**
	 * Not kept in the arguments, so a recreated instance reports no clicks until setListener is
	 * called again.
	 */
	private DocumentListener listener;

	public static DocumentDialogFragment newInstance(Cart cart, InvoiceDocument document) {
		DocumentDialogFragment f = new DocumentDialogFragment();

		Bundle args = new Bundle();
		args.putParcelable("cart", cart);
		args.putParcelable("document", document);

		f.setArguments(args);
		return f;
	}

	public void setListener(DocumentListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Cart cart = getArguments().getParcelable("cart");
		InvoiceDocument document = getArguments().getParcelable("document");

		StringBuilder msg = new StringBuilder();
		// Every amount goes through the cart's formatPrice, so totals and due amounts share one
		// format; the four totals always appear, each on its own line.
		msg.append("Imponibile: <b>").append(cart.formatPrice(document.getDocTotImpSco())).append("</b><br/>");
		msg.append("IVA: <b>").append(cart.formatPrice(document.getDocTotIvaSco())).append("</b><br/>");
		msg.append("Totale documento: <b>").append(cart.formatPrice(document.getDocTotale())).append("</b><br/>");
		msg.append("Totale da pagare: <b>").append(cart.formatPrice(document.getDocTotalePag())).append("</b>");
		// The due-date block is skipped when the list is null or empty. With two due entries it
		// adds a "Scadenze:" header after a blank line, then two lines, each with a date and a
		// bold amount.
		if (document.getScadenze() != null && !document.getScadenze().isEmpty()) {
			msg.append("<br/><br/>Scadenze:");
			for (DueDocument due : document.getScadenze()) {
				msg.append("<br/>").append(DateUtils.formatDayMonthYear(due.getDueDate()))
						.append(" <b>").append(cart.formatPrice(due.getDueTotal())).append("</b>");
			}
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(document.getDescrizioneCausale())
				.setMessage(Html.fromHtml(msg.toString()))
				.setPositiveButton("Salva", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (listener != null) {
							listener.onPositiveClick(DocumentDialogFragment.this);
						}
					}
				})
				.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (listener != null) {
							listener.onNegativeClick(DocumentDialogFragment.this);
						}
					}
				})
				.create();
	}
}
