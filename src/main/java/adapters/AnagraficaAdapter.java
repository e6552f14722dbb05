/*
 * Shows party records one per row: four on/off tags for the client, supplier, agent and
 * veterinarian flags, the description and the display address. The description has its search
 * matches highlighted when the list carries a search prefix. getView builds each row once and
 * caches its child views, drawables and colors in a holder on the row's tag. When the list view
 * hands back a recycled row, getView refills that same holder. The PartyList passed in is both
 * ArrayAdapter's backing list and the list getView reads from.
 */
package adapters;

import app.invoice.PartyList;
import app.invoice.PartyRecord;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.pelvera.geniosomobile.R;

import app.util.StringUtils;
import app.util.ActivityUtils;

public class AnagraficaAdapter extends ArrayAdapter<PartyRecord> {
  private final LayoutInflater inflater;
  /**
   * Held with its concrete type so getView can read getSearchPrefix as well as the records.
   */
  private final PartyList anagrafiche;
  
  public AnagraficaAdapter(Context context, PartyList objects) {
    super(context, R.layout.zoom_anagrafica_row, objects);
    anagrafiche = objects;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  public PartyList getAnagrafiche() {
    return anagrafiche;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View curView = null;
    AnagraficaViewHolder holder = null;
    
    // A null convertView means a fresh row, so all child lookups and resource reads happen here
    // once per row rather than on every bind. A non-null convertView must be a row built by this
    // method, because its tag is cast straight to the holder.
    if(convertView == null) {
      curView = inflater.inflate(R.layout.zoom_anagrafica_row, parent, false);
      holder = new AnagraficaViewHolder();
      
      holder.clienteView = (TextView) ActivityUtils.findChildView(curView, R.id.isCli);
      holder.fornitoreView = (TextView) ActivityUtils.findChildView(curView, R.id.isFor);
      holder.agenteView = (TextView) ActivityUtils.findChildView(curView, R.id.isAge);
      holder.veterinarioView = (TextView) ActivityUtils.findChildView(curView, R.id.isVet);
      holder.usernameView = (TextView) ActivityUtils.findChildView(curView, R.id.textUsername);
      holder.indirizzoView = (TextView) ActivityUtils.findChildView(curView, R.id.indirizzoAnagrafica);
      
      // The on and off drawables and colors are read once per row and shared by that row's four
      // tag views; applyTagStyle only chooses between them.
      holder.tagOnDrawable = curView.getResources().getDrawable(R.drawable.tipo_ana_tag_on);
      holder.tagOffDrawable = curView.getResources().getDrawable(R.drawable.tipo_ana_tag_off);
      
      holder.tagOnTextColor = curView.getResources().getColor(R.color.tipo_ana_tag_on_text_color);
      holder.tagOffTextColor = curView.getResources().getColor(R.color.tipo_ana_tag_off_text_color);
      
      holder.pressedColor = curView.getResources().getColor(R.color.list_item_pressed_forecolor);
      holder.highlightColor = curView.getResources().getColor(R.color.highlight_text_color);
      
      curView.setTag(holder);
    } else {
      curView = convertView;
      holder = (AnagraficaViewHolder) curView.getTag();
    }
    
    PartyRecord anagrafica = anagrafiche.get(position);
    
    holder.applyTagStyle(holder.clienteView, anagrafica.isClient());
    holder.applyTagStyle(holder.fornitoreView, anagrafica.isSupplier());
    holder.applyTagStyle(holder.agenteView, anagrafica.isAgent());
    holder.applyTagStyle(holder.veterinarioView, anagrafica.isVeterinarian());
    
    // A null prefix means no active search, so the plain description is shown; otherwise
    // highlightMatches gets the pressed and highlight colors to mark the matching text.
    if(anagrafiche.getSearchPrefix() != null) {
      holder.usernameView.setText(StringUtils.highlightMatches(anagrafiche.getSearchPrefix(), anagrafica.getDescription(), holder.pressedColor, holder.highlightColor));
    } else {
      holder.usernameView.setText(anagrafica.getDescription());
    }
    holder.indirizzoView.setText(anagrafica.getDisplayAddress());
    
    return curView;
  }
  
  private static class AnagraficaViewHolder {
    public TextView clienteView;
    public TextView fornitoreView;
    public TextView agenteView;
    public TextView veterinarioView;
    
    public TextView usernameView;
    public TextView indirizzoView;
    
    public Drawable tagOnDrawable;
    public Drawable tagOffDrawable;
    
    public int tagOnTextColor;
    public int tagOffTextColor;
    
    public int pressedColor;
    public int highlightColor;
    
    /**
     * Paints one tag as on (tagOnDrawable with tagOnTextColor) or off (the off pair). From Jelly
     * Bean (API 16) setBackground is used, and earlier releases get setBackgroundDrawable, so both
     * branches set the same background through different calls.
     */
    public void applyTagStyle(TextView view, boolean applied) {
      final int sdkVer = Build.VERSION.SDK_INT;
      int curTextColor = 0;
      
      if(sdkVer >= Build.VERSION_CODES.JELLY_BEAN) {
        if(!applied) {
          view.setBackground(tagOffDrawable);
          curTextColor = tagOffTextColor;
        } else {
          view.setBackground(tagOnDrawable);
          curTextColor = tagOnTextColor;
        }
      } else {
        if(!applied) {
          view.setBackgroundDrawable(tagOffDrawable);
          curTextColor = tagOffTextColor;
        } else {
          view.setBackgroundDrawable(tagOnDrawable);
          curTextColor = tagOnTextColor;
        }
      }
      
      view.setTextColor(curTextColor);
    }
  }
}
