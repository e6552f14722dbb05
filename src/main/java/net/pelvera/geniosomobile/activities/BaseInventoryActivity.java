/*
 * Builds the options menu shared by inventory-aware activities. When the company has the inventory
 * service, a subclass returns true from shouldShowInventoryMenu and the session config exists,
 * onCreateOptionsMenu adds an item whose icon and titles come from the InventoryList counts. Taps
 * on it open the company inventory screen, while info, logout and up navigation go to their own
 * screens or actions. registerReceivers finishes the activity on logout and rebuilds the menu on
 * inventory or company broadcasts; onDestroy unregisters the receiver.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.InventoryList;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import java.util.concurrent.atomic.AtomicInteger;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import app.server.ServerSession;
import app.util.IconTextDrawable;
import app.util.StringUtils;
import app.util.ActivityUtils;

/**
 * Base class to present and manage an activity main menu with the inventory
 * icon and counters.
 */
public abstract class BaseInventoryActivity extends Activity {

	protected BroadcastReceiver receiver;

	private AtomicInteger counter;

	private IconTextDrawable fullInventoryIcon;

	private IconTextDrawable emptyInventoryIcon;

	/**
	 * Set only when the item is added; its id is generated, so onOptionsItemSelected matches it by
	 * identity.
	 */
	private MenuItem inventoryMenuItem;

	
	private AtomicInteger getCounter() {
		if (counter == null) {
			counter = new AtomicInteger();
		}
		return counter;
	}


	public Drawable getEmptyInventoryIcon() {
		if (this.emptyInventoryIcon == null) {
			this.emptyInventoryIcon = new IconTextDrawable.Builder(this, R.string.icon_inventory)
					.setColor(getResources().getColor(R.color.empty_inventory_icon_color))
					.setTextSize(48f).build();
		}
		return this.emptyInventoryIcon;
	}

	public Drawable getFullInventoryIcon() {
		if (this.fullInventoryIcon == null) {
			this.fullInventoryIcon = new IconTextDrawable.Builder(this, R.string.icon_inventory)
					.setColor(getResources().getColor(R.color.full_inventory_icon_color))
					.setTextSize(48f).build();
		}
		return this.fullInventoryIcon;
	}
	
	protected int getMenuResId() {
		return R.menu.menu_main;
	}

	protected boolean isHomeAsUpEnabled() {
		return true;
	}

	protected boolean canOpenInventory() {
		return true;
	}

	/**
	 * False when no company is selected; otherwise the company's inventory service flag.
	 */
	protected boolean hasInventory() {
		if (ServerSession.getInstance().getCompany()==null){
			return false;
		}		
		return ServerSession.getInstance().getCompany().getServices().isInventoryEnabled();
	}
	
	
	
	protected boolean hasPendingRequests() {
		int c = getCounter().get();
		if (c > 0) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isInfoVisible() {
		return true;
	}

	/**
	 * Defaults to false, so the inventory item appears only in subclasses that override this.
	 */
	protected boolean shouldShowInventoryMenu() {
		return false;
	}

	protected void onLogoutCompleted() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(getMenuResId(), menu);

		if (hasInventory() && shouldShowInventoryMenu()) {
			// The session config supplies the counts; no item is added when it is null.
			InventoryList inv = ServerSession.getInstance().getConfig();
			if (inv != null) {
				this.inventoryMenuItem = menu.add(0, ActivityUtils.generateViewId(), 0, "Inventari");
				this.inventoryMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				this.inventoryMenuItem
						.setIcon(inv.getCount() <= 0 ? getEmptyInventoryIcon() : getFullInventoryIcon());
				this.inventoryMenuItem.setTitle(inv.getCountLabel());
				this.inventoryMenuItem.setTitleCondensed(inv.getCountText());
			}
		}

		updateMenuVisibility(menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		// Null when registerReceivers was never called; unregistering an unknown receiver would
		// throw.
		if (this.receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Tested before the id checks because the generated id is not known in advance; the
		// service flag is re-read at tap time.
		if (item == this.inventoryMenuItem && canOpenInventory()) {
			if (!hasInventory()) {
				showServiceUnavailable();
			} else {
				Intent i = new Intent(this, InventoryAziendaActivity.class);
				startActivityForResult(i, 301);
			}
			return true;
		}
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_info) {
			Intent i = new Intent(this, InfoActivity.class);
			startActivityForResult(i, 101);
			return true;
		} else if (id == R.id.action_logout){
			if (!canLogout()) {
				return true;
			}
			// The session is cleared before the broadcast that finishes registered activities,
			// then onLogoutCompleted runs.
			ServerSession.getInstance().logout();
			broadcastLogout();
			onLogoutCompleted();
			return true;
		}

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Refreshes logout and info visibility before each display without rebuilding the menu.
		updateMenuVisibility(menu);		
		return super.onPrepareOptionsMenu(menu);
	}

	protected boolean canLogout() {
		return true;
	}

	protected boolean shouldIgnoreBroadcast(Context context, Intent intent) {
		return false;
	}

	/**
	 * Both inventory broadcasts make registered receivers rebuild their menus.
	 */
	protected void broadcastRefresh() {
		broadcast(PelveraMobile.ACTION_INVENTORY_INVALIDATED);
	}

	
	protected void broadcastInventoryUpdate() {
		broadcast(PelveraMobile.ACTION_INVENTORY_UPDATED);
	}

	protected void broadcast(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	protected void broadcastLogout() {
		broadcast(PelveraMobile.ACTION_LOGOUT);
	}

	protected void setSubtitleText(CharSequence text) {
		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setSubtitle(text);
		}
	}

	protected void applyActionBarIcon() {
		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setIcon(ServerSession.getInstance().isDemo() ? getResources()
					.getDrawable(R.drawable.icon_boxed) : getResources().getDrawable(
					R.mipmap.ic_launcher));
			actionBar.setDisplayHomeAsUpEnabled(this.isHomeAsUpEnabled());
		}
	}

	protected void registerReceivers() {
		// Keeps a single receiver so the one unregisterReceiver in onDestroy removes all four
		// filters.
		if (this.receiver != null) {
			return;
		}

		this.receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (shouldIgnoreBroadcast(context, intent)) {
					return;
				}
				// Logout finishes the activity; inventory and company-change actions invalidate
				// the menu so the item is rebuilt with fresh counts.
				if (StringUtils.compareNullable(intent.getAction(), PelveraMobile.ACTION_LOGOUT) == 0) {
					finish();
				} else if (StringUtils.compareNullable(intent.getAction(),
						PelveraMobile.ACTION_INVENTORY_INVALIDATED) == 0
						|| StringUtils.compareNullable(intent.getAction(),
								PelveraMobile.ACTION_INVENTORY_UPDATED) == 0
						|| StringUtils.compareNullable(intent.getAction(),
								PelveraMobile.ACTION_AZIENDA_CHANGED) == 0) {
					invalidateOptionsMenu();
				}
			}
		};

		IntentFilter filter = new IntentFilter(PelveraMobile.ACTION_LOGOUT);
		registerReceiver(this.receiver, filter);

		filter = new IntentFilter(PelveraMobile.ACTION_INVENTORY_INVALIDATED);
		registerReceiver(this.receiver, filter);

		filter = new IntentFilter(PelveraMobile.ACTION_INVENTORY_UPDATED);
		registerReceiver(this.receiver, filter);
		
		filter = new IntentFilter(PelveraMobile.ACTION_AZIENDA_CHANGED);
		registerReceiver(this.receiver, filter);
	}

	protected void showServiceUnavailable() {
		PelveraMobile.showAlert(this, "Funzione non disponibile", getResources()
				.getString(R.string.denied_service_message));
	}

	/**
	 * Hides logout when not logged in and lets subclasses hide info; items missing from the
	 * inflated resource are skipped.
	 */
	protected void updateMenuVisibility(Menu menu) {
		if (menu == null) {
			return;
		}
		MenuItem logoutItem = menu.findItem(R.id.action_logout);
		if (logoutItem != null) {
			logoutItem.setVisible(ServerSession.getInstance()
					.isLoggedIn());
		}
		MenuItem infoItem = menu.findItem(R.id.action_info);
		if (infoItem != null) {
			infoItem.setVisible(isInfoVisible());
		}
	}

}
