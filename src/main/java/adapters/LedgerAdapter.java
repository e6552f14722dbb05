/*
 * Renders the postings of a ledger entry as rows, each with a type indicator, a description, an
 * optional code line and three amounts. The ledger formats the amounts. The third amount switches
 * to the negative-amount colour below zero, and taxable postings are drawn in italics across all
 * five text fields. Each row's child views and its two colour-state lists are built once on
 * inflation and kept in a holder in the row's tag.
 */
package adapters;

import app.invoice.PricedItem;
import app.invoice.LedgerEntry;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import net.pelvera.geniosomobile.R;
import net.pelvera.geniosomobile.views.MovimentoPartitaInfoView;

import app.util.ActivityUtils;

/**
 * Fornisce le viste per la rappresentazione dei movimenti di un ledger
 * 
 * @see LedgerEntry
 */
public class LedgerAdapter extends ArrayAdapter<PricedItem> { 

	/**
	 * Postings read by position in getView.
	 */
	private final List<PricedItem> items;
	/**
	 * Used only for its formatAmount, so every column shows amounts in the ledger's format.
	 */
	private final LedgerEntry ledger;
	private final LayoutInflater inflater;
	
	public LedgerAdapter(Context context, LedgerEntry ledger) {
		super(context, R.layout.partita_movimento_row, ledger.getPostings());
		this.ledger = ledger;
		items = ledger.getPostings();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LedgerViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.partita_movimento_row, parent, false); 
			viewHolder = new LedgerViewHolder();
			viewHolder.typeView = (MovimentoPartitaInfoView) ActivityUtils.findChildView(convertView, R.id.tipoPartita);
			viewHolder.productDesc = (TextView) ActivityUtils.findChildView(convertView, R.id.descProdotto);
			viewHolder.dueDesc = (TextView) ActivityUtils.findChildView(convertView, R.id.descScadenza);
			viewHolder.debitView = (TextView) ActivityUtils.findChildView(convertView, R.id.dare);
			viewHolder.creditView = (TextView) ActivityUtils.findChildView(convertView, R.id.avere);
			viewHolder.balanceView = (TextView) ActivityUtils.findChildView(convertView, R.id.saldo);
			// Pressed is listed before enabled because a ColorStateList takes the first matching
			// state set and every pressed row is also enabled; without that order the pressed
			// colour would never show.
			viewHolder.negativeColor = new ColorStateList(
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
			viewHolder.positiveColor = new ColorStateList(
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
			viewHolder = (LedgerViewHolder) convertView.getTag();
		}

		final PricedItem item = items.get(position);
		// The custom type view receives the whole posting and draws its own indicator from it.
		viewHolder.typeView.setMovimento(item);
		viewHolder.productDesc.setText(item.getDescription());
		// An empty code hides the line with GONE so it takes no space; the text is set in both
		// branches so a recycled row never keeps the previous posting's code.
		if (TextUtils.isEmpty(item.getCode())) {
			viewHolder.dueDesc.setText(item.getCode());
			viewHolder.dueDesc.setVisibility(View.GONE);
		} else {
			viewHolder.dueDesc.setText(item.getCode());
			viewHolder.dueDesc.setVisibility(View.VISIBLE);
		}
		// The three amount columns are filled from quantity, unit price and total, each through
		// the ledger's formatAmount.
		viewHolder.debitView.setText(ledger.formatAmount(item.getQuantity()));
		viewHolder.creditView.setText(ledger.formatAmount(item.getUnitPrice()));
		viewHolder.balanceView.setText(ledger.formatAmount(item.getTotal()));
		// compareTo ignores scale, so a total of 0.00 counts as zero and takes positiveColor; only
		// strictly negative totals, such as -5.00, take negativeColor.
		viewHolder.balanceView.setTextColor(item.getTotal().compareTo(BigDecimal.ZERO) < 0 ? 
				viewHolder.negativeColor : viewHolder.positiveColor);
		// Both branches set the style on all five text views, so a recycled row switches correctly
		// whichever kind of posting it showed before.
		if (item.isTaxable()) {
			viewHolder.productDesc.setTypeface(null, Typeface.ITALIC);
			viewHolder.dueDesc.setTypeface(null, Typeface.ITALIC);
			viewHolder.debitView.setTypeface(null, Typeface.ITALIC);
			viewHolder.creditView.setTypeface(null, Typeface.ITALIC);
			viewHolder.balanceView.setTypeface(null, Typeface.ITALIC);
		} else {
			viewHolder.productDesc.setTypeface(null, Typeface.NORMAL);
			viewHolder.dueDesc.setTypeface(null, Typeface.NORMAL);
			viewHolder.debitView.setTypeface(null, Typeface.NORMAL);
			viewHolder.creditView.setTypeface(null, Typeface.NORMAL);
			viewHolder.balanceView.setTypeface(null, Typeface.NORMAL);
		}
		
		return convertView;
	}

	/**
	 * Keeps a row's views and colour lists so binding needs neither view lookups nor resource
	 * reads.
	 */
	private static class LedgerViewHolder {
		
		public MovimentoPartitaInfoView typeView;
		public TextView productDesc;
		public TextView dueDesc;
		public TextView debitView;
		public TextView creditView;
		public TextView balanceView;
		public ColorStateList negativeColor;
		public ColorStateList positiveColor;

	}
	
	
}
