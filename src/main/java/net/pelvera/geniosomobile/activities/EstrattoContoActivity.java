/*
 * Shows the account statement of one party (anagrafica) taken from the intent extras.
 * QueryFragment lets the user choose entry status and party type, and its buttons call
 * loadStatement. That starts a StatementTask, which posts to the server, parses the JSON reply
 * into a PaymentLedger and hands it to showStatement. showStatement puts either the entry list
 * (PartiteFragment) or EmptyFragment into the container. Tapping an entry opens PartitaFragment.
 * Every fragment casts its host to this activity in onAttach and reads the statement and
 * anagrafica fields directly, so those fields are shared state. The statement is parceled on save
 * and restored before the fragments are recreated.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.LedgerEntry;
import app.invoice.PaymentLedger;
import app.invoice.Party;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;

import net.pelvera.geniosomobile.R;
import net.pelvera.geniosomobile.views.BusyCounterFragment;

import app.util.ActivityUtils;
import app.util.JsonHelper;
import app.util.StringUtils;

import app.server.ServerSession;

import adapters.LedgerAdapter;
import adapters.PartitaExpandableAdapter;

import content.ValueHolder;
import params.BasicNameValue;
import error.StatusCodeException;

/**
 * Fragments reach the statement and anagrafica fields through a direct reference, so both must be
 * set before any fragment builds its view.
 */
public class EstrattoContoActivity extends BaseCartActivity {
	/**
	 * Shown when the loaded statement is null or has no entries; tapping the success icon or the
	 * message acts like the back key.
	 */
	public static class EmptyFragment extends BusyCounterFragment {
		private EstrattoContoActivity activity;
		
		/**
		 * Always yields null, which onCreateView passes to setSubtitleText.
		 */
		private String buildEmptySubtitle() {
			return null;
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			// onAttach runs before onCreate and onCreateView, so the field is ready there;
			// attaching to any other activity type throws ClassCastException.
			this.activity = (EstrattoContoActivity) activity;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_estratto_conto_empty, container, false);
			
			((TextView) rootView.findViewById(R.id.textUsername)).setText(activity.anagrafica.getDescription());

			rootView.findViewById(R.id.iconSuccess).setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					activity.onBackPressed();
				}
				
			});
			rootView.findViewById(R.id.textEstrattoContoEmptyMessage).setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					activity.onBackPressed();
				}
				
			});
	
			activity.setSubtitleText(buildEmptySubtitle());
			
			return rootView;
		}
	}
	
	/**
	 * Lists the statement's entries as expanded groups and shows footer totals; the filter
	 * characters come from the arguments built in showStatement, or from saved state on
	 * recreation.
	 */
	public static class PartiteFragment extends BusyCounterFragment {
		private EstrattoContoActivity activity;
		/**
		 * Party type: 'c' customer, 'f' supplier. Both defaults are overwritten in onCreate.
		 */
		private char tipoAnagrafica = 'c';
		/**
		 * Entry status: 'a' open, 'c' closed, any other value means all entries.
		 */
		private char statoPartite = '*';
		private PartitaExpandableAdapter adapter;
		
		/**
		 * Joins the labels with " - ". A party type other than 'c' or 'f' adds no label, so the
		 * status label then stands alone. For example 'f','a' gives "Fornitore - Solo partite
		 * aperte" and 'x','c' gives "Solo partite chiuse".
		 */
		private String buildFilterSubtitle() {
			StringBuilder partiteFilter = new StringBuilder();
			
			switch (tipoAnagrafica) {
			case 'c':
				if (partiteFilter.length() > 0)
					partiteFilter.append(" - ");
				partiteFilter.append("Cliente");
				break;
	
			case 'f':
				if (partiteFilter.length() > 0)
					partiteFilter.append(" - ");
				partiteFilter.append("Fornitore");
				break;
			}
	
			switch (statoPartite) {
			case 'a':
				if (partiteFilter.length() > 0)
					partiteFilter.append(" - ");
				partiteFilter.append("Solo partite aperte");
				break;
			case 'c':
				if (partiteFilter.length() > 0)
					partiteFilter.append(" - ");
				partiteFilter.append("Solo partite chiuse");
				break;
			default:
				if (partiteFilter.length() > 0)
					partiteFilter.append(" - ");
				partiteFilter.append("Tutte le partite");
				break;
			}
					
			return partiteFilter.toString();
		}			
	
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			this.activity = (EstrattoContoActivity) activity;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Saved state wins over the arguments. Both use the same keys, and Bundle.getChar
			// returns 0 when a key is absent.
			tipoAnagrafica = savedInstanceState != null ? savedInstanceState.getChar("tipo-anagrafica-index") : getArguments().getChar("tipo-anagrafica-index");
			statoPartite = (savedInstanceState != null ? savedInstanceState : getArguments()).getChar("tipo-partite-index");
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_estratto_conto_partite, container, false);
	
			TextView dareTotale;
			TextView avereTotale;
			TextView imponibileTotale;
			TextView totale;
			
			((TextView) rootView.findViewById(R.id.textUsername)).setText(activity.anagrafica.getDescription());
			
			// Needs a non-null activity.statement. showStatement creates this fragment only for a
			// non-empty statement, and the activity restores the statement before retained or
			// restored fragments build their views.
			adapter = new PartitaExpandableAdapter(activity, activity.statement);
			
			ExpandableListView listPartite = (ExpandableListView) rootView.findViewById(R.id.listPartite);
			listPartite.setAdapter(adapter);
			// Every group is expanded so all entries are visible without extra taps.
			for (int c = 0; c < adapter.getGroupCount(); ++c)
				listPartite.expandGroup(c);
	
	
			// The four totals are summed over all entries with BigDecimal, so cents do not drift.
			// For example, balances of 100.00 and -40.00 give 60.00, shown in the positive colour.
			BigDecimal dare = BigDecimal.ZERO;
			BigDecimal avere = BigDecimal.ZERO;
			BigDecimal imponibile = BigDecimal.ZERO;
			BigDecimal tot = BigDecimal.ZERO;
			
			for (LedgerEntry partita : activity.statement.getEntries()) { 
				dare = dare.add(partita.getDebit());
				avere = avere.add(partita.getCredit());
				imponibile = imponibile.add(partita.getTotal());
				tot = tot.add(partita.getBalance());
			}
	
			dareTotale = ((TextView) rootView.findViewById(R.id.dareTotale));
			dareTotale.setText(activity.statement.formatAmount(dare));
	
			avereTotale = ((TextView) rootView.findViewById(R.id.avereTotale));
			avereTotale.setText(activity.statement.formatAmount(avere));
	
			imponibileTotale = ((TextView) rootView.findViewById(R.id.totaleImponibile));
			imponibileTotale.setText(activity.statement.formatAmount(imponibile));
			// Only values below zero get the negative colour; zero counts as positive.
			imponibileTotale.setTextColor(imponibile.compareTo(BigDecimal.ZERO) < 0 ? getResources().getColor(R.color.footer_importo_negativo) : getResources().getColor(R.color.footer_importo_positivo)); 
	
			// The balance footer is hidden when the summed balance is exactly zero. compareTo is
			// used, so 0.00 also counts as zero, which equals() would not.
			if (tot.compareTo(BigDecimal.ZERO) != 0) {
				totale = ((TextView) rootView.findViewById(R.id.totale));
				totale.setText(activity.statement.formatAmount(tot));
				totale.setTextColor(tot.compareTo(BigDecimal.ZERO) < 0 ? getResources().getColor(R.color.footer_importo_negativo) : getResources().getColor(R.color.footer_importo_positivo)); 
				rootView.findViewById(R.id.footerTotale).setVisibility(View.VISIBLE);
			} else 
				rootView.findViewById(R.id.footerTotale).setVisibility(View.GONE);
	
			// A child click opens that entry's detail. Returning true marks the click as handled.
			listPartite.setOnChildClickListener(new OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					activity.showPartita((LedgerEntry) adapter.getChild(groupPosition, childPosition));
					return true;
				}
			});
	
			activity.setSubtitleText(buildFilterSubtitle());
			
			return rootView;
		}
	
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			
			// Saved under the same keys as the arguments, so onCreate can read either source the
			// same way.
			outState.putChar("tipo-anagrafica-index", tipoAnagrafica);
			outState.putChar("tipo-partite-index", statoPartite);
		}
	}
	
	/**
	 * Detail of a single entry, found by its id in the activity's statement.
	 */
	public static class PartitaFragment extends BusyCounterFragment {
		private EstrattoContoActivity activity;
		private LedgerEntry partita;
		private LedgerAdapter adapter;
		
		private String buildSubtitle() {
			return null;
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
	
			this.activity = (EstrattoContoActivity) activity;
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Only the id travels in the bundles. The entry object is looked up again, so it must
			// exist in the current statement, since onCreateView and onSaveInstanceState
			// dereference it.
			String idPartita = (savedInstanceState != null ? savedInstanceState : getArguments()).getString("partita-index"); 			
			partita = activity.statement.findEntry(idPartita);
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_estratto_conto_partita, container, false);
	
			((TextView) rootView.findViewById(R.id.textUsername)).setText(activity.anagrafica.getDescription());
	
			((TextView) rootView.findViewById(R.id.idPartita)).setText(partita.getEntryId());
			
			// The list holds the lines of this one entry.
			adapter = new LedgerAdapter(activity, partita);
			ListView listInventoryItems = (ListView) rootView.findViewById(R.id.listInventoryItems);
			listInventoryItems.setAdapter(adapter);
	
			((TextView) rootView.findViewById(R.id.dareTotale)).setText(partita.formatAmount(partita.getDebit()));
			((TextView) rootView.findViewById(R.id.avereTotale)).setText(partita.formatAmount(partita.getCredit()));
			
			TextView totaleImponibile = ((TextView) rootView.findViewById(R.id.totaleImponibile));
			// The layout may lack the taxable-total view; its footer is shown when the view exists
			// and hidden otherwise.
			if (totaleImponibile != null) {
				totaleImponibile.setText(partita.formatAmount(partita.getTotal()));
				totaleImponibile.setTextColor(partita.getTotal().compareTo(BigDecimal.ZERO) < 0 ? getResources().getColor(R.color.footer_importo_negativo) : getResources().getColor(R.color.footer_importo_positivo)); 
				rootView.findViewById(R.id.footerImponibile).setVisibility(View.VISIBLE);
			} else
				rootView.findViewById(R.id.footerImponibile).setVisibility(View.GONE);
	
			TextView totaleImposta = ((TextView) rootView.findViewById(R.id.totaleImposta));
			// The tax footer is hidden only when the entry total is zero and the layout has no tax
			// view. Otherwise the total goes into avereSaldo when negative and into dareSaldo when
			// zero or positive. For example, a total of -25 is written to avereSaldo in the
			// negative colour.
			if (partita.isZeroTotal() && totaleImposta == null)
				rootView.findViewById(R.id.footerImposta).setVisibility(View.GONE);
			else {
				((TextView) rootView.findViewById(partita.getTotal().compareTo(BigDecimal.ZERO) < 0 ? R.id.avereSaldo : R.id.dareSaldo)).setText(partita.formatAmount(partita.getTotal()));
				((TextView) rootView.findViewById(partita.getTotal().compareTo(BigDecimal.ZERO) < 0 ? R.id.avereSaldo : R.id.dareSaldo)).setTextColor(partita.getTotal().compareTo(BigDecimal.ZERO) < 0 ? getResources().getColor(R.color.footer_importo_negativo) : getResources().getColor(R.color.footer_importo_positivo)); 
	
				if (totaleImposta != null) {
					totaleImposta.setText(partita.formatAmount(partita.getTotal()));
					totaleImposta.setTextColor(partita.getTotal().compareTo(BigDecimal.ZERO) < 0 ? getResources().getColor(R.color.footer_importo_negativo) : getResources().getColor(R.color.footer_importo_positivo)); 
				}
			
				rootView.findViewById(R.id.footerImposta).setVisibility(View.VISIBLE);
			}
					
			// Same rule as the list footer: a zero balance hides the footer, and a nonzero balance
			// shows it coloured by sign.
			if (partita.getBalance().compareTo(BigDecimal.ZERO) != 0) {
				TextView totale = ((TextView) rootView.findViewById(R.id.totale));
				totale.setText(activity.statement.formatAmount(partita.getBalance()));
				totale.setTextColor(partita.getBalance().compareTo(BigDecimal.ZERO) < 0 ? getResources().getColor(R.color.footer_importo_negativo) : getResources().getColor(R.color.footer_importo_positivo)); 
				rootView.findViewById(R.id.footerTotale).setVisibility(View.VISIBLE);
			} else 
				rootView.findViewById(R.id.footerTotale).setVisibility(View.GONE);
			
			activity.setSubtitleText(buildSubtitle());
			
			return rootView;
		}
	
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			
			// Only the id is saved; on recreation it is resolved again against the restored
			// statement.
			outState.putString("partita-index", partita.getEntryId());
		}
	}
	
	/**
	 * Collects the query: entry status from the option buttons and party type from whichever
	 * button is pressed.
	 */
	public static class QueryFragment extends BusyCounterFragment {
		private EstrattoContoActivity activity;
		private CompoundButton apertePartiteOption;
		private CompoundButton chiusePartiteOption;
	
		private String buildNoSubtitle() {
			return null;
		}
	
		/**
		 * Open is checked first and closed second; anything else means all ('*'), so the "all"
		 * option never needs reading.
		 */
		private char selectedStatoPartite() {
			if (apertePartiteOption.isChecked())
				return 'a';
			else if (chiusePartiteOption.isChecked())
				return 'c';
			else
				return '*';
		}
				
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			
			this.activity = (EstrattoContoActivity) activity;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_estratto_conto_query, container, false);
			
			((TextView) rootView.findViewById(R.id.textUsername)).setText(activity.anagrafica.getDescription());
	
			apertePartiteOption = (CompoundButton) rootView.findViewById(R.id.optionAperte);
			chiusePartiteOption = (CompoundButton) rootView.findViewById(R.id.optionChiuse);
			
			CompoundButton tuttePartiteOption = (CompoundButton) rootView.findViewById(R.id.optionTutte); 
			// Open entries are preselected on every view creation.
			apertePartiteOption.setChecked(true);
			
			Button estrattoContoCliButton = (Button) rootView.findViewById(R.id.buttonEstrattoContoCli); 
			// A listener is attached only when the party is a customer; otherwise tapping this
			// button starts nothing. The supplier button below follows the same rule.
			if (activity.anagrafica.isCustomer()) {
				estrattoContoCliButton.setOnClickListener(new OnClickListener() {
		
					@Override
					public void onClick(View v) {
						activity.loadStatement('c', selectedStatoPartite());
					}
					
				});
			}
	
			Button estrattoContoForButton = (Button) rootView.findViewById(R.id.buttonEstrattoContoFor); 
			if (activity.anagrafica.isSupplier()) {
				estrattoContoForButton.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						activity.loadStatement('f', selectedStatoPartite());
					}
					
				});
			}
	
			activity.setSubtitleText(buildNoSubtitle());
			
			return rootView;
		}
	}
	
	/**
	 * A non-static inner class, so it can write the activity's fields. The network work runs in
	 * doInBackground, and results reach the UI thread in onPostExecute or onCancelled.
	 */
	public class StatementTask extends AsyncTask<Void, String, PaymentLedger> {
		private HttpURLConnection conn;
		private final ProgressDialog progressDialog;
		private final CountDownTimer delayTimer;
		private final String anagraficaId;
		private final char tipoAnagrafica;
		private final char statoPartite;
		/**
		 * Set on the background thread and read in onPostExecute, because errors must be shown on
		 * the UI thread.
		 */
		private Exception exception;
		
		StatementTask(String idAnagrafica, char tipoAnagrafica, char statoPartite) {
			this.anagraficaId = idAnagrafica;
			this.tipoAnagrafica = tipoAnagrafica;
			this.statoPartite = statoPartite;
	
			this.progressDialog = new ProgressDialog(EstrattoContoActivity.this);
			this.progressDialog.setTitle("Calcolo estratto conto");
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back or outside taps cannot dismiss the dialog; only the Cancel button can, and it
			// calls cancel(false). That does not interrupt the request but makes onCancelled run
			// instead of onPostExecute.
			this.progressDialog.setCancelable(false);
			this.progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, EstrattoContoActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					StatementTask.this.cancel(false);
				}
			});
	
	        // onTick is empty, so the only effect is onFinish showing the dialog about one second
	        // after start. Loads that end sooner cancel the timer and never show the dialog.
	        this.delayTimer = new CountDownTimer(1000, 1001) {
	
				@Override
				public void onFinish() {
					progressDialog.show();
				}
				
				@Override
				public void onTick(long millisUntilFinished) { 
				}
			};
		}
	
		@Override
		protected PaymentLedger doInBackground(Void... params) {
			PaymentLedger result = null;
	
			// Progress strings reach onProgressUpdate on the UI thread, which sets the dialog
			// message even before the dialog is visible.
			publishProgress("Connessione con il server...");
	
	        try {
	        	ServerSession.getInstance().loadTypeInfo("pag.tipo_rata");
	        	// The request always asks for due dates (addScadenze true) and sends the company
	        	// id, the party id and the two filter characters as strings.
	        	conn = ServerSession.getInstance().openPostWithFilteredParams(
	        			"GetEstrattoConto",
	        			new ValueHolder[] {
	        					new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()),
	        					new BasicNameValue("idAnagrafica", anagraficaId),
	        					new BasicNameValue("tipoAnagrafica", Character.toString(tipoAnagrafica)),
	        					new BasicNameValue("statoPartite", Character.toString(statoPartite)),
	        					new BasicNameValue("addScadenze", Boolean.toString(true))
	        			});
				// Only HTTP 200 is parsed; any other code becomes a StatusCodeException, which is
				// caught below and stored.
				if (conn.getResponseCode() == 200) {
					publishProgress("Lettura risultato...");
					
					// The reader decodes with the charset named in the response's Content-Type
					// header.
					JsonReader reader = new JsonReader(new InputStreamReader(conn.getInputStream(), StringUtils.charsetOf(conn.getContentType())));
					JsonHelper.readIsValid(reader);
					result = PaymentLedger.fromJson(reader);
				} else 
					throw new StatusCodeException(conn.getResponseCode(), conn.getResponseMessage());
	        } catch (Exception ex) {
	        	// Any failure leaves result null and records the exception, which onPostExecute
	        	// checks first.
	        	this.exception = ex;
	        } finally {
	        	// conn stays null if the failure happened before the connection was opened.
	        	if (conn != null)
	        		conn.disconnect();
	        }
	        
	        return result;
		}
	
		@Override
		protected void onProgressUpdate(String... values) {
			progressDialog.setMessage(values[0]);
		}
	
		@Override
		protected void onCancelled() {
			// Stopping the timer keeps the dialog from appearing after cancellation. Clearing the
			// field lets onStop and later loads see that no task is running.
			delayTimer.cancel();
	
			if (progressDialog.isShowing())
				progressDialog.dismiss();
	
			EstrattoContoActivity.this.statementTask = null;
		}
	
		@Override
		protected void onPreExecute() {
			delayTimer.start();
		}
	
		/**
		 * An exception is reported as an error. Otherwise the result goes to showStatement, so a
		 * null result without an exception shows EmptyFragment.
		 */
		@Override
		protected void onPostExecute(PaymentLedger result) {
			delayTimer.cancel();
	
			if (progressDialog.isShowing())
				progressDialog.dismiss();
	
			if (this.exception != null) 
				EstrattoContoActivity.this.showError(exception);
			else 
				EstrattoContoActivity.this.showStatement(result);
			
			EstrattoContoActivity.this.statementTask = null;
		}
	
	}

	private PaymentLedger statement = null;
	private Party anagrafica = null;
	private StatementTask statementTask;
	
	private void showError(Exception ex) {
		ActivityUtils.showException(this, ex);
	}

	/**
	 * setContentView inflates the layout again, then the container's fragment is replaced and the
	 * change added to the back stack, so back returns to the query. setRetainInstance keeps the
	 * fragment instance across configuration changes.
	 */
	private void showStatement(PaymentLedger statement) {
		FragmentTransaction transaction;
		
		this.statement = statement;
		
    	setContentView(R.layout.activity_estratto_conto);

		if (this.statement != null && !this.statement.isEmpty()) {
			Bundle args = new Bundle();
			
			// The arguments take party type and status from the returned statement, not from what
			// was selected in QueryFragment.
			args.putChar("tipo-anagrafica-index", this.statement.getSubjectType());
			args.putChar("tipo-partite-index", this.statement.getEntryStatus());
			
			Fragment fragment = new PartiteFragment();
	        fragment.setRetainInstance(true);
			fragment.setArguments(args);
			transaction = getFragmentManager().beginTransaction().replace(R.id.container, fragment);
		} else {
			Fragment fragment = new EmptyFragment();
	        fragment.setRetainInstance(true);
			transaction = getFragmentManager().beginTransaction().replace(R.id.container, fragment);
		}
		
		transaction.addToBackStack(null).commit();
	}

	/**
	 * A new task is created on each call because an AsyncTask instance can execute only once;
	 * failures while starting it are shown to the user.
	 */
	private void loadStatement(char tipoAnagrafica, char statoPartite) {
		try {
			statementTask = new StatementTask(
						anagrafica.getPartyId(),
						tipoAnagrafica,
						statoPartite); 
			statementTask.execute((Void)null);
		} catch (Exception ex) {
    		ActivityUtils.showException(this, ex);
		}
	}

	private void showPartita(LedgerEntry partita) {
		Bundle args = new Bundle();
		
		args.putString("partita-index", partita.getEntryId());
		
		Fragment fragment = new PartitaFragment();
        fragment.setRetainInstance(true);
		fragment.setArguments(args);
		// Added to the back stack, so back returns from the detail to the entry list.
		getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments that super.onCreate restores look up the statement, so it is read back first.
        if (savedInstanceState != null)
            statement = savedInstanceState.getParcelable("estratto-conto-index");
        super.onCreate(savedInstanceState);

        applyActionBarIcon();

        // When this returns true, onCreate stops here, with no content view, fragment or receivers
        // set up.
        if (ActivityUtils.checkConnectionOrShowError(this))
        	return;
        
        Bundle extras = getIntent().getExtras();
        
        try {
        	// A missing or unreadable party stops setup after showing the error; the fragments
        	// need anagrafica, so none is added.
        	anagrafica = extras.getParcelable("anagrafica");
        } catch (Exception ex) {
        	ActivityUtils.showException(this, ex);
    		return;
    	} 

    	setContentView(R.layout.activity_estratto_conto);
        // On recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) 
            getFragmentManager().beginTransaction().add(R.id.container, new QueryFragment()).commit();

        registerReceivers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The home button first pops the fragment back stack; only when it is empty does it act as
    	// the back key.
    	if (item.getItemId() == android.R.id.home) {
			if (getFragmentManager().getBackStackEntryCount() > 0)
				getFragmentManager().popBackStack();
    		else 
    			onBackPressed();

			return true;
    	}

        return super.onOptionsItemSelected(item);    	
    }

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

		// The statement may be null here, before any load; onCreate then restores null.
		savedInstanceState.putParcelable("estratto-conto-index", statement);
    }

	@Override
	protected void onStop() {
		super.onStop();

		// A running load is cancelled when the activity stops; its onCancelled then dismisses the
		// dialog and clears statementTask.
		if (statementTask != null)
			statementTask.cancel(false);
	}
}
