/*
 * Loads the list of companies from "GetZoomAziende" and lets the user choose one. onCreate creates
 * an empty CompanyList with its adapter and starts an AziendaLoadTask, which fills that list in
 * the background. When the task ends, or is cancelled, it calls showAziende, and only then are the
 * layout, list view, click listener and receivers set up. Tapping a company calls fetchCompany
 * with its id, saves the session's company id as "last-azienda" in the "PelveraMobile" preferences
 * and finishes with RESULT_OK.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.CompanySummary;
import app.invoice.CompanyList;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.JsonReader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import adapters.AziendaAdapter;

import app.server.ServerSession;

import app.util.ActivityUtils;
import app.util.JsonHelper;
import app.util.StringUtils;

import error.StatusCodeException;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

public class SelectAziendaActivity extends BaseCartActivity
{
	public class AziendaLoadTask extends AsyncTask<Void, String, Void>
	{
		private HttpURLConnection connection;
		private Exception error;
		/**
		 * Created in onPreExecute together with the activity's progressDialog, so both exist only
		 * after the task has started.
		 */
		private CountDownTimer delayTimer;
		
		AziendaLoadTask() { }
		
		@Override
		protected Void doInBackground(Void... input)
		{
        	publishProgress("Selezione aziende in corso...");
        	try
        	{
            	connection = ServerSession.getInstance().openPostConnection("GetZoomAziende");
    			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
    				throw new StatusCodeException(
    						connection.getResponseCode(),
    						connection.getResponseMessage());
    			
				final JsonReader reader = new JsonReader(
						new InputStreamReader(
								connection.getInputStream(),
								StringUtils.charsetOf(connection.getContentType())));
                JsonHelper.readIsValid(reader);
                // Fills the adapter's list directly from the background thread; the list view is
                // notified later, on the UI thread, in onPostExecute or onCancelled.
                CompanyList.readFrom(reader, adapter.getAziende());
                connection.disconnect();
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
			progressDialog = new ProgressDialog(SelectAziendaActivity.this);
	        progressDialog.setTitle(getTitle());
	        progressDialog.setIndeterminate(true);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setCancelable(false);
	        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, SelectAziendaActivity.this.getResources().getString(R.string.cancel),
	        		new DialogInterface.OnClickListener()
			        {
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			                AziendaLoadTask.this.cancel(false);
			            }
			        });
			
			// the progress dialog appears only if loading takes longer than a second
			delayTimer = new CountDownTimer(1000, 1001)
			{
				@Override
				public void onTick(long millisUntilFinished) { }
				
				@Override
				public void onFinish()
				{
					progressDialog.show();
				}
			}.start();
		}
		
		@Override
	    protected void onProgressUpdate(String... str)
		{
			progressDialog.setMessage(str[0]);
        }
		
		@Override
	    protected void onCancelled()
		{
			// On cancel the companies read so far are still shown.
			adapter.notifyDataSetChanged();
			delayTimer.cancel();
			progressDialog.dismiss();
			showAziende();
			
        	loadTask = null;
	    }
		
		@Override
		protected void onPostExecute(Void input)
		{
			adapter.notifyDataSetChanged();
			delayTimer.cancel();
			progressDialog.dismiss();
			if (error != null)
				ActivityUtils.showException(SelectAziendaActivity.this, error);
			else
				showAziende();
        	
        	loadTask = null;
        }
	}
	
	/**
	 * Stores the session's current company id, which onItemClick sets with fetchCompany just
	 * before; commit writes synchronously.
	 */
	private void saveLastAzienda()
    {
    	final SharedPreferences settings = getSharedPreferences("PelveraMobile", 0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("last-azienda", ServerSession.getInstance().getCompanyId());

    	editor.commit();
    }

	private CompanyList aziende;
	private AziendaAdapter adapter;
	private AziendaLoadTask loadTask;
	private ProgressDialog progressDialog;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		applyActionBarIcon();
		if (ActivityUtils.checkConnectionOrShowError(this))
		{
			return;
		}
	    
		aziende = CompanyList.newInstance();
		adapter = new AziendaAdapter(this, aziende);
		
        try
        {
        	loadTask = new AziendaLoadTask();
        	// The load runs in the background; the list is shown, or the error reported, when it
        	// ends. On failure the layout is never set.
        	loadTask.execute((Void) null);
        }
        catch (Exception ex)
        {
			ActivityUtils.showException(this, ex);
    		return;
        }
	}

	private void showAziende()
	{
		setContentView(R.layout.activity_select_azienda);
		
		listView = (ListView)findViewById(R.id.listSelectAzienda);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id)
				{
					// If fetchCompany throws, the error is shown and the screen stays open with no
					// result set and nothing saved.
					try
					{
						final CompanySummary item = (CompanySummary)parent.getItemAtPosition(position);
						ServerSession.getInstance().fetchCompany(item.getId());
						
						setResult(RESULT_OK);
					}
					catch (Exception ex)
					{
						PelveraMobile.showError(SelectAziendaActivity.this, ex);
						return;
					}

					saveLastAzienda();
			    	finish();
				}
			});
		
		// Receivers are registered here, not in onCreate, so they are registered only once the
		// list is shown.
		registerReceivers();
	    
	    // Subtitle: "Una azienda trovata" for 1 company, "4 aziende trovate" for 4, null for 0.
	    String subtitle = null;
	    if (adapter.getCount() == 1)
	    	subtitle = "Una azienda trovata";
	    else if (adapter.getCount() > 0)
	    	subtitle = adapter.getCount() + " aziende trovate";
	    setSubtitleText(subtitle);
	}
	
	@Override
    protected void onStop()
    {
    	super.onStop();
    	// The null check covers an activity whose load task never reached onPreExecute, for
    	// example when the connection check stopped onCreate.
    	if (progressDialog != null) progressDialog.dismiss();
    }
}
