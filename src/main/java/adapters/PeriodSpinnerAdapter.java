/*
 * Shows date ranges in a spinner, where each row, closed or in the drop-down, gives a range's
 * label and its display label, using a separate layout for each. The inflater is created from the
 * adapter's context the first time a row is inflated. positionOf finds a range by its label.
 */
package adapters;

import app.invoice.DateRange;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.pelvera.geniosomobile.R;

import app.util.ActivityUtils;

/**
 * Gestione visualiazzazione periodi per le entrate con maggior dettaglio
 * 
 */
public class PeriodSpinnerAdapter extends ArrayAdapter<DateRange> {

	/**
	 * Null until the first inflation by either view method, then reused.
	 */
	private LayoutInflater inflater;

	public PeriodSpinnerAdapter(Context context, int textViewResourceId, DateRange[] objects) {
		super(context, textViewResourceId, objects);
	}

	/**
	 * Matches on label ignoring case and returns the first index found or -1; with labels "Month"
	 * and "Year", positionOf("year") returns 1.
	 */
	public int positionOf(String code) {
		for (int index = 0; index < getCount(); index++) {
			if (getItem(index).getLabel().equalsIgnoreCase(code)) {
				return index;
			}
		}
		return -1;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		PeriodViewHolder viewHolder;
		// New drop-down rows look up name and description once and keep them in the tag.
		if (convertView == null) {
			if (inflater == null) {
				inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			convertView = inflater.inflate(R.layout.entrate_query_periodo_spinner_item, parent, false); 
			viewHolder = new PeriodViewHolder();
			viewHolder.dropDownName = (TextView) ActivityUtils.findChildView(convertView, R.id.name);
			viewHolder.dropDownDescription = (TextView) ActivityUtils.findChildView(convertView, R.id.description);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (PeriodViewHolder) convertView.getTag();
		}

		final DateRange item = getItem(position);
		// The drop-down binds the dropDown fields, the only ones set in holders made for this
		// layout.
		viewHolder.dropDownName.setText(item.getLabel());
		viewHolder.dropDownDescription.setText(item.getDisplayLabel());

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PeriodViewHolder viewHolder;
		if (convertView == null) {
			if (inflater == null) {
				inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			// The closed spinner inflates its own layout and fills only the name and description
			// fields of its holder.
			convertView = inflater.inflate(R.layout.entrate_query_periodo_spinner, parent, false); 
			viewHolder = new PeriodViewHolder();
			viewHolder.name = (TextView) ActivityUtils.findChildView(convertView, R.id.name);
			viewHolder.description = (TextView) ActivityUtils.findChildView(convertView, R.id.description);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (PeriodViewHolder) convertView.getTag();
		}

		final DateRange item = getItem(position);
		viewHolder.name.setText(item.getLabel());
		viewHolder.description.setText(item.getDisplayLabel());

		return convertView;
	}

	/**
	 * Shared by both layouts; each holder sets only the pair of fields belonging to the layout
	 * that created it.
	 */
	private static class PeriodViewHolder {
		public TextView name;
		public TextView description;
		public TextView dropDownName;
		public TextView dropDownDescription;
	}
}
