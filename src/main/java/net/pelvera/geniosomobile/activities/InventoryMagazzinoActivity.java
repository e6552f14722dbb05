/*
 * Shows one warehouse inventory document as a single-tab pager whose page, InventoryItemsFragment,
 * lists the rows and offers selection mode, sorting, deleting of selected rows and text filtering.
 * The activity owns the shared state, inventory and selectMode; the fragment reads and changes
 * both through its activity reference. Rows are added along two paths: a result from
 * SearchProdottoActivity (request code 5), or a barcode broadcast that ProductSearchTask resolves
 * on the server. Both end in showProduct, then addInventoryItem, then ProductLoadTask, then the
 * fragment's openItemEditor, whose dialog writes the row back with replaceOrAdd. The inventory is
 * loaded in onCreate or restored from saved state, and it is saved in onStop.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.InventoryDocument;
import app.invoice.InventoryFileRef;
import app.invoice.OrderLine;
import app.invoice.Product;
import app.invoice.ProductItem;
import app.invoice.ProductList;

import adapters.WarehouseAdapter;
import barcode.BarcodeService;
import app.cart.InventoryRowDialog;
import error.StatusCodeException;
import pager.InventoryPagerAdapter;
import pager.PagerItems;
import content.ValueHolder;
import app.server.ServerSession;
import text.DelimitedTextUtils;
import app.util.ActivityUtils;
import app.util.DebouncedClickListener;
import app.util.DebouncedItemClickListener;
import app.util.DocumentFormatter;
import app.util.JsonHelper;
import app.util.StringUtils;
import params.BasicNameValue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.pelvera.commons.BarcodeFormat;
import net.pelvera.commons.EventType;
import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;
import net.pelvera.geniosomobile.views.BusyCounterFragment;

public class InventoryMagazzinoActivity extends BaseInventoryActivity
{
	/**
	 * List page of the pager. It works directly on the host activity's inventory and selectMode,
	 * so onAttach must have run before onCreateView or any other method touches activity.
	 */
	public static class InventoryItemsFragment extends BusyCounterFragment
	{
		/**
		 * Context menu item ids. The two sort ids also act as the sortMode passed to sortItems,
		 * and the three selection ids map to the actions 1, 0 and -1 in onContextItemSelected.
		 */
		private static final int CONTEXT_MENU_EDIT_ROW = 101;
		private static final int CONTEXT_MENU_SORT_BY_CODE = 102;
		private static final int CONTEXT_MENU_SORT_BY_DESCRIPTION = 103;
		private static final int CONTEXT_MENU_INVERT_SELECTION = 197;
		private static final int CONTEXT_MENU_DESELECT_ALL = 198;
		private static final int CONTEXT_MENU_SELECT_ALL = 199;

		private InventoryMagazzinoActivity activity;
		private WarehouseAdapter itemAdapter;
		private ListView itemList;
		/**
		 * These views stay null until onCreateView runs, so updateButtonStates tests addButton
		 * before using any of them.
		 */
		private View addButton, selectModeOnButton, selectModeOffButton, deleteSelectedButton;
		private EditText searchInput;
		private TextView emptyMessage;

		/**
		 * The flag is kept on the activity so that onSaveInstanceState writes it and the barcode
		 * receiver can reject scans while selecting. refreshHeader then swaps the visible buttons
		 * and rewrites the subtitle.
		 */
		private void setSelectMode(boolean on)
		{
			activity.selectMode = on;
			itemAdapter.setSelectionMode(activity.selectMode, true);
			refreshHeader();
		}
		
		/**
		 * The position is looked up inside the delayed runnable, not when it is posted, so the row
		 * is found at its place after updateItems, sorting or filtering. A negative position means
		 * the row is not in the current (possibly filtered) list, and then nothing is scrolled or
		 * checked.
		 */
		private void scrollToItem(final OrderLine target, long delayMillis)
		{
			if(target == null)
			{
				return;
			}

			new Handler()
					.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// Any exception while looking up or scrolling is caught and ignored,
							// so a late runnable cannot crash the page.
							try
							{
								int targetPosition = itemAdapter.getPosition(target);
								if(targetPosition >= 0)
								{
									itemList.smoothScrollToPosition(targetPosition);
									itemList.setItemChecked(targetPosition, true);
								}
							}
							catch (Exception e)
							{
							}
						}
					}, delayMillis);
		}

		/**
		 * Runs after every adapter change through the DataSetObserver in onCreateView, and after
		 * mode switches, so the subtitle and the buttons follow the data.
		 */
		private void refreshHeader()
		{
			activity.setSubtitleText(buildSummaryText());
			updateButtonStates();
		}
		
		private void updateButtonStates()
		{
			if(addButton == null)
			{
				return;
			}
			
			// Select mode hides add and select-on and shows select-off and delete; normal mode
			// does the opposite.
			if(activity.selectMode)
			{
				addButton.setVisibility(View.GONE);
				selectModeOnButton.setVisibility(View.GONE);
				selectModeOffButton.setVisibility(View.VISIBLE);
				deleteSelectedButton.setVisibility(View.VISIBLE);
			}
			else
			{
				addButton.setVisibility(View.VISIBLE);
				selectModeOnButton.setVisibility(View.VISIBLE);
				selectModeOffButton.setVisibility(View.GONE);
				deleteSelectedButton.setVisibility(View.GONE);
			}

			searchInput.setVisibility(View.VISIBLE);
			
			// With no rows, search and select-on are disabled, and delete is enabled only when at
			// least one row is selected. The empty text tells "nothing loaded" apart from "the
			// filter matched nothing".
			boolean isEmpty = activity.inventory.isEmpty();
			searchInput.setEnabled(!isEmpty);
			selectModeOnButton.setEnabled(!isEmpty);
			deleteSelectedButton.setEnabled(!isEmpty && (activity.inventory.getSelectedCount() > 0)); 
			emptyMessage.setText(isEmpty ? "Nessun prodotto caricato" : "Nessun prodotto trovato");
		}
		
		/**
		 * Asks for confirmation before removing rows. With zero selected rows it returns without a
		 * dialog; with 3 selected the text reads "dei 3 prodotti selezionati", with 1 it reads
		 * "del prodotto selezionato".
		 */
		private void confirmDeleteSelected()
		{
			final int countSelected = activity.inventory.countSelected(true);
			if(countSelected == 0)
			{
				return;
			}
			
			String selectionDescription = countSelected == 1
											? "del prodotto selezionato"
											: "dei " + Integer.toString(countSelected) + " prodotti selezionati";
			PelveraMobile.showErrorDialogWithListener(activity, "Elimina selezionati",
											String.format(
												"Confermi l'eliminazione <b>%s</b> dall'inventario del magazzino:<br><b>%s</b>",
												selectionDescription,
												activity.inventory.getDescription()),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													if(which == DialogInterface.BUTTON_POSITIVE)
													{
														// Removes rows through removeCompleted, then reloads
														// the adapter so the list and header show the new
														// count.
														activity.inventory.removeCompleted();
														reloadItems();

														// If nothing is left to select, the page leaves
														// select mode so the add button comes back.
														if(activity.selectMode && activity.inventory.isEmpty())
														{
															setSelectMode(false);
														}
													}
												}
											});
		}
		
		/**
		 * selectionAction is 1 for select all, 0 for clear and -1 for invert, as mapped in
		 * onContextItemSelected. It is ignored outside select mode. notifyDataSetChanged fires the
		 * observer, which refreshes the header counts.
		 */
		private void applySelectionAction(int selectionAction)
		{
			if(!activity.selectMode)
			{
				return;
			}
			
			activity.inventory.setSelection(selectionAction);
			itemAdapter.notifyDataSetChanged();
		}
		
		/**
		 * sortMode is one of the context menu sort ids; any other value returns before reloading.
		 */
		private void sortItems(int sortMode)
		{
			switch(sortMode)
			{
				case CONTEXT_MENU_SORT_BY_DESCRIPTION:
				{
					activity.inventory.sortByDescription();
					break;
				}
				case CONTEXT_MENU_SORT_BY_CODE:
				{
					activity.inventory.sortByCode();
					break;
				}
				default:
				{
					return;
				}
			}
			reloadItems();
		}

		/**
		 * The row counts as new when findRow does not find it in the inventory, and the dialog
		 * then gets 1 instead of 0 as its third argument. On confirm the typed quantity is parsed
		 * into the line and the line replaces or is added to the inventory.
		 */
		private void openItemEditor(final OrderLine orderLine, final Product prodotto, final boolean addedByBarcode)
		{
			final boolean isNew = (activity.inventory.findRow(orderLine) == null);
			final InventoryRowDialog dialog = InventoryRowDialog.newInstance(orderLine, prodotto, isNew ? 1 : 0);
			dialog.setListener(new InventoryRowDialog.Listener()
			{
				@Override
				public void onCancel(DialogFragment fragment)
				{
					fragment.dismiss();
				}

				@Override
				public void onConfirm(DialogFragment fragment)
				{
					orderLine.setQuantityFromText(dialog.getQuantityText());
					activity.inventory.replaceOrAdd(orderLine);

					// addedByBarcode is true only for products that come back from the search
					// activity (onActivityResult); barcode scans and edits pass false. In that
					// case the page refreshes without scrolling, shows a toast and reopens the
					// product search so the user can go on adding products; otherwise it scrolls
					// to the edited row.
					if(addedByBarcode)
					{
						refreshAdapter(null);

						Toast toast = Toast.makeText(activity,
													 Html.fromHtml("L'inventario del prodotto: <b>" + orderLine.getDisplayName() + "</b> è stato aggiornato correttamente"),
													 Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

						activity.openProductSearch();
					}
					else
					{
						refreshAdapter(orderLine);
					}
				}
			});
			dialog.show(activity.getFragmentManager(), null);
		}
		
		/**
		 * Builds the subtitle from the row count and, in select mode only, the selected count.
		 * Example: 5 rows with 2 selected gives "5 prodotti/2 selezionati"; 5 rows outside select
		 * mode gives "5 prodotti"; 0 rows gives "L'inventario è vuoto".
		 */
		private String buildSummaryText()
		{
			int size = activity.inventory.getRows().size();
			if(size <= 0)
			{
				return "L'inventario è vuoto";
			}
			else
			{
				boolean selectionEnabled = activity.selectMode;
				
				if(size == 1)
				{
					if(selectionEnabled)
					{
						if(activity.inventory.getSelectedCount() == 0)
						{
							return "Un prodotto";
						}
						else
						{
							return String.format("1 prodotto/1 selezionato", Integer.toString(size));
						}
					}
					else
					{
						return "Un prodotto";
					}
				}
				else
				{
					if(selectionEnabled)
					{
						int countSelected = activity.inventory.countSelected(true);
						if(countSelected == 0)
						{
							return String.format("%s prodotti", Integer.toString(size));
						}
						else if(countSelected == 1)
						{
							return String.format("%s prodotti/1 selezionato", Integer.toString(size));
						}
						else
						{
							return String.format("%s prodotti/%s selezionati", Integer.toString(size), Integer.toString(countSelected));	
						}
					}
					else
					{
						return String.format("%s prodotti", Integer.toString(size));
					}
				}
			}
		}

		private void reloadItems()
		{
			refreshAdapter(null);
		}

		/**
		 * Does nothing before onCreateView has created the adapter. Otherwise it pushes the
		 * current inventory into the adapter and, 100 ms later, scrolls to and checks target; a
		 * null target skips the scroll.
		 */
		private void refreshAdapter(final OrderLine target)
		{
			if(itemAdapter != null)
			{
				itemAdapter.updateItems(activity.inventory);

				scrollToItem(target, 100);
			}
		}
		
		/**
		 * The host is cast to InventoryMagazzinoActivity, so attaching this fragment to any other
		 * activity type throws ClassCastException.
		 */
		@Override
		public void onAttach(Activity glassFish)
		{
			super.onAttach(glassFish);

			activity = (InventoryMagazzinoActivity)glassFish;
		}

		@Override
		public boolean onContextItemSelected(MenuItem item)
		{
			// contextInfo.position is a position in the adapter, so with a filter active it
			// indexes the filtered rows.
			AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			
			switch(item.getItemId())
			{
				case CONTEXT_MENU_EDIT_ROW:
				{
					OrderLine orderLine = itemAdapter.getItem(contextInfo.position);
					if(orderLine != null)
					{
						// Editing goes through the activity, which reloads the product from the
						// server before the row dialog opens.
						activity.editInventoryItem(orderLine);
					}
					return true;
				}
				case CONTEXT_MENU_SORT_BY_DESCRIPTION:
				case CONTEXT_MENU_SORT_BY_CODE:
				{
					sortItems(item.getItemId());
					return true;
				}
				case CONTEXT_MENU_INVERT_SELECTION:
				{
					applySelectionAction(-1);
					return true;
				}
				case CONTEXT_MENU_DESELECT_ALL:
				{
					applySelectionAction(0);
					return true;
				}
				case CONTEXT_MENU_SELECT_ALL:
				{
					applySelectionAction(1);
					return true;
				}
			}

			return super.onContextItemSelected(item);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
		{
			super.onCreateContextMenu(menu, view, contextMenuInfo);

			// Builds three entries for the inventory list only: select all, clear and invert in
			// select mode, and edit, sort by code and sort by description otherwise. The third
			// entry shares order slot 2 in both modes.
			if(view.getId() == R.id.listInventoryItems)
			{
				int lastSelectionAction;
				String lastSelectionText;
				
				if(activity.selectMode)
				{
					menu.add(Menu.NONE, CONTEXT_MENU_SELECT_ALL, 0, "Seleziona tutti");
					menu.add(Menu.NONE, CONTEXT_MENU_DESELECT_ALL, 1, "Azzera selezione");
					lastSelectionAction = CONTEXT_MENU_INVERT_SELECTION;
					lastSelectionText = "Inverti selezione";
				}
				else
				{
					menu.add(Menu.NONE, CONTEXT_MENU_EDIT_ROW, 0, "Modifica riga");
					menu.add(Menu.NONE, CONTEXT_MENU_SORT_BY_CODE, 1, "Ordina per codice");
					lastSelectionAction = CONTEXT_MENU_SORT_BY_DESCRIPTION;
					lastSelectionText = "Ordina per descrizione";
				}
				
				menu.add(Menu.NONE, lastSelectionAction, 2, lastSelectionText);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View fragment = inflater.inflate(R.layout.fragment_inventory_magazzino_items, container, false);

			// Setup the view
			itemAdapter = new WarehouseAdapter(activity, activity.inventory);
			itemAdapter.setSelectionMode(activity.selectMode, false);

			itemList = (ListView)fragment.findViewById(R.id.listInventoryItems);
			itemList.setAdapter(itemAdapter);
			itemList.setEmptyView(fragment.findViewById(R.id.viewInventoryEmpty));
			itemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Every adapter change updates the subtitle and buttons and calls the activity's
			// broadcastRefresh.
			itemAdapter.registerDataSetObserver(new DataSetObserver()
			{
				@Override
				public void onChanged()
				{
					refreshHeader();
					activity.broadcastRefresh();

					super.onChanged();
				}
			});

			// Clicks are debounced for 500 ms and are also dropped while the busy counter is
			// raised. The finally block lowers the counter even when the clicked item is null and
			// the method returns early.
			itemList.setOnItemClickListener(new DebouncedItemClickListener(500)
			{
				@Override
				public void onDebouncedItemClick(AdapterView<?> parent, View viewClicked, int index, long id)
				{
					// Check debouncing tramite busy
					if(isBusy())
					{
						return;
					}

					// Inizio debouncing
					incrementBusy();
					try
					{
						OrderLine item = itemAdapter.getItem(index);
						if(item == null)
						{
							return;
						}

						if(activity.selectMode)
						{
							// In select mode a click toggles the row's selection and does not open
							// the editor.
							item.setSelected(!item.isSelected());
							itemAdapter.notifyDataSetChanged();
						}
						else
						{
							activity.editInventoryItem(item);
						}
					}
					finally
					{
						// Fine debouncing
						decrementBusy();
					}
				}
			});
			// Long-pressing a row opens the menu built in onCreateContextMenu.
			registerForContextMenu(itemList);
			
			// Bottoni
			addButton = fragment.findViewById(R.id.buttonAddProdotto);
			selectModeOnButton = fragment.findViewById(R.id.buttonSelectModeOn);
			selectModeOffButton = fragment.findViewById(R.id.buttonSelectModeOff);
			deleteSelectedButton = fragment.findViewById(R.id.buttonDeleteSelected);
			
			// Ricerca
			searchInput = (EditText)fragment.findViewById(R.id.inputSearchValue);
			emptyMessage = (TextView)fragment.findViewById(R.id.textInventoryEmptyMessage);
			
			addButton.setOnClickListener(new DebouncedClickListener(500)
			{
				@Override
				public void onDebouncedClick(View v)
				{
					activity.openProductSearch();
				}
			});
			selectModeOnButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setSelectMode(true);
				}
			});
			selectModeOffButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setSelectMode(false);
				}
			});
			deleteSelectedButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					confirmDeleteSelected();
				}
			});
			
			searchInput.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Se è busy non deve fare nulla
					if(isBusy())
					{
						return;
					}

					// Inizio debouncing
					incrementBusy();
					try
					{
						// Deseleziono qualsiasi elemento dell'elenco
						final int checkedPosition = itemList.getCheckedItemPosition();
						if(checkedPosition >= 0)
						{
							itemList.setItemChecked(checkedPosition, false);
						}
						
						itemAdapter.getFilter().filter(s);
					}
					finally
					{
						// Fine debouncing
						decrementBusy();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});
			
			// Runs once here so the subtitle and buttons are right before the first data change
			// fires the observer.
			refreshHeader();

			return fragment;
		}

		@Override
		public void onResume()
		{
			super.onResume();

			// Reloads so rows changed while the page was paused, for example by the row dialog,
			// are shown.
			reloadItems();
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser)
		{
			super.setUserVisibleHint(isVisibleToUser);

			// Reloads when the page becomes visible; before onCreateView, refreshAdapter does
			// nothing because the adapter is still null.
			if(isVisibleToUser)
			{
				reloadItems();
			}
		}
	}
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; onPause checks it for null
	 * before sending a command.
	 */
	private BarcodeService barcodeService;
	/**
	 * Value returned by register() in ServiceEventHandler.onConnected; onPause sends it with
	 * sendCommand and then clears it.
	 */
	private Integer registrationId;
	/**
	 * The one document the page reads and edits. It is set in onCreate and saved to storage in
	 * onStop.
	 */
	private InventoryDocument inventory = null;
	private boolean selectMode;
	/**
	 * Shared by all three tasks; each new task replaces it, so the task created last owns the
	 * dialog that the others later dismiss.
	 */
	private ProgressDialog progressDialog;

	private InventoryPagerAdapter pagerAdapter;
	
	/**
	 * Created together with the activity, so its messages are handled on the thread whose looper
	 * it was bound to.
	 */
	private ServiceEventHandler serviceHandler = new ServiceEventHandler();
	private InventoryLoadTask inventoryLoadTask;
	private ProductSearchTask productSearchTask;
	private ProductLoadTask productLoadTask;
	
	/**
	 * On connect it wraps the binder and posts message 0, which registers with the service. On
	 * disconnect it posts message 1, then clears both fields.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			barcodeService = BarcodeService.Stub.fromBinder(service);
			serviceHandler.sendEmptyMessage(0);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceHandler.sendEmptyMessage(1);
			
			barcodeService = null;
			registrationId = null;
		}
	};

	/**
	 * Handles decoded-barcode broadcasts. The symbology extra defaults to -1 when it is missing.
	 */
	BroadcastReceiver barcodeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals("app.dsic.barcodetray.BARCODE_BR_DECODING_DATA"))
			{
				BarcodeFormat decodedSymbolType = BarcodeFormat.fromInt(intent.getIntExtra("EXTRA_BARCODE_DECODED_SYMBOLE", -1));

				// A read of NOT_READ shows a failure toast. Any other symbology is looked up by
				// alias, unless select mode is on, in which case the scan is rejected with a
				// toast.
				if(decodedSymbolType != BarcodeFormat.NOT_READ)
				{
					// Se non è in modalità barcode deve segnalare l'errore
					if(selectMode)
					{
						Toast toast = Toast.makeText(InventoryMagazzinoActivity.this,
													 "Il lettore barcode non è attivo durante la modalità selezione",
													 Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

						return;
					}

					// Ricerca il prodotto tramite alias
					final String alias = intent.getStringExtra("EXTRA_BARCODE_DECODED_DATA");
					searchProductByAlias(alias);
				}
				else
				{
					Toast toast = Toast.makeText(InventoryMagazzinoActivity.this,
												 "Lettura barcode fallita",
												 Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
	};

	/**
	 * Looks up the scanned alias with ProductSearchTask for the inventory's company code. On error
	 * the exception is shown; on a null product a "not found" toast is shown and showProduct
	 * returns at once. A match goes to showProduct with addedByBarcode false, so after confirming,
	 * the editor scrolls to the row instead of reopening the search.
	 */
	private void searchProductByAlias(final String alias)
	{
		try
		{
			productSearchTask = new ProductSearchTask(inventory.getCode(), alias)
			{
				@Override
				protected void onPostExecute(ProductItem product)
				{
					super.onPostExecute(product);
					if(((ProductSearchTask)this).error != null)
					{
						ActivityUtils.showException(InventoryMagazzinoActivity.this, ((ProductSearchTask)this).error);
						return;
					}

					if(product == null)
					{
						Toast toast = Toast.makeText(InventoryMagazzinoActivity.this,
													Html.fromHtml("Alias: <b>" + alias + "</b> non trovato"),
													Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}

					showProduct(product, true, false);
				}
			};
			productSearchTask.execute((Void)null);
		}
		catch (Exception e)
		{
			ActivityUtils.showException(this, e);
		}
	}

	/**
	 * A null item does nothing. When the item has an alias id, its unit, conversion factor and
	 * quantity are passed on; otherwise only the product and detail ids are passed, with the other
	 * three as null.
	 */
	private void showProduct(ProductItem item, boolean fullMatch, boolean addedByBarcode)
	{
		if(item == null)
		{
			return;
		}

		if(DelimitedTextUtils.isPresent(item.getAliasId()))
		{
			addInventoryItem(item.getProductId(), item.getDetailId(), item.getUnit(), item.getConversionFactor(), item.getQuantity(), addedByBarcode);
		}
		else
		{
			addInventoryItem(item.getProductId(), item.getDetailId(), null, null, null, addedByBarcode);
		}
	}

	/**
	 * Does nothing while no inventory is loaded. Otherwise it loads the full product from the
	 * server, with the inventory's document number as the warehouse parameter, then builds the
	 * order line and opens the row editor on it.
	 */
	private void addInventoryItem(final String productId, final String detailId, final String unit, final BigDecimal conversionFactor, final BigDecimal quantity, final boolean addedByBarcode)
	{
		if(inventory == null)
		{
			return;
		}

		try
		{
			// Carica il prodotto
			productLoadTask = new ProductLoadTask(inventory.getCode(), productId, inventory.getDocumentNumber())
			{
				@Override
				protected void onPostExecute(Product product)
				{
					super.onPostExecute(product);
					try
					{
						if(((ProductLoadTask)this).error != null)
						{
							// The task records its failure in error rather than throwing it;
							// rethrowing here sends it to the catch below, which shows it.
							throw ((ProductLoadTask)this).error;
						}
						if(product == null)
						{
							return;
						}

						// Determina se si tratta di una dettaglio o un normale prodotto
						OrderLine orderLine;
						// A valid detailId builds a line for that product detail; otherwise a
						// default line for the product is built.
						if(DocumentFormatter.isValidValue(detailId))
						{
							orderLine = OrderLine.createForDetail(inventory, product, product.getDetail(detailId), unit, conversionFactor, quantity);
						}
						else
						{
							orderLine = OrderLine.createDefault(inventory, product, unit, conversionFactor, quantity);
						}
						
						// Se l'articolo esiste già, utilizza quello
						OrderLine existing = inventory.findRow(orderLine);
						if(existing != null)
						{
							orderLine = existing;
						}

						// Apre l'editor della riga dal primo fragment
						InventoryItemsFragment fragment = (InventoryItemsFragment)pagerAdapter.getPage(0);
						if(fragment == null)
						{
							return;
						}

						fragment.openItemEditor(orderLine, product, addedByBarcode);
					}
					catch (Exception e)
					{
						ActivityUtils.showException(InventoryMagazzinoActivity.this, e);
					}
				}
			};
			productLoadTask.execute((Void)null);
		}
		catch (Exception e)
		{
			ActivityUtils.showException(this, e);
		}
	}
	
	/**
	 * Returns at once when the server service GetZoomProdotti is not available. The request code 5
	 * must match the case in onActivityResult.
	 */
	private void openProductSearch()
	{
		// Verifica che la ricerca prodotti sia consentita
		if(!PelveraMobile.isServiceAvailable(this, "GetZoomProdotti"))
		{
			return;
		}

		// Accesso al modulo di ricerca zoom dei prodotti
		Intent intent = new Intent(this, SearchProdottoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("rofm", true);
		intent.putExtra("roc", true);
		intent.putExtra("sdoc", true);

		startActivityForResult(intent, 5);
	}
	
	/**
	 * Reloads the product for the row's product id so the dialog gets current product data. It
	 * then opens the editor with addedByBarcode false and scrolls the list to the row.
	 */
	private void editInventoryItem(final OrderLine orderLine)
	{
		if(orderLine == null || inventory == null)
		{
			return;
		}

		try
		{
			// Carica il prodotto
			productLoadTask = new ProductLoadTask(inventory.getCode(), orderLine.getProductId(), inventory.getDocumentNumber())
			{
				@Override
				protected void onPostExecute(Product product)
				{
					super.onPostExecute(product);
					try
					{
						if(((ProductLoadTask)this).error != null)
						{
							throw ((ProductLoadTask)this).error;
						}
						if(product == null)
						{
							return;
						}

						// Apre l'editor della riga dal primo fragment
						InventoryItemsFragment fragment = (InventoryItemsFragment)pagerAdapter.getPage(0);
						if(fragment == null)
						{
							return;
						}

						fragment.openItemEditor(orderLine, product, false);
						fragment.refreshAdapter(orderLine);
					}
					catch (Exception e)
					{
						ActivityUtils.showException(InventoryMagazzinoActivity.this, e);
					}
				}
			};
			productLoadTask.execute((Void)null);
		}
		catch (Exception e)
		{
			ActivityUtils.showException(this, e);
		}
	}

	@Override
	protected boolean canOpenInventory()
	{
		return false;
	}

	/**
	 * Only request code 5 is handled, and only when the result is RESULT_OK. The product item and
	 * match flag are read from the extras, and showProduct is called with addedByBarcode true, so
	 * a confirmed row reopens the search.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 5:
			{
				if(resultCode == RESULT_OK)
				{
					final ProductItem item = (ProductItem)data.getExtras().get("item-prodotto");
					final boolean fullMatch = (Boolean)data.getExtras().get("is-full-match");
					
					showProduct(item, fullMatch, true);
				}
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		applyActionBarIcon();
		
		// When this check returns true, setup stops here, before any content view or inventory is
		// set.
		if(ActivityUtils.checkConnectionOrShowError(this))
		{
			return;
		}

		if(savedInstanceState == null)
		{
			InventoryFileRef inventoryInfo = (InventoryFileRef)getIntent().getExtras().get("inventory-info");
			try
			{
				inventoryLoadTask = new InventoryLoadTask(inventoryInfo);
				// get() waits for the task's result, so inventory is set before the pager is
				// built. A failure stored in error is rethrown, shown, and setup stops.
				inventory = inventoryLoadTask.execute((Void)null).get();
				if(inventoryLoadTask.error != null)
				{
					throw inventoryLoadTask.error;
				}
			}
			catch (Exception error)
			{
				ActivityUtils.showException(this, error);
				return;
			}
			
			selectMode = false;
		}
		else
		{
			// After recreation the inventory and mode come from the Bundle written in
			// onSaveInstanceState, and nothing is reloaded.
			inventory = (InventoryDocument)savedInstanceState.getParcelable("inventory");
			selectMode = savedInstanceState.getBoolean("select-mode");
		}

		setContentView(R.layout.activity_inventory_magazzino);

		// A single tab titled with the inventory description, backed by InventoryItemsFragment.
		pagerAdapter = new InventoryPagerAdapter(getFragmentManager(),
												 PagerItems
												 .with(this)
												 .add("Inventario " + inventory.getDescription(),		InventoryItemsFragment		.class)
												 .create());

        final ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        final SmartTabLayout viewPagerTab = (SmartTabLayout)findViewById(R.id.viewPagerTab);
        viewPagerTab.setViewPager(viewPager);

        registerReceivers();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
			{
				// Rilevato il pulsante home
				if(getFragmentManager().getBackStackEntryCount() > 0)
				{
					getFragmentManager().popBackStack();
					return true;
				}
				else
				{
					onBackPressed();
					return true;
				}
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Undoes onResume: sends the registration id to the service and clears it, unregisters the
	 * receiver and unbinds. Exceptions from these calls are ignored, because unregistering or
	 * unbinding something that was never registered throws.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		if(barcodeService != null)
		{
			if(registrationId != null)
			{
				try
				{
					barcodeService.sendCommand(registrationId);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}

				registrationId = null;
			}
		}

		if(barcodeReceiver != null)
		{
			try
			{
				unregisterReceiver(barcodeReceiver);
			}
			catch (Exception e)
			{
			}
		}
		
		if(serviceConnection != null)
		{
			try
			{
				unbindService(serviceConnection);
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		ServerSession.getInstance().isLoggedIn();
		ServerSession.getInstance().isDemo();

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			// Registered first: the implicit bind below throws on API 21+
			registerReceiver(
							 barcodeReceiver,
							 new IntentFilter("app.dsic.barcodetray.BARCODE_BR_DECODING_DATA"));

			// The service is bound through an implicit intent whose action is the canonical name
			// of BarcodeService.
			bindService(
						new Intent(BarcodeService.class.getCanonicalName()),
						serviceConnection,
						Context.BIND_AUTO_CREATE);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate when savedInstanceState is not null.
		outState.putParcelable("inventory", inventory);
		outState.putBoolean("select-mode", selectMode);
	}
	
	/**
	 * Saves the inventory every time the activity stops, then dismisses any progress dialog and
	 * cancels pending tasks with interruption allowed.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Salva l'inventario prima di chiudere
		if(inventory != null)
		{
			inventory.save(this);
		}

		if(progressDialog != null)
		{
			progressDialog.dismiss();
		}

		if(inventoryLoadTask != null)
		{
			inventoryLoadTask.cancel(true);
		}
		
		if(productLoadTask != null)
		{
			productLoadTask.cancel(true);
		}
		
		if(productSearchTask != null)
		{
			productSearchTask.cancel(true);
		}
	}

	/**
	 * Reads the inventory file named by inventoryInfo on a background thread and stores any
	 * exception in error instead of throwing it. The progress dialog appears only if loading takes
	 * longer than the 1000 ms timer.
	 */
	private class InventoryLoadTask extends AsyncTask<Void, String, InventoryDocument>
	{
		private final InventoryFileRef inventoryInfo;
		private Exception error;
		private CountDownTimer progressTimer;

		InventoryLoadTask(InventoryFileRef inventoryInfo)
		{
			this.inventoryInfo = inventoryInfo;
		}

		@Override
		protected InventoryDocument doInBackground(Void... params)
		{
			publishProgress("Caricamento inventario in corso...");

			InventoryDocument result;
			try
			{
				result = InventoryDocument.load(InventoryMagazzinoActivity.this, inventoryInfo);
			}
			catch (Exception e)
			{
				error = e;
				result = null;
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(InventoryDocument result)
		{
			// Cancelling the timer keeps the dialog from appearing after a fast load. The field is
			// cleared here on the main thread, which runs only after onCreate has finished reading
			// error.
			progressTimer.cancel();

			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			inventoryLoadTask = null;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			progressDialog.setMessage(values[0]);
		}

		@Override
		protected void onCancelled()
		{
			progressTimer.cancel();

			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			inventoryLoadTask = null;
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(InventoryMagazzinoActivity.this);
			progressDialog.setTitle("Carica inventario");
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setButton(
					DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							// cancel(false) does not interrupt doInBackground; onCancelled runs
							// once it returns and dismisses the dialog.
							cancel(false);
						}
					});

			// onFinish fires once after 1000 ms and shows the dialog; onTick has nothing to do.
			progressTimer = new CountDownTimer(1000, 1001)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					// Ignorato
				}

				@Override
				public void onFinish()
				{
					progressDialog.show();
				}
			};

			progressTimer.start();
		}
	}

	/**
	 * Posts GetProdotto with company, product and warehouse ids. A response other than HTTP 200
	 * becomes a StatusCodeException, and every failure is stored in error, with a null result.
	 */
	private class ProductLoadTask extends AsyncTask<Void, String, Product>
	{
		private CountDownTimer progressTimer;
		private HttpURLConnection connection;
		private final String companyId, productId, warehouseId;
		private Exception error;

		ProductLoadTask(String companyId, String productId, String warehouseId)
		{
			this.companyId = companyId;
			this.productId = productId;
			this.warehouseId = warehouseId;
		}

		@Override
		protected Product doInBackground(Void... params)
		{
			publishProgress("Connessione con il server...");
			Product result;
			try
			{
				// Prepara la connessione
				connection = ServerSession
											 .getInstance()
											 .openPostWithFilteredParams(
													"GetProdotto",
													new ValueHolder[] {
														new BasicNameValue("idAzienda", companyId),
														new BasicNameValue("idProdotto", productId),
														new BasicNameValue("idMagazzino", warehouseId),
													});
				if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					publishProgress("Lettura risultato...");
					// Prepara la lettura
					JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));

					// Parsing
					JsonHelper.readIsValid(reader);
					result = Product.fromJson(reader);
				}
				else
				{
					throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
				}
			}
			catch (Exception error)
			{
				this.error = error;
				result = null;
			}
			finally
			{
				// The connection is closed whether the read succeeded or failed.
				if(connection != null)
				{
					connection.disconnect();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Product result)
		{
			progressTimer.cancel();

			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			// Clearing the field lets onStop skip cancelling a task that has already finished.
			productLoadTask = null;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			progressDialog.setMessage(values[0]);
		}

		@Override
		protected void onCancelled()
		{
			progressTimer.cancel();

			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			productLoadTask = null;
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(InventoryMagazzinoActivity.this);
			progressDialog.setTitle("Ricerca prodotto");
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setButton(
					DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							cancel(false);
						}
					});

			progressTimer = new CountDownTimer(1000, 1001)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					// Ignorato
				}

				@Override
				public void onFinish()
				{
					progressDialog.show();
				}
			};

			progressTimer.start();
		}
	}
	
	/**
	 * Posts GetZoomProdotti with search mode 'b' for the scanned value. The dialog and timer are
	 * built in the constructor, and the timer starts in onPreExecute.
	 */
	private class ProductSearchTask extends AsyncTask<Void, String, ProductItem>
	{
		private final String companyId, searchValue;
		private final CountDownTimer progressTimer;
		private HttpURLConnection connection;
		private Exception error;

		ProductSearchTask(String companyId, String searchValue)
		{
			this.companyId = companyId;
			this.searchValue = searchValue;

			progressDialog = new ProgressDialog(InventoryMagazzinoActivity.this);
			progressDialog.setTitle("Ricerca prodotto");
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setButton(
					DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							cancel(false);
						}
					});

			progressTimer = new CountDownTimer(1000, 1001)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					// Ignorato
				}

				@Override
				public void onFinish()
				{
					progressDialog.show();
				}
			};
		}

		@Override
		protected ProductItem doInBackground(Void... params)
		{
			publishProgress("Connessione con il server...");
			ProductItem result = null;
			try
			{
				// Prepara la connessione
				List<ValueHolder> fields = new ArrayList<ValueHolder>();
				fields.add(new BasicNameValue("idAzienda", companyId));
				fields.add(new BasicNameValue("searchValue", searchValue));
				fields.add(new BasicNameValue("searchMode", Character.toString('b')));
				connection = ServerSession.getInstance().openPostWithParams("GetZoomProdotti", fields);
				if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					publishProgress("Lettura risultato...");
					ProductList list;
	
					// Prepara la lettura
					JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
	
					// Parsing
					JsonHelper.readIsValid(reader);
					list = ProductList.create();
					while(reader.hasNext())
					{
						String fieldName = reader.nextName();
						// The FullMatch flag is stored with setActive, SearchValue as the search
						// text, and each Prodotti entry is added to the list; unknown fields are
						// skipped.
						if(fieldName.equals("FullMatch"))
						{
							list.setActive(JsonHelper.readBoolean(reader));
						}
						else if(fieldName.equals("SearchValue"))
						{
							list.setSearchText(JsonHelper.readString(reader));
						}
						else if(fieldName.equals("Prodotti"))
						{
							reader.beginArray();
							while(reader.hasNext())
							{
								list.add(ProductItem.fromJson(reader));
								// The loops check isCancelled after each entry, so a cancelled
								// search stops reading.
								if(isCancelled())
								{
									break;
								}
							}
							reader.endArray();
						}
						else
						{
							reader.skipValue();
						}
						
						if(isCancelled())
						{
							break;
						}
					}
					
					// A product is returned only when the server reports a full match, and then it
					// is the first listed item; otherwise the result is null, which the caller
					// reports as "alias not found".
					if(list.isActive())
					{
						result = list.get(0);	
					}
					else
					{
						result = null;
					}
				}
				else
				{
					throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
				}
			}
			catch (Exception error)
			{
				this.error = error;
				result = null;
			}
			finally
			{
				if(connection != null)
				{
					connection.disconnect();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(ProductItem result)
		{
			progressTimer.cancel();

			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			productSearchTask = null;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			progressDialog.setMessage(values[0]);
		}

		@Override
		protected void onCancelled()
		{
			progressTimer.cancel();

			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			productSearchTask = null;
		}

		@Override
		protected void onPreExecute()
		{
			progressTimer.start();
		}
	}

	/**
	 * Turns service connection callbacks into messages: what 0 means connected, what 1 means
	 * disconnected; other values are ignored.
	 */
	private class ServiceEventHandler extends Handler
	{
		/**
		 * Registers with the barcode service, storing the id for onPause, then sends the
		 * INTENT_EVENT ordinal as a command. Failures are printed and leave registrationId
		 * unchanged.
		 */
		private void onConnected()
		{
			try
			{
				registrationId = barcodeService.register();
				barcodeService.sendCommand(EventType.INTENT_EVENT.ordinal());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private void onDisconnected()
		{

		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch(msg.what)
			{
				case 0:
				{
					onConnected();
					break;
				}
				case 1:
				{
					onDisconnected();
					break;
				}
			}
		}
	}
}
