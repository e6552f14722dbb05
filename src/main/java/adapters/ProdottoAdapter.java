/*
 * Lists products with their id, display name and an optional type marker. When the list carries
 * search text, matches are highlighted in the id, or in the name if the id has none. The marker
 * appears only for special-type products, only when the adapter was created with showTipo, and
 * only when the current search has no separator. Row views, color state lists and highlight colors
 * are built once per inflated row and cached in a holder on its tag.
 */
package adapters;

import app.invoice.ProductList;
import app.invoice.ProductItem;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.pelvera.geniosomobile.R;

import app.util.StringUtils;
import app.util.ActivityUtils;

/**
 * Lists products, optionally highlighting the list's search text and marking special-type
 * products.
 */
public class ProdottoAdapter extends ArrayAdapter<ProductItem> {
  private final LayoutInflater inflater;
  private final ProductList prodotti;
  
  /**
   * Fixed at construction; when false, the type marker stays hidden on every row.
   */
  private final boolean showTipo;
  
  public ProdottoAdapter(Context context, ProductList objects, boolean showTipo) {
    super(context, R.layout.zoom_prodotto_row, objects);
    prodotti = objects;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.showTipo = showTipo;
  }
  
  public ProductList getProdotti() { return prodotti; }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View curView = null;
    ProdottoViewHolder holder = null;
    
    if(convertView == null) {
      curView = inflater.inflate(R.layout.zoom_prodotto_row, parent, false);
      holder = new ProdottoViewHolder();
      
      holder.idView = (TextView) ActivityUtils.findChildView(curView, R.id.idProdottoDettaglio);
      holder.descriptionView = (TextView) ActivityUtils.findChildView(curView, R.id.descProdottoDettaglio);
      holder.tipoView = (TextView) ActivityUtils.findChildView(curView, R.id.tipoDettagli);
      
      // Pressed beats activated and activated beats plain enabled, because ColorStateList takes
      // the first state spec the view matches.
      holder.textColor = new ColorStateList(
          new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_activated }, new int[] { android.R.attr.state_enabled } },
          new int[] {
            curView.getResources().getColor(R.color.list_item_pressed_forecolor),
            curView.getResources().getColor(R.color.list_item_activated_forecolor),
            curView.getResources().getColor(R.color.list_text_color)
        });
      
      holder.tipoColor = new ColorStateList(
          new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_enabled } },
          new int[] {
            curView.getResources().getColor(R.color.list_item_pressed_forecolor),
            curView.getResources().getColor(R.color.full_inventory_icon_color)
        });    
      
      // Plain ints rather than state lists, because highlightMatches takes the pressed and
      // highlight colors as two separate values.
      holder.pressedColor = curView.getResources().getColor(R.color.list_item_pressed_forecolor);
      holder.highlightColor = curView.getResources().getColor(R.color.highlight_text_color);
      
      curView.setTag(holder);
    } else {
      curView = convertView;
      holder = (ProdottoViewHolder) curView.getTag();
    }
    
    ProductItem prodotto = prodotti.get(position);
    
    CharSequence curText;
    // A non-null search text on the list is highlighted.
    if(prodotti.getSearchText() != null) {
      curText = StringUtils.highlightMatches(prodotti.getSearchText(), prodotto.getProductId(), holder.pressedColor, holder.highlightColor);
      holder.idView.setText(curText);
      // Evidenzia la descrizione solo se il codice non contiene corrispondenze
      if(!(curText instanceof Spannable)) {
        holder.descriptionView.setText(StringUtils.highlightMatches(prodotti.getSearchText(), prodotto.getDisplayName(), holder.pressedColor, holder.highlightColor));
      } else {
        holder.descriptionView.setText(prodotto.getDisplayName());
      }
    } else {
      holder.idView.setText(prodotto.getProductId());
      holder.descriptionView.setText(prodotto.getDisplayName());
    }
    // Colors are set again on every bind, since a recycled row can be reused for any product.
    holder.idView.setTextColor(holder.textColor);
    holder.descriptionView.setTextColor(holder.textColor);
    
    // All three conditions must hold, so a search containing a separator hides the marker even for
    // special-type products. Visibility is set in both branches so that a recycled row never keeps
    // a stale marker.
    if(showTipo && !prodotti.searchHasSeparator() && prodotto.isSpecialType()) {
      holder.tipoView.setVisibility(View.VISIBLE);
      holder.tipoView.setTextColor(holder.tipoColor);
    } else {
      holder.tipoView.setVisibility(View.GONE);
    }
    
    return curView;
  }
  
  private static class ProdottoViewHolder {
    public TextView idView;
    public TextView descriptionView;
    public TextView tipoView;
    
    public ColorStateList textColor;
    public ColorStateList tipoColor;
    
    public int pressedColor;
    public int highlightColor;
  }
}
