/*
 * Lists the rows of an inventory document with text filtering, highlighted matches and an optional
 * selection checkbox on each row. The adapter keeps the shown rows in items and the full set in
 * originalItems, which the first filtering pass copies from items or updateItems replaces.
 * Filtering copies originalItems under a lock on the filter, and publishResults refills items in
 * place. The last constraint is kept in filterText so updateItems can reapply it and getView can
 * highlight matches. getItem, getPosition and getCount read items rather than the base adapter's
 * list.
 */
package adapters;

import app.invoice.InventoryDocument;
import app.invoice.OrderLine;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.pelvera.geniosomobile.R;

import app.text.DelimitedTextUtils;
import app.util.ActivityUtils;
import app.util.StringUtils;

/**
 * Fornisce le viste per la rappresentazione delle righe del documento che si sta
 * compilando
 * 
 */
public class WarehouseAdapter extends ArrayAdapter<OrderLine> { 

	/**
	 * Rows currently shown; publishResults clears and refills this same list, so while a search is
	 * active it holds only the matches.
	 */
	private List<OrderLine> items;
	private final LayoutInflater inflater;
	/**
	 * Full set of rows searched by the filter, null until the first filtering pass or updateItems
	 * call.
	 */
	private List<OrderLine> originalItems; 
	/**
	 * Last constraint given to the filter; set while filtering and read by getView to decide
	 * whether to highlight.
	 */
	private CharSequence filterText;
	/**
	 * Whether rows show their checkbox; changed only through setSelectionMode.
	 */
	private boolean showCheckboxes;
	
	public WarehouseAdapter(Context context, InventoryDocument document) {
		// No list is handed to the base adapter, so counts and lookups must go through the
		// overrides below, which read items.
		super(context, R.layout.inventory_magazzino_item_row);
		// Copied so that filtering can clear and refill this list without changing the document's
		// own rows.
		items = new ArrayList<OrderLine>(document.getRows());
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public OrderLine getItem(int index) {
		return items.get(index);
	}
	
	@Override
	public int getPosition(OrderLine item) {
		return items.indexOf(item);
	}
	
	/**
	 * Replaces the full set with the document's current rows, then reruns the last filter so the
	 * shown list reflects both the new rows and the active search.
	 */
	public void updateItems(InventoryDocument document) {
		// Locks the filter object, the same monitor that "this" names inside performFiltering, so
		// the replacement cannot interleave with a copy of originalItems.
		synchronized (filter) {
			if (originalItems != null) {
				originalItems.clear();
				originalItems.addAll(document.getRows());
			} else {
				originalItems = new ArrayList<OrderLine>(document.getRows());
			}
		}
		// Filtering runs asynchronously, so items changes later, when publishResults runs.
		getFilter().filter(filterText);
	}
	
	@Override
	public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int index) {
        // Ids are positions in the current list, so they change whenever filtering changes the
        // list.
        return index;
    }

    @Override
    public Filter getFilter() {
    	return filter;
    }

    private Filter filter = new Filter() {

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Refills the existing list rather than replacing it.
            items.clear();
            items.addAll((ArrayList<OrderLine>) results.values);
            // An empty result signals notifyDataSetInvalidated, any other result
            // notifyDataSetChanged.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	// Stored before searching so getView highlights the same text this pass searched for.
        	filterText = constraint;
            // On first use the full set is copied from the shown list, which still holds every row
            // because nothing has been filtered yet.
            if (originalItems == null)
            {
                synchronized (this) {
                    originalItems = new ArrayList<OrderLine>(items);
                }
            }

            FilterResults results = new FilterResults();

            // senza testo di ricerca si restituiscono tutte le righe
            if (DelimitedTextUtils.isEmpty(constraint)) {
                List<OrderLine> filteredItems;
                synchronized (this) {
                	// Copied under the lock so updateItems cannot change originalItems mid-copy,
                	// and the copy becomes the new shown list.
                	filteredItems = new ArrayList<OrderLine>(originalItems);
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
                return results;
            }

            List<OrderLine> searchItems;
            synchronized (this) {
                searchItems = new ArrayList<OrderLine>(originalItems);
            }

            // A row is kept when its key or its display name matches; each row is added at most
            // once, in its original order.
            List<OrderLine> filteredItems = new ArrayList<OrderLine>();
			for (int i = 0; i < searchItems.size(); i++) {
				OrderLine item = searchItems.get(i);
				final String key = item.getKey();
				final String name = item.getDisplayName(); 
				if (DelimitedTextUtils.matches(key, constraint) ||
					DelimitedTextUtils.matches(name, constraint)) {
						filteredItems.add(item);
				}
			}

            results.count = filteredItems.size();
            results.values = filteredItems;

            return results;
        }
    };
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		WarehouseViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.inventory_magazzino_item_row, parent, false); 
			viewHolder = new WarehouseViewHolder();
			viewHolder.productId = (TextView) ActivityUtils.findChildView(convertView, R.id.idProdottoDettaglio);
			viewHolder.productDesc = (TextView) ActivityUtils.findChildView(convertView, R.id.descProdottoDettaglio);
			viewHolder.quantity = (TextView) ActivityUtils.findChildView(convertView, R.id.qta);
			viewHolder.unit = (TextView) ActivityUtils.findChildView(convertView, R.id.um);
			viewHolder.selectBox = (CheckBox) ActivityUtils.findChildView(convertView, R.id.selected);
			// Attached once per inflated row, the listener finds its line through the checkbox
			// tag, which getView resets on every bind, so a recycled checkbox always updates the
			// line it currently shows.
			viewHolder.selectBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CheckBox selectBox = (CheckBox) view;
					OrderLine item = (OrderLine) selectBox.getTag();
					item.setSelected(selectBox.isChecked());
					notifyDataSetChanged();
				}
			});
			// Pressed comes first, then activated, then enabled, because the first matching state
			// set wins: a row both pressed and activated shows the pressed colour.
			viewHolder.textColors = new ColorStateList(
					new int[][] {
							new int[] { android.R.attr.state_pressed, 
							},
									
							new int[] { android.R.attr.state_activated,  
							},

							new int[] { android.R.attr.state_enabled, 
							} 
					},
					new int[] { 
						convertView.getResources().getColor(R.color.list_item_pressed_forecolor), 
						convertView.getResources().getColor(R.color.list_item_activated_forecolor), 
						convertView.getResources().getColor(R.color.list_text_color), 
					} 
			);
			// Kept as plain ints because highlightMatches takes colour values, not state lists.
			viewHolder.pressedColor = convertView.getResources().getColor(R.color.list_item_pressed_forecolor);
			viewHolder.highlightColor = convertView.getResources().getColor(R.color.highlight_text_color);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (WarehouseViewHolder) convertView.getTag();
		}

		final OrderLine item = items.get(position);
		
		// With an active search, the key is highlighted first; the display name is highlighted
		// only when the key result is not a Spannable, otherwise it is shown plain.
		if (DelimitedTextUtils.isNotEmpty(filterText)) {
			CharSequence ht1 = StringUtils.highlightMatches(filterText, item.getKey(), 
					viewHolder.pressedColor, viewHolder.highlightColor);
			viewHolder.productId.setText(ht1);
			if (!(ht1 instanceof Spannable)) {  
				CharSequence ht2 = StringUtils.highlightMatches(filterText, item.getDisplayName(), 
						viewHolder.pressedColor, viewHolder.highlightColor);
				viewHolder.productDesc.setText(ht2);
			} else {
				viewHolder.productDesc.setText(item.getDisplayName());
			}
		} else {
			viewHolder.productId.setText(item.getKey());
			viewHolder.productDesc.setText(item.getDisplayName());
		}
		
		// The quantity is formatted by the line's own document.
		viewHolder.quantity.setText(item.getDocument().formatQuantity(item.getQuantity()));
		viewHolder.unit.setText(item.getUnit());
		// The check state is rebound from the line on every call because a recycled checkbox keeps
		// its previous state.
		viewHolder.selectBox.setChecked(item.isSelected());
		viewHolder.selectBox.setTag(item);
		viewHolder.selectBox.setVisibility(showCheckboxes ? View.VISIBLE : View.GONE);
		viewHolder.productId.setTextColor(viewHolder.textColors);
		viewHolder.productDesc.setTextColor(viewHolder.textColors);
		viewHolder.quantity.setTextColor(viewHolder.textColors);
		viewHolder.unit.setTextColor(viewHolder.textColors);

		return convertView;
	}

	/**
	 * Returns at once when the mode is unchanged, even if reset is true. Reset clears selection
	 * only on rows in items, so rows hidden by the current filter keep theirs.
	 */
	public void setSelectionMode(boolean showSelect, boolean reset) {
		
		if (showCheckboxes == showSelect) {
			return;
		}
		if (reset) {
			for (OrderLine item : items) {
				item.setSelected(false);
			}
		}
		showCheckboxes = showSelect;
		notifyDataSetChanged();
	}
	
	/**
	 * Holds one row's views, its colour-state list and the two highlight colours, so binding needs
	 * no lookups.
	 */
	private static class WarehouseViewHolder {

		public TextView productId;
		public TextView productDesc;
		public TextView quantity;
		public TextView unit;
		public CheckBox selectBox;
		public ColorStateList textColors;
		public int pressedColor;
		public int highlightColor;
		
	}
	
	
}
