/*
 * Lists a company's inventories, one row per inventory with its document number, description and
 * section. Each row's holder, kept in the view tag, also holds three colour-state lists built when
 * the row is inflated. On every bind, applyColors uses the inventory's saved flag to pick active
 * or inactive text colours and to show or hide the stock marker.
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

import net.pelvera.geniosomobile.R;

import app.invoice.InventoryFileRef;
import app.invoice.InventoryList;
import app.util.ActivityUtils;

/**
 * Fornisce le viste per la rappresentazione degli inventari dell'azienda
 * 
 */
public class InventoryCompanyAdapter extends ArrayAdapter<InventoryFileRef>{ 

	/**
	 * Inventory references read by position in getView.
	 */
	private final List<InventoryFileRef> items;
	private final LayoutInflater inflater;

	/**
	 * The base adapter counts rows from the list passed here, while getView looks items up in its
	 * own reference to the inventories.
	 */
	public InventoryCompanyAdapter(Context context, InventoryList list) {
		super(context, R.layout.inventory_azienda_item_row, list.getInventories());
		items = list.getInventories();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		InventoryViewHolder viewHolder;

		// New rows look up their four text views and build their colour lists once; recycled rows
		// reuse the holder from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.inventory_azienda_item_row, parent, false); 
			viewHolder = new InventoryViewHolder();
			viewHolder.productId = (TextView) ActivityUtils.findChildView(convertView, R.id.idProdottoDettaglio);
			viewHolder.productDesc = (TextView) ActivityUtils.findChildView(convertView, R.id.descProdottoDettaglio);
			viewHolder.divisionDesc = (TextView) ActivityUtils.findChildView(convertView, R.id.descDivisione);
			viewHolder.existView = (TextView) ActivityUtils.findChildView(convertView, R.id.exist);
			final int fullInventoryIconColor = convertView.getResources().getColor(R.color.full_inventory_icon_color);
			// Each list gives the pressed colour while the row is pressed and the enabled colour
			// otherwise; a ColorStateList takes the first state set that matches, so pressed must
			// come first, since a pressed row is also enabled.
			viewHolder.activeColor = new ColorStateList(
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
			// Pressed or full-inventory colour, used only for the stock marker of saved
			// inventories.
			viewHolder.stockColor = new ColorStateList(
				
					new int[][] {
						new int[] { android.R.attr.state_pressed, 
						},
						
						new int[] { android.R.attr.state_enabled, 
						} 
					},
					new int[] { 
						convertView.getResources().getColor(R.color.list_item_pressed_forecolor), 
						convertView.getResources().getColor(R.color.full_inventory_icon_color), 
					} 
					
			);
			// Pressed or disabled-text colour, used for all three texts of inventories that are
			// not saved.
			viewHolder.inactiveColor = new ColorStateList(
					new int[][] {
						new int[] { android.R.attr.state_pressed, 
						},
						
						new int[] { android.R.attr.state_enabled, 
						} 
					},
					new int[] { 
						convertView.getResources().getColor(R.color.list_item_pressed_forecolor), 
						convertView.getResources().getColor(R.color.list_disabled_text_color), 
					} 
					
			);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (InventoryViewHolder) convertView.getTag();
		}

		final InventoryFileRef item = items.get(position);
		viewHolder.productId.setText(item.getDocumentNumber());
		viewHolder.productDesc.setText(item.getDescription());
		viewHolder.divisionDesc.setText(item.getSection());
		
		// Colours and marker visibility are reapplied on every bind because a recycled row may
		// still show another inventory's state.
		viewHolder.applyColors(item.isSaved());

		return convertView;
	}

	
	private static class InventoryViewHolder {

		public TextView productId;
		public TextView productDesc;
		public TextView divisionDesc;
		public TextView existView;
		public ColorStateList activeColor;
		public ColorStateList inactiveColor;
		public ColorStateList stockColor;
		
		/**
		 * For status true, the texts take activeColor and existView is shown in stockColor; for
		 * false, the texts take inactiveColor and existView is removed from the layout with GONE.
		 */
		public void applyColors(boolean status) {
			productId.setTextColor(status ? activeColor : inactiveColor);
			productDesc.setTextColor(status ? activeColor : inactiveColor);
			divisionDesc.setTextColor(status ? activeColor : inactiveColor);
			if (status) {
				existView.setVisibility(View.VISIBLE);
				existView.setTextColor(stockColor);
			} else {
				existView.setVisibility(View.GONE);
			}
		}
	}
	
	
}
