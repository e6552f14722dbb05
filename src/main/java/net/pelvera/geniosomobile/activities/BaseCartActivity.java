/*
 * Builds the options menu shared by cart-aware activities. onCreateOptionsMenu adds a cart item
 * when the session company has the cart service and a cart exists, and onOptionsItemSelected
 * routes taps to cart, info, logout or up navigation. Subclasses must call registerReceivers
 * themselves; its receiver finishes the activity on logout and rebuilds the menu on cart or
 * company broadcasts, and onDestroy unregisters it.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.Cart;
import app.invoice.InvoiceLine;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicInteger;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import app.server.ServerSession;
import app.util.IconTextDrawable;
import app.util.StringUtils;
import app.util.ActivityUtils;

/**
 * Base class to present and manage an activity main menu with the shopping cart
 * icon and counters.
 */
public abstract class BaseCartActivity extends Activity {

	/**
	 * Null until registerReceivers runs; registerReceivers and onDestroy both use that null check
	 * to tell whether it is registered.
	 */
	protected BroadcastReceiver receiver;

	/**
	 * Pending-request count, changed only through incrementCounter and decrementCounter and
	 * created lazily by getCounter, so read it through that method.
	 */
	private AtomicInteger counter;

	private IconTextDrawable fullCartIcon;

	private IconTextDrawable emptyCartIcon;

	/**
	 * Holds the cart item added at runtime; its id is generated, so onOptionsItemSelected matches
	 * it by identity rather than by id.
	 */
	private MenuItem cartMenuItem;

	private AtomicInteger getCounter() {
		if (counter == null) {
			counter = new AtomicInteger();
		}
		return counter;
	}

	protected void decrementCounter() {
		getCounter().decrementAndGet();
	}
	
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

	/**
	 * Built once and cached; the empty and full icons share the same glyph and size 48 and differ
	 * only in colour.
	 */
	public Drawable getEmptyCartIcon() {
		if (this.emptyCartIcon == null) {
			this.emptyCartIcon = new IconTextDrawable.Builder(this, R.string.icon_cart)
					.setColor(getResources().getColor(R.color.empty_cart_icon_color))
					.setTextSize(48f).build();
		}
		return this.emptyCartIcon;
	}

	public Drawable getFullCartIcon() {
		if (this.fullCartIcon == null) {
			this.fullCartIcon = new IconTextDrawable.Builder(this, R.string.icon_cart)
					.setColor(getResources().getColor(R.color.full_cart_icon_color))
					.setTextSize(48f).build();
		}
		return this.fullCartIcon;
	}
	
	protected int getMenuResId() {
		return R.menu.menu_main;
	}

	protected boolean isUpNavigationEnabled() {
		return true;
	}

	protected boolean canOpenCart() {
		return true;
	}

	/**
	 * False when no company is selected; otherwise the company's cart flag. The next three methods
	 * apply the same guard to the prices, availability and inventory flags.
	 */
	protected boolean hasActiveCart() {
		if (ServerSession.getInstance().getCompany()==null){
			return false;
		}		
		return ServerSession.getInstance().getCompany().getServices().isCartEnabled();
	}

	protected boolean showsPrices() {
		if (ServerSession.getInstance().getCompany()==null){
			return false;
		}		
		return ServerSession.getInstance().getCompany().getServices().isPricesEnabled();
	}

	protected boolean showsAvailability() {
		if (ServerSession.getInstance().getCompany()==null){
			return false;
		}		
		return ServerSession.getInstance().getCompany().getServices().isAvailabilityEnabled();
	}

	protected boolean showsStock() {
		if (ServerSession.getInstance().getCompany()==null){
			return false;
		}		
		return ServerSession.getInstance().getCompany().getServices().isInventoryEnabled();
	}

	/**
	 * Example: two increments and one decrement leave 1, so this returns true.
	 */
	protected boolean hasPendingRequests() {
		int c = getCounter().get();
		if (c > 0) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isCartMenuShown() {
		return true;
	}
	
	protected boolean isInfoVisible() {
		return true;
	}

	protected void incrementCounter() {
		getCounter().incrementAndGet();
	}

	protected void onLogoutCompleted() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate first so updateMenuVisibility can find the logout and info items.
		this.getMenuInflater().inflate(getMenuResId(), menu);

		if (hasActiveCart() && isCartMenuShown()) {
			Cart cart = ServerSession.getInstance().getCart();
			if (cart != null) {
				// The initial title is replaced two lines below by the cart's row-count label.
				this.cartMenuItem = menu.add(0, ActivityUtils.generateViewId(), 0, "Carrello");
				this.cartMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				this.cartMenuItem
						.setIcon(cart.isEmpty() ? getEmptyCartIcon() : getFullCartIcon());
				this.cartMenuItem.setTitle(cart.getRowCountLabel());
				this.cartMenuItem.setTitleCondensed(cart.getRowCountText());
			}
		}

		updateMenuVisibility(menu);
		
		ServerSession.getInstallId(this);

		return true;
	}

	@Override
	protected void onDestroy() {
		// The null check skips activities that never registered, since unregistering an unknown
		// receiver throws; one call removes all four filters.
		if (this.receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled before the id tests because the generated id is not known in advance; when
		// canOpenCart is false the tap falls through to them.
		if (item == this.cartMenuItem && canOpenCart()) {
			// The flag is read again at tap time, so a company switch after the menu was built
			// shows the alert instead of opening the cart.
			if (!hasActiveCart()) {
				showServiceUnavailable();
			} else {
				Intent i = new Intent(this, CartActivity.class);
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
			// The session is cleared first; the broadcast then finishes every activity with a
			// registered receiver, and onLogoutCompleted runs last.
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
		// Runs before each display, so logout visibility follows the login state without a menu
		// rebuild.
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
	 * Both cart broadcasts make registered receivers rebuild their menus; they differ only in
	 * action name.
	 */
	protected void broadcastPrimary() {
		broadcast(PelveraMobile.ACTION_CART_INVALIDATED);
	}

	protected void broadcastSecondary() {
		broadcast(PelveraMobile.ACTION_CART_UPDATED);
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
			actionBar.setDisplayHomeAsUpEnabled(this.isUpNavigationEnabled());
		}
	}

	protected void registerReceivers() {
		// Keeps a single receiver so the one unregisterReceiver in onDestroy covers every filter
		// below.
		if (this.receiver != null) {
			return;
		}

		this.receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (shouldIgnoreBroadcast(context, intent)) {
					return;
				}
				// Logout finishes the activity; the three update actions invalidate the menu,
				// which Android rebuilds through onCreateOptionsMenu.
				if (StringUtils.compareNullable(intent.getAction(), PelveraMobile.ACTION_LOGOUT) == 0) {
					finish();
				} else if (StringUtils.compareNullable(intent.getAction(),
						PelveraMobile.ACTION_CART_UPDATED) == 0
						|| StringUtils.compareNullable(intent.getAction(),
								PelveraMobile.ACTION_CART_INVALIDATED) == 0
						|| StringUtils.compareNullable(intent.getAction(),
								PelveraMobile.ACTION_AZIENDA_CHANGED) == 0) {
					invalidateOptionsMenu();
				}
			}
		};

		IntentFilter filter = new IntentFilter(PelveraMobile.ACTION_LOGOUT);
		registerReceiver(this.receiver, filter);

		filter = new IntentFilter(PelveraMobile.ACTION_CART_UPDATED);
		registerReceiver(this.receiver, filter);
		
		filter = new IntentFilter(PelveraMobile.ACTION_CART_INVALIDATED);
		registerReceiver(this.receiver, filter);
		
		filter = new IntentFilter(PelveraMobile.ACTION_AZIENDA_CHANGED);
		registerReceiver(this.receiver, filter);
	}

	
	/**
	 * HTML text: bold description, quantity formatted by the line's settings and group in
	 * parentheses, then a line break and a fixed message.
	 */
	protected void showAddedToCartToast(InvoiceLine newLine) {
		Toast toast = Toast.makeText(this, Html
				.fromHtml(String.format("<b>%s</b> (%s %s)<br>aggiunto al carrello",
						newLine.getDescription(), newLine.getSettings()
								.formatPlain(newLine.getQuantity()), newLine.getGroup()))
				, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
	}

	protected void showServiceUnavailable() {
		PelveraMobile.showAlert(this, "Funzione non disponibile", getResources()
				.getString(R.string.denied_service_message));
	}

}
