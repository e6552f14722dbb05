/*
 * Home screen that shows an offline or an online layout from the login and company state of the
 * shared ServerSession, and starts the other screens. Buttons and options-menu items call the same
 * open methods. Each open method checks PelveraMobile service availability and then starts a child
 * activity for result. When any child returns, onActivityResult re-applies the action bar icon and
 * calls refreshUi, so changes made there, such as logging in or choosing a company, show up here.
 * refreshUi also invalidates the options menu, so onPrepareOptionsMenu recomputes item visibility
 * from the same session state.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.CompanyInfo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.server.ServerSession;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

public class HomeActivity extends BaseCartActivity {

	/**
	 * Resets the ServerSession caches and then redraws, so the buttons and the menu follow
	 * whatever company state the session reports after the reset.
	 */
	private void closeAzienda() {
		ServerSession.getInstance().resetCaches();
		refreshUi();
	}

	/**
	 * There are two gates. A failed service check returns with nothing shown here, while a false
	 * showsPrices, inherited from the base class, shows the unavailable message before returning.
	 */
	private void openEntrate() {
		if (!PelveraMobile.isServiceAvailable(this, "GetEntrate"))
			return;
		if (!showsPrices()) {
			showServiceUnavailable();
			return;
		}
		Intent intent = new Intent(this, EntrateSummaryActivity.class);
		// The request code only reaches super.onActivityResult, because this class refreshes the
		// same way for every result.
		startActivityForResult(intent, 4);
	}

	private void openAnagrafiche() {
		Intent intent = new Intent(this, SearchAnagraficaActivity.class);
		startActivityForResult(intent, 3);
	}

	private void openProdotti() {
		if (!PelveraMobile.isServiceAvailable(this, "GetZoomProdotti")) {
			return;
		}
		Intent intent = new Intent(this, SearchProdottoActivity.class);
		startActivityForResult(intent, 5);
	}

	/**
	 * Uses the same two-gate pattern as openEntrate, with showsStock in place of showsPrices.
	 */
	private void openInventory() {
		if (!PelveraMobile.isServiceAvailable(this, "{InventoryMagazzino}"))
			return;
		if (!showsStock()) {
			showServiceUnavailable();
			return;
		}
		Intent intent = new Intent(this, InventoryAziendaActivity.class);
		startActivityForResult(intent, 301);

	}

	private void openInfo() {
		Intent intent = new Intent(this, InfoActivity.class);
		startActivityForResult(intent, 101);
	}

	private void openLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, 1);
	}

	private void openSelectAzienda() {
		Intent intent = new Intent(this, SelectAziendaActivity.class);
		startActivityForResult(intent, 2);
	}

	/**
	 * In demo sessions the demo permission is checked first, and the service check still follows,
	 * so both must pass.
	 */
	private void openProfiloUtente() {
		if (ServerSession.getInstance().isDemo()) {
			if (!PelveraMobile.isAllowedInDemo(
					this,
					"{ProfiloUtente}"))
				return;
		}
		if (!PelveraMobile
				.isServiceAvailable(this, "{ProfiloUtente}"))
			return;
		Intent intent = new Intent(this, ProfiloUtenteActivity.class);
		startActivityForResult(intent, 101);
	}

	private void logout() {
		ServerSession.getInstance().logout();
		refreshUi();
	}

	/**
	 * aziendaOk requires both a login and a non-null company. For example, when logged in with no
	 * company, the online layout and footer are shown, the noAzienda text and select button are
	 * visible, Anagrafiche and Prodotti are disabled, and the profile button is enabled.
	 */
	private void refreshUi() {
		boolean loggedIn = ServerSession.getInstance().isLoggedIn();
		CompanyInfo company = ServerSession.getInstance().getCompany();
		boolean aziendaOk = (loggedIn && company != null);

		View v = findViewById(R.id.offlineLayout);
		if (loggedIn) {
			v.setVisibility(View.GONE);
			v = findViewById(R.id.onlineLayout);
			v.setVisibility(View.VISIBLE);
			v = findViewById(R.id.footer);
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.VISIBLE);
			v = findViewById(R.id.onlineLayout);
			v.setVisibility(View.GONE);
			v = findViewById(R.id.footer);
			v.setVisibility(View.GONE);
		}
		v = findViewById(R.id.buttonLogin);
		v.setEnabled(!loggedIn);

		v = findViewById(R.id.noAzienda);
		v.setVisibility(aziendaOk ? View.GONE : View.VISIBLE);
		v = findViewById(R.id.buttonSelectAzienda);
		v.setVisibility(aziendaOk ? View.GONE : View.VISIBLE);

		// cambiaAzienda is hidden in every state, although onCreate wires a listener to it.
		// Changing company goes through the options menu.
		v = findViewById(R.id.cambiaAzienda);
		v.setVisibility(View.GONE);

		v = findViewById(R.id.descAzienda);
		v.setVisibility(aziendaOk ? View.VISIBLE : View.GONE);
		v = findViewById(R.id.indirizzoAzienda);
		v.setVisibility(aziendaOk ? View.VISIBLE : View.GONE);

		// Entrate and Inventory are enabled by the inherited showsPrices and showsStock, not by
		// aziendaOk.
		v = findViewById(R.id.buttonEntrate);
		v.setEnabled(showsPrices());
		v = findViewById(R.id.buttonAnagrafiche);
		v.setEnabled(aziendaOk);
		v = findViewById(R.id.buttonProdotti);
		v.setEnabled(aziendaOk);

		v = findViewById(R.id.buttonInventory);
		v.setEnabled(showsStock());

		v = findViewById(R.id.buttonProfiloUtente);
		v.setEnabled(loggedIn);

		// company is dereferenced only here, where aziendaOk guarantees it is non-null.
		if (aziendaOk) {
			TextView descAzienda = (TextView) findViewById(R.id.descAzienda);
			descAzienda.setText(company.getDescription());
			descAzienda = (TextView) findViewById(R.id.indirizzoAzienda);
			descAzienda.setText(company.getAddressText());
		}

		// Makes the framework call onPrepareOptionsMenu again, so menu visibility stays in step
		// with the views set above.
		invalidateOptionsMenu();
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_home;
	}

	@Override
	protected boolean isUpNavigationEnabled() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every request code and result, including a cancelled login.
		super.onActivityResult(requestCode, resultCode, data);
		applyActionBarIcon();
		refreshUi();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The null check keeps a recreated activity, for example after rotation, from opening the
		// login screen a second time. Login is started before the layout is set, because the child
		// activity launches asynchronously.
		if (savedInstanceState == null && !ServerSession.getInstance().isLoggedIn()) {
			openLogin();
		}

		setContentView(R.layout.activity_home);

		TextView offlineWarning = (TextView) findViewById(R.id.offlineWarning);
		offlineWarning.setText(Html.fromHtml(getResources().getString(
				R.string.offline_warning)));

		findViewById(R.id.buttonLogin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openLogin();
					}
				});
		findViewById(R.id.buttonSelectAzienda).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openSelectAzienda();
					}
				});
		findViewById(R.id.cambiaAzienda).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openSelectAzienda();
					}
				});
		findViewById(R.id.buttonEntrate).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openEntrate();
					}
				});
		findViewById(R.id.buttonAnagrafiche).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openAnagrafiche();
					}
				});
		findViewById(R.id.buttonProdotti).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openProdotti();
					}
				});
		findViewById(R.id.buttonInventory).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openInventory();
					}
				});
		findViewById(R.id.buttonProfiloUtente).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openProfiloUtente();
					}
				});

		// Sets the initial state. Until this call, every view keeps its layout defaults.
		refreshUi();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_info) {
			openInfo();
			return true;
		} else if (id == R.id.action_entrate) {
			openEntrate();
			return true;
		} else if (id == R.id.action_anagrafiche) {
			openAnagrafiche();
			return true;
		} else if (id == R.id.action_prodotti) {
			openProdotti();
			return true;
		} else if (id == R.id.action_inventory) {
			openInventory();
			return true;
		} else if (id == R.id.action_cambia_azienda
				|| id == R.id.action_seleziona_azienda) {
			openSelectAzienda();
			return true;
		} else if (id == R.id.action_chiudi_azienda) {
			closeAzienda();
			return true;
		} else if (id == R.id.action_profilo_utente) {
			openProfiloUtente();
			return true;
		} else if (id == R.id.action_logout)

		{
			logout();
			return true;
		}
		// Items not handled here, including the up and home items, fall through to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean loggedIn = ServerSession.getInstance().isLoggedIn();
		CompanyInfo company = ServerSession.getInstance().getCompany();
		boolean aziendaOk = (loggedIn && company != null);
		MenuItem item = null;
		item = menu.findItem(R.id.action_entrate);
		item.setVisible(aziendaOk);
		item = menu.findItem(R.id.action_anagrafiche);
		item.setVisible(aziendaOk);
		item = menu.findItem(R.id.action_prodotti);
		item.setVisible(aziendaOk);
		item = menu.findItem(R.id.action_inventory);
		item.setVisible(aziendaOk);
		item = menu.findItem(R.id.action_chiudi_azienda);
		item.setVisible(aziendaOk);
		item = menu.findItem(R.id.action_cambia_azienda);
		item.setVisible(aziendaOk);
		item = menu.findItem(R.id.action_profilo_utente);
		item.setVisible(loggedIn);
		item = menu.findItem(R.id.action_seleziona_azienda);
		// Visible only when logged in without a company. Logged out gives false, logged in with a
		// company gives false, and logged in with no company gives true.
		item.setVisible(!loggedIn || aziendaOk ? false : true);
		return super.onPrepareOptionsMenu(menu);
	}
}
