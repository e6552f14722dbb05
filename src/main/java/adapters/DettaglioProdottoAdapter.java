/*
 * Lists product detail rows, each showing a detail id and the product's display name. A row with
 * no valid detail id shows a fixed placeholder label in the disabled text color, and all other
 * text uses the normal color. Each row's views and two color state lists are built once at
 * inflation and cached in a holder on the row's tag.
 */
package adapters;

import app.invoice.ProductList;
import app.invoice.ProductItem;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.pelvera.geniosomobile.R;

import app.util.DocumentFormatter;
import app.util.ActivityUtils;

public class DettaglioProdottoAdapter extends ArrayAdapter<ProductItem> {
  private final LayoutInflater inflater;
  private final ProductList prodotti;
  
  public DettaglioProdottoAdapter(Context context, ProductList objects) {
    super(context, R.layout.zoom_dettaglio_prodotto_row, objects);
    prodotti = objects;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  public ProductList getProdotti() { return prodotti; }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View curView = null;
    DettaglioProdottoViewHolder holder = null;
    
    if(convertView == null) {
      curView = inflater.inflate(R.layout.zoom_dettaglio_prodotto_row, parent, false);
      holder = new DettaglioProdottoViewHolder();
      
      holder.idView = (TextView) ActivityUtils.findChildView(curView, R.id.idDettaglio);
      holder.descriptionView = (TextView) ActivityUtils.findChildView(curView, R.id.descProdottoDettaglio);
      
      // ColorStateList uses the first entry whose state spec the view matches, so pressed wins
      // over activated and activated wins over plain enabled. The state arrays must stay aligned,
      // entry by entry, with the colors below.
      holder.textColor = new ColorStateList(
          new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_activated }, new int[] { android.R.attr.state_enabled } },
          new int[] {
            curView.getResources().getColor(R.color.list_item_pressed_forecolor),
            curView.getResources().getColor(R.color.list_item_activated_forecolor),
            curView.getResources().getColor(R.color.list_text_color)
        });      
      
      // The pressed and activated colors are the same as in textColor and only the resting color
      // differs, so a placeholder row looks like any other while pressed or activated.
      holder.disabledTextColor = new ColorStateList(
          new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_activated }, new int[] { android.R.attr.state_enabled } },
          new int[] {
            curView.getResources().getColor(R.color.list_item_pressed_forecolor),
            curView.getResources().getColor(R.color.list_item_activated_forecolor),
            curView.getResources().getColor(R.color.list_disabled_text_color)
        });  
      
      curView.setTag(holder);
    } else {
      curView = convertView;
      holder = (DettaglioProdottoViewHolder) curView.getTag();
    }
    
    ProductItem prodotto = prodotti.get(position);
    // Validity is decided by DocumentFormatter.isValidValue. Both branches set text and color
    // together, because a recycled row may still carry the other case's color.
    if(!DocumentFormatter.isValidValue(prodotto.getDetailId())) {
      holder.idView.setText("(Predefinito)");
      holder.idView.setTextColor(holder.disabledTextColor);
    } else {
      holder.idView.setText(prodotto.getDetailId());
      holder.idView.setTextColor(holder.textColor);
    }
    
    holder.descriptionView.setText(prodotto.getDisplayName());
    // Set again on every bind for the same reason, even though the description always uses the
    // normal color.
    holder.descriptionView.setTextColor(holder.textColor);
    
    return curView;
  }
  
  private static class DettaglioProdottoViewHolder {
    public TextView idView;
    public TextView descriptionView;
    
    public ColorStateList textColor;
    public ColorStateList disabledTextColor;
  }
}
