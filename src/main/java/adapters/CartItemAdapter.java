/*
 * Builds one list row per line of a cart, reusing each row's view holder from its tag so recycled
 * rows skip the child lookups. The base adapter gets the cart's lines and uses them for the row
 * count, while getView reads the line at each position from its own reference and formats quantity
 * and net price with the cart.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.pelvera.geniosomobile.R;

import app.invoice.Cart;
import app.invoice.InvoiceLine;
import app.util.ActivityUtils;

/**
 * Fornisce le viste per la rappresentazione delle righe del documento che si sta
 * compilando
 * 
 */
public class CartItemAdapter extends ArrayAdapter<InvoiceLine> { 

	/**
	 * Read by getView to fetch the line shown at each position; filled from its own getLines()
	 * call in the constructor.
	 */
	private final List<InvoiceLine> items;
	/**
	 * Kept only for its formatters, so every row shows quantities and prices the way the cart
	 * formats them.
	 */
	private final Cart cart;
	private final LayoutInflater inflater;
	
	public CartItemAdapter(Context context, Cart cart) {
		super(context, R.layout.cart_item_row, cart.getLines());
		this.cart = cart;
		items = cart.getLines();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CartItemViewHolder viewHolder;

		// A null convertView means no row can be recycled, so one is inflated and its five text
		// views are looked up once; a recycled row returns that holder from its tag, so the tag
		// must stay a CartItemViewHolder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cart_item_row, parent, false); 
			viewHolder = new CartItemViewHolder();
			viewHolder.productId = (TextView) ActivityUtils.findChildView(convertView, R.id.idProdottoDettaglio);
			viewHolder.productDesc = (TextView) ActivityUtils.findChildView(convertView, R.id.descProdottoDettaglio);
			viewHolder.rowDesc = (TextView) ActivityUtils.findChildView(convertView, R.id.descRiga);
			viewHolder.quantity = (TextView) ActivityUtils.findChildView(convertView, R.id.qta);
			viewHolder.price = (TextView) ActivityUtils.findChildView(convertView, R.id.prezzo);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (CartItemViewHolder) convertView.getTag();
		}

		final InvoiceLine item = items.get(position);

		viewHolder.productId.setText(item.getLabel());
		viewHolder.productDesc.setText(item.getDescription());		
		viewHolder.rowDesc.setText(item.getExtraDescription());
		// The extra line is hidden when empty so it takes no space, and set visible again
		// otherwise, since a recycled row may have been hidden for an earlier line.
		viewHolder.rowDesc.setVisibility(TextUtils.isEmpty(item.getExtraDescription()) 
				? View.GONE : View.VISIBLE); 
		viewHolder.quantity.setText(cart.formatPlain(item.getQuantity()));
		viewHolder.price.setText(cart.formatMoney(item.getNetPrice()));		

		return convertView;
	}

	
	/**
	 * Caches one row's text views so rebinding a recycled row only sets text.
	 */
	private static class CartItemViewHolder {

		public TextView productId;
		public TextView productDesc;
		public TextView rowDesc;
		public TextView quantity;
		public TextView price;
		
	}
	
}
