/*
 * Screen showing one party's master data, loaded by the id passed as the "idAnagrafica" extra.
 * onCreate starts LoadPartyTask and waits for its result; the task posts "GetAnagrafiche" with the
 * session's company id and that id, parses the JSON reply and keeps the first record, storing any
 * failure in its error field, which onCreate rethrows. With a party in hand, onCreate fills the
 * views, hides sections that have no data, and wires the map, statement and cart buttons. The
 * activity and the task share the task and progressDialog fields: the task creates the dialog, and
 * the activity dismisses it in onStop.
 */
package net.pelvera.geniosomobile.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import net.pelvera.geniosomobile.R;

import app.invoice.MasterDataList;
import app.invoice.Party;

import app.server.ServerSession;

import app.util.ActivityUtils;
import app.util.JsonHelper;
import app.util.StringUtils;

import error.StatusCodeException;

import content.ValueHolder;

import params.BasicNameValue;

import exceptions.DataLoadException;

public class AnagraficaActivity extends BaseCartActivity {

    private int tagOnTextColor;
    private int tagOffTextColor;
    private Drawable tagOnDrawable;
    private Drawable tagOffDrawable;

    private Party party = null;
	private LoadPartyTask task;
	private ProgressDialog progressDialog;

    /**
     * Picks the on or off look for a role tag; setBackground exists only from API 16, so older
     * devices use setBackgroundDrawable. The drawables and colours must already be loaded, which
     * onCreate does just before the first call.
     */
    private void applyTagStyle(TextView tv, boolean on) {
        if (Build.VERSION.SDK_INT >= 16) {
            if (!on) {
                tv.setBackground(tagOffDrawable);
                tv.setTextColor(tagOffTextColor);
            } else {
                tv.setBackground(tagOnDrawable);
                tv.setTextColor(tagOnTextColor);
            }
        } else {
            if (!on) {
                tv.setBackgroundDrawable(tagOffDrawable);
                tv.setTextColor(tagOffTextColor);
            } else {
                tv.setBackgroundDrawable(tagOnDrawable);
                tv.setTextColor(tagOnTextColor);
            }
        }
    }
    
    private void openMap() {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                   Uri.parse("geo:0,0?q=" + Uri.encode(party.getFullAddress())));
                startActivity(intent);
    }

        @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		applyActionBarIcon();

		// When the check returns true, setup stops here, before the layout is set and before
		// receivers are registered.
		if (ActivityUtils.checkConnectionOrShowError(this)) return;

		Bundle extras = getIntent().getExtras();
        setContentView(R.layout.activity_anagrafica);

        try {
			// A missing extras bundle throws inside this try, so it is reported through
			// showException like a load failure.
			task = new LoadPartyTask(extras.getString("idAnagrafica"));

			// get() waits for doInBackground to finish. On failure the task returns null and
			// leaves the cause in error, so this check turns both a server error and an empty
			// result into the exception shown below. If the user cancels, get() throws a
			// CancellationException, which is caught here as well.
			party = task.execute(new Void[]{ null }).get();
			if (task.error != null) throw task.error;
        } catch (Exception e) {
			ActivityUtils.showException(this, e);
			// On a load failure the method ends before filling views or calling registerReceivers.
			return;
        }

        // Any exception while filling the views is shown, but registerReceivers below still runs.
        try {
            ((TextView) findViewById(R.id.textUsername))
                    .setText(party.getDescription());
            ((TextView) findViewById(R.id.idAnagrafica))
                    .setText(party.getPartyId());

            tagOnDrawable = getResources().getDrawable(R.drawable.tipo_ana_tag_on);
            tagOffDrawable = getResources().getDrawable(R.drawable.tipo_ana_tag_off);

            tagOnTextColor = getResources().getColor(R.color.tipo_ana_tag_on_text_color);
            tagOffTextColor = getResources().getColor(R.color.tipo_ana_tag_off_text_color);

            applyTagStyle((TextView) findViewById(R.id.isCli), party.isCustomer());
            applyTagStyle((TextView) findViewById(R.id.isFor), party.isSupplier());
            applyTagStyle((TextView) findViewById(R.id.isAge), party.isAgent());
            applyTagStyle((TextView) findViewById(R.id.isVet), party.isCarrier());

            TextView tv = (TextView) findViewById(R.id.textIndirizzo);
            tv.setText(party.getFormattedAddress());
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMap();
                }
            });

            findViewById(R.id.buttonMap).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMap();
                }
            });
            
            // With no phone at all the whole section is hidden; otherwise each empty phone, fax or
            // mobile row is hidden on its own.
            if (!party.hasAnyPhone()) {
                findViewById(R.id.sectionTelefono).setVisibility(View.GONE);
            } else {
                if (TextUtils.isEmpty(party.getFormattedPhone())) {
                    findViewById(R.id.layoutTelefono).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.textTelefono))
                            .setText(party.getFormattedPhone());
                }
                if (TextUtils.isEmpty(party.getFormattedFax())) {
                    findViewById(R.id.layoutFax).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.textFax)).setText(party.getFormattedFax());
                }
                if (TextUtils.isEmpty(party.getFormattedMobile())) {
                    findViewById(R.id.layoutCellulare).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.textCellulare))
                            .setText(party.getFormattedMobile());
                }
            }

            if (TextUtils.isEmpty(party.getEmailLower())) {
                findViewById(R.id.sectionEmail).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.textEmail)).setText(party.getEmailLower());
            }
            if (TextUtils.isEmpty(party.getWebsite())) {
                findViewById(R.id.sectionWeb).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.textWeb)).setText(party.getWebsite());
            }

            Button btn = (Button) findViewById(R.id.buttonEstrattoConto);
            btn.setVisibility(View.VISIBLE);
            if (showsAvailability()) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Availability is checked again at click time because it can change after
                        // the screen was built.
                        if (!showsAvailability()) {
                            showServiceUnavailable();
                            return;
                        }
                        Intent intent = new Intent(AnagraficaActivity.this,
                                EstrattoContoActivity.class);
                        intent.putExtra("anagrafica", party);
                        // The party travels to the statement screen as the "anagrafica" extra,
                        // with request code 3.
                        startActivityForResult(intent, 3);
                    }
                });
                btn.setEnabled(true);
            } else {
                btn.setEnabled(false);
            }

            btn = (Button) findViewById(R.id.buttonCreateCart);
            btn.setVisibility(View.VISIBLE);
            if (hasActiveCart()) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!hasActiveCart()) {
                            showServiceUnavailable();
                            return;
                        }
                        // The cart for this party is obtained or created before CartActivity
                        // opens, and finish() removes this screen so Back does not return to it.
                        ServerSession.getInstance().getOrCreateCart(party, true);

                        Intent intent = new Intent(
                                AnagraficaActivity.this, CartActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                btn.setEnabled(true);
            } else {
                btn.setEnabled(false);
            }
        } catch (Exception e) {
			ActivityUtils.showException(this, e);
        }

        registerReceivers();
    }

	@Override
	protected void onStop() {
		super.onStop();
		
        // The dialog is created only once the task starts, so it may be null here; dismissing it
        // keeps it from outliving the stopped screen.
        if (progressDialog != null) {
        	progressDialog.dismiss();
        }
    }
    
	private class LoadPartyTask extends AsyncTask<Void, String, Party> {
        
		/**
		 * Kept as a field so the finally block can disconnect it whichever step fails.
		 */
		private HttpURLConnection connection;
		private CountDownTimer timer;
		/**
		 * Written in the background and read by onCreate after get(); null means the returned
		 * party is valid.
		 */
		private Exception error;
		private final String partyId;
		
		LoadPartyTask(String partyId) {
			this.partyId = partyId;
		}
		
		@Override
		protected Party doInBackground(Void... arg0) {
			publishProgress("Connessione con il server...");
			
			try {
		    	connection = ServerSession.getInstance()
						.openPostWithFilteredParams("GetAnagrafiche",
                                new ValueHolder[]{
                                        new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()),
                                        new BasicNameValue("idAnagrafica", partyId)});
		        
				int respCode = connection.getResponseCode();
				
				// Any status other than 200 becomes a StatusCodeException carrying the code and
				// message, which the catch below stores in error.
				if (respCode != HttpURLConnection.HTTP_OK) throw new StatusCodeException(respCode, connection.getResponseMessage());

				publishProgress("Lettura risultato...");
				// The charset comes from the response's Content-Type header so the JSON is decoded
				// in the encoding the server declared.
				JsonReader reader = new JsonReader(
						new InputStreamReader(connection.getInputStream(), 
								StringUtils.charsetOf(connection.getContentType()))
				);

				// The reply is validated before parsing; if readIsValid throws, the catch stores
				// that exception.
				JsonHelper.readIsValid(reader);

				ArrayList<Party> result = MasterDataList.parseMasterData(reader);
				if (result != null && result.size() > 0) {
					return result.get(0);
				} else {
					// An empty or null list is a failure too: the party id is put into an
					// HTML-formatted message and null is returned.
					this.error = new DataLoadException("Impossibile caricare l'anagrafica con codice: " +
							"<b>" + partyId + "</b>");
				}
			} catch (Exception e) {
				this.error = e;
			} finally {
				if (connection != null) 
					connection.disconnect();
			}
        
			return null;
		}

		@Override
		protected void onPostExecute(Party result) {
			
        	// Cancelling the timer stops the dialog from appearing after the work is already done.
        	timer.cancel();
			if (progressDialog.isShowing()) progressDialog.dismiss();
			task = null;
		}

		@Override
		protected void onProgressUpdate(String... result) {
		    // Runs on the UI thread with the text published from doInBackground.
		    progressDialog.setMessage(result[0]);
		}

		@Override
		protected void onCancelled() {
			// cancel(false) does not interrupt doInBackground; when the work ends, this runs in
			// place of onPostExecute and does the same cleanup.
			timer.cancel();
			if (progressDialog.isShowing()) progressDialog.dismiss();
			task = null;
		}

		@Override
    	protected void onPreExecute() {
			progressDialog = new ProgressDialog(AnagraficaActivity.this);
	        progressDialog.setTitle("Ricerca anagrafica");
	        progressDialog.setIndeterminate(true);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        // Back cannot close the dialog; its cancel button is the only way to stop the load.
	        progressDialog.setCancelable(false);
	        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(false);
				}
			});

	        // The tick interval is longer than the 1000 ms duration, so no tick fires and onFinish
	        // shows the dialog only after about one second; a load that ends sooner cancels the
	        // timer in onPostExecute and the dialog never appears.
	        timer = new CountDownTimer(1000, 1001) {
				@Override
				public void onTick(long millisUntilFinished) {}
				@Override
				public void onFinish() {
					progressDialog.show();
				}
			}.start();
		}
	}
}
