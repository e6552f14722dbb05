/*
 * Lists the current company's warehouse inventories, taken from ServerSession.getConfig, in a
 * pager with a single tab. The fragment gets a back reference to the activity in onAttach and
 * reads its inventories list. Tapping an unsaved entry offers to create and save an
 * InventoryDocument, and tapping a saved entry opens InventoryMagazzinoActivity. A context menu
 * offers edit, delete, delete all and import. After every change the entry caches are cleared, the
 * adapter is notified, a refresh is broadcast and the subtitle count is rebuilt. An
 * ACTION_INVENTORY_UPDATED broadcast makes the single page clear all caches and redraw.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.CompanyInfo;
import app.invoice.InventoryDocument;
import app.invoice.InventoryFileRef;
import app.invoice.InventoryList;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.server.ServerSession;
import app.util.ActivityUtils;
import app.util.StringUtils;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import pager.FragmentPagerItems;
import pager.InventoryPagerAdapter;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;
import net.pelvera.geniosomobile.views.BusyCounterFragment;

import adapters.InventoryCompanyAdapter;

public class InventoryAziendaActivity extends BaseInventoryActivity {

	public static class InventoryListFragment extends BusyCounterFragment {
		/**
		 * Null until onAttach. The count, reload and subtitle paths check for null because they
		 * may run before attachment.
		 */
		private InventoryAziendaActivity activity;
		private ListView listView;
		private InventoryCompanyAdapter adapter;

		/**
		 * Saved entries return at once. The document is created and saved only when the positive
		 * button is pressed.
		 */
		private void showCreateDialog(final InventoryFileRef info) {
			if (info.isSaved())
				return;
			PelveraMobile
					.showErrorDialogWithListener(
							activity,
							"Crea inventario",
							String.format(
									"L'inventario del magazzino: <b>%s</b> non è ancora stato creato.<br><br>Vuoi crearlo?",
									info.getDescription()),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										ServerSession session = ServerSession
												.getInstance();
										InventoryDocument doc = InventoryDocument
												.create(
														session.getCompany(),
														info);
										doc.save(activity);
										// The cache is cleared before notifyDataSetChanged. The
										// observer registered in onCreateView then also updates
										// the subtitle and broadcasts.
										info.clearCache();
										adapter.notifyDataSetChanged();
										activity.broadcastRefresh();
										updateSubtitle();
									}
								}
							});
		}

		/**
		 * Only saved entries can be deleted. The file name comes from InventoryFileRef.fileNameOf
		 * and is removed with Context.deleteFile.
		 */
		private void showDeleteDialog(int position) {
			final InventoryFileRef info = adapter.getItem(position);
			if (!info.isSaved())
				return;
			PelveraMobile
					.showErrorDialogWithListener(
							activity,
							"Elimina inventario",
							String.format(
									"Confermi l'eliminazione dell'inventario del magazzino: <b>%s</b>",
									info.getDescription()),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										activity.deleteFile(InventoryFileRef
												.fileNameOf(info));
										info.clearCache();
										adapter.notifyDataSetChanged();
										activity.broadcastRefresh();
										updateSubtitle();
									}
								}
							});
		}

		private void openInventoryAt(int idx) {
			// Indexes activity.inventories directly with the position from the long-pressed list
			// row.
			InventoryFileRef info = activity.inventories.getInventory(idx);
			openMagazzino(info);
		}

		private void openMagazzino(InventoryFileRef info) {
			Intent intent = new Intent(activity, InventoryMagazzinoActivity.class);
			intent.putExtra("inventory-info", info);
			startActivity(intent);
		}

		private void confirmDeleteAll() {
			// When countActive(true) is zero, no dialog is shown at all.
			if (activity.inventories.countActive(true) == 0)
				return;
			ServerSession session = ServerSession.getInstance();
			CompanyInfo azienda = session.getCompany();
			PelveraMobile
					.showErrorDialogWithListener(
							activity,
							"Elimina tutti gli inventari",
							String.format(
									"Confermi l'eliminazione di tutti gli inventari dell'azienda corrente: <b>%s</b>",
									azienda.getDescription()),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										for (InventoryFileRef invInfo : activity.inventories
												.getInventories()) {
											// Files are deleted only for saved entries, but the
											// cache is cleared for every entry.
											if (invInfo.isSaved())
												activity.deleteFile(InventoryFileRef
														.fileNameOf(invInfo));
											invInfo.clearCache();
										}
										adapter.notifyDataSetChanged();
										activity.broadcastRefresh();
										updateSubtitle();
									}
								}
							});
		}

		/**
		 * There are two gates: service availability first, then the entry must already be saved.
		 */
		private void importInventory(int position) {
			if (!PelveraMobile.isServiceAvailable(activity, "ImportInventario"))
				return;
			InventoryFileRef info = adapter.getItem(position);
			if (!info.isSaved())
				return;
			Intent intent = new Intent(activity, InventorySaveActivity.class);
			intent.putExtra("inventory-info", info);
			startActivity(intent);
		}

		/**
		 * Counts map to text as follows: 0, or no activity or list yet, gives "Nessun inventario
		 * caricato"; 1 gives "Un inventario caricato"; 3 gives "3 inventari caricati".
		 */
		private String inventoryCountText() {
			int count = 0;
			if (activity != null && activity.inventories != null)
				count = activity.inventories.getCount();
			String description = "Nessun inventario caricato";
			if (count == 1)
				description = "Un inventario caricato";
			else if (count > 0)
				description = String.format("%s inventari caricati", Integer.toString(count));
			return description;
		}

		private void refresh() {
			reload(false);
		}

		/**
		 * Passing true clears every entry's cache before redrawing. refresh passes false, so it
		 * only redraws and updates the subtitle.
		 */
		private void reload(boolean reload) {
			if (reload && activity != null && activity.inventories != null) {
				for (InventoryFileRef info : activity.inventories
						.getInventories()) {
					info.clearCache();
				}
			}
			if (adapter != null)
				adapter.notifyDataSetChanged();
			updateSubtitle();
		}

		private void updateSubtitle() {
			if (activity != null) {
				activity.setSubtitleText(inventoryCountText());
			}
		}

		@Override
		public void onAttach(Activity context) {
			super.onAttach(context);
			this.activity = (InventoryAziendaActivity) context;
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// The IDs 101 to 104 match the items added in onCreateContextMenu. Any other item goes
			// to the base class.
			switch (item.getItemId()) {
			case 101:
				openInventoryAt(cmi.position);
				return true;
			case 102:
				showDeleteDialog(cmi.position);
				return true;
			case 103:
				confirmDeleteAll();
				return true;
			case 104:
				importInventory(cmi.position);
				return true;
			default:
				break;
			}
			return super.onContextItemSelected(item);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			switch (v.getId()) {
			// Only the inventory list builds this menu. Edit, delete and import need a saved
			// entry, and delete-all needs at least one entry.
			case R.id.listInventoryInfoItems:
				AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
				InventoryFileRef info = adapter.getItem(cmi.position);
				String title = "Modifica inventario";
				menu.add(0, 101, 0, title)
						.setEnabled(info.isSaved());
				title = "Elimina inventario";
				menu.add(0, 102, 1, title)
						.setEnabled(info.isSaved());
				title = "Elimina tutti gli inventari";
				menu.add(0, 103, 2, title)
						.setEnabled(activity.inventories.getCount() > 0);
				title = "Esegue inventario";
				menu.add(0, 104, 3,
						Html.fromHtml(String.format("<b>%s</b>", title)))
						.setEnabled(info.isSaved());
				break;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_inventory_azienda_items,
					container, false);
			// The adapter is built on activity.inventories, so this relies on onAttach having
			// already set activity.
			adapter = new InventoryCompanyAdapter(activity, activity.inventories);
			listView = (ListView) view.findViewById(R.id.listInventoryInfoItems);
			listView.setAdapter(adapter);
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					updateSubtitle();
					activity.broadcastRefresh();
					super.onChanged();
				}
			});
			registerForContextMenu(listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The busy counter ignores taps while busy. decrementBusy sits in finally, so
					// an exception while opening cannot leave the fragment busy.
					if (isBusy())
						return;
					incrementBusy();
					try {
						InventoryFileRef info = adapter.getItem(position);
						if (!info.isSaved()) {
							showCreateDialog(info);
						} else {
							openMagazzino(adapter.getItem(position));
						}
					} finally {
						decrementBusy();
					}
				}
			});
			updateSubtitle();
			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Redraws on resume so that changes made in screens started from here, such as saves
			// or deletions, are shown.
			refresh();
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			// Redraws when this tab becomes visible to the user.
			if (isVisibleToUser) {
				refresh();
			}
		}

	}

	private InventoryPagerAdapter pagerAdapter;
	/**
	 * Set in onCreate from ServerSession.getConfig and shared with the fragment through its
	 * activity reference.
	 */
	private InventoryList inventories = null;

	@Override
	protected boolean canOpenInventory() {
		return false;
	}

	@Override
	protected boolean shouldIgnoreBroadcast(Context context, Intent intent) {
		// Only the inventory-updated action is handled here. Page 0 is the only page, and after
		// its full reload the broadcast is reported as ignored. Every other action is decided by
		// the base class.
		if (StringUtils.compareNullable(intent.getAction(),
				PelveraMobile.ACTION_INVENTORY_UPDATED) == 0) {
			InventoryListFragment page = (InventoryListFragment) pagerAdapter
					.getPage(0);
			page.reload(true);
			return true;
		} else {
			return super.shouldIgnoreBroadcast(context, intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyActionBarIcon();
		// When this returns true, onCreate stops before the layout, the pager and the receivers
		// are set up.
		if (ActivityUtils.checkConnectionOrShowError(this))
			return;
		setContentView(R.layout.activity_inventory_azienda);
		inventories = ServerSession.getInstance().getConfig();
		pagerAdapter = new InventoryPagerAdapter(getFragmentManager(),
				FragmentPagerItems.with(this)
						.add(String.format("Inventari %s", inventories.getDescription()),
								InventoryListFragment.class).create());
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(pagerAdapter);
		SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewPagerTab);
		viewPagerTab.setViewPager(viewPager);
		// Receivers are registered last, because shouldIgnoreBroadcast dereferences pagerAdapter.
		registerReceivers();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up first pops a fragment back-stack entry if there is one. Only with an empty stack
			// does it act as back.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
				return true;
			} else {
				onBackPressed();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean loggedIn = ServerSession.getInstance().isLoggedIn();
		CompanyInfo company = ServerSession.getInstance().getCompany();
		boolean aziendaOk = (loggedIn && company != null);

		return super.onPrepareOptionsMenu(menu);
	}
}
