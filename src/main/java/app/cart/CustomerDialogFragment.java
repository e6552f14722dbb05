/*
 * Shows an editable form for a document party's data inside an alert dialog and tells a listener
 * which button was pressed. newInstance stores the party in the arguments. onCreateDialog inflates
 * the form, fills each field from the party, or leaves it empty when the party is null, and wires
 * the buttons. The public getters read the current contents of that same form view, so they work
 * only after onCreateDialog has run and while the form exists, as it does inside the button
 * callbacks.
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
import android.widget.CheckBox;
import android.widget.EditText;

import net.pelvera.geniosomobile.R;

import app.invoice.Party;
import app.util.InputFilters;

/**
 * Form for the data of a document party; a null party opens an empty form. The listener reads
 * the getters on confirm, before the dialog closes.
 */
public class CustomerDialogFragment extends DialogFragment {

	/**
	 * Both methods receive this fragment so the caller can read the getters from it; the positive
	 * one is where the entered data gets copied.
	 */
	public interface CustomerListener {
		void onNegativeClick(DialogFragment dialog);
		void onPositiveClick(DialogFragment dialog);
	}

	/**
	 * Held only in this field, not in the arguments, so an instance the framework recreates has no
	 * listener until setListener is called again; while it is null, both buttons just close the
	 * dialog.
	 */
	private CustomerListener listener;
	/**
	 * Every setField, getField and checkbox lookup goes through this view, and it stays null until
	 * onCreateDialog runs.
	 */
	private View form;

	public static CustomerDialogFragment newInstance(Party party) {
		CustomerDialogFragment f = new CustomerDialogFragment();

		Bundle args = new Bundle();
		// A null party is stored too and read back as null, which selects the empty form and the
		// "Nuova anagrafica" title.
		args.putParcelable("party", party);

		f.setArguments(args);
		return f;
	}

	public void setListener(CustomerListener listener) {
		this.listener = listener;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		form = getActivity().getLayoutInflater().inflate(R.layout.dialog_customer, null);
		Party party = getArguments().getParcelable("party");

		// Each field gets its filters before its text. With a null party every field is set to
		// null text and both checkboxes end up unchecked.
		setField(R.id.editDescrizione, InputFilters.maxLength100Filters(), party == null ? null : party.getDescription());
		setField(R.id.editPartitaIva, InputFilters.upperCaseAlphanumericFilters(), party == null ? null : party.getVatNumber());
		setField(R.id.editCodiceFiscale, InputFilters.upperCaseMaxLength16Filters(), party == null ? null : party.getTaxCode());
		setField(R.id.editNome, InputFilters.maxLength25Filters(), party == null ? null : party.getFirstName());
		setField(R.id.editCognome, InputFilters.maxLength25AltFilters(), party == null ? null : party.getSurname());
		setField(R.id.editIndirizzo, InputFilters.maxLength80Filters(), party == null ? null : party.getAddress());
		setField(R.id.editLocalita, InputFilters.maxLength60Filters(), party == null ? null : party.getLocality());
		setField(R.id.editCitta, InputFilters.maxLength60Filters(), party == null ? null : party.getCity());
		setField(R.id.editCap, InputFilters.digits5Filters(), party == null ? null : party.getPostalCode());
		setField(R.id.editProvincia, InputFilters.upperCaseLettersFilters(), party == null ? null : party.getProvince());
		setField(R.id.editEmail, InputFilters.maxLength100AltFilters(), party == null ? null : party.getEmail());
		setField(R.id.editTelefono, InputFilters.phoneFilters(), party == null ? null : party.getFormattedPhone());
		setField(R.id.editFax, InputFilters.phoneFilters(), party == null ? null : party.getFormattedFax());
		setField(R.id.editCellulare, InputFilters.phoneFilters(), party == null ? null : party.getFormattedMobile());
		setField(R.id.editUfficioFe, InputFilters.upperCaseAlphanumeric6Filters(), party == null ? null : party.getEInvoiceOfficeId());
		((CheckBox) form.findViewById(R.id.checkSplitPayment)).setChecked(party != null && party.isCustomerSplitPayment());
		((CheckBox) form.findViewById(R.id.checkFatturaDifferita)).setChecked(party != null && party.isCustomerDeferredPayment());

		return new AlertDialog.Builder(getActivity())
				.setTitle(party == null ? "Nuova anagrafica" : "Modifica anagrafica")
				.setView(form)
				.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (listener != null) {
							listener.onPositiveClick(CustomerDialogFragment.this);
						}
					}
				})
				.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (listener != null) {
							listener.onNegativeClick(CustomerDialogFragment.this);
						}
					}
				})
				.create();
	}

	/**
	 * The filters are set before setText so that they also apply to the loaded value; swapping
	 * these two lines would let a stored value that breaks the filter rules reach the field
	 * unchanged.
	 */
	private void setField(int id, InputFilter[] filters, String value) {
		EditText edit = (EditText) form.findViewById(id);
		edit.setFilters(filters);
		edit.setText(value);
	}

	private String getField(int id) {
		// Returns the text as shown and never null, so a field filled from a null party value and
		// left untouched comes back as an empty string.
		return ((EditText) form.findViewById(id)).getText().toString();
	}

	public String getDescription() { return getField(R.id.editDescrizione); }
	public String getVatNumber() { return getField(R.id.editPartitaIva); }
	public String getFiscalCode() { return getField(R.id.editCodiceFiscale); }
	public String getFirstName() { return getField(R.id.editNome); }
	public String getLastName() { return getField(R.id.editCognome); }
	public String getAddress() { return getField(R.id.editIndirizzo); }
	public String getLocality() { return getField(R.id.editLocalita); }
	public String getCity() { return getField(R.id.editCitta); }
	public String getCap() { return getField(R.id.editCap); }
	public String getProvince() { return getField(R.id.editProvincia); }
	public String getEmail() { return getField(R.id.editEmail); }
	public String getPhone() { return getField(R.id.editTelefono); }
	public String getFax() { return getField(R.id.editFax); }
	public String getMobile() { return getField(R.id.editCellulare); }
	public String getOfficeFe() { return getField(R.id.editUfficioFe); }

	public boolean isSplitPayment() {
		return ((CheckBox) form.findViewById(R.id.checkSplitPayment)).isChecked();
	}

	public boolean isDeferredInvoice() {
		return ((CheckBox) form.findViewById(R.id.checkFatturaDifferita)).isChecked();
	}
}
