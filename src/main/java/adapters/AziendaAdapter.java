/*
 * Lists company summaries, one row each with the description and the display address, reusing
 * recycled rows through a holder kept on the row's tag. The CompanyList passed in is both
 * ArrayAdapter's backing list and the list getView reads from.
 */
package adapters;

import app.invoice.CompanySummary;
import app.invoice.CompanyList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.pelvera.geniosomobile.R;

import app.util.ActivityUtils;

public class AziendaAdapter extends ArrayAdapter<CompanySummary> {
  private final LayoutInflater inflater;
  private final CompanyList aziende;
  
  public AziendaAdapter(Context context, CompanyList objects) {
    super(context, R.layout.zoom_azienda_row, objects);
    aziende = objects;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  public CompanyList getAziende() { return aziende; }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View curView = null;
    AziendaViewHolder holder = null;
    
    // Child views are looked up only when a row is first inflated. A recycled convertView already
    // carries its holder, and it must come from this adapter for the cast to hold.
    if(convertView == null) {
      curView = inflater.inflate(R.layout.zoom_azienda_row, parent, false);
      holder = new AziendaViewHolder();
      
      holder.nameView = (TextView) ActivityUtils.findChildView(curView, R.id.descAzienda);
      holder.addressView = (TextView) ActivityUtils.findChildView(curView, R.id.indirizzoAzienda);
      
      curView.setTag(holder);
    } else {
      curView = convertView;
      holder = (AziendaViewHolder) curView.getTag();
    }
    
    CompanySummary azienda = aziende.get(position);
    
    // Both fields are rewritten on every bind, so nothing from a recycled row's previous company
    // is left showing.
    holder.nameView.setText(azienda.getDescription());
    holder.addressView.setText(azienda.getDisplayAddress());
    
    return curView;
  }
  
  private static class AziendaViewHolder {
    public TextView nameView;
    public TextView addressView;
  }
}
