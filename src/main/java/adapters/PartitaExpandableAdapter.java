/*
 * Shows ledger entries as an expandable list grouped by branch id. Each group row shows the
 * branch's running debit, credit and balance totals, and each child row shows one entry with its
 * due date, amounts and balance. The constructor does all the grouping up front, into an ordered
 * list of RunningTotals and a map from branch id to that branch's entries. Every later call finds
 * a group's children by looking up the group's key in that map. Group and child rows both cache a
 * holder on the row tag, but each fills only its own half of the holder's fields.
 */
package adapters;

import app.invoice.LedgerEntry;
import app.invoice.PaymentLedger;
import app.invoice.RunningTotals;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.pelvera.geniosomobile.R;
import net.pelvera.geniosomobile.views.MovimentoPartitaInfoView;

import app.util.ActivityUtils;

public class PartitaExpandableAdapter extends BaseExpandableListAdapter {
  private final LayoutInflater inflater;
  /**
   * Groups in the order their branch first appears in the ledger; groupPosition indexes this list.
   */
  private List<RunningTotals> groups;
  /**
   * Entries per branch id, in ledger order. getChild and getChildrenCount rely on each group's
   * getKey() returning the same branch id used as this map's key.
   */
  private HashMap<String, List<LedgerEntry>> childrenByKey;
  
  public PartitaExpandableAdapter(Context context, PaymentLedger ledger) {
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    groups = new ArrayList<RunningTotals>();
    childrenByKey = new HashMap<String, List<LedgerEntry>>();
    
    // Declared outside the loop so the group found or created for the current entry is the one
    // that accumulate is called on below.
    RunningTotals group = null;
    
    // Example: entries e1 (branch A), e2 (B) and e3 (A) give groups [A, B] and children A → [e1,
    // e3], B → [e2]. A's totals accumulate e1 and e3, and B's accumulate only e2.
    for(LedgerEntry partita : ledger.getEntries()) {
      String sede = partita.getBranchId();
      List<LedgerEntry> children;
      
      if(childrenByKey.containsKey(sede)) {
        // Il gruppo esiste, recupera le righe e il gruppo (se non trovato resta il precedente)
        children = childrenByKey.get(sede);
        
        // Linear scan, because the map yields the children list but not the totals object, so each
        // entry of an already-seen branch costs one pass over the groups.
        for(RunningTotals it : groups) {
          if(it.getKey().equals(sede)) {
            group = it;
            break;
          }
        }
      } else {
        // Crea una entrata per il gruppo
        children = new ArrayList<LedgerEntry>();
        childrenByKey.put(sede, children);
        
        // The group is created from its branch's first entry, and that same entry is then passed
        // to accumulate like every later one.
        group = RunningTotals.create(partita);
        groups.add(group);
      }
      
      children.add(partita);
      
      //Aggiorna i totali
      group.accumulate(partita);
    }
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    RunningTotals group = groups.get(groupPosition);
    List<LedgerEntry> children = childrenByKey.get(group.getKey());
    
    return children.get(childPosition);
  }

  /**
   * Ids are plain positions and hasStableIds returns false, so an id identifies a row only for the
   * current data.
   */
  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    View curView = null;
    PartitaViewHolder viewHolder = null;
    
    // First build of a child row: cache its views and colors. The group fields of the holder stay
    // null for child rows.
    if(convertView == null) {
      curView = inflater.inflate(R.layout.partite_partita_row, parent, false);
      
      viewHolder = new PartitaViewHolder();
      
      viewHolder.childType = (MovimentoPartitaInfoView) ActivityUtils.findChildView(curView, R.id.tipoPartita);
      viewHolder.childDescription = (TextView) ActivityUtils.findChildView(curView, R.id.descProdotto);
      viewHolder.childDueDate = (TextView) ActivityUtils.findChildView(curView, R.id.descScadenza);
      viewHolder.childDebit = (TextView) ActivityUtils.findChildView(curView, R.id.dare);
      viewHolder.childCredit = (TextView) ActivityUtils.findChildView(curView, R.id.avere);
      viewHolder.childBalance = (TextView) ActivityUtils.findChildView(curView, R.id.saldo);
      
      // These plain int colors are also read for child rows, but only getGroupView applies them;
      // child balances use the state lists below.
      viewHolder.negativeColor = curView.getResources().getColor(R.color.group_importo_negativo);
      viewHolder.positiveColor = curView.getResources().getColor(R.color.group_importo_positivo);
      
      // Two-entry state lists: the pressed state takes the pressed foreground color, and any other
      // enabled state takes the specific color, with the first match in order winning.
      viewHolder.negativeAmountColor = new ColorStateList(
        new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_enabled } },
        new int[] {
          curView.getResources().getColor(R.color.list_item_pressed_forecolor),
          curView.getResources().getColor(R.color.importo_negativo)
      });
      
      viewHolder.textColor = new ColorStateList(
        new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_enabled } },
        new int[] {
          curView.getResources().getColor(R.color.list_item_pressed_forecolor),
          curView.getResources().getColor(R.color.list_text_color)
      });
      
      viewHolder.overdueColor = new ColorStateList(
        new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_enabled } },
        new int[] {
          curView.getResources().getColor(R.color.list_item_pressed_forecolor),
          curView.getResources().getColor(R.color.scadenza_scaduta)
      });    
      
      viewHolder.normalDueColor = new ColorStateList(
          new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_enabled } },
          new int[] {
            curView.getResources().getColor(R.color.list_item_pressed_forecolor),
            curView.getResources().getColor(R.color.scadenza_normale)
        });
      
      curView.setTag(viewHolder);
    } else {
      curView = convertView;
      viewHolder = (PartitaViewHolder) curView.getTag();
    }
    
    // Goes through getChild, so the lookup by branch key is the same one that getChildrenCount
    // uses for the count.
    LedgerEntry linea = (LedgerEntry)getChild(groupPosition, childPosition);
    
    viewHolder.childType.setPartita(linea);
    viewHolder.childDescription.setText(linea.getDescription());
    
    // A null due-days value hides the due date. Any value shows the date label, drawn in the
    // overdue color when the count is positive and in the normal due color when it is zero or
    // negative. Example: 3 gives the overdue color, 0 gives the normal one.
    if(linea.getNextDueDays() != null) {
      viewHolder.childDueDate.setText(linea.getDateLabel());
      if(linea.getNextDueDays() > 0) {
        viewHolder.childDueDate.setTextColor(viewHolder.overdueColor);
      } else {
        viewHolder.childDueDate.setTextColor(viewHolder.normalDueColor);
      }
      viewHolder.childDueDate.setVisibility(View.VISIBLE);
    } else {
      // Text, color and visibility are all reset, because a recycled row may have shown a due date
      // for another entry.
      viewHolder.childDueDate.setText(null);
      viewHolder.childDueDate.setTextColor(viewHolder.textColor);
      viewHolder.childDueDate.setVisibility(View.GONE);
    }
    
    viewHolder.childDebit.setText(linea.formatAmount(linea.getDebit()));
    viewHolder.childCredit.setText(linea.formatAmount(linea.getCredit()));
    viewHolder.childBalance.setText(linea.formatAmount(linea.getTotal()));
    
    // Only a balance below zero uses the negative color; exactly zero counts as non-negative and
    // takes the normal text color.
    if(linea.getTotal().compareTo(BigDecimal.ZERO) < 0) {
      viewHolder.childBalance.setTextColor(viewHolder.negativeAmountColor);
    } else {
      viewHolder.childBalance.setTextColor(viewHolder.textColor);
    }
    
    return curView;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    RunningTotals group = groups.get(groupPosition);
    String key = group.getKey();
    List<LedgerEntry> children = childrenByKey.get(key);
    
    return children.size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return groups.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    View curView = null;
    PartitaViewHolder viewHolder = null;
    
    // First build of a group row; only the group fields of the shared holder type are filled here.
    if(convertView == null) {
      curView = inflater.inflate(R.layout.partite_group_row, parent, false);
      
      viewHolder = new PartitaViewHolder();
      
      viewHolder.groupType = (MovimentoPartitaInfoView) ActivityUtils.findChildView(curView, R.id.tipoPartita);
      viewHolder.groupDescription = (TextView) ActivityUtils.findChildView(curView, R.id.descProdotto);
      viewHolder.groupDebit = (TextView) ActivityUtils.findChildView(curView, R.id.dare);
      viewHolder.groupCredit = (TextView) ActivityUtils.findChildView(curView, R.id.avere);
      viewHolder.groupBalance = (TextView) ActivityUtils.findChildView(curView, R.id.saldo);
      
      viewHolder.negativeColor = curView.getResources().getColor(R.color.group_importo_negativo);
      viewHolder.positiveColor = curView.getResources().getColor(R.color.group_importo_positivo);
      
      viewHolder.negativeAmountColor = new ColorStateList(
        new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_enabled } },
        new int[] {
          curView.getResources().getColor(R.color.list_item_pressed_forecolor),
          curView.getResources().getColor(R.color.importo_negativo)
      });
      
      viewHolder.textColor = new ColorStateList(
        new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_enabled } },
        new int[] {
          curView.getResources().getColor(R.color.list_item_pressed_forecolor),
          curView.getResources().getColor(R.color.list_text_color)
      });
      
      viewHolder.overdueColor = new ColorStateList(
        new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_enabled } },
        new int[] {
          curView.getResources().getColor(R.color.list_item_pressed_forecolor),
          curView.getResources().getColor(R.color.scadenza_scaduta)
      });    
      
      viewHolder.normalDueColor = new ColorStateList(
          new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_enabled } },
          new int[] {
            curView.getResources().getColor(R.color.list_item_pressed_forecolor),
            curView.getResources().getColor(R.color.scadenza_normale)
        });

      curView.setTag(viewHolder);
    } else {
      curView = convertView;
      viewHolder = (PartitaViewHolder) curView.getTag();
    }
    
    // Shows the totals accumulated in the constructor; nothing is recomputed at bind time.
    RunningTotals totaliPartita = (RunningTotals)this.getGroup(groupPosition);
    
    viewHolder.groupType.setDivisione(totaliPartita);
    viewHolder.groupDescription.setText(totaliPartita.getLabel());
    
    viewHolder.groupDebit.setText(totaliPartita.format(totaliPartita.getTotalDebit()));
    viewHolder.groupCredit.setText(totaliPartita.format(totaliPartita.getTotalCredit()));
    viewHolder.groupBalance.setText(totaliPartita.format(totaliPartita.getBalance()));
    
    // Group balances use plain int colors rather than state lists, so their color stays the same
    // while the row is pressed. A zero balance takes the positive color.
    if(totaliPartita.getBalance().compareTo(BigDecimal.ZERO) < 0) {
      viewHolder.groupBalance.setTextColor(viewHolder.negativeColor);
    } else {
      viewHolder.groupBalance.setTextColor(viewHolder.positiveColor);
    }
    
    return curView;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  /**
   * Every entry row is selectable, so the list's child click handling fires for all children.
   */
  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }
  
  /**
   * One holder type serves both row kinds: a group row fills the group fields and a child row
   * fills the child fields, while the color fields are filled in both.
   */
  private static class PartitaViewHolder {
    public MovimentoPartitaInfoView groupType;
    public TextView groupDescription;
    public TextView groupDebit;
    public TextView groupCredit;
    public TextView groupBalance;
    
    public MovimentoPartitaInfoView childType;
    public TextView childDescription;
    public TextView childDueDate;
    public TextView childDebit;
    public TextView childCredit;
    public TextView childBalance;
    
    public int negativeColor;
    public int positiveColor;
    public android.content.res.ColorStateList overdueColor;
    public android.content.res.ColorStateList normalDueColor;
    
    public ColorStateList negativeAmountColor;
    public ColorStateList textColor;
  }
}
