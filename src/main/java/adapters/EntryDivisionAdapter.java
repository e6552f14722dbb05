/*
 * Renders one row per group of a division report: a coloured marker, the group name, its
 * percentage and its collected, pending and total amounts. The constructor passes the report's
 * group list to the base adapter and keeps the report so getView can format percentages and
 * amounts with it. Rows are recycled through a holder kept in each row's tag. The two hide flags,
 * fixed at construction, decide whether the collected and pending columns are shown.
 */
package adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;
import net.pelvera.geniosomobile.views.TextAwesome;

import app.invoice.DivisionSummary;
import app.invoice.Report;
import app.util.ActivityUtils;

/**
 * Fornisce le viste per la rappresentazione delle divisioni delle entrate
 * 
 */
public class EntryDivisionAdapter extends ArrayAdapter<DivisionSummary> { 

	/**
	 * Group summaries looked up by list position in getView.
	 */
	private final List<DivisionSummary> items;
	/**
	 * The report whose groups are listed; getView uses it only for formatting.
	 */
	private final Report division;
	private final LayoutInflater inflater;
	/**
	 * Final, so every row gets the same value and applying it once when a row is inflated is
	 * enough; recycled rows already carry it.
	 */
	private final boolean hideCollected;
	private final boolean hidePending;
	
	public EntryDivisionAdapter(Context context, Report division, boolean hideCollected, boolean hidePending) {
		super(context, R.layout.entrate_divisioni_row, division.getGroupList());
		this.hideCollected = hideCollected;
		this.hidePending = hidePending;
		this.division = division;
		items = division.getGroupList();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DivisionViewHolder viewHolder;

		// A new row has its six child views looked up once and stored in a holder in the tag; a
		// recycled row takes the holder back from its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.entrate_divisioni_row, parent, false); 
			viewHolder = new DivisionViewHolder();
			viewHolder.marker = (TextAwesome) ActivityUtils.findChildView(convertView, R.id.markerDivisione);			
			viewHolder.description = (TextView) ActivityUtils.findChildView(convertView, R.id.descDivisione);
			viewHolder.percent = (TextView) ActivityUtils.findChildView(convertView, R.id.perc);
			viewHolder.collected = (TextView) ActivityUtils.findChildView(convertView, R.id.incassato);
			viewHolder.pending = (TextView) ActivityUtils.findChildView(convertView, R.id.sospeso);
			viewHolder.total = (TextView) ActivityUtils.findChildView(convertView, R.id.totale);
			// GONE removes the column from the layout rather than leaving a blank gap, so the
			// remaining columns take its space.
			viewHolder.collected.setVisibility(hideCollected ? View.GONE : View.VISIBLE);
			viewHolder.pending.setVisibility(hidePending ? View.GONE : View.VISIBLE);
			new ColorStateList(
					new int[][] {
							new int[] { android.R.attr.state_pressed, 
							},
									
							new int[] { android.R.attr.state_enabled, 
							} 
					},
					new int[] { 
						convertView.getResources().getColor(R.color.list_item_pressed_forecolor), 
						convertView.getResources().getColor(R.color.importo_negativo), 
					} 
			);
			new ColorStateList(
					new int[][] {
							new int[] { android.R.attr.state_pressed, 
							},
									
							new int[] { android.R.attr.state_enabled, 
							} 
					},
					new int[] { 
						convertView.getResources().getColor(R.color.list_item_pressed_forecolor), 
						convertView.getResources().getColor(R.color.list_text_color), 
					} 
			);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (DivisionViewHolder) convertView.getTag();
		}

		final DivisionSummary item = items.get(position);
		
		// The colour is picked by position, so PALETTE needs at least as many entries as
		// the group list, or this throws ArrayIndexOutOfBoundsException. The same position always
		// gets the same colour.
		final int groupColor = PelveraMobile.PALETTE[position];
		viewHolder.marker.setTextColor(groupColor);
		viewHolder.description.setText(item.getName());
		// Percentage and the three amounts go through the report's formatters, so every row
		// matches the report's own formatting.
		viewHolder.percent.setText(division.formatPercent(item.getPercent()));
		viewHolder.collected.setText(division.formatAmount(item.getCollected()));
		viewHolder.pending.setText(division.formatAmount(item.getPending()));
		// All values are rebound on every call, so a recycled row never shows the previous group's
		// figures.
		viewHolder.total.setText(division.formatAmount(item.getTotal()));
		
		return convertView;
	}

	
	/**
	 * Holds one row's child views, including the TextAwesome marker, so binding needs no view
	 * lookups.
	 */
	private static class DivisionViewHolder {

		public TextAwesome marker;		
		public TextView description;
		public TextView percent;
		public TextView collected;
		public TextView pending;
		public TextView total;		
	}
}
