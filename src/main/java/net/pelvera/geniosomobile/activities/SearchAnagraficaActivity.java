/*
 * Searches party records on the server by text and by up to four type toggles, and lists them
 * through an AnagraficaAdapter backed by a PartyList that is kept in the saved instance state.
 * Every search goes through startSearch, which allows only one SearchTask at a time. The task
 * posts the parameters to GetZoomAnagrafiche and parses the JSON on a worker thread into a private
 * list. Only on the UI thread does it replace the adapter's list contents, set the search prefix
 * and sort. The back key and swipes clear the current search before doing anything else.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.PartyRecord;
import app.invoice.PartyList;

import android.app.ProgressDialog;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import text.DelimitedTextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import content.ValueHolder;

import net.pelvera.geniosomobile.R;

import app.util.DebouncedItemClickListener;
import app.util.JsonHelper;
import app.util.StringUtils;
import app.util.ActivityUtils;
import app.util.SwipeListener;

import adapters.AnagraficaAdapter;

import params.BasicNameValue;
import app.server.ServerSession;
import error.StatusCodeException;

/**
 * An activity that searches anagrafiche on the server. Touching a result
 * opens it in {@link AnagraficaActivity}, or, in zoom mode, returns its id
 * to the caller.
 */
public class SearchAnagraficaActivity extends BaseCartActivity {

    // ......................................................[ Internals ]....

    private AnagraficaAdapter adapter = null;
    /**
     * queryResult is handed to the adapter when it is created, and it is the object
     * onSaveInstanceState stores.
     */
    private PartyList queryResult = null;
    private ListView resultList;
    private EditText searchInput;
    /**
     * Non-null while a search runs. startSearch ignores new requests until the task clears this
     * field in onPostExecute or onCancelled.
     */
    private SearchTask searchTask;
    // zoomMode.
    private boolean zoomMode;

    /**
     * Returns false, changing nothing, when there are no results and no text; onBackPressed then
     * falls through to the default back action. Otherwise it empties both the list and the input
     * and returns true, so the first back press only clears the search.
     */
    private boolean clearSearch() {
        if (((adapter == null) || adapter.isEmpty()) && ((searchInput == null) || !DelimitedTextUtils.hasText(searchInput.getText()))) {
            return false;
        }
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        if (searchInput != null) {
            searchInput.setText(null);
            searchInput.requestFocus();
        }
        return true;
    }

    /**
     * Builds the type code from the checked toggles in the fixed order c, f, a, v. For example,
     * toggleCli and toggleAge checked give "ca". With none checked the code is an empty string,
     * which is still sent.
     */
    private void performSearch() {
        String searchString = searchInput.getText().toString();
        StringBuilder searchType = new StringBuilder();
        if (((ToggleButton) findViewById(R.id.toggleCli)).isChecked()) {
            searchType.append('c');
        }
        if (((ToggleButton) findViewById(R.id.toggleFor)).isChecked()) {
            searchType.append('f');
        }
        if (((ToggleButton) findViewById(R.id.toggleAge)).isChecked()) {
            searchType.append('a');
        }
        if (((ToggleButton) findViewById(R.id.toggleVet)).isChecked()) {
            searchType.append('v');
        }
        startSearch(searchString, searchType.toString());
    }

    private void showError(Exception exception) {
        ActivityUtils.showException(this, exception);
    }

    /**
     * Scrolls to the top, shows the count in a toast if asked, and sets the subtitle. A count of 1
     * gives the singular text, 5 gives "5 anagrafiche trovate", and 0 clears the subtitle by
     * passing null.
     */
    private void updateResults(boolean showToast) {
        adapter.notifyDataSetChanged();
        resultList.setSelection(0);
        if (showToast) {
            Toast toast = Toast.makeText(this, adapter.getCount() + " Records trovati", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        setSubtitleText((adapter.getCount() == 1) ? "Una anagrafica trovata" : ((adapter.getCount() > 0) ? (adapter.getCount() + " anagrafiche trovate") : null));
    }

    /**
     * A request made while a search is running is dropped, not queued. Toggle changes during a
     * search therefore need another search afterwards.
     */
    private void startSearch(String searchString, String searchType) {
        if (searchTask != null) {
            return;
        }
        try {
            searchTask = new SearchTask(searchString, searchType);
            searchTask.execute((Void) null);
        } catch (Exception e) {
            ActivityUtils.showException(this, e);
        }
    }

    // ==========================================================[ Navigation ]===

    @Override
    public void onBackPressed() {
        if (clearSearch()) {
            return;
        }
        super.onBackPressed();
    }

    // ========================================================[ Initialization ]===

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyActionBarIcon();

        if (!ActivityUtils.checkConnectionOrShowError(this)) {
            Bundle extras = getIntent().getExtras();
            // zoomMode is false when the intent has no extras or no such key.
            zoomMode = (extras != null) ? extras.getBoolean("zoomMode", false) : false;
            setContentView(R.layout.activity_search_anagrafica);
            //
            // queryResult.
            if (savedInstanceState != null) {
                // Restores the list saved under the same key in onSaveInstanceState. When nothing
                // was saved, a new PartyList is created below.
                queryResult = savedInstanceState.getParcelable("query-result-index");
            }
            if (queryResult == null) {
                queryResult = PartyList.create();
            }
            // adapter.
            adapter = new AnagraficaAdapter(this, queryResult);
            // List.
            resultList = findViewById(R.id.listSelectAnagrafica);
            resultList.setAdapter(adapter);
            resultList.setOnItemClickListener(new DebouncedItemClickListener(500) {
                @Override
                public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // hasPendingRequests and the counter stop a second tap from acting while one
                    // is still being handled. The finally block lowers the counter even if reading
                    // the id or starting the activity throws.
                    if (!hasPendingRequests()) {
                        incrementCounter();
                        try {
                            String idAnagrafica = ((PartyRecord) parent.getItemAtPosition(position)).getId();
                            // In zoom mode the id goes back under "idAnagrafica" with RESULT_OK
                            // and this activity finishes. Otherwise the record opens in
                            // AnagraficaActivity and this list stays on the back stack.
                            if (zoomMode) {
                                Intent data = new Intent();
                                data.putExtra("idAnagrafica", idAnagrafica);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                            else {
                                Intent intent = new Intent(SearchAnagraficaActivity.this, AnagraficaActivity.class);
                                intent.putExtra("idAnagrafica", idAnagrafica);
                                startActivity(intent);
                            }
                        }
                        finally {
                            decrementCounter();
                        }
                    }
                }
            });
            // Swiping either way over the list clears it, the same as the back key.
            resultList.setOnTouchListener(new SwipeListener(this) {
                @Override
                public void onSwipeRight() {
                    clearSearch();
                }

                @Override
                public void onSwipeLeft() {
                    clearSearch();
                }
            });
            // searchInput.
            searchInput = findViewById(R.id.inputSearch);
            searchInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only the key-up of Enter starts a search, so one press searches once and not
                    // on both down and up. Returning true consumes the event.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            performSearch();
                            return true;
                        }
                    }
                    return false;
                }
            });
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Handles soft keyboards that send the search editor action instead of an
                    // Enter key event.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        performSearch();
                        return true;
                    }
                    return false;
                }
            });
            // toggleCli.
            ((ToggleButton) findViewById(R.id.toggleCli)).setChecked(true);
            ((ToggleButton) findViewById(R.id.toggleCli)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Every toggle change runs a new search with the current text, unless a search
                    // is already running.
                    performSearch();
                }
            });
            // toggleFor.
            ((ToggleButton) findViewById(R.id.toggleFor)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    performSearch();
                }
            });
            // toggleAge.
            ((ToggleButton) findViewById(R.id.toggleAge)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    performSearch();
                }
            });
            // toggleVet.
            ((ToggleButton) findViewById(R.id.toggleVet)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    performSearch();
                }
            });
            //
            registerReceivers();
            searchInput.requestFocus();
        }
    }

    // ==========================================================[ State Save ]===

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // Stored under the same key onCreate reads back, so results survive the activity being
        // recreated.
        saveState.putParcelable("query-result-index", queryResult);
    }

    // =====================================================================[ Stop ]===

    @Override
    protected void onStop() {
        super.onStop();
        if (searchTask != null) {
            // cancel(false) does not interrupt the worker. parseResults checks isCancelled and
            // stops early, and onCancelled then applies whatever was parsed.
            searchTask.cancel(false);
        }
    }

    // =========================================================[ SearchTask ]===

    public class SearchTask extends AsyncTask<Void, String, Void> {

        private HttpURLConnection connection;
        private Exception error;
        private final String searchType;
        private final String searchValue;
        /**
         * The dialog and the timer are built in the constructor, so both exist before onPreExecute
         * starts the timer.
         */
        private final ProgressDialog progressDialog;
        private final CountDownTimer timer;
        private List<PartyRecord> parsedRecords;
        private String parsedPrefix;
        private boolean prefixParsed;

        SearchTask(String searchValue, String searchType) {
            this.searchValue = searchValue;
            this.searchType = searchType;
            this.progressDialog = new ProgressDialog(SearchAnagraficaActivity.this);
            this.progressDialog.setTitle("Ricerca anagrafiche");
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCancelable(false);
            // The negative button is the only way to end the dialog from the user's side: it asks
            // the task to cancel, since setCancelable(false) blocks the back key.
            this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SearchTask.this.cancel(false);
                }
            });
            // Show the progress dialog only if the search takes longer than a second.
            this.timer = new CountDownTimer(1000, 1001) {
                @Override
                public void onTick(long ml) {
                    // not used.
                }

                @Override
                public void onFinish() {
                    progressDialog.show();
                }
            };
        }

        /**
         * Expects the reader to be inside the top-level object. SearchValue becomes the prefix,
         * Anagrafiche is read one record at a time with PartyRecord.parse, and all other fields
         * are skipped.
         */
        private void parseResults(JsonReader reader) throws IOException {
            // Records are collected apart from the adapter and replace the previous results on the
            // UI thread, so they are gone even when parsing stops early.
            parsedRecords = new ArrayList<>();
            String userFieldName;
            while (reader.hasNext()) {
                userFieldName = reader.nextName();
                if (userFieldName.equals("SearchValue")) {
                    parsedPrefix = JsonHelper.readString(reader);
                    prefixParsed = true;
                }
                else if (userFieldName.equals("Anagrafiche")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        parsedRecords.add(PartyRecord.parse(reader));
                        if (isCancelled()) {
                            break;
                        }
                    }
                    reader.endArray();
                }
                else {
                    reader.skipValue();
                }
                // Checked after every field as well, so cancellation also stops the loop between
                // top-level fields.
                if (isCancelled()) {
                    break;
                }
            }
        }

        /**
         * Runs on the UI thread. Replaces the adapter's list with the parsed records. Also runs
         * after a cancelled parse, so partial results are ordered too.
         */
        private void applyResults() {
            // parsedRecords is null when the task failed or was cancelled before parsing started;
            // in that case the current list is left unchanged.
            if (parsedRecords == null) {
                return;
            }
            PartyList anagrafiche = adapter.getAnagrafiche();
            anagrafiche.clear();
            // Only a response that contained SearchValue changes the list's prefix.
            if (prefixParsed) {
                anagrafiche.setSearchPrefix(parsedPrefix);
            }
            for (PartyRecord record : parsedRecords) {
                anagrafiche.add(record);
            }
            // Sorting runs once all records are added and before the adapter is notified, so the
            // list is refreshed only after it has been sorted.
            anagrafiche.sortByPrefixThenName();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            this.publishProgress("Connessione con il server...");
            try {
                List<ValueHolder> searchArgs = new ArrayList<>();
                searchArgs.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
                searchArgs.add(new BasicNameValue("searchTipoAnagrafica", searchType));
                // Empty text sends searchMode "+" and no value. Otherwise the text is sent
                // together with searchDescMinLen "0".
                if (TextUtils.isEmpty(searchValue)) {
                    searchArgs.add(new BasicNameValue("searchMode", Character.toString('+')));
                }
                else {
                    searchArgs.add(new BasicNameValue("searchValue", searchValue));
                    searchArgs.add(new BasicNameValue("searchDescMinLen", "0"));
                }
                connection = ServerSession.getInstance().openPostWithParams("GetZoomAnagrafiche", searchArgs);
                // Any status other than 200 becomes a StatusCodeException held in error, and
                // nothing is parsed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
                }
                this.publishProgress("Lettura risultato...");
                // The reader's charset comes from the Content-Type header through
                // StringUtils.charsetOf.
                JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
                JsonHelper.readIsValid(reader);
                parseResults(reader);
            } catch (Exception e) {
                error = e;
            } finally {
                // connection is still null if openPostWithParams throws, hence the check.
                // Otherwise it is disconnected after success, error or cancellation alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            this.timer.cancel();
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // Results are applied even when an error occurred, so records parsed before the
            // failure replace the old list. Then either the error is shown or the count toast and
            // subtitle are updated.
            applyResults();
            if (error != null) {
                showError(error);
            } else {
                updateResults(true);
            }
            searchTask = null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            this.progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onCancelled() {
            this.timer.cancel();
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            applyResults();
            // Passing false refreshes the list and subtitle without the count toast.
            updateResults(false);
            // Clearing the field lets the next performSearch start a new task.
            searchTask = null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread just before doInBackground, so the one-second delay counts
            // from the start of the search.
            this.timer.start();
        }
    }
}
