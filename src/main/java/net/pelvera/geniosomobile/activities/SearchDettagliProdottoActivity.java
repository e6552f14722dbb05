/*
 * Searches the server with a key built from the "sd" extra and lists the returned items so the
 * user can pick one. onCreate starts a DettagliSearchTask, which posts to "GetZoomProdotti" on a
 * background thread and parses the JSON into a new ProductList. On the UI thread the task swaps
 * that list into a new adapter and refreshes the list and subtitle. At most one task runs at a
 * time, tracked by searchTask; onStop cancels it, and onStart starts the search again if that
 * cancel succeeded. Tapping a row returns the item in the "item-dettaglio" extra with RESULT_OK.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import adapters.DettaglioProdottoAdapter;

import app.server.ServerSession;

import app.util.ActivityUtils;
import app.util.JsonHelper;
import app.util.StringUtils;

import content.ValueHolder;

import error.StatusCodeException;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import params.BasicNameValue;

public class SearchDettagliProdottoActivity extends BaseCartActivity
{
	/**
	 * One search request; its constructor builds a ProgressDialog and a CountDownTimer, so it is
	 * created on the UI thread, as startSearch does from onCreate and onStart.
	 */
	public class DettagliSearchTask extends AsyncTask<Void, String, Void>
	{
		private final ProgressDialog progressDialog;
		private final CountDownTimer delayTimer;
		private final String query;
		private HttpURLConnection connection;
		private Exception error;
		/**
		 * Assigned at the very start of parseResults, so a cancelled parse still leaves a partial
		 * list here; it stays null when the request fails before parsing.
		 */
		private ProductList results;

		DettagliSearchTask(String searchText)
		{
			query = searchText;
			
			progressDialog = new ProgressDialog(SearchDettagliProdottoActivity.this);
	        progressDialog.setTitle("Ricerca dettagli");
	        progressDialog.setIndeterminate(true);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setCancelable(false);
	        // The button only calls cancel(false): the HTTP call is not interrupted, but the parse
	        // loops check isCancelled and stop early, and onCancelled runs instead of
	        // onPostExecute.
	        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, SearchDettagliProdottoActivity.this.getResources().getString(R.string.cancel),
	        		new DialogInterface.OnClickListener()
			        {
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			                DettagliSearchTask.this.cancel(false);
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
		
		/**
		 * Reads name/value pairs until the current JSON object ends, skipping unknown names and
		 * checking for cancellation after each product and after each field; the list is sorted
		 * even when the loop stops early.
		 */
		private void parseResults(JsonReader reader) throws IOException
		{
			ProductList list = ProductList.create();
			results = list;
			list.clear();
            
			while (reader.hasNext())
            {
                String name = reader.nextName();
                if (name.equals("FullMatch"))
                {
                    list.setActive(JsonHelper.readBoolean(reader));
                }
                else if (name.equals("SearchValue"))
                {
                    list.setSearchText(JsonHelper.readString(reader));
                }
                else if (name.equals("SearchMode"))
                {
                    list.setStatusFilter(JsonHelper.readCharOrDefault(reader, '*'));
                }
                else if (name.equals("Prodotti"))
                {
                    reader.beginArray();
                    while (reader.hasNext())
                    {
                        final ProductItem p = ProductItem.fromJson(reader);
                        list.add(p);
                        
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
			
			list.sortBySearch();
		}
		
		/**
		 * Replaces both queryResult and the adapter, so onSaveInstanceState saves the newest list;
		 * when results is null the request failed before parsing, and the old list stays shown.
		 */
		private void applyResults()
		{
			if (results == null) return;
			queryResult = results;
			adapter = new DettaglioProdottoAdapter(SearchDettagliProdottoActivity.this, results);
			resultList.setAdapter(adapter);
		}
		
        @Override
		protected Void doInBackground(Void... input)
        {
        	publishProgress("Connessione con il server...");
        	try
        	{
	        	final List<ValueHolder> ps = new ArrayList<ValueHolder>();
	        	ps.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
	        	
	        	// An empty or null query sends searchMode '+' instead of a search value; from this
	        	// activity the query always ends in ":", so e.g. "sd" = "A10" sends searchValue
	        	// "A10:".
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
				// A non-200 status becomes a StatusCodeException with the code and message; it is
				// caught below and reported by onPostExecute.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new StatusCodeException(
							connection.getResponseCode(),
							connection.getResponseMessage());
				
				publishProgress("Lettura risultato...");
				final JsonReader reader = new JsonReader(
						new InputStreamReader(
								connection.getInputStream(),
								StringUtils.charsetOf(connection.getContentType())));
				JsonHelper.readIsValid(reader);
				parseResults(reader);
        	}
        	catch (Exception ex)
        	{
        		// Exceptions are stored instead of rethrown because this runs off the UI thread;
        		// onPostExecute shows them with showError.
        		error = ex;
        	}
        	finally
        	{
        		// Runs on success and on failure, so the connection is released either way.
        		if (connection != null) connection.disconnect();
        	}
        	
        	return null;
        }
		
		@Override
		protected void onPreExecute()
		{
			// Started on the UI thread before doInBackground, so a search under a second never
			// shows the dialog.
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
			// Stopping the timer first keeps its onFinish from showing the dialog after the task
			// is over.
			delayTimer.cancel();
			if (progressDialog.isShowing()) progressDialog.dismiss();
			// Items parsed before the cancel are shown without the count toast; a stored error is
			// not reported on this path.
			applyResults();
			showResults(false);
        	// Clears searchTask only if it still refers to this task, because onStart may already
        	// have started a new one before this callback ran.
        	if (searchTask == this) searchTask = null;
	    }
		
		@Override
		protected void onPostExecute(Void input)
		{
			delayTimer.cancel();
			if (progressDialog.isShowing()) progressDialog.dismiss();
			applyResults();
			// On error the list is applied but not refreshed or scrolled, and only the exception
			// is shown.
			if (error != null)
				showError(error);
			else
				showResults(true);
        	
        	if (searchTask == this) searchTask = null;
        }
	}
	
	@Override
	protected boolean isCartMenuShown() { return false; }
	
	private void showError(Exception ex)
	{
		ActivityUtils.showException(this, ex);
	}
	
	/**
	 * Refreshes the list and scrolls to the top; the subtitle is "Un dettaglio trovato" for 1
	 * item, "7 dettagli trovati" for 7, and null for 0.
	 */
	private void showResults(boolean showNum)
	{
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
			subtitle = "Un dettaglio trovato";
		else if (adapter.getCount() > 0)
			subtitle = adapter.getCount() + " dettagli trovati";
		setSubtitleText(subtitle);
	}
	
	private DettaglioProdottoAdapter adapter = null;
	private ProductList queryResult = null;
	
	private DettagliSearchTask searchTask;
	private ListView resultList;
	
    private String searchKey = null;
    /**
     * True only when onStop's cancel(false) returned true, meaning the task had not yet completed;
     * onStart reads it to restart the search.
     */
    private boolean searchStopped;
	
	private void startSearch(String query)
	{
        // Ignores the call while a task is still pending, so only one search runs at a time.
        if (searchTask != null) return;
        
		try
		{
			searchTask = new DettagliSearchTask(query);
			searchTask.execute((Void) null);
		}
		catch (Exception ex)
		{
			ActivityUtils.showException(this, ex);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		applyActionBarIcon();
		// When the check returns true, onCreate stops here with no layout, adapter or search.
		if (ActivityUtils.checkConnectionOrShowError(this))
		{
			return;
		}
		
        Bundle extras = getIntent().getExtras();
        searchKey = (extras != null) ? extras.getString("sd") : null;
		
		setContentView(R.layout.activity_search_dettagli_prodotto);
		
		// Restores the list saved by onSaveInstanceState under the same key, else starts empty;
		// the search below runs in both cases.
		queryResult = (savedInstanceState != null)
				? (ProductList)savedInstanceState.getParcelable("query-result-index")
				: null;
		if (queryResult == null)
		    queryResult = ProductList.create();
		adapter = new DettaglioProdottoAdapter(this, queryResult);
	
		resultList = (ListView)findViewById(R.id.listSelectProdotto);
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id)
				{
					final ProductItem item = (ProductItem)parent.getItemAtPosition(position);
					
					final Intent result = new Intent();
					result.putExtra("item-dettaglio", item);
					setResult(RESULT_OK, result);
					finish();
				}
			});
		
		// The ":" is always appended, so a missing "sd" extra gives the query "null:".
		startSearch(searchKey + ":");
		registerReceivers();
	}
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putParcelable("query-result-index", queryResult);
	}
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	// A search cancelled by onStop is started again.
    	if (searchStopped)
    	{
    		searchStopped = false;
    		// Reset first because startSearch returns at once while searchTask is set, and the
    		// cancelled task's onCancelled may not have cleared it yet.
    		searchTask = null;
    		startSearch(searchKey + ":");
    	}
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	// cancel(false) returns false when the task has already finished, in which case no restart
    	// is needed.
    	if (searchTask != null) searchStopped = searchTask.cancel(false);
    }
    
    @Override
	protected boolean shouldIgnoreBroadcast(Context context, Intent intent)
	{
		// An ACTION_CLOSE broadcast closes this screen and is reported as handled; any other
		// action is left to the base class.
		if (StringUtils.compareNullable(intent.getAction(), PelveraMobile.ACTION_CLOSE) == 0)
		{
			finish();
			return true;
		}
		return super.shouldIgnoreBroadcast(context, intent);
	}
}
