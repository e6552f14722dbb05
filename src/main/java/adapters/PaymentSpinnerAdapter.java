/*
 * Shows payment methods in a spinner, with one layout for the closed spinner and another for
 * drop-down rows, each showing the method's code and description. The inflater is fetched lazily
 * from the adapter's context on the first inflation and then shared by both view methods.
 * positionOf lets callers select an item by its code.
 */
package adapters;

import app.invoice.PaymentMethod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.pelvera.geniosomobile.R;

import app.util.ActivityUtils;

/**
 * Gestione visualiazzazione dati pagamento
 * 
 * @see PaymentMethod
 */
public class PaymentSpinnerAdapter extends ArrayAdapter<PaymentMethod> {

	/**
	 * Null until a row is first inflated by either getView or getDropDownView.
	 */
	private LayoutInflater inflater;

	public PaymentSpinnerAdapter(Context context, int textViewResourceId, PaymentMethod[] objects) {
		super(context, textViewResourceId, objects);
	}

	/**
	 * Scans the items in order, comparing codes without regard to case, so "rb" matches "RB"; it
	 * returns the first match, or -1 when none matches, which callers must check before selecting.
	 */
	public int positionOf(String code) {
		for (int index = 0; index < getCount(); index++) {
			if (getItem(index).getCode().equalsIgnoreCase(code)) {
				return index;
			}
		}
		return -1;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		PaymentViewHolder viewHolder;
		// Only a new row needs the inflater; a recycled one brings its holder in the tag.
		if (convertView == null) {
			if (inflater == null) {
				inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			convertView = inflater.inflate(R.layout.pagamenti_spinner_item, parent, false); 
			viewHolder = new PaymentViewHolder();
			viewHolder.dropDownId = (TextView) ActivityUtils.findChildView(convertView, R.id.idPagamento);
			viewHolder.dropDownDesc = (TextView) ActivityUtils.findChildView(convertView, R.id.descPagamento);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (PaymentViewHolder) convertView.getTag();
		}

		final PaymentMethod item = getItem(position);
		// Drop-down rows bind only the dropDown pair of the holder, since only that pair was
		// looked up for this layout.
		viewHolder.dropDownId.setText(item.getCodeOrNull());
		viewHolder.dropDownDesc.setText(item.getDescription());

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PaymentViewHolder viewHolder;
		if (convertView == null) {
			if (inflater == null) {
				inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			// The closed spinner uses its own layout; its holder fills only paymentId and
			// paymentDesc, and getView binds just that pair.
			convertView = inflater.inflate(R.layout.pagamenti_spinner, parent, false); 
			viewHolder = new PaymentViewHolder();
			viewHolder.paymentId = (TextView) ActivityUtils.findChildView(convertView, R.id.idPagamento);
			viewHolder.paymentDesc = (TextView) ActivityUtils.findChildView(convertView, R.id.descPagamento);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (PaymentViewHolder) convertView.getTag();
		}

		final PaymentMethod item = getItem(position);
		viewHolder.paymentId.setText(item.getCodeOrNull());
		viewHolder.paymentDesc.setText(item.getDescription());

		return convertView;
	}

	/**
	 * One holder type serves both layouts, and each holder has only the pair of fields for the
	 * layout that created it.
	 */
	private static class PaymentViewHolder {
		public TextView paymentId;
		public TextView paymentDesc;
		public TextView dropDownId;
		public TextView dropDownDesc;
	}
}
