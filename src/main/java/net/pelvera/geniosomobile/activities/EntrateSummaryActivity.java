/*
 * Shows four revenue tiles (today, yesterday, last 7 days, last 28 days), each with a total and,
 * except for today, a change against a comparison period. reloadAll starts four SummaryLoadTask
 * instances that call the server's GetEntrate on background threads. Each hands its parsed Report
 * objects to onPairLoaded, which stores them in the seven-slot results array that every updateX
 * method reads. Tapping a tile runs one SingleLoadTask for a detailed report of that period and
 * opens EntrateActivity with it. The loaders array, summaryLoader and countActiveLoaders allow
 * only one round of loading at a time and drive the refresh and query buttons, and the reports
 * survive a restart only when all seven slots are filled.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.DateRange;
import app.invoice.Report;
import app.invoice.TotalsSummary;

import app.server.ServerSession;

import app.util.ActivityUtils;
import app.util.DateUtils;
import app.util.JsonHelper;
import app.util.ParcelUtils;
import app.util.StringUtils;

import content.ValueHolder;

import error.StatusCodeException;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.JsonReader;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.pelvera.geniosomobile.R;

import params.BasicNameValue;

/**
 * Schermata di riepilogo con i quattro riquadri:
 * - oggi (importo grande)
 * - ieri (importo + variazione vs periodo di confronto)
 * - ultimi 07 giorni (importo + variazione vs periodo precedente)
 * - ultimi 28 giorni (importo + variazione vs periodo precedente)
 *
 * Il tap su un riquadro carica il dettaglio e apre l'activity Entrate
 * tramite parametro "default-fragment".
 */
public class EntrateSummaryActivity extends BaseCartActivity {

    /**
     * Menu entry created in onCreateOptionsMenu. It has no item id of its own, so
     * onOptionsItemSelected recognises it by comparing references.
     */
    private MenuItem queryMenuItem;

    /**
     * Tasks of the current reload round, one per tile, in the order today, yesterday, 7 days, 28
     * days. Each task clears its own slot when it finishes. onStop drops the whole array, and it
     * is null before the first round.
     */
    private SummaryLoadTask[] loaders = null;
    /**
     * Seven reports indexed by kind: 0 today, 1 yesterday, 2 yesterday's comparison, 3 and 4 the
     * 7-day period and its predecessor, 5 and 6 the 28-day period and its predecessor. A
     * comparison slot is always written and cleared together with its main slot. The array is null
     * right after reloadAll and until the first pair arrives.
     */
    private Report[] results = null;

    /**
     * Detail task started by a tile tap. It is set back to null when the task finishes, or when it
     * is cancelled while it is still the current one.
     */
    private SingleLoadTask summaryLoader = null;

    // Mostra il suggerimento una sola volta
    private boolean hintPending = true;

    // Flag per sapere se l'activity e' in foreground (serve per il toast)
    private boolean resumed = false;

    /**
     * Asks every running task to stop but leaves the references in place; each task's onCancelled
     * later resets its tile and releases its own reference. countActiveLoaders already ignores
     * cancelled tasks, so the controls can start a new round before those callbacks have run.
     */
    private void cancelLoaders() {
        if (loaders != null) {
            for (SummaryLoadTask loader : loaders) {
                if (loader != null)
                    loader.cancelLoad();
            }
        }
        if (summaryLoader != null)
            summaryLoader.cancelLoad();
    }

    /**
     * Aggiorna la sezione "Ultimi 07 giorni" in base ai risultati correnti.
     * results[3] = entrate periodo corrente, results[4] = periodo precedente.
     */
    private void updateLast07(boolean reset) {
        // Both a reset and missing data land here. The spinner is hidden with GONE but the values
        // with INVISIBLE, so the tile keeps its size while it is empty.
        if (reset || results == null || results[3] == null) {
            ActivityUtils.setVisibility(findViewById(R.id.entLast07Progress), View.GONE);
            ActivityUtils.setVisibility(findViewById(R.id.entLast07Value), View.INVISIBLE);
            ActivityUtils.setVisibility(findViewById(R.id.entLast07Trend), View.INVISIBLE);
            ActivityUtils.setVisibility(findViewById(R.id.entLast07Cmp), View.INVISIBLE);
            ActivityUtils.setVisibility(findViewById(R.id.entLast07CmpLabel), View.INVISIBLE);
            return;
        }

        // Main period in slot 3, its predecessor in slot 4. The code below assumes slot 4 is
        // filled whenever slot 3 is, which onPairLoaded guarantees by writing the pair together.
        int iRif = 3, iPrec = 4;

        TotalsSummary summaryRif = results[iRif].summarize();
        // summarize may return null, and that case counts as a zero total.
        BigDecimal totalRif = summaryRif != null ? summaryRif.getGrandTotal() : BigDecimal.ZERO;

        TextView textValue = (TextView)findViewById(R.id.entLast07Value);
        textValue.setText(results[iRif].formatAmountWithSuffix(totalRif, " €"));

        TotalsSummary summaryPrec = results[iPrec].summarize();
        BigDecimal totalPrec = summaryPrec != null ? summaryPrec.getGrandTotal() : BigDecimal.ZERO;

        // Percent change of the main total against the comparison total. For 150 against 120:
        // 150*100 = 15000, divided by 120 at two decimals with half-down rounding gives 125.00,
        // minus 100 gives 25.00. Totals at or below zero never reach the division, so it cannot
        // divide by zero.
        BigDecimal percDelta = BigDecimal.ZERO;
        if (totalRif.compareTo(BigDecimal.ZERO) > 0 && totalPrec.compareTo(BigDecimal.ZERO) > 0) {
            percDelta = totalRif.multiply(new BigDecimal(100))
                    .divide(totalPrec, 2, BigDecimal.ROUND_HALF_DOWN)
                    .subtract(new BigDecimal(100));
        } else if (totalRif.compareTo(BigDecimal.ZERO) > 0) {
            // Only the main total is positive, so no ratio exists and a fixed +100 is shown; a
            // positive comparison against a non-positive main total gives -100, and two
            // non-positive totals leave 0.
            percDelta = new BigDecimal(100);
        } else if (totalPrec.compareTo(BigDecimal.ZERO) > 0) {
            percDelta = new BigDecimal(100).negate();
        }

        TextView textCmp = (TextView)findViewById(R.id.entLast07Cmp);
        // The absolute difference is a plain subtraction, e.g. 150 - 120 = 30, shown before the
        // percentage in brackets; both parts are formatted by the comparison report.
        BigDecimal diff = totalRif.subtract(totalPrec);
        textCmp.setText(String.format("%s (%s)",
                results[iPrec].formatSigned(diff, " €"),
                results[iPrec].formatPercent(percDelta)));

        TextView textTrend = (TextView)findViewById(R.id.entLast07Trend);
        // A negative change gives the negative colour and the down-trend icon to both texts. Zero
        // and positive changes share the positive colour and differ only in the icon, so 0 shows
        // as stable.
        int textColor;
        if (percDelta.compareTo(BigDecimal.ZERO) < 0) {
            textCmp.setTextColor(getResources().getColor(R.color.percentuale_negativa));
            textColor = R.color.percentuale_negativa;
            textTrend.setText(getResources().getString(R.string.icon_trend_down));
        } else {
            textColor = R.color.percentuale_positiva;
            if (percDelta.compareTo(BigDecimal.ZERO) > 0) {
                textCmp.setTextColor(getResources().getColor(R.color.percentuale_positiva));
                textTrend.setText(getResources().getString(R.string.icon_trend_up));
            } else {
                textCmp.setTextColor(getResources().getColor(R.color.percentuale_positiva));
                textTrend.setText(getResources().getString(R.string.icon_trend_stable));
            }
        }
        textTrend.setTextColor(getResources().getColor(textColor));
        textTrend.setVisibility(View.VISIBLE);

        // The spinner goes away and the values appear only after every text has been set, so a
        // half-filled tile is never visible.
        ActivityUtils.setVisibility(findViewById(R.id.entLast07Progress), View.GONE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast07Value), View.VISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast07Cmp), View.VISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast07CmpLabel), View.VISIBLE);
    }

    /**
     * Aggiorna la sezione "Ultimi 28 giorni" in base ai risultati correnti.
     * results[5] = entrate periodo corrente, results[6] = periodo precedente.
     */
    private void updateLast28(boolean reset) {
        // Same rules as the 7-day tile, but reading slots 5 and 6.
        if (reset || results == null || results[5] == null) {
            ActivityUtils.setVisibility(findViewById(R.id.entLast28Progress), View.GONE);
            ActivityUtils.setVisibility(findViewById(R.id.entLast28Value), View.INVISIBLE);
            ActivityUtils.setVisibility(findViewById(R.id.entLast28Trend), View.INVISIBLE);
            ActivityUtils.setVisibility(findViewById(R.id.entLast28Cmp), View.INVISIBLE);
            ActivityUtils.setVisibility(findViewById(R.id.entLast28CmpLabel), View.INVISIBLE);
            return;
        }

        int iRif = 5, iPrec = 6;

        TotalsSummary summaryRif = results[iRif].summarize();
        BigDecimal totalRif = summaryRif != null ? summaryRif.getGrandTotal() : BigDecimal.ZERO;

        TextView textValue = (TextView)findViewById(R.id.entLast28Value);
        textValue.setText(results[iRif].formatAmountWithSuffix(totalRif, " €"));

        TotalsSummary summaryPrec = results[iPrec].summarize();
        BigDecimal totalPrec = summaryPrec != null ? summaryPrec.getGrandTotal() : BigDecimal.ZERO;

        // For 80 against 100: 8000/100 = 80.00, minus 100 gives -20.00, so the tile shows a
        // difference of -20 with the negative colour and the down-trend icon.
        BigDecimal percDelta = BigDecimal.ZERO;
        if (totalRif.compareTo(BigDecimal.ZERO) > 0 && totalPrec.compareTo(BigDecimal.ZERO) > 0) {
            percDelta = totalRif.multiply(new BigDecimal(100))
                    .divide(totalPrec, 2, BigDecimal.ROUND_HALF_DOWN)
                    .subtract(new BigDecimal(100));
        } else if (totalRif.compareTo(BigDecimal.ZERO) > 0) {
            percDelta = new BigDecimal(100);
        } else if (totalPrec.compareTo(BigDecimal.ZERO) > 0) {
            percDelta = new BigDecimal(100).negate();
        }

        TextView textCmp = (TextView)findViewById(R.id.entLast28Cmp);
        BigDecimal diff = totalRif.subtract(totalPrec);
        textCmp.setText(String.format("%s (%s)",
                results[iPrec].formatSigned(diff, " €"),
                results[iPrec].formatPercent(percDelta)));

        TextView textTrend = (TextView)findViewById(R.id.entLast28Trend);
        int textColor;
        if (percDelta.compareTo(BigDecimal.ZERO) < 0) {
            textCmp.setTextColor(getResources().getColor(R.color.percentuale_negativa));
            textColor = R.color.percentuale_negativa;
            textTrend.setText(getResources().getString(R.string.icon_trend_down));
        } else {
            textColor = R.color.percentuale_positiva;
            if (percDelta.compareTo(BigDecimal.ZERO) > 0) {
                textCmp.setTextColor(getResources().getColor(R.color.percentuale_positiva));
                textTrend.setText(getResources().getString(R.string.icon_trend_up));
            } else {
                textCmp.setTextColor(getResources().getColor(R.color.percentuale_positiva));
                textTrend.setText(getResources().getString(R.string.icon_trend_stable));
            }
        }
        textTrend.setTextColor(getResources().getColor(textColor));
        textTrend.setVisibility(View.VISIBLE);

        ActivityUtils.setVisibility(findViewById(R.id.entLast28Progress), View.GONE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast28Value), View.VISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast28Cmp), View.VISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast28CmpLabel), View.VISIBLE);
    }

    /**
     * Aggiorna la sezione "Oggi" in base ai risultati correnti.
     * results[0] = entrate oggi.
     */
    private void updateToday(boolean reset) {
        // Today has no comparison period, so only the spinner and the value are touched.
        if (reset || results == null || results[0] == null) {
            ActivityUtils.setVisibility(findViewById(R.id.entTodayProgress), View.GONE);
            ActivityUtils.setVisibility(findViewById(R.id.entTodayValue), View.INVISIBLE);
            return;
        }

        TotalsSummary summary = results[0].summarize();
        // A null summary shows as a zero total rather than leaving the tile empty.
        BigDecimal total = summary != null ? summary.getGrandTotal() : BigDecimal.ZERO;

        TextView textValue = (TextView)findViewById(R.id.entTodayValue);
        textValue.setText(results[0].formatAmountWithSuffix(total, " €"));

        ActivityUtils.setVisibility(findViewById(R.id.entTodayProgress), View.GONE);
        ActivityUtils.setVisibility(findViewById(R.id.entTodayValue), View.VISIBLE);
    }

    /**
     * Aggiorna la sezione "Ieri" in base ai risultati correnti.
     * results[1] = entrate ieri, results[2] = periodo di confronto (per calcolare variazione).
     */
    private void updateYesterday(boolean reset) {
        // Same empty-state rules as the other comparison tiles, reading slots 1 and 2.
        if (reset || results == null || results[1] == null) {
            ActivityUtils.setVisibility(findViewById(R.id.entYesterdayProgress), View.GONE);
            ActivityUtils.setVisibility(findViewById(R.id.entYesterdayValue), View.INVISIBLE);
            ActivityUtils.setVisibility(findViewById(R.id.entYesterdayTrend), View.INVISIBLE);
            ActivityUtils.setVisibility(findViewById(R.id.entYesterdayCmp), View.INVISIBLE);
            ActivityUtils.setVisibility(findViewById(R.id.entYesterdayCmpLabel), View.INVISIBLE);
            return;
        }

        // 1=ieri, 2=periodo di confronto (per variazione)
        int iRif = 1, iPrec = 2;

        TotalsSummary summaryRif = results[iRif].summarize();
        BigDecimal totalRif = summaryRif != null ? summaryRif.getGrandTotal() : BigDecimal.ZERO;

        TextView textValue = (TextView)findViewById(R.id.entYesterdayValue);
        textValue.setText(results[iRif].formatAmountWithSuffix(totalRif, " €"));

        TotalsSummary summaryPrec = results[iPrec].summarize();
        BigDecimal totalPrec = summaryPrec != null ? summaryPrec.getGrandTotal() : BigDecimal.ZERO;

        // For equal totals, 200 against 200, the division gives 100.00 and the change is 0.00.
        // compareTo ignores scale, so 0.00 counts as zero and the stable icon is chosen. For 100
        // against 300: 10000/300 = 33.33 at two decimals, minus 100 gives -66.67.
        BigDecimal percDelta = BigDecimal.ZERO;
        if (totalRif.compareTo(BigDecimal.ZERO) > 0 && totalPrec.compareTo(BigDecimal.ZERO) > 0) {
            percDelta = totalRif.multiply(new BigDecimal(100))
                    .divide(totalPrec, 2, BigDecimal.ROUND_HALF_DOWN)
                    .subtract(new BigDecimal(100));
        } else if (totalRif.compareTo(BigDecimal.ZERO) > 0) {
            percDelta = new BigDecimal(100);
        } else if (totalPrec.compareTo(BigDecimal.ZERO) > 0) {
            percDelta = new BigDecimal(100).negate();
        }

        TextView textCmp = (TextView)findViewById(R.id.entYesterdayCmp);
        BigDecimal diff = totalRif.subtract(totalPrec);
        textCmp.setText(String.format("%s (%s)",
                results[iPrec].formatSigned(diff, " €"),
                results[iPrec].formatPercent(percDelta)));

        TextView textTrend = (TextView)findViewById(R.id.entYesterdayTrend);
        int textColor;
        if (percDelta.compareTo(BigDecimal.ZERO) < 0) {
            textCmp.setTextColor(getResources().getColor(R.color.percentuale_negativa));
            textColor = R.color.percentuale_negativa;
            textTrend.setText(getResources().getString(R.string.icon_trend_down));
        } else {
            textColor = R.color.percentuale_positiva;
            if (percDelta.compareTo(BigDecimal.ZERO) > 0) {
                textCmp.setTextColor(getResources().getColor(R.color.percentuale_positiva));
                textTrend.setText(getResources().getString(R.string.icon_trend_up));
            } else {
                textCmp.setTextColor(getResources().getColor(R.color.percentuale_positiva));
                textTrend.setText(getResources().getString(R.string.icon_trend_stable));
            }
        }
        textTrend.setTextColor(getResources().getColor(textColor));
        textTrend.setVisibility(View.VISIBLE);

        ActivityUtils.setVisibility(findViewById(R.id.entYesterdayProgress), View.GONE);
        ActivityUtils.setVisibility(findViewById(R.id.entYesterdayValue), View.VISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entYesterdayCmp), View.VISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entYesterdayCmpLabel), View.VISIBLE);
    }

    /**
     * Apre l'activity Entrate.
     * Utilizzato dal pulsante di query e dalla voce di menu "Query".
     */
    private void openEntrate() {
        Intent intent = new Intent(this, EntrateActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Starts the detail load for one tile kind (0, 1, 3 or 5). The tap is ignored while any
     * summary or detail task is still running. The period is anchored on the start of the server's
     * current day, not the device clock.
     */
    private void startLoader(int kind) {
        if (countActiveLoaders() > 0)
            return;

        ServerSession session = ServerSession.getInstance();
        Date today = DateUtils.startOfDay(session.getServerDate());

        // Assigned before execute, so countActiveLoaders already counts the task when its first
        // progress callback refreshes the controls.
        summaryLoader = new SingleLoadTask(kind, today);
        summaryLoader.execute((Void)null);
    }

    /**
     * Counts tasks that are still referenced and not cancelled. Finished tasks drop their own
     * reference in onPostExecute, so the result is the number still running. A cancelled task
     * stops counting at once, even before its onCancelled has run.
     */
    private int countActiveLoaders() {
        int count = 0;

        if (loaders != null) {
            for (SummaryLoadTask loader : loaders) {
                if (loader != null && !loader.isCancelled())
                    count++;
            }
        }

        if (summaryLoader != null && !summaryLoader.isCancelled())
            count++;

        return count;
    }

    /**
     * Created lazily by the first pair that arrives, because reloadAll sets results to null. All
     * seven slots start empty.
     */
    private void ensureResultsArray() {
        if (results == null)
            results = new Report[] { null, null, null, null, null, null, null };
    }

    private void clearResults() {
        // With results null, hasAllResults is false and every updateX draws its tile as empty.
        results = null;
    }

    /**
     * True only when all seven slots hold a report. This gates the first-time hint, state saving,
     * and the reload decisions in onCreate and onResume.
     */
    private boolean hasAllResults() {
        if (results == null)
            return false;

        for (Report result : results) {
            if (result == null)
                return false;
        }

        return true;
    }

    /**
     * Starts a new round of the four summary tasks unless a task is already running. Without a
     * logged-in session and a company, the section is blanked and hidden and nothing is loaded.
     * Old results are dropped and every tile is reset before the tasks start, so stale totals
     * never sit next to new ones.
     */
    private void reloadAll() {
        if (countActiveLoaders() > 0)
            return;

        TextView textCompany = (TextView)findViewById(R.id.entrate);
        View layout = findViewById(R.id.layoutEntrate);

        ServerSession session = ServerSession.getInstance();
        if (session.isLoggedIn() == false || session.getCompany() == null) {
            if (textCompany != null)
                textCompany.setText("");
            if (layout != null)
                layout.setVisibility(View.GONE);
            return;
        }

        clearResults();

        if (session.getCompany() != null) {
            updateToday(true);
            updateYesterday(true);
            updateLast07(true);
            updateLast28(true);
        }

        // All four tasks get the same start-of-day date, so every range in the round is computed
        // from one reference day.
        Date today = DateUtils.startOfDay(session.getServerDate());

        // Lancia i quattro loader (indice array "index" per la loaders[])
        // kind=0: oggi, kind=1: ieri, kind=3: ultimi 07 giorni, kind=5: ultimi 28 giorni
        loaders = new SummaryLoadTask[] {
                new SummaryLoadTask(0, 0, today),
                new SummaryLoadTask(1, 1, today),
                new SummaryLoadTask(2, 3, today),
                new SummaryLoadTask(3, 5, today) };

        // The array is filled before any task executes, so the progress callbacks already see the
        // whole round as active.
        for (SummaryLoadTask loader : loaders)
            loader.execute((Void)null);
    }

    /**
     * A cancelled detail load leaves the stored summaries untouched. The tile is redrawn from
     * them, which replaces the spinner shown during loading. The status argument carries the
     * task's kind.
     */
    private void onSingleLoadCancelled(int status) {
        if (status == 0) {
            updateToday(false);
        } else if (status == 1) {
            updateYesterday(false);
        } else if (status == 3) {
            updateLast07(false);
        } else if (status == 5) {
            updateLast28(false);
        }
    }

    /**
     * A failed detail load also redraws the tile from the stored summary, so the tile returns to
     * its state from before the tap.
     */
    private void onSingleLoadFailed(int status, Exception e) {
        if (status == 0) {
            updateToday(false);
        } else if (status == 1) {
            updateYesterday(false);
        } else if (status == 3) {
            updateLast07(false);
        } else if (status == 5) {
            updateLast28(false);
        }
    }

    /**
     * Opens EntrateActivity with default-fragment set to 2 and the loaded report in the
     * entrate-periodo extra, then redraws the tapped tile from the stored summary to remove its
     * spinner. The Parcelable cast works because Report is Parcelable, which the array saved in
     * onSaveInstanceState also requires.
     */
    private void onSingleLoaded(int status, Report result) {
        Intent intent = new Intent(this, EntrateActivity.class);
        Bundle arguments = new Bundle();
        arguments.putInt("default-fragment", 2);
        intent.putExtras(arguments);
        intent.putExtra("entrate-periodo", (Parcelable)result);
        startActivityForResult(intent, 1);

        if (status == 0) {
            updateToday(false);
        } else if (status == 1) {
            updateYesterday(false);
        } else if (status == 3) {
            updateLast07(false);
        } else if (status == 5) {
            updateLast28(false);
        }
    }

    /**
     * Clears the slots owned by the cancelled summary task and resets its tile to empty, so a
     * comparison never outlives its main value. onCancelled calls this only while the task still
     * owns its place in loaders, or when loaders is gone.
     */
    private void onPairLoadCancelled(int kind) {
        if (kind == 0) {
            if (results != null) results[0] = null;
            updateToday(true);
        } else if (kind == 1) {
            if (results != null) { results[1] = null; results[2] = null; }
            updateYesterday(true);
        } else if (kind == 3) {
            if (results != null) { results[3] = null; results[4] = null; }
            updateLast07(true);
        } else if (kind == 5) {
            if (results != null) { results[5] = null; results[6] = null; }
            updateLast28(true);
        }
    }

    /**
     * Clears the same slots as a cancellation, then refreshes the controls. The task still holds
     * its place in loaders at this point, so onPostExecute refreshes the controls again after
     * releasing it.
     */
    private void onPairLoadFailed(int kind, Exception e) {
        if (kind == 0) {
            if (results != null) results[0] = null;
            updateToday(true);
        } else if (kind == 1) {
            if (results != null) { results[1] = null; results[2] = null; }
            updateYesterday(true);
        } else if (kind == 3) {
            if (results != null) { results[3] = null; results[4] = null; }
            updateLast07(true);
        } else if (kind == 5) {
            if (results != null) { results[5] = null; results[6] = null; }
            updateLast28(true);
        }

        updateRefreshLabel();
        updateQueryButton();
    }

    /**
     * Stores the main report and, for kinds 1, 3 and 5, its comparison in the slot after it, then
     * redraws that tile. For kind 0 cmp is null and only slot 0 is written.
     */
    private void onPairLoaded(int kind, Report q, Report cmp) {
        ensureResultsArray();

        if (kind == 0) {
            results[0] = q;
            updateToday(false);
        } else if (kind == 1) {
            results[1] = q;
            results[2] = cmp;
            updateYesterday(false);
        } else if (kind == 3) {
            results[3] = q;
            results[4] = cmp;
            updateLast07(false);
        } else if (kind == 5) {
            results[5] = q;
            results[6] = cmp;
            updateLast28(false);
        }

        // Mostra il suggerimento la prima volta che tutti i risultati sono caricati
        if (hasAllResults() && hintPending && resumed) {
            Toast hint = Toast.makeText(
                    this,
                    "Tocca i valori delle entrate per il dettaglio per divisioni.",
                    Toast.LENGTH_LONG);
            hint.setGravity(Gravity.CENTER, 0, 0);
            hint.show();
            hintPending = false;
        }
    }

    /**
     * Runs on the UI thread when a task starts, before its first request. It shows the tile's
     * spinner and switches the controls to their busy form, because the calling task is already
     * counted as active.
     */
    private void onLoadProgress(int kind) {
        if (kind == 0) {
            showTodayLoading();
        } else if (kind == 1) {
            showYesterdayLoading();
        } else if (kind == 3) {
            showLast07Loading();
        } else if (kind == 5) {
            showLast28Loading();
        }

        updateRefreshLabel();
        updateQueryButton();
    }

    /**
     * Spinner visible and the other views INVISIBLE, so the tile keeps its layout while it waits.
     * The three other show methods follow the same pattern.
     */
    private void showLast07Loading() {
        ActivityUtils.setVisibility(findViewById(R.id.entLast07Progress), View.VISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast07Value), View.INVISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast07Trend), View.INVISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast07Cmp), View.INVISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast07CmpLabel), View.INVISIBLE);
    }

    private void showLast28Loading() {
        ActivityUtils.setVisibility(findViewById(R.id.entLast28Progress), View.VISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast28Value), View.INVISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast28Trend), View.INVISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast28Cmp), View.INVISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entLast28CmpLabel), View.INVISIBLE);
    }

    private void showTodayLoading() {
        ActivityUtils.setVisibility(findViewById(R.id.entTodayProgress), View.VISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entTodayValue), View.INVISIBLE);
    }

    private void showYesterdayLoading() {
        ActivityUtils.setVisibility(findViewById(R.id.entYesterdayProgress), View.VISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entYesterdayValue), View.INVISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entYesterdayTrend), View.INVISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entYesterdayCmp), View.INVISIBLE);
        ActivityUtils.setVisibility(findViewById(R.id.entYesterdayCmpLabel), View.INVISIBLE);
    }

    /**
     * The query button is disabled while any task runs and enabled again once the count drops to
     * zero.
     */
    private void updateQueryButton() {
        View button = findViewById(R.id.buttonEntrateQuery);
        button.setEnabled(countActiveLoaders() == 0);
    }

    /**
     * While tasks run, the refresh control shows the cancel icon and label, matching its click
     * handler, which then cancels instead of reloading. Otherwise it shows the reload icon and
     * label.
     */
    private void updateRefreshLabel() {
        TextView icon, label;

        if (countActiveLoaders() > 0) {
            icon = (TextView)findViewById(R.id.iconRefreshEntrate);
            icon.setText(getResources().getString(R.string.icon_cancel));

            label = (TextView)findViewById(R.id.labelRefreshEntrate);
            label.setText(getResources().getString(R.string.cancel));
        } else {
            icon = (TextView)findViewById(R.id.iconRefreshEntrate);
            icon.setText(getResources().getString(R.string.icon_reload));

            label = (TextView)findViewById(R.id.labelRefreshEntrate);
            label.setText(getResources().getString(R.string.refresh_entrate));
        }
    }

    /**
     * Wires each tile to startLoader with its kind and the two controls to their cancel-or-act
     * handlers. It then either draws a saved full set of reports or starts a reload. Receivers are
     * registered only when all of this completes without an exception.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyActionBarIcon();

        // A true result ends onCreate here, before setContentView, so no listeners, loads or
        // receivers are set up.
        if (ActivityUtils.checkConnectionOrShowError(this))
            return;

        this.setContentView(R.layout.activity_entrate_summary);

        // Riquadro "Oggi" → carica il dettaglio e apre Entrate
        findViewById(R.id.entToday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoader(0);
            }
        });

        // Riquadro "Ieri" → carica il dettaglio e apre Entrate
        findViewById(R.id.entYesterday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoader(1);
            }
        });

        // Riquadro "Ultimi 07 giorni" → carica il dettaglio e apre Entrate
        findViewById(R.id.entLast07).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoader(3);
            }
        });

        // Riquadro "Ultimi 28 giorni" → carica il dettaglio e apre Entrate
        findViewById(R.id.entLast28).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoader(5);
            }
        });

        // While tasks run, the refresh control works as a cancel button; when idle, it starts a
        // full reload.
        findViewById(R.id.refreshEntrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countActiveLoaders() > 0)
                    cancelLoaders();
                else
                    reloadAll();
            }
        });

        findViewById(R.id.buttonEntrateQuery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countActiveLoaders() > 0)
                    cancelLoaders();
                else
                    openEntrate();
            }
        });

        // onSaveInstanceState writes entrate only when all seven reports are present. A restored
        // set can therefore be drawn directly, without any network request.
        try {
            if (savedInstanceState != null && savedInstanceState.containsKey("entrate")) {
                Parcelable[] items = savedInstanceState.getParcelableArray("entrate");
                // Converts the saved Parcelable array back into a Report array.
                results = ParcelUtils.copyParcelableArray(Report.class, items);
            }

            // Any missing slot triggers a full reload of all four tiles rather than a partial one.
            if (!hasAllResults())
                reloadAll();
            else {
                updateToday(false);
                updateYesterday(false);
                updateLast07(false);
                updateLast28(false);
            }
        } catch (Exception exc) {
            // Any failure while restoring or starting the reload is shown to the user and ends
            // onCreate before registerReceivers.
            ActivityUtils.showException(this, exc);
            return;
        }

        registerReceivers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        queryMenuItem = menu.add(R.string.action_entrate_query);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == queryMenuItem) {
            openEntrate();
            return true;
        }

        // The home button first pops a fragment back stack entry if there is one, and leaves the
        // activity only when the stack is empty.
        if (item.getItemId() == android.R.id.home) {
            FragmentManager manager = this.getFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
                return true;
            } else {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing resumed keeps the first-time hint from being shown while the activity is not in
        // front.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads when the set is incomplete, e.g. after onStop cancelled a round. Right after
        // onCreate has started a round, reloadAll returns early here because its tasks are already
        // running.
        if (!hasAllResults())
            reloadAll();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a complete set is saved; an incomplete one would be reloaded in onCreate anyway.
        if (hasAllResults())
            outState.putParcelableArray("entrate", results);
    }

    /**
     * Cancels every running task and drops all references, so nothing keeps loading while the
     * activity is stopped. With loaders now null, each summary task's onCancelled still clears its
     * pair and resets its tile, and the incomplete results make onResume start a new round.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (summaryLoader != null) {
            summaryLoader.cancelLoad();
            summaryLoader = null;
        }

        if (loaders != null) {
            for (SummaryLoadTask loader : loaders) {
                if (loader != null)
                    loader.cancelLoad();
            }

            loaders = null;
        }
    }

    /**
     * Task che, al tap su un riquadro, carica il periodo con il dettaglio
     * e poi apre l'activity Entrate con il risultato.
     */
    private class SingleLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * One of 0, 1, 3 or 5, the results slot of the tapped tile.
         */
        private final int kind;
        private final Date date;
        /**
         * Parsed detail report; it stays null when any step fails.
         */
        private Report result;
        /**
         * Set instead of result when any step throws, including a non-200 status.
         */
        private Exception error;
        /**
         * Kept in a field so cancelLoad can disconnect it from the UI thread while doInBackground
         * is blocked on the network.
         */
        private HttpURLConnection connection;

        SingleLoadTask(int kind, Date date) {
            this.kind = kind;
            this.date = date;
            this.result = null;
        }

        /**
         * Each branch posts one GetEntrate request for the tile's range, with unita and dettaglio
         * set to 'd' where the summary task sends 't'; the rest of each request matches the
         * summary task. Every exception is stored in error instead of being thrown, so
         * onPostExecute can decide between the failure and success paths.
         */
        @Override
        protected Void doInBackground(Void... args) {
            try {
                // Triggers onLoadProgress on the UI thread before the request, so the tile shows
                // its spinner for the whole load.
                publishProgress();

                if (kind == 0) {
                    // Oggi: unità per divisioni
                    Date today = DateUtils.startOfDay(date);
                    Date end = DateUtils.endOfDay(today);
                    List<ValueHolder> params = new ArrayList<>();
                    params.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
                    params.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(today)));
                    params.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(end)));
                    params.add(new BasicNameValue("unita", Character.toString('d')));
                    params.add(new BasicNameValue("dettaglio", Character.toString('d')));
                    // Endpoint and the two timeout values are the same for every request in this
                    // file; only the dates and the 'd' or 't' flags differ.
                    connection = ServerSession.getInstance().openPostWithParamsAndTimeouts("GetEntrate", params, 5000, 15000);
                    // The status is checked before the body, so a non-200 reply never reaches the
                    // JSON parser.
                    int statusCode = connection.getResponseCode();
                    if (statusCode != 200)
                        throw new StatusCodeException(statusCode, connection.getResponseMessage());
                    // The body is decoded in the charset named by the response's content type.
                    // readIsValid runs first on the same reader, so parse continues from where it
                    // stops.
                    JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
                    JsonHelper.readIsValid(reader);
                    this.result = Report.parse(reader);

                } else if (kind == 1) {
                    // Ieri: unità per divisioni
                    DateRange yesterdayRange = DateRange.preset('i', date);
                    List<ValueHolder> params = new ArrayList<>();
                    params.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
                    params.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(yesterdayRange.getStart())));
                    params.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(yesterdayRange.getEnd())));
                    params.add(new BasicNameValue("unita", Character.toString('d')));
                    params.add(new BasicNameValue("dettaglio", Character.toString('d')));
                    connection = ServerSession.getInstance().openPostWithParamsAndTimeouts("GetEntrate", params, 5000, 15000);
                    int statusCode = connection.getResponseCode();
                    if (statusCode != 200)
                        throw new StatusCodeException(statusCode, connection.getResponseMessage());
                    JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
                    JsonHelper.readIsValid(reader);
                    this.result = Report.parse(reader);

                } else if (kind == 3) {
                    // Ultimi 07 giorni: unità per divisioni
                    DateRange last07 = DateRange.preset('7', date);
                    List<ValueHolder> params = new ArrayList<>();
                    params.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
                    params.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(last07.getStart())));
                    params.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(last07.getEnd())));
                    params.add(new BasicNameValue("unita", Character.toString('d')));
                    params.add(new BasicNameValue("dettaglio", Character.toString('d')));
                    connection = ServerSession.getInstance().openPostWithParamsAndTimeouts("GetEntrate", params, 5000, 15000);
                    int statusCode = connection.getResponseCode();
                    if (statusCode != 200)
                        throw new StatusCodeException(statusCode, connection.getResponseMessage());
                    JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
                    JsonHelper.readIsValid(reader);
                    this.result = Report.parse(reader);

                } else if (kind == 5) {
                    // Ultimi 28 giorni: unità per divisioni
                    DateRange last28 = DateRange.preset('8', date);
                    List<ValueHolder> params = new ArrayList<>();
                    params.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
                    params.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(last28.getStart())));
                    params.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(last28.getEnd())));
                    params.add(new BasicNameValue("unita", Character.toString('d')));
                    params.add(new BasicNameValue("dettaglio", Character.toString('d')));
                    connection = ServerSession.getInstance().openPostWithParamsAndTimeouts("GetEntrate", params, 5000, 15000);
                    int statusCode = connection.getResponseCode();
                    if (statusCode != 200)
                        throw new StatusCodeException(statusCode, connection.getResponseMessage());
                    JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
                    JsonHelper.readIsValid(reader);
                    this.result = Report.parse(reader);
                }

            } catch (Exception exc) {
                this.error = exc;
            } finally {
                // The connection is closed on both success and failure.
                if (connection != null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // summaryLoader is cleared only after the callback. The controls are therefore
            // refreshed again afterwards, and that second refresh shows the idle state.
            if (error != null)
                onSingleLoadFailed(kind, error);
            else
                onSingleLoaded(kind, this.result);

            summaryLoader = null;
            updateRefreshLabel();
            updateQueryButton();
        }

        @Override
        protected void onProgressUpdate(Void... args) {
            onLoadProgress(kind);
        }

        /**
         * Disconnects the open connection and cancels with interruption. AsyncTask then delivers
         * onCancelled instead of onPostExecute.
         */
        public void cancelLoad() {
            if (connection != null)
                connection.disconnect();
            this.cancel(true);
        }

        /**
         * Redraws the tile in every case, but clears summaryLoader only if it still refers to this
         * task, so a detail task started after the cancel keeps its reference.
         */
        @Override
        protected void onCancelled() {
            if (connection != null)
                connection.disconnect();
            onSingleLoadCancelled(kind);
            if (summaryLoader == this)
                summaryLoader = null;
            updateRefreshLabel();
            updateQueryButton();
        }
    }

    /**
     * Task che carica il periodo di un riquadro e, tranne che per "oggi",
     * anche il periodo di confronto per mostrare la variazione percentuale.
     */
    private class SummaryLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Position of this task in loaders, from 0 to 3, which differs from kind for the last two
         * tiles.
         */
        private final int index;
        /**
         * Results slot for the main report: 0, 1, 3 or 5. The comparison report goes into the slot
         * at kind + 1.
         */
        private final int kind;
        private final Date date;
        private Exception error;
        /**
         * Main report, and below it the comparison report, which stays null for kind 0. Both stay
         * null if the step that would fill them fails.
         */
        private Report firstResult;
        private Report secondResult;
        private HttpURLConnection connection;

        SummaryLoadTask(int index, int kind, Date date) {
            this.index = index;
            this.kind = kind;
            this.date = date;
            this.firstResult = null;
            this.secondResult = null;
        }

        /**
         * Kind 0 sends one request. Kinds 1, 3 and 5 send two in sequence, the second for a
         * comparison range derived from the first, reusing the parameter list. If either request
         * fails, error is set and onPostExecute treats the whole pair as failed, even when the
         * first report was already parsed.
         */
        @Override
        protected Void doInBackground(Void... args) {
            try {
                // Triggers onLoadProgress on the UI thread so the tile's spinner and the busy
                // controls appear before the first request.
                publishProgress();

                if (kind == 0) {
                    // Oggi: totale della giornata
                    Date today = DateUtils.startOfDay(date);
                    Date end = DateUtils.endOfDay(today);

                    List<ValueHolder> params = new ArrayList<ValueHolder>();
                    params.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
                    params.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(today)));
                    params.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(end)));
                    params.add(new BasicNameValue("unita", Character.toString('t')));
                    params.add(new BasicNameValue("dettaglio", Character.toString('t')));
                    connection = ServerSession.getInstance().openPostWithParamsAndTimeouts("GetEntrate", params, 5000, 15000);
                    int statusCode = connection.getResponseCode();
                    if (statusCode != 200)
                        throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
                    JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
                    JsonHelper.readIsValid(reader);
                    firstResult = Report.parse(reader);

                } else if (kind == 1) {
                    // Ieri: totale di ieri e periodo di confronto
                    DateRange yesterdayRange = DateRange.preset('i', date);

                    List<ValueHolder> params = new ArrayList<ValueHolder>();
                    params.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
                    params.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(yesterdayRange.getStart())));
                    params.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(yesterdayRange.getEnd())));
                    params.add(new BasicNameValue("unita", Character.toString('t')));
                    params.add(new BasicNameValue("dettaglio", Character.toString('t')));
                    connection = ServerSession.getInstance().openPostWithParamsAndTimeouts("GetEntrate", params, 5000, 15000);
                    if (connection.getResponseCode() != 200)
                        throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
                    JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
                    JsonHelper.readIsValid(reader);
                    firstResult = Report.parse(reader);

                    // Periodo di confronto per la variazione
                    DateRange prevDayRange = DateRange.previousPeriodWithOffset(yesterdayRange, true);

                    // Cleared and refilled because the list still holds the first range's dates.
                    params.clear();
                    params.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
                    params.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(prevDayRange.getStart())));
                    params.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(prevDayRange.getEnd())));
                    params.add(new BasicNameValue("unita", Character.toString('t')));
                    params.add(new BasicNameValue("dettaglio", Character.toString('t')));
                    connection = ServerSession.getInstance().openPostWithParamsAndTimeouts("GetEntrate", params, 5000, 15000);
                    if (connection.getResponseCode() != 200)
                        throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
                    reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
                    JsonHelper.readIsValid(reader);
                    secondResult = Report.parse(reader);

                } else if (kind == 3) {
                    // Ultimi 07 giorni: confronta periodo corrente con il periodo precedente
                    DateRange currentRange = DateRange.preset('7', date);

                    // Periodo corrente
                    List<ValueHolder> params = new ArrayList<ValueHolder>();
                    params.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
                    params.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(currentRange.getStart())));
                    params.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(currentRange.getEnd())));
                    params.add(new BasicNameValue("unita", Character.toString('t')));
                    params.add(new BasicNameValue("dettaglio", Character.toString('t')));
                    connection = ServerSession.getInstance().openPostWithParamsAndTimeouts("GetEntrate", params, 5000, 15000);
                    if (connection.getResponseCode() != 200)
                        throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
                    JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
                    JsonHelper.readIsValid(reader);
                    firstResult = Report.parse(reader);

                    // Periodo precedente
                    DateRange previousRange = DateRange.previousPeriod(currentRange);

                    params.clear();
                    params.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
                    params.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(previousRange.getStart())));
                    params.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(previousRange.getEnd())));
                    params.add(new BasicNameValue("unita", Character.toString('t')));
                    params.add(new BasicNameValue("dettaglio", Character.toString('t')));
                    connection = ServerSession.getInstance().openPostWithParamsAndTimeouts("GetEntrate", params, 5000, 15000);
                    if (connection.getResponseCode() != 200)
                        throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
                    reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
                    JsonHelper.readIsValid(reader);
                    secondResult = Report.parse(reader);

                } else if (kind == 5) {
                    // Ultimi 28 giorni: confronta periodo corrente con il periodo precedente
                    DateRange currentRange = DateRange.preset('8', date);

                    // Periodo corrente
                    List<ValueHolder> params = new ArrayList<ValueHolder>();
                    params.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
                    params.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(currentRange.getStart())));
                    params.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(currentRange.getEnd())));
                    params.add(new BasicNameValue("unita", Character.toString('t')));
                    params.add(new BasicNameValue("dettaglio", Character.toString('t')));
                    connection = ServerSession.getInstance().openPostWithParamsAndTimeouts("GetEntrate", params, 5000, 15000);
                    if (connection.getResponseCode() != 200)
                        throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
                    JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
                    JsonHelper.readIsValid(reader);
                    firstResult = Report.parse(reader);

                    // Periodo precedente
                    DateRange previousRange = DateRange.previousPeriod(currentRange);

                    params.clear();
                    params.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
                    params.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(previousRange.getStart())));
                    params.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(previousRange.getEnd())));
                    params.add(new BasicNameValue("unita", Character.toString('t')));
                    params.add(new BasicNameValue("dettaglio", Character.toString('t')));
                    connection = ServerSession.getInstance().openPostWithParamsAndTimeouts("GetEntrate", params, 5000, 15000);
                    if (connection.getResponseCode() != 200)
                        throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
                    reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
                    JsonHelper.readIsValid(reader);
                    secondResult = Report.parse(reader);
                }

            } catch (Exception exc) {
                this.error = exc;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The result is handled before the task releases its place in loaders. The refresh
            // after the release is the one that shows the idle state once the last task of a round
            // finishes.
            if (error != null)
                onPairLoadFailed(kind, error);
            else
                onPairLoaded(kind, firstResult, secondResult);

            // loaders is null once onStop has run; otherwise only this task's own slot is cleared.
            if (loaders != null)
                loaders[index] = null;

            updateRefreshLabel();
            updateQueryButton();
        }

        @Override
        protected void onProgressUpdate(Void... args) {
            onLoadProgress(kind);
        }

        /**
         * Disconnects the open connection and cancels with interruption. AsyncTask then calls
         * onCancelled instead of onPostExecute.
         */
        public void cancelLoad() {
            if (connection != null)
                connection.disconnect();
            this.cancel(true);
        }

        @Override
        protected void onCancelled() {
            if (connection != null)
                connection.disconnect();
            // A task that a newer round has replaced leaves that round's slot and tile alone.
            if (loaders == null || loaders[index] == this) {
                onPairLoadCancelled(kind);
                if (loaders != null)
                    loaders[index] = null;
            }
            // The controls are refreshed even for a replaced task, so they always reflect
            // whichever round is current.
            updateRefreshLabel();
            updateQueryButton();
        }
    }
}
