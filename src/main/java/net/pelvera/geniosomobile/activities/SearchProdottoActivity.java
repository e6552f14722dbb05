/*
 * Lets the user type a product search, posts it to "GetZoomProdotti" through a ProdottoSearchTask
 * and lists the results. Enter or the keyboard search action calls submitSearch and then
 * startSearch, which runs at most one task at a time. The task parses the JSON into its own fields
 * on the background thread and copies them into the adapter's ProductList only on the UI thread,
 * in applyResults. The "rofm", "roc" and "sdoc" extras decide whether a full match or a tapped row
 * is returned to the caller, a detail search is opened, or the product screen is shown. Returned
 * items go in "item-prodotto" with "is-full-match".
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.ProductItem;
import app.invoice.ProductList;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import text.DelimitedTextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import adapters.ProdottoAdapter;

import app.server.ServerSession;

import app.util.ActivityUtils;
import app.util.DebouncedItemClickListener;
import app.util.DocumentFormatter;
import app.util.JsonHelper;
import app.util.StringUtils;
import app.util.SwipeListener;

import content.ValueHolder;

import error.StatusCodeException;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import params.BasicNameValue;

public class SearchProdottoActivity extends BaseCartActivity
{
	/**
	 * Unlike the detail task, it buffers parsed values in its own fields, so the adapter's list is
	 * never modified from the background thread.
	 */
	public class ProdottoSearchTask extends AsyncTask<Void, String, Void>
	{
		private final ProgressDialog progressDialog;
		private final CountDownTimer delayTimer;
		private final String query;
		private HttpURLConnection connection;
		private Exception error;
		private final List<ProductItem> parsedItems = new ArrayList<ProductItem>();
		/**
		 * Set when parsing begins; applyResults does nothing while it is false, which is the case
		 * when the request failed before any JSON was read.
		 */
		private boolean parseStarted;
		/**
		 * Set when the field loop ends, including after a cancel break, and stays false only if
		 * parsing threw.
		 */
		private boolean parseFinished;
		/**
		 * Null means the response had no FullMatch field, so applyResults leaves that setting of
		 * the list unchanged.
		 */
		private Boolean parsedActive;
		/**
		 * Kept apart from parsedSearchText because the value read may itself be null, and a null
		 * value must still be applied.
		 */
		private boolean hasSearchText;
		private String parsedSearchText;
		private Character parsedStatusFilter;
		
		ProdottoSearchTask(String query)
		{
			this.query = query;
			
			progressDialog = new ProgressDialog(SearchProdottoActivity.this);
	        progressDialog.setTitle("Ricerca prodotti");
	        progressDialog.setIndeterminate(true);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setCancelable(false);
	        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, SearchProdottoActivity.this.getResources().getString(R.string.cancel),
	        		new DialogInterface.OnClickListener()
			        {
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			                ProdottoSearchTask.this.cancel(false);
			            }
			        });
			
			// the progress dialog appears only if the search takes longer than a second
			delayTimer = new CountDownTimer(1000, 1001)
			{
				@Override
				public void onTick(long millisUntilFinished) { }
				
				@Override
				public void onFinish()
				{
					progressDialog.show();
				}
			};
		}
		
		private void parseResults(JsonReader reader) throws IOException
		{
			// Set before reading, so even a parse that throws halfway lets applyResults show the
			// items read so far.
			parseStarted = true;
            
            while (reader.hasNext())
            {
                final String name = reader.nextName();
                if (name.equals("FullMatch"))
                {
                    parsedActive = JsonHelper.readBoolean(reader);
                }
                else if (name.equals("SearchValue"))
                {
                    parsedSearchText = JsonHelper.readString(reader);
                    hasSearchText = true;
                }
                else if (name.equals("SearchMode"))
                {
                    parsedStatusFilter = JsonHelper.readCharOrDefault(reader, '*');
                }
                else if (name.equals("Prodotti"))
                {
                    reader.beginArray();
                    while (reader.hasNext())
                    {
                        final ProductItem p = ProductItem.fromJson(reader);
                        parsedItems.add(p);
                        
                        if (isCancelled()) break;
                    }
                    reader.endArray();
                }
                else
                {
                	reader.skipValue();
                }
				
				if (isCancelled()) break;
            }
			
			parseFinished = true;
		}
		
		private void applyResults()
		{
			// Rebuilds the adapter's list from the buffered values; fields missing from the
			// response are not applied, and sorting happens only if parsing reached its end, so a
			// list cut short by an exception keeps arrival order.
			if (!parseStarted) return;
			final ProductList list = adapter.getProdotti();
			list.clear();
			if (parsedActive != null) list.setActive(parsedActive);
			if (hasSearchText) list.setSearchText(parsedSearchText);
			if (parsedStatusFilter != null) list.setStatusFilter(parsedStatusFilter);
			for (ProductItem p : parsedItems) list.add(p);
			if (parseFinished) list.sortBySearch();
			adapter.notifyDataSetChanged();
		}
		
        @Override
		protected Void doInBackground(Void... input)
        {
        	publishProgress("Connessione con il server...");
        	try
        	{
	        	final List<ValueHolder> ps = new ArrayList<ValueHolder>();
	        	ps.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
	        	
	        	// Here the query is the typed text, so submitting an empty input sends searchMode
	        	// '+' in place of a search value.
	        	if (!TextUtils.isEmpty(query))
	        	{
	        		ps.add(new BasicNameValue("searchValue", query));
	        		ps.add(new BasicNameValue("searchDescMinLen", "0"));
	        	}
	        	else
	        	{
	        		ps.add(new BasicNameValue("searchMode", Character.toString('+')));
	        	}

	        	connection = ServerSession.getInstance().openPostWithParams("GetZoomProdotti", ps);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new StatusCodeException(
							connection.getResponseCode(),
							connection.getResponseMessage());
				
				publishProgress("Lettura risultato...");
				final JsonReader reader = new JsonReader(
						new InputStreamReader(
								connection.getInputStream(),
								StringUtils.charsetOf(connection.getContentType())));
				// Any exception from the validity check or the parse is stored in error and
				// reported by onPostExecute.
				JsonHelper.readIsValid(reader);
				parseResults(reader);
        	}
        	catch (Exception ex)
        	{
        		error = ex;
        	}
        	finally
        	{
        		if (connection != null) connection.disconnect();
        	}
        	
        	return null;
        }
		
		@Override
		protected void onPreExecute()
		{
			delayTimer.start();
		}
		
		@Override
	    protected void onProgressUpdate(String... str)
		{
			progressDialog.setMessage(str[0]);
        }
		
		@Override
	    protected void onCancelled()
		{
			delayTimer.cancel();
			if (progressDialog.isShowing()) progressDialog.dismiss();
			applyResults();
			// The full-match return in onSearchComplete can also fire from a cancelled search,
			// since it uses whatever applyResults copied in.
			onSearchComplete(false);
        	// Always cleared here, because this activity never starts a replacement search while a
        	// cancelled one is finishing.
        	searchTask = null;
	    }
		
		@Override
		protected void onPostExecute(Void input)
		{
			delayTimer.cancel();
			if (progressDialog.isShowing()) progressDialog.dismiss();
			applyResults();
			if (error != null)
				showError(error);
			else
				onSearchComplete(true);
			
        	searchTask = null;
        }
	}
	
    /**
     * Returns false only when the list is empty (or absent) and the input is empty, so Back then
     * leaves normally; otherwise it empties both, refocuses the input and returns true, so Back is
     * consumed. For example, results shown with an empty input are cleared and the screen stays
     * open.
     */
    private boolean clearSearch()
    {
    	if (adapter == null || adapter.isEmpty())
    		if (searchInput == null || !DelimitedTextUtils.isNotEmpty(searchInput.getText()))
    			return false;

        if (adapter != null)
        {
        	adapter.clear();
        	adapter.notifyDataSetChanged();
        }
    		
    	if (searchInput != null)
    	{
    		searchInput.setText(null);
    		searchInput.requestFocus();
    	}
    	
    	return true;
    }
    
    @Override
    protected boolean isCartMenuShown()
    {
    	// The cart menu is hidden when the base class hides it or when the caller asked for the
    	// tapped item back with "roc".
    	if (!super.isCartMenuShown()) return false;
    	return !returnOnClick;
    }
    
    private void submitSearch()
    {
    	startSearch(searchInput.getText().toString());
    }
    
	private void showError(Exception ex)
	{
		ActivityUtils.showException(this, ex);
	}
        
	private void onSearchComplete(boolean showNum)
	{
		// With "rofm", when products.isActive() is true and the first item's alias id equals
		// getSearchText(), that item is returned at once and the list is never shown.
		if (returnOnFullMatch)
		{
			final ProductList products = adapter.getProdotti();
			if (products != null && products.isActive())
			{
				final ProductItem item = products.get(0);
				if (item != null && DelimitedTextUtils.areEqual(item.getAliasId(), products.getSearchText()))
				{
					final Intent result = new Intent();
					result.putExtra("item-prodotto", item);
					// Always true at this point, since isActive was checked above.
					result.putExtra("is-full-match", products.isActive());
					setResult(RESULT_OK, result);
					finish();
					return;
				}
			}
		}
		
		// Subtitle: "Un prodotto trovato" for 1 item, "12 prodotti trovati" for 12, null for 0.
		adapter.notifyDataSetChanged();
		resultList.setSelection(0);
	    
	    if (showNum)
	    {
	        final Toast toast = Toast.makeText(this, adapter.getCount() + " Records trovati", Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
	    }
	    
		String subtitle = null;
		if (adapter.getCount() == 1)
			subtitle = "Un prodotto trovato";
		else if (adapter.getCount() > 0)
			subtitle = adapter.getCount() + " prodotti trovati";
		setSubtitleText(subtitle);
	}
    
	private EditText searchInput;
	
	private ProdottoAdapter adapter = null;
	private ProductList queryResult = null;
	
	private ProdottoSearchTask searchTask;
	private ListView resultList;
    
    /**
     * The three flags are read from the "rofm", "roc" and "sdoc" extras in onCreate and stay false
     * when an extra is missing.
     */
    private boolean returnOnFullMatch = false;
    private boolean returnOnClick = false;
    private boolean showDetailsOnClick = false;
	
	private void startSearch(String query)
	{
        if (searchTask != null) return;
        
		try
		{
			searchTask = new ProdottoSearchTask(query);
			searchTask.execute((Void) null);
		}
		catch (Exception ex)
		{
			ActivityUtils.showException(this, ex);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch(requestCode)
		{
		// Request 1 is the detail search started from the item click listener; on RESULT_OK its
		// "item-dettaglio" is passed on as "item-prodotto" with is-full-match false, and this
		// screen closes too. Other codes and results are ignored.
		case 1:
			if (resultCode == RESULT_OK)
			{
				final ProductItem item = (ProductItem)intent.getExtras().get("item-dettaglio");
				
				final Intent result = new Intent();
				result.putExtra("item-prodotto", item);
				result.putExtra("is-full-match", false);
				setResult(RESULT_OK, result);
				finish();
			}
			break;
		}
	}
    
	@Override
	public void onBackPressed()
	{
		if (!clearSearch())
		{
			super.onBackPressed();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		applyActionBarIcon();
		// When the check returns true, nothing below is set up.
		if (ActivityUtils.checkConnectionOrShowError(this))
		{
			return;
		}
		
        Bundle extras = getIntent().getExtras();
        returnOnFullMatch = (extras != null) ? extras.getBoolean("rofm") : false;
        returnOnClick = (extras != null) ? extras.getBoolean("roc") : false;
        showDetailsOnClick = (extras != null) ? extras.getBoolean("sdoc") : false;
		
		setContentView(R.layout.activity_search_prodotto);
		
		queryResult = (savedInstanceState != null)
				? (ProductList)savedInstanceState.getParcelable("query-result-index")
				: null;
		if (queryResult == null)
		    queryResult = ProductList.create();
		// showDetailsOnClick is passed to the adapter as well as used in the click listener below.
		adapter = new ProdottoAdapter(this, queryResult, showDetailsOnClick);
	
		resultList = (ListView)findViewById(R.id.listSelectProdotto);
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(new DebouncedItemClickListener(500)
			{
				@Override
				public void onDebouncedItemClick(AdapterView<?> parent, View view, int position,
						long id)
				{
			    	// Ignores taps while another request is counted as pending; the counter is
			    	// decremented in finally, so every exit, including the early return, keeps it
			    	// balanced.
			    	if (hasPendingRequests()) return;
			    	incrementCounter();
			    	
			    	try
			    	{
						final ProductItem item = (ProductItem)parent.getItemAtPosition(position);
						final String id1 = item.getProductId();
						final String id2 = item.getDetailId();
						
                	    // Se è attiva l'opzione di mostrare i dettagli al click
	            	    // E il prodotto trovato è di tipo special
	            	    // E il dettaglio non è valorizzato
	            	    // E NON si sta cercando un prodotto/dettaglio specifico
                	    if (
	            	        showDetailsOnClick &&
	            	        item.isSpecialType() && 
	            	        !DocumentFormatter.isValidValue(id2) && 
	            	        !adapter.getProdotti().searchHasSeparator()
                	        )
                	    {
                    		// The detail screen appends ":" to id1 before searching; its chosen
                    		// item comes back through onActivityResult with request code 1.
                    		final Intent intent = new Intent(SearchProdottoActivity.this, SearchDettagliProdottoActivity.class);
                		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                		    intent.putExtra("sd", id1);
                    		startActivityForResult(intent, 1);
                	    	
                	    	return;
                	    }
			    		
			    		if (returnOnClick)
			    		{
			        		final Intent result = new Intent();
			        		result.putExtra("item-prodotto", item);
        					result.putExtra("is-full-match", adapter.getProdotti().isActive());
			        		setResult(RESULT_OK, result);
			        		finish();
			    		}
			    		else
			    		{
			        		// When "roc" is not set, the tap opens the product screen for both ids
			        		// and this list stays on the back stack.
			        		final Intent intent = new Intent(SearchProdottoActivity.this, ProdottoActivity.class);
			        		intent.putExtra("idProdotto", id1);
			        		intent.putExtra("idDettaglio", id2);
			        		startActivity(intent);
			    		}
			    	}
			    	finally
			    	{
			    		decrementCounter();
			    	}
				}
			});
		
		// A swipe in either direction clears the list and the input.
		resultList.setOnTouchListener(new SwipeListener(this)
		{
			@Override
			public void onSwipeRight()
			{
				clearSearch();
			}

			@Override
			public void onSwipeLeft()
			{
				clearSearch();
			}
		});
		
		searchInput = (EditText)findViewById(R.id.inputSearch);
		searchInput.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				// ad esempio cliccando sull'icona di ricerca sulla tastiera
				
				// If the event is a key-up event on the "enter" button
				
				if ((event.getAction() == KeyEvent.ACTION_UP) &&
					(keyCode == KeyEvent.KEYCODE_ENTER))
				{
					// Only the key-up of Enter submits, and it returns true so the event goes no
					// further; if the editor action also fires, startSearch ignores the second
					// call while the first task is pending.
					submitSearch();
					return true;
				}
				
				return false;
			}
		});
		
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// ad esempio cliccando sull'icona di ricerca
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// The keyboard search action runs the same submitSearch as Enter.
					submitSearch();
					return true;
				}
				
				return false;
			}
		});
		
		searchInput.setVisibility(View.VISIBLE);
		
		registerReceivers();
		
		// Focus goes to the input so the user can type a query at once.
		searchInput.requestFocus();
	}
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putParcelable("query-result-index", queryResult);
	}
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	// The search is cancelled but, unlike in the detail search, is not restarted when the
    	// activity starts again.
    	if (searchTask != null) searchTask.cancel(false);
    }
    
    @Override
	protected boolean shouldIgnoreBroadcast(Context context, Intent intent)
	{
		// An ACTION_CLOSE broadcast closes this screen and is reported as handled; other actions
		// go to the base class.
		if (StringUtils.compareNullable(intent.getAction(), PelveraMobile.ACTION_CLOSE) == 0)
		{
			finish();
			return true;
		}
		return super.shouldIgnoreBroadcast(context, intent);
	}
}
