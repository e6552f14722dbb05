/*
 * Lets the user choose a date range, and optionally a second range to compare against. It fetches
 * a report for each range from the server's "GetEntrate" call and shows the result either as a
 * line or bar chart or as a pie chart with a per-division list. QueryFragment collects the input
 * and calls startQuery, which runs LoadEntrateTask. The task's onPostExecute hands the parsed
 * reports to showResult, which stores them in the activity's periodo and compare fields and swaps
 * in ChartFragment, PieChartFragment or EmptyFragment. The result fragments keep no report of
 * their own: they read periodo and compare through their attached activity every time they draw,
 * so those fields must be set before a fragment is committed. The activity can also start with
 * reports already in its intent extras, which skips the query form.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.DateRange;
import app.invoice.DivisionSummary;
import app.invoice.Period;
import app.invoice.Report;
import app.invoice.TotalsSummary;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import app.server.ServerSession;
import app.util.ActivityUtils;
import app.util.DateUtils;
import app.util.JsonHelper;
import app.util.StringUtils;

import adapters.EntryDivisionAdapter;
import adapters.PeriodSpinnerAdapter;

import content.ValueHolder;

import error.StatusCodeException;

import params.BasicNameValue;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;
import net.pelvera.geniosomobile.views.BusyCounterFragment;

public class EntrateActivity extends BaseCartActivity
{
	/**
	 * The fetch currently running, or null. onStop cancels it, and both onPostExecute and
	 * onCancelled reset it to null.
	 */
	private LoadEntrateTask loadTask;
	/**
	 * Main report read by every result fragment. It stays null until a fetch or the intent extras
	 * supply it, and it is carried across recreation through the instance-state bundle.
	 */
	private Report periodo = null;
	/**
	 * Comparison report. It is null for pie queries and whenever no comparison range was
	 * requested; the chart code checks it to choose between one and two data sets.
	 */
	private Report compare = null;
	
	/**
	 * Shows the exception through ActivityUtils; the query mode passed in does not change what is
	 * displayed.
	 */
	private void showError(int toQuery, Exception ex)
	{
		ActivityUtils.showException(this, ex);
	}

	/**
	 * Runs on the UI thread from onPostExecute. The reports are stored before any fragment is
	 * created because the fragments read them back from this activity as soon as their views are
	 * built.
	 */
	private void showResult(int mode, Report periodo, Report compare)
	{		
		this.periodo = periodo;
		this.compare = compare;
		
		this.setContentView(R.layout.activity_entrate);
		
		Fragment fragment = null;
		
		// The report itself is the list of entries
		ArrayList<?> groups = this.periodo;
		
		// Report is used here as an ArrayList, so a null report or one with no entries means there
		// is nothing to chart. In that case EmptyFragment is shown whatever the mode; otherwise
		// mode 2 gets the pie chart and any other mode the line/bar chart.
		if (groups == null || groups.isEmpty()) 
		{
			fragment = new EmptyFragment();
		}
		else
		{			
			switch (mode)
			{
				case 2:
					fragment = new PieChartFragment();
					break;
				default:
					fragment = new ChartFragment();
					break;
			}
		}
			
		// Retained so the same fragment instance survives configuration changes instead of being
		// rebuilt.
		fragment.setRetainInstance(true);
		
		// Added to the back stack so that Back, or the Up handling in onOptionsItemSelected, pops
		// back to the query form instead of leaving the activity.
		this.getFragmentManager().beginTransaction()
			.replace(R.id.container, fragment)
			.addToBackStack(null)
			.commit();
	}

	/**
	 * Mode 1 asks for the line/bar chart and mode 2 for the pie chart. Passing null for both
	 * compare dates is how LoadEntrateTask knows to skip the second request. Any exception raised
	 * while creating or starting the task is shown straight away.
	 */
	private void startQuery(int mode, Date periodStart, Date periodEnd, Date compareStart, Date compareEnd)
	{	
		try 
		{
			this.loadTask = new LoadEntrateTask(mode, periodStart, periodEnd, compareStart, compareEnd);
		
			this.loadTask.execute((Void)null);					
		}
		catch (Exception e)
		{
			ActivityUtils.showException(this, e);
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        this.applyActionBarIcon();
        
        // When this check returns true, onCreate stops here, before any layout, fragment or
        // receiver is set up.
        if (ActivityUtils.checkConnectionOrShowError(this)) 
        {
        	return;
        }
        
        this.setContentView(R.layout.activity_entrate);
            	
        // Extras may be absent; defaultFragment then stays 0 and the query form is shown.
        Bundle bundle = this.getIntent().getExtras();
        
        int defaultFragment = 0;
        
        if (bundle != null)
        {
        	defaultFragment = bundle.getInt("default-fragment", 0);
        }
                
        // Fragments are created only on a fresh start. After recreation the fragment manager
        // brings back the retained fragments itself, so only the two reports need reloading from
        // the saved bundle in the else branch.
        if (savedInstanceState == null)
        {
	        Fragment fragment = null;
        	
	        // Value 1 opens the chart with both reports taken from the extras. Value 2 opens the
	        // pie chart with the main report only, forcing compare to null. Any other value,
	        // including a missing extra, opens QueryFragment.
	        if (defaultFragment != 1 && defaultFragment != 2)
	        {
	        	fragment = new QueryFragment();
	        	fragment.setRetainInstance(true);
	            this.getFragmentManager().beginTransaction()
                	.replace(R.id.container, fragment)
                	.commit();
	        }
	        else
	        {
		        if (defaultFragment == 1)
		        {
		        	this.periodo = bundle.getParcelable("entrate-periodo");
		        	this.compare = bundle.getParcelable("entrate-compare");
		        }
		        else if (defaultFragment == 2)
		        {
		        	this.periodo = bundle.getParcelable("entrate-periodo");
		        	this.compare = null;
		        }

		        // Applies the same emptiness rule as showResult. None of these commits uses the
		        // back stack, so Back from this first fragment leaves the activity.
		        ArrayList<?> groups = periodo;
		        
				if (groups == null || groups.isEmpty()) 
				{
					fragment = new EmptyFragment();
					fragment.setRetainInstance(true);
		            this.getFragmentManager().beginTransaction()
	                	.replace(R.id.container, fragment)
	                	.commit();
				}
		        else if (defaultFragment == 1)
	        	{
	        		fragment = new ChartFragment();
	        		fragment.setRetainInstance(true);
		            this.getFragmentManager().beginTransaction()
	                	.replace(R.id.container, fragment)
	                	.commit();
	        	}
	        	else if (defaultFragment == 2)
	        	{
	        		fragment = new PieChartFragment();
		        	fragment.setRetainInstance(true);
		            this.getFragmentManager().beginTransaction()
	                	.replace(R.id.container, fragment)
	                	.commit();
	        	}	      
	        }
        }
        else
        {
        	EntrateActivity.this.periodo = savedInstanceState.getParcelable("entrate-periodo");
        	EntrateActivity.this.compare = savedInstanceState.getParcelable("entrate-compare");
        }        
        
        this.registerReceivers();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        // The Up button first undoes the last fragment replacement made by showResult. Only when
        // the back stack is empty does it fall back to normal back handling; either way the item
        // counts as handled.
        if (item.getItemId() == android.R.id.home)
        {
        	if (this.getFragmentManager().getBackStackEntryCount() > 0)
        	{
        		this.getFragmentManager().popBackStack();
        		
        		return true;
        	}
        	else
        	{
        		this.onBackPressed();
        		
        		return true;
        	}
        }

        return super.onOptionsItemSelected(item);
	}

    @Override
    public void onSaveInstanceState(Bundle state) 
    {
        super.onSaveInstanceState(state);
 
        // Both reports are stored as Parcelables under the keys onCreate reads back after
        // recreation; a null compare is stored as null.
        state.putParcelable("entrate-periodo", EntrateActivity.this.periodo);
        state.putParcelable("entrate-compare", EntrateActivity.this.compare);
    }

	/**
	 * Form for picking the main range, from a preset spinner or custom dates, and an optional
	 * comparison range (previous period, year before, or custom). Because the widgets are rebuilt
	 * in onCreateView, plain fields mirror their values so the form can be saved and restored.
	 */
	public static class QueryFragment extends BusyCounterFragment
	{
		private EntrateActivity activity = null;
		
		private String getDefaultPeriod()
		{
			return "Selezione periodo";
		}
		
		/**
		 * Widget references, assigned in onCreateView and used by every helper below; none of the
		 * helpers may run before the view exists.
		 */
		private Spinner periodSpinner = null;
		private TextView startView = null;
		private TextView endView = null;		
		private CheckBox compareCheck = null;
		private RadioButton comparePrevRadio = null;
		private RadioButton compareYearRadio = null;
		private RadioButton compareCustomRadio = null;
		private TextView compareStartView = null;
		private TextView compareEndView = null;
		
		/**
		 * Mirrors of the form state. restoreState and readFields write them, onSaveInstanceState
		 * saves them, and restoreViews pushes them back into the widgets.
		 */
		private String periodKey = null;
		private String startText = null;
		private String endText = null;
		private boolean compareEnabled = false;
		private boolean comparePrev = false;
		private boolean compareYear = false;
		private boolean compareCustom = false;
		private String compareStartText = null;
		private String compareEndText = null;
		
		public QueryFragment()
		{
			
		}
		
		@Override
		public void onAttach(Activity activity)
		{
			super.onAttach(activity);
			
			this.activity = (EntrateActivity)activity;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			
			// Only the mirror fields are filled here, since the views do not exist yet;
			// onViewCreated applies them to the widgets later.
			this.restoreState(savedInstanceState);
		}

		@Override
        public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_entrate_query, container, false);
            
            this.periodSpinner = (Spinner)rootView.findViewById(R.id.spinnerPeriodo);
            this.startView = (TextView)rootView.findViewById(R.id.dataIni);
            this.endView = (TextView)rootView.findViewById(R.id.dataFin);
            this.compareCheck = (CheckBox)rootView.findViewById(R.id.optCompare);
            this.comparePrevRadio = (RadioButton)rootView.findViewById(R.id.optComparePrec);
            this.compareYearRadio = (RadioButton)rootView.findViewById(R.id.optCompareAnno);
            this.compareCustomRadio = (RadioButton)rootView.findViewById(R.id.optCompareCustom);
            this.compareStartView = (TextView)rootView.findViewById(R.id.compareDataIni);
            this.compareEndView = (TextView)rootView.findViewById(R.id.compareDataFin);
            
            // Each date row opens a picker for its own text view. Every listener in this form
            // returns early while the busy counter is raised, so programmatic changes made by
            // restoreViews and loadPeriodSpinner do not re-enter the form logic.
            rootView.findViewById(R.id.dataIniLayout)
            	.setOnClickListener(new View.OnClickListener()
            	{            	
            		@Override
            		public void onClick(View v) 
            		{
            			if (QueryFragment.this.isBusy())
            			{
            				return;
            			}

            			// Picking a new start date also moves the end view by the same amount. The
            			// end picker below passes no linked view, so changing the end date moves
            			// nothing else.
            			QueryFragment.this.showDatePicker(
            				QueryFragment.this.activity, 
            				QueryFragment.this.startView, 
            				QueryFragment.this.endView);
            		}
            	});
            
            rootView.findViewById(R.id.dataFinLayout)
        	.setOnClickListener(new View.OnClickListener()
        	{            	
        		@Override
        		public void onClick(View v) 
        		{
        			if (QueryFragment.this.isBusy())
        			{
        				return;
        			}

        			QueryFragment.this.showDatePicker(
        				QueryFragment.this.activity, 
        				QueryFragment.this.endView, 
        				null);
        		}
        	});
            
            rootView.findViewById(R.id.compareDataIniLayout)
        	.setOnClickListener(new View.OnClickListener()
        	{            	
        		@Override
        		public void onClick(View v) 
        		{
        			if (QueryFragment.this.isBusy())
        			{
        				return;
        			}

        			// Same pairing for the comparison range: changing its start date shifts its
        			// end date by the same amount.
        			QueryFragment.this.showDatePicker(
        				QueryFragment.this.activity, 
        				QueryFragment.this.compareStartView, 
        				QueryFragment.this.compareEndView);
        		}
        	});
            
            rootView.findViewById(R.id.compareDataFinLayout)
        	.setOnClickListener(new View.OnClickListener()
        	{            	
        		@Override
        		public void onClick(View v) 
        		{
        			if (QueryFragment.this.isBusy())
        			{
        				return;
        			}

        			QueryFragment.this.showDatePicker(
        				QueryFragment.this.activity, 
        				QueryFragment.this.compareEndView, 
        				null);
        		}
        	});
            
            ((CheckBox)rootView.findViewById(R.id.optCompare)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
            {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					if (QueryFragment.this.isBusy())
        			{
        				return;
        			}
					
					// Toggling comparison only changes which controls are enabled; no dates are
					// rewritten.
					QueryFragment.this.updateEnabledState();
				}
			});

            ((RadioGroup)rootView.findViewById(R.id.optCompareGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
            {								
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) 
				{
					if (QueryFragment.this.isBusy())
        			{
        				return;
        			}

					// The compare dates are recomputed for the newly checked option before the
					// enabled state is refreshed.
					QueryFragment.this.updateCompareDates();
					QueryFragment.this.updateEnabledState();
				}
			});

            rootView.findViewById(R.id.buttonLineChart).setOnClickListener(new View.OnClickListener()
            {            	
        		@Override
        		public void onClick(View v) 
        		{
        			if (QueryFragment.this.isBusy())
        			{
        				return;
        			}

        			QueryFragment.this.startLineQuery();
        		}
            });
            
            rootView.findViewById(R.id.buttonPieChart).setOnClickListener(new View.OnClickListener()
            {            	
        		@Override
        		public void onClick(View v) 
        		{
        			if (QueryFragment.this.isBusy())
        			{
        				return;
        			}

        			QueryFragment.this.startPieQuery();
        		}
            });
            this.activity.setSubtitleText(QueryFragment.this.getDefaultPeriod());
            return rootView;
        }
		
		@Override
		public void onSaveInstanceState(Bundle state) 
		{
			super.onSaveInstanceState(state);
			
			// These keys must match the ones restoreState reads.
			state.putString("periodo", this.periodKey);
			state.putString("periodo-ini", this.startText);
			state.putString("periodo-fin", this.endText);
			state.putBoolean("compare", compareEnabled);
			state.putBoolean("compare-prec", comparePrev);
			state.putBoolean("compare-anno", compareYear);
			state.putBoolean("compare-custom", compareCustom);
			state.putString("compare-ini", this.compareStartText);
			state.putString("compare-fin", this.compareEndText);
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) 
		{
			super.onViewCreated(view, savedInstanceState);
			
			// Runs after onCreateView, so every widget reference is set by the time restoreViews
			// writes into the widgets.
			this.restoreViews();
		}

		/**
		 * Sends a mode 2 request. The pie view uses only the main range, so both compare dates are
		 * null. Nothing happens when the spinner has no selection.
		 */
		private void startPieQuery()
		{
			// Copies the widgets into the mirrors first, so a save that happens while the task is
			// running stores what was actually queried.
			this.readFields();
			
			DateRange period = QueryFragment.this.getSelectedPeriod();
			
			if (period == null)
			{
				return;
			}
			
			this.activity.startQuery(
				2, 
				period.getStart(), 
				period.getEnd(),
				null,
				null);
		}
		
		private void startLineQuery()
		{			
			this.readFields();
			
			DateRange period = QueryFragment.this.getSelectedPeriod();
			
			if (period == null)
			{
				return;
			}
			
			DateRange compare = null;
			
			// With the checkbox on but none of the three radios checked, compare stays null and
			// only one request is made.
			boolean compareEnabled = QueryFragment.this.compareCheck.isChecked();
			
			if (compareEnabled)
			{				
				if (QueryFragment.this.comparePrevRadio.isChecked())
				{
					// Built from the main range's bounds with the same DateRange call that
					// updateCompareDates uses to fill the compare text views, so the request
					// matches the dates on screen.
					compare = DateRange.ofNamed("Periodo precedente", period.getStart(), period.getEnd());
				}
				else if (QueryFragment.this.compareYearRadio.isChecked())
				{
					compare = DateRange.ofPreviousYear("Anno precedente", period.getStart(), period.getEnd());
				}
				else if (QueryFragment.this.compareCustomRadio.isChecked())
				{
					// A custom comparison is read back from the two compare text views. The parsed
					// dates are passed on as they come, including when parsing fails.
					compare = DateRange.of(
						"Personalizzato",
						DateUtils.parseDefaultDate(QueryFragment.this.compareStartView.getText().toString()),
						DateUtils.parseDefaultDate(QueryFragment.this.compareEndView.getText().toString()));
				}
			}
			
			// Sends a mode 1 request. A null compare turns into null dates, which LoadEntrateTask
			// treats as no second request.
			this.activity.startQuery(
				1, 
				period.getStart(), 
				period.getEnd(),
				compare != null ? compare.getStart() : null,
				compare != null ? compare.getEnd() : null);
		}

		/**
		 * A null bundle means first creation. The spinner key defaults to "Ultimi 28 giorni",
		 * comparison is off and the previous-period radio is preselected. The text mirrors stay
		 * null until restoreViews and applySelectedPeriod fill the views.
		 */
		private void restoreState(Bundle state)
		{
			if (state != null)
			{
				this.periodKey = state.getString("periodo");
				this.startText = state.getString("periodo-ini");
				this.endText = state.getString("periodo-fin");
				this.compareEnabled = state.getBoolean("compare");
				this.comparePrev = state.getBoolean("compare-prec");
				this.compareYear = state.getBoolean("compare-anno");
				this.compareCustom = state.getBoolean("compare-custom");
				this.compareStartText = state.getString("compare-ini");
				this.compareEndText = state.getString("compare-fin");
			}
			else
			{
				this.periodKey = "Ultimi 28 giorni";
				this.compareEnabled = false;
				this.comparePrev = true;
			}
		}
		
		/**
		 * Falls back to the default key when the spinner has no selection, so a later restore
		 * still finds a valid entry.
		 */
		private void readFields()
		{
			DateRange period = this.getSelectedPeriod();
			this.periodKey = period != null ? period.getLabel() : "Ultimi 28 giorni";			
			this.startText = this.startView.getText().toString();
			this.endText = this.endView.getText().toString();
			this.compareEnabled = this.compareCheck.isChecked();
			this.comparePrev = this.comparePrevRadio.isChecked();
			this.compareYear = this.compareYearRadio.isChecked();
			this.compareCustom = this.compareCustomRadio.isChecked();
			this.compareStartText = this.compareStartView.getText().toString();
			this.compareEndText = this.compareEndView.getText().toString();
		}

		/**
		 * The picker opens on the date currently shown in dateView, or on today when that text
		 * does not parse. When linkedView is given, its date moves by the same amount, keeping the
		 * range length. Example: start 01/03 and end 10/03; choosing start 05/03 gives a delta of
		 * four days, so the end becomes 14/03.
		 */
		private void showDatePicker(Context context, final TextView dateView, final TextView linkedView)
		{
			Date defaultDate = DateUtils.parseDefaultDate(dateView.getText().toString());
			final Calendar calendar = Calendar.getInstance();
			if (defaultDate != null) calendar.setTime(defaultDate);
			
            ActivityUtils.createDatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
                {
                	Calendar selection = Calendar.getInstance();

            		selection.set(Calendar.YEAR, year);
            		selection.set(Calendar.MONTH, monthOfYear);
            		selection.set(Calendar.DATE, dayOfMonth);

            		// The delta is measured against the calendar the picker opened with, not
            		// against a fresh parse of the text view.
            		long delta = linkedView != null ? selection.getTimeInMillis() - calendar.getTimeInMillis() : 0;
            		
            		dateView.setText(DateUtils.formatDayMonthYear(selection.getTime()));
                	
                	if (delta != 0 && linkedView != null)
                	{
                		Date date2 = DateUtils.parseDefaultDate(linkedView.getText().toString());
                		
                		if (date2 != null)
                		{
                			linkedView.setText(DateUtils.formatDayMonthYear(new Date(date2.getTime() + delta)));
                		}
                	}

                	// Only changes to the main range recompute the derived compare dates. Editing
                	// the compare dates leaves the main range alone.
                	if (dateView == QueryFragment.this.startView || dateView == QueryFragment.this.endView)
                	{
                		QueryFragment.this.updateCompareDates();
                	}
                	
                	QueryFragment.this.updateEnabledState();
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
		}

		/**
		 * Fills the spinner with six presets anchored to the session's current day, plus a
		 * trailing custom entry. It then selects the entry matching defaultKey. The busy counter
		 * is raised throughout so the selection does not fire the spinner listener. When no
		 * session is logged in, the spinner stays without an adapter and disabled, so
		 * getSelectedPeriod returns null and both query buttons do nothing.
		 */
		private void loadPeriodSpinner(String defaultKey)
		{
			this.incrementBusy();
			
			try
			{
				if (ServerSession.getInstance().isLoggedIn())
				{
					// The presets are anchored to the start of the server's date as reported by
					// ServerSession, not to the device clock.
					Date oggi = DateUtils.startOfDay(ServerSession.getInstance().getServerDate());
					
					DateRange [] periods = new DateRange [] {
						DateRange.preset('o', oggi),
						DateRange.preset('i', oggi),
						DateRange.preset('7', oggi),
						DateRange.preset('8', oggi),
						DateRange.preset('s', oggi),
						DateRange.preset('m', oggi),
						DateRange.custom(null, null)						
					};
					
					PeriodSpinnerAdapter adapter = new PeriodSpinnerAdapter(this.activity,
				            android.R.layout.simple_spinner_item, periods);
					
					this.periodSpinner.setAdapter(adapter);
					
					int position = adapter.positionOf(defaultKey);
					
					this.periodSpinner.setSelection(position);
		            // The listener is attached only after the initial setSelection, and it also
		            // checks the busy counter.
		            this.periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		            {
		            	@Override
		    			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
		    			{
		    				if (QueryFragment.this.isBusy())
		        			{
		        				return;
		        			}

		            		// Order matters: the preset bounds are copied into the start and end
		            		// views first, the compare dates are then derived from those bounds,
		            		// and the enabled state is refreshed last.
		            		QueryFragment.this.applySelectedPeriod();
		            		QueryFragment.this.updateCompareDates();
		            		QueryFragment.this.updateEnabledState();
		    			}
					
		    			@Override
		    			public void onNothingSelected(AdapterView<?> parent) 
		    			{
		    			}
		    		});
		            
		            this.periodSpinner.setEnabled(true);
				}
				else
				{
					this.periodSpinner.setEnabled(false);
				}
			}
			finally
			{
				this.decrementBusy();
			}
		}
		
		/**
		 * Rewrites the compare text views for the previous-period and year-before options. For the
		 * custom option it returns without touching them, so dates the user typed survive. It does
		 * not look at the compare checkbox, so the compare views follow the main range even while
		 * comparison is off.
		 */
		private void updateCompareDates()
		{			
			DateRange period = this.getSelectedPeriod();
			
			if (period == null)
			{
				return;
			}
			
			DateRange compare = null;
			
			if (this.comparePrevRadio.isChecked())
			{
				compare = DateRange.ofNamed(
					"Periodo precedente",
					period.getStart(), 
					period.getEnd());
			}
			else if (this.compareYearRadio.isChecked())
			{
				compare = DateRange.ofPreviousYear(
					"Anno precedente",
					period.getStart(), 
					period.getEnd());
			}
			else
			{
				return;
			}
			
			this.compareStartView.setText(DateUtils.formatDayMonthYear(compare.getStart()));
			this.compareEndView.setText(DateUtils.formatDayMonthYear(compare.getEnd()));
		}
		
		/**
		 * The start and end rows are editable only for the custom spinner entry. The compare
		 * radios follow the checkbox, and the compare date rows are editable only when both the
		 * checkbox and the custom radio are set. Layouts and labels are found through the
		 * activity's view hierarchy, so this must run after the fragment view is attached.
		 */
		private void updateEnabledState()
		{
			// For the custom entry, each getSelectedPeriod call builds a new range from the text
			// views; only isCustom is used here.
			boolean editable = this.getSelectedPeriod() != null && this.getSelectedPeriod().isCustom();
			
			this.activity.findViewById(R.id.dataIniLayout).setEnabled(editable);
			this.activity.findViewById(R.id.dataIniLabel).setEnabled(editable);
            this.startView.setEnabled(editable);
            this.activity.findViewById(R.id.dataFinLayout).setEnabled(editable);
            this.activity.findViewById(R.id.dataFinLabel).setEnabled(editable);
            this.endView.setEnabled(editable);			

            boolean compareEnabled = this.compareCheck.isChecked();
            boolean compareEditable = compareEnabled && this.compareCustomRadio.isChecked();
            
            this.comparePrevRadio.setEnabled(compareEnabled);
            this.compareYearRadio.setEnabled(compareEnabled);
            this.compareCustomRadio.setEnabled(compareEnabled);
            
			this.activity.findViewById(R.id.compareDataIniLayout).setEnabled(compareEditable);
			this.activity.findViewById(R.id.compareDataIniLabel).setEnabled(compareEditable);
            this.compareStartView.setEnabled(compareEditable);
            this.activity.findViewById(R.id.compareDataFinLayout).setEnabled(compareEditable);
            this.activity.findViewById(R.id.compareDataFinLabel).setEnabled(compareEditable);
            this.compareEndView.setEnabled(compareEditable);
		}

		/**
		 * For presets, copies the range bounds into the start and end views. For the custom entry,
		 * or when nothing is selected, the typed dates are kept.
		 */
		private void applySelectedPeriod()
		{
			DateRange period = (DateRange)this.periodSpinner.getSelectedItem();
			if (period == null || period.isCustom())
			{
				return;
			}
			
			 this.startView.setText(DateUtils.formatDayMonthYear(period.getStart()));
	         this.endView.setText(DateUtils.formatDayMonthYear(period.getEnd()));
		}
		
		/**
		 * Order matters. The spinner is loaded first so that applySelectedPeriod and
		 * updateCompareDates see the restored selection. Those two calls then overwrite the
		 * restored texts with the preset bounds, and with the derived compare dates when a derived
		 * comparison is checked. The busy counter keeps the widget listeners quiet during all the
		 * setChecked and setText calls.
		 */
		private void restoreViews()
		{
			this.incrementBusy();
			
			try
			{				
				this.loadPeriodSpinner(this.periodKey);
				this.startView.setText(this.startText);
				this.endView.setText(this.endText);
				this.compareCheck.setChecked(this.compareEnabled);
				this.comparePrevRadio.setChecked(this.comparePrev);
				this.compareYearRadio.setChecked(this.compareYear);
				this.compareCustomRadio.setChecked(this.compareCustom);
				this.compareStartView.setText(this.compareStartText);
				this.compareEndView.setText(this.compareEndText);				
				this.applySelectedPeriod();				
				this.updateCompareDates();
			}
			finally
			{								
				// Runs in finally so the enabled state matches the widgets even if a restore step
				// throws.
				this.updateEnabledState();
				
				this.decrementBusy();
			}
		}
		
		/**
		 * A preset entry is returned as it is. The custom entry is replaced by a fresh range built
		 * from the two text views, so dates typed after selecting it are picked up. Returns null
		 * when nothing is selected.
		 */
		private DateRange getSelectedPeriod()
		{
			DateRange period = (DateRange)this.periodSpinner.getSelectedItem();
			
			if (period == null)
			{
				return null;
			}
			
			if (!period.isCustom())
			{
				return period;
			}
			
			return DateRange.custom(
				DateUtils.parseDefaultDate(this.startView.getText().toString()),
				DateUtils.parseDefaultDate(this.endView.getText().toString()));
		}
	}

	/**
	 * Shown when the report is null or has no entries. Tapping either the icon or the message acts
	 * as Back, which returns to the query form when this fragment came from showResult.
	 */
	public static class EmptyFragment extends BusyCounterFragment
	{
		private EntrateActivity activity = null;
	
		private String getEmptyMessage()
		{
			return "Periodo senza entrate";
		}
		
		public EmptyFragment()
		{
			
		}

		@Override
		public void onAttach(Activity activity)
		{
			super.onAttach(activity);
			
			this.activity = (EntrateActivity)activity;
		}

		@Override
        public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_entrate_empty, container, false);
            
            rootView.findViewById(R.id.iconSuccess).setOnClickListener(new View.OnClickListener() 
            {				
				@Override
				public void onClick(View v) 
				{
					EmptyFragment.this.activity.onBackPressed();
				}
			});

            rootView.findViewById(R.id.textEntrateEmptyMessage).setOnClickListener(new View.OnClickListener() 
            {				
				@Override
				public void onClick(View v) 
				{
					EmptyFragment.this.activity.onBackPressed();
				}
			});

            this.activity.setSubtitleText(EmptyFragment.this.getEmptyMessage());
            return rootView;
        }
	}

	/**
	 * Shows the main report as a pie chart of division totals, next to a list built by
	 * EntryDivisionAdapter and a totals row. Which columns and whether the pie are visible depends
	 * on the screen width worked out in onCreateView.
	 */
	public static class PieChartFragment extends BusyCounterFragment
	{
        private EntrateActivity activity = null;
        private EntryDivisionAdapter adapter = null;
        private boolean wide;
        private boolean landscape;
        
        /**
         * Formats a pie value as an amount, using the main report's plain format through format2.
         */
        private IValueFormatter periodFormatter = new IValueFormatter()
        {
			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) 
			{
				BigDecimal val = new BigDecimal(value);
				
				return PieChartFragment.this.activity.periodo.format2(
						PieChartFragment.this.activity.periodo.getPlainFormat(),
						val,
						true,
						null);
			}
        };
		
		/**
		 * Subtitle describing the main range; null when there is no report.
		 */
		private String periodLabel()
		{
			if (this.activity.periodo == null)
			{
				return null;
			}
			
			return DateRange.describeRange(
				this.activity.periodo.getStartDate(), 
				this.activity.periodo.getEndDate());
		}

        /**
         * Drawing is skipped while the busy counter is raised.
         */
        private void refresh()
        {
        	if (this.isBusy())
        	{
        		return;
        	}
        	
        	this.buildPieChart();
        }
        
        /**
         * Builds one slice per DivisionSummary, in the iteration order of getGroups. Each slice
         * carries the division's name and total, and its position as entry data.
         */
        private void buildPieChart()
        {
        	if (this.activity.periodo == null)
        	{
        		return;
        	}
        	
        	Map<?, DivisionSummary> groups = this.activity.periodo.getGroups();
        	
        	List<PieEntry> entries = new ArrayList<PieEntry>();

        	int i = 0;
        	
        	for (DivisionSummary summary : groups.values())
        	{
        		PieEntry entry = new PieEntry(
        			summary.getTotal().floatValue(), 
        			summary.getName(), 
        			Integer.valueOf(i++));
        		
        		entries.add(entry);
        	}
        	
        	PieChart chart = (PieChart)this.activity.findViewById(R.id.pieChart);
        	PieDataSet pieDataSet = new PieDataSet(entries, null);
        	PieData data = new PieData(pieDataSet);
        	
        	data.setValueFormatter(this.periodFormatter);
    		data.setValueTextSize(getResources().getDimension(R.dimen.pie_chart_value_text_size));
    		data.setValueTextColor(0xff000000);
    		data.setDrawValues(false);
    				
    		ArrayList<Integer> colors = new ArrayList<Integer>();
    		
    		for (int c : PelveraMobile.PALETTE)
    		{
    			colors.add(c);
    		}
    		
    		// Order matters: these per-set calls come after the PieData-wide calls above and
    		// replace them for this set. Values are therefore drawn, through PercentFormatter.
    		// Colours are taken from PelveraMobile.PALETTE in order.
    		pieDataSet.setColors(colors);
    		pieDataSet.setDrawValues(true);
    		pieDataSet.setValueTextSize(getResources().getDimension(R.dimen.pie_chart_value_text_size));
    		pieDataSet.setValueFormatter(new PercentFormatter());

			Legend legend = chart.getLegend();
			legend.setForm(Legend.LegendForm.CIRCLE);
			legend.setFormSize(getResources().getDimension(R.dimen.pie_chart_legend_text_size));
			legend.setTextSize(getResources().getDimension(R.dimen.pie_chart_legend_text_size));
			legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
			legend.setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
			legend.setOrientation(Legend.LegendOrientation.VERTICAL);
			
 			chart.setDescription(null);
 			// With percent values on, each slice is drawn as its share of the sum of all slices,
 			// which is what PercentFormatter expects.
 			chart.setUsePercentValues(true);
 			chart.setDrawEntryLabels(false);
 			chart.setData(data);
 			chart.highlightValues(null);
 			chart.invalidate();
        }
        
        public PieChartFragment()
        {
        	
        }

		@Override
		public void onAttach(Activity activity)
		{
			super.onAttach(activity);
			
			this.activity = (EntrateActivity)activity;
		}        
		
		@Override
        public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_entrate_divisioni, container, false);
            
    		// Width in dp is pixels divided by density; for example, 1080 px at density 3.0 is 360
    		// dp.
    		Display display = activity.getWindowManager().getDefaultDisplay();
    		DisplayMetrics metrics = new DisplayMetrics();
    		display.getMetrics(metrics);
    		float dpWidth  = metrics.widthPixels / getResources().getDisplayMetrics().density;

    		// Three layouts follow from the width. At 360 dp in portrait, the pie shows and the
    		// extra columns are hidden. At 600 dp in landscape, the pie is hidden and the columns
    		// show. At 640 dp or more, in either orientation, both the pie and the columns show.
    		this.wide = dpWidth >= 640.0f;
    		this.landscape = !this.wide && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    		
    		if (this.landscape)
    		{
    			rootView.findViewById(R.id.pieChart).setVisibility(View.GONE);
    			
    			rootView.findViewById(R.id.headerSospeso).setVisibility(View.VISIBLE);
    			rootView.findViewById(R.id.headerIncassato).setVisibility(View.VISIBLE);
    			rootView.findViewById(R.id.incassatoTotale).setVisibility(View.VISIBLE);
    			rootView.findViewById(R.id.sospesoTotale).setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			rootView.findViewById(R.id.pieChart).setVisibility(View.VISIBLE);
    			
    			rootView.findViewById(R.id.headerSospeso).setVisibility(this.wide ? View.VISIBLE : View.GONE);
    			rootView.findViewById(R.id.headerIncassato).setVisibility(this.wide ? View.VISIBLE : View.GONE);
    			rootView.findViewById(R.id.incassatoTotale).setVisibility(this.wide ? View.VISIBLE : View.GONE);
    			rootView.findViewById(R.id.sospesoTotale).setVisibility(this.wide ? View.VISIBLE : View.GONE);
    		}
    		
			// The adapter is told which columns are hidden, read from the header visibility just
			// set, so the list rows line up with the headers.
			this.adapter = new EntryDivisionAdapter(
				this.activity, 
				this.activity.periodo,
				rootView.findViewById(R.id.headerIncassato).getVisibility() == View.GONE,
				rootView.findViewById(R.id.headerSospeso).getVisibility() == View.GONE);
            
            ((ListView)rootView.findViewById(R.id.listDivisioni)).setAdapter(this.adapter);
            
			// The totals are computed over the main report and written even into views that are
			// hidden. The second total goes to sospesoTotale, the first to incassatoTotale and the
			// grand total to totaleTotale.
			TotalsSummary summary = this.activity.periodo.summarize();
			
			((TextView)rootView.findViewById(R.id.sospesoTotale)).setText(this.activity.periodo.formatAmount(summary.getSecondTotal()));
			((TextView)rootView.findViewById(R.id.incassatoTotale)).setText(this.activity.periodo.formatAmount(summary.getFirstTotal()));
			((TextView)rootView.findViewById(R.id.totaleTotale)).setText(this.activity.periodo.formatAmount(summary.getGrandTotal()));    			
    		
			this.activity.setSubtitleText(PieChartFragment.this.periodLabel());
            return rootView;
        }
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) 
		{
			super.onViewCreated(view, savedInstanceState);
			
			// The pie is drawn only once the view is attached, because buildPieChart looks the
			// chart up through the activity.
			this.refresh();
		}
    }
	
	/**
	 * Draws the main report, plus the comparison report when there is one, as a line or bar chart
	 * grouped by the unit chosen with radio buttons. Below the chart, a panel shows the totals, or
	 * the figures of a single tapped point. The unit and chart type live only in the radio buttons
	 * and are saved as chars.
	 */
	public static class ChartFragment extends BusyCounterFragment
	{

		private EntrateActivity activity = null;
		
		/**
		 * Amount formatter set on the line data, using the main report's plain format.
		 */
		private IValueFormatter valueFormatter = new IValueFormatter()
	        {
				@Override
				public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) 
				{
					BigDecimal val = new BigDecimal(value);
					
					return ChartFragment.this.activity.periodo.format2(
							ChartFragment.this.activity.periodo.getPlainFormat(),
							val,
							true,
							null);
				}
	        };
		
		/**
		 * X-axis labels, where label i belongs to the entry at x = i. Each draw rebuilds them, and
		 * xAxisFormatter reads them. The list is created lazily by getLabels.
		 */
		private ArrayList<String> labels = null;
				
		private IAxisValueFormatter xAxisFormatter = new IAxisValueFormatter()
		{
			@Override
			public String getFormattedValue(float value, AxisBase axis) 
			{
				return ChartFragment.this.labelAt(value);
			}
		};
		
		/**
		 * Y-axis formatter, which shows axis values as amounts using the main report's plain
		 * format.
		 */
		private IAxisValueFormatter yAxisFormatter = new IAxisValueFormatter()
			{
				@Override
				public String getFormattedValue(float value, AxisBase axis) 
				{
					BigDecimal val = new BigDecimal(value);
					
					return ChartFragment.this.activity.periodo.format2(
							ChartFragment.this.activity.periodo.getPlainFormat(),
							val,
							true,
							null);
				}
			};
						
		/**
		 * The left axis is shown only when the screen is at least this many dp wide (see isWide).
		 */
		private static int minWideWidth = 480;
		
		/**
		 * Returns 'm' when the month toggle is checked, 's' when the week toggle is checked, and
		 * 'd' otherwise. The value is passed to buildPeriods and also chooses the label format.
		 */
		private char getUnit()
		{
			RadioButton toggle = (RadioButton)this.activity.findViewById(R.id.toggleMonth);
            
            if (toggle.isChecked())
            {
            	return 'm';
            }
            
            toggle = (RadioButton)this.activity.findViewById(R.id.toggleWeek);
            
            if (toggle.isChecked())
            {
            	return 's';
            }
            
            return 'd';
		}
		
		/**
		 * Returns 'b' when the bar toggle is checked and 'l' in every other case.
		 */
		private char getChartType()
		{
			RadioButton toggle = (RadioButton)this.activity.findViewById(R.id.toggleBar);
			
			if (toggle.isChecked())
			{
				return 'b';
			}
			
			return 'l';
		}
		
		private boolean isWide()
		{
    		Display display = activity.getWindowManager().getDefaultDisplay();
    		DisplayMetrics metrics = new DisplayMetrics();
    		display.getMetrics(metrics);
    		float dpWidth  = metrics.widthPixels / getResources().getDisplayMetrics().density;

    		return dpWidth >= minWideWidth;
		}
		
		/**
		 * Axis values arrive as floats. Anything outside [0, size) gets an empty label; otherwise
		 * the value is truncated, so 2.7 shows label 2.
		 */
		private String labelAt(float x)
		{
			if (x < 0 || x >= this.getLabels().size())
			{
				return "";
			}

			return this.getLabels().get((int)x);
		}

		private int labelCount()
		{
			return this.getLabels().size();
		}
		
		private ArrayList<String> getLabels()
		{
			if (this.labels == null)
			{
				this.labels = new ArrayList<String>();
			}

			return this.labels;
		}

		private void addLabel(String label)
		{
			this.getLabels().add(label);
		}

		private void clearLabels()
		{
			if (this.labels == null)
			{
				return;
			}

			this.labels.clear();
		}
				
		/**
		 * Checks the radio inside the busy counter so the toggle listeners do not call
		 * refreshChart during a restore. Any value other than 'b' selects the line chart.
		 */
		private void selectChartType(char chartType)
		{
			this.incrementBusy();
			
			try
			{
				if (chartType == 'b')
				{
					((RadioButton)this.activity.findViewById(R.id.toggleBar)).setChecked(true);
				}
				else
				{				
					((RadioButton)this.activity.findViewById(R.id.toggleLine)).setChecked(true);
				}
			}
			finally
			{
				this.decrementBusy();
			}

		}
		
		/**
		 * Same busy guard as selectChartType. 'm' selects month, 's' selects week, and any other
		 * char selects day.
		 */
		private void selectUnit(char unit)
		{
			this.incrementBusy();
			
			try
			{
				if (unit == 'm')
				{
					((RadioButton)this.activity.findViewById(R.id.toggleMonth)).setChecked(true);
				}
				else if (unit == 's')
				{					
					((RadioButton)this.activity.findViewById(R.id.toggleWeek)).setChecked(true);
				}
				else
				{
					((RadioButton)this.activity.findViewById(R.id.toggleDay)).setChecked(true);
				}
			}
			finally
			{
				this.decrementBusy();
			}
		}
		
		/**
		 * Only one chart is visible at a time, so the other one is hidden first. showSummary then
		 * resets the panel to totals, because each draw clears the highlight.
		 */
		private void refreshChart()
		{
        	if (this.isBusy())
        	{
        		return;
        	}
        	
        	if (this.getChartType() == 'b')
        	{
        		this.activity.findViewById(R.id.lineChart).setVisibility(View.GONE);
        		
        		this.drawBarChart();
        		this.showSummary();
        		this.activity.findViewById(R.id.barChart).setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		this.activity.findViewById(R.id.barChart).setVisibility(View.GONE);
        		
        		this.drawLineChart();
        		this.showSummary();
        		this.activity.findViewById(R.id.lineChart).setVisibility(View.VISIBLE);
        	}
		}
		
		/**
		 * Each bar's x is its position in the sorted union of both reports' period keys. A key
		 * present in only one report still gets a slot, filled with Period.empty. Both data sets
		 * therefore have the same length, which the bar tap listener relies on.
		 */
		private void drawBarChart()
        {
        	if (this.activity.periodo == null)
        	{
        		return;
        	}


			char unit = this.getUnit();

			TreeMap<Long, Period> periods1 = this.activity.periodo.buildPeriods(unit, null);
			// The comparison periods are built with the main report's start date passed as the
			// second argument; the main report passes null.
			TreeMap<Long, Period> periods2 = this.activity.compare != null ? this.activity.compare.buildPeriods(unit, this.activity.periodo.getStartDate()) : null;


        	ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        	
        	List<BarEntry> entries = new ArrayList<BarEntry>();

        	TreeSet<Long> allKeys = new TreeSet<Long>();
        	
        	allKeys.addAll(periods1.keySet());

        	if (periods2 != null)
        	{
        		allKeys.addAll(periods2.keySet());
        	}

        	// Labels use "MMM" for the month unit and "dd MMM" for day and week.
        	String dateFormat = (unit == 'm' ? "MMM" : "dd MMM");

        	this.clearLabels();

        	// All labels are added before the entries, in the same key order, so label i matches
        	// bar x = i.
        	for (Long key : allKeys)
			{
				CharSequence label = DateFormat.format(dateFormat, new Date(key));

				this.addLabel(label.toString());
			}
        
			int i = 0;

			for (Long key : allKeys)
			{
				Period pe;

				if (periods1.containsKey(key))
				{
					pe = periods1.get(key);
				}
				else
				{
					pe = Period.empty(new Date(key));
				}

				// The Period is attached as entry data so the tap handler can show its dates and
				// total.
				float v1 = pe != null ? pe.getTotal().floatValue() : 0;

				BarEntry entry = new BarEntry(i++, v1, pe);

				entries.add(entry);
			}
        	
			BarDataSet barData = new BarDataSet(
				entries, 
				DateRange.describeRange(activity.periodo.getStartDate(), activity.periodo.getEndDate()));
			
			// The main set uses the same colour constant as the main line in drawLineChart, and
			// the compare set uses another, so both chart types look alike.
			barData.setColor(0xff058dc7);

			dataSets.add(barData);
        	
			if (periods2 != null)
			{
				List<BarEntry> entries2 = new ArrayList<BarEntry>();

				i = 0;
				
				for (Long key : allKeys)
				{
					Period pe;

					if (periods2.containsKey(key))
					{
						pe = periods2.get(key);
					}
					else
					{
						pe = Period.empty(new Date(key));
					}

					if (i >= this.labelCount())
					{
						// Aggiunge ascissa fittizia
						CharSequence label = (unit == 'm' ? DateFormat.format("MMM", new Date(key)) : 
							DateFormat.format("dd MMM", new Date(key)));
						
						this.addLabel(label.toString());

						entries.add(new BarEntry(0, i, null));						
					}
					
					float v1 = pe.getTotal().floatValue();

					BarEntry entry = new BarEntry(i++, v1, pe);

					entries2.add(entry);
				}

				BarDataSet barData2 = new BarDataSet(
					entries2, 
					DateRange.describeRange(activity.compare.getStartDate(), activity.compare.getEndDate()));

				barData2.setColor(0xffed7e17);

				dataSets.add(barData2);
			}
			
	        // With two sets, each bar is 0.45 wide, groups are 0.1 apart and bars within a group
	        // have no gap: 2 × 0.45 + 0.1 = 1.0, so each group fills exactly one x unit starting
	        // at 0. A single set keeps its bars centred on integer x, so the axis starts at -0.5.
	        BarData data = new BarData(dataSets);
	        float fromX = -0.5f;

	        if (dataSets.size() > 1)
	        {
	        	data.setBarWidth(0.45f);
	        	data.groupBars(fromX = 0f, 0.1f, 0f);
	        }
	        
	        data.setValueTextSize(getResources().getDimension(R.dimen.bar_chart_value_text_size));
	        data.setValueTextColor(0xff000000);
	        data.setDrawValues(false);
	        
	        BarChart chart = (BarChart)this.activity.findViewById(R.id.barChart);
			
	        chart.setDescription(null);
	        chart.setGridBackgroundColor(0xffffffff);
	        chart.setData(data);
	        chart.animateY(1000);
	        
	        // X Axis
	        XAxis xAxis = chart.getXAxis();
	        
	        xAxis.setEnabled(true);
	        xAxis.setTextSize(getResources().getDimension(R.dimen.bar_chart_axis_text_size));
	        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
	        xAxis.setValueFormatter(this.xAxisFormatter);
	        xAxis.setAvoidFirstLastClipping(true);
	        xAxis.setGranularity(1.0f);
	        // The axis spans one unit per entry. For 5 keys, a single set runs from -0.5 to 4.5
	        // and grouped sets from 0 to 5.
	        xAxis.setAxisMinimum(fromX);
	        xAxis.setAxisMaximum(fromX + entries.size());
	        
	        // Left Axis
	        YAxis leftAxis = chart.getAxis(YAxis.AxisDependency.LEFT);
	        
	        leftAxis.setEnabled(this.isWide());
	        leftAxis.setTextSize(getResources().getDimension(R.dimen.bar_chart_axis_text_size));
	        leftAxis.setValueFormatter(this.yAxisFormatter);

	        // Right Axis
	        YAxis rightAxis = chart.getAxis(YAxis.AxisDependency.RIGHT);
	        
	        rightAxis.setEnabled(false);

	        // Legend
	        Legend legend = chart.getLegend();
	        
	        legend.setForm(Legend.LegendForm.CIRCLE);
	        legend.setFormSize(getResources().getDimension(R.dimen.bar_chart_legend_text_size));
			legend.setTextSize(getResources().getDimension(R.dimen.bar_chart_legend_text_size));
			legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
			legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
			legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);

	        // Clears any highlight left from the previous draw; fitScreen undoes any earlier zoom.
	        chart.highlightValues(null);
	        chart.fitScreen();
	        chart.invalidate();
        }		
		
		/**
		 * Unlike the bar chart, entries here are positional within each report: main point i and
		 * compare point i share an x whatever their dates, and the labels come from the main
		 * report's keys. When the comparison has more periods, extra labels from its keys and
		 * zero-valued placeholders with no data are appended to the main set. Example: 28 main
		 * days against 31 compare days adds labels and zero points at x 28 to 30.
		 */
		private void drawLineChart()
        {
        	if (this.activity.periodo == null)
        	{
        		return;
        	}

        	char unit = getUnit();
        	
			TreeMap<Long, Period> periods1 = this.activity.periodo.buildPeriods(unit, null);
			TreeMap<Long, Period> periods2 = this.activity.compare != null ? this.activity.compare.buildPeriods(unit, this.activity.periodo.getStartDate()) : null;
        	
        	ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        	
        	List<Entry> entries = new ArrayList<Entry>();
        	
        	this.clearLabels();

        	for (Long key : periods1.keySet())
			{
				CharSequence label = (unit == 'm' ? DateFormat.format("MMM", new Date(key)) : DateFormat.format("dd MMM", new Date(key)));

				this.addLabel(label.toString());
			}

        	int i = 0;
        	
        	for (Long key : periods1.keySet())
        	{
				Period pe = periods1.get(key);

				float v1 = pe != null ? pe.getTotal().floatValue() : 0;

				Entry entry = new Entry(i++, v1, pe);

				entries.add(entry);
        	}
        	
        	LineDataSet lineData = new LineDataSet(
        		entries, 
        		DateRange.describeRange(activity.periodo.getStartDate(), activity.periodo.getEndDate()));
        	
        	lineData.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        	lineData.setCubicIntensity(0.05f);
        	lineData.setLineWidth(4.0f);
        	lineData.setColor(0xff058dc7);
        	lineData.setDrawCircles(true);
        	lineData.setCircleColor(lineData.getColor());
        	lineData.setCircleColorHole(lineData.getColor());
        	// Only the main line is filled; the compare line below is drawn unfilled so both stay
        	// readable.
        	lineData.setDrawFilled(true);
        	
        	dataSets.add(lineData);

        	if (periods2 != null)
        	{
        		List<Entry> entries2 = new ArrayList<Entry>();

        		i = 0;

        		for (Long key : periods2.keySet())
        		{
        			Period pe = periods2.get(key);

        			if (i >= this.labelCount())
        			{
        				// Aggiunge ascissa fittizia
        				CharSequence label = (unit == 'm' ? DateFormat.format("MMM", new Date(key)) : 
        					DateFormat.format("dd MMM", new Date(key)));

        				this.addLabel(label.toString());

        				// The placeholder carries no Period, so tapping it makes showPointInfo
        				// fall back to the overall summary.
        				entries.add(new Entry(i, 0, null));        				
        			}
        			
        			float v1 = pe.getTotal().floatValue();

        			Entry entry = new Entry(i++, v1, pe);

        			entries2.add(entry);
        		}

        		LineDataSet lineData2 = new LineDataSet(
        			entries2, 
        			DateRange.describeRange(activity.compare.getStartDate(), activity.compare.getEndDate()));

        		lineData2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        		lineData2.setLineWidth(4.0f);
        		lineData2.setColor(0xffed7e17);
        		lineData2.setDrawCircles(true);
        		lineData2.setCircleColor(lineData2.getColor());
        		lineData2.setCircleColorHole(lineData2.getColor());
        		lineData2.setDrawFilled(false);

        		dataSets.add(lineData2);
        	}
        	
	        LineData data = new LineData(dataSets);
	        
	        data.setValueFormatter(this.valueFormatter);
	        data.setValueTextSize(getResources().getDimension(R.dimen.line_chart_value_text_size));
	        data.setValueTextColor(0xff000000);
	        data.setDrawValues(false);
	        
	        LineChart chart = (LineChart)this.activity.findViewById(R.id.lineChart);
	        
	        chart.animateY(1000);
	        chart.setDescription(null);
	        chart.setGridBackgroundColor(0xffffffff);
	        chart.setData(data);
	        
	        // X Axis
	        XAxis xAxis = chart.getXAxis();
	        
	        xAxis.setEnabled(true);
	        xAxis.setTextSize(getResources().getDimension(R.dimen.line_chart_axis_text_size));
	        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
	        xAxis.setValueFormatter(this.xAxisFormatter);
	        xAxis.setAvoidFirstLastClipping(true);
	        xAxis.setGranularity(1.0f);
	        
	        // Left Axis
	        YAxis leftAxis = chart.getAxis(YAxis.AxisDependency.LEFT);
	        
	        leftAxis.setEnabled(this.isWide());
	        leftAxis.setTextSize(getResources().getDimension(R.dimen.line_chart_axis_text_size));
	        leftAxis.setValueFormatter(this.yAxisFormatter);

	        // Right Axis
	        YAxis rightAxis = chart.getAxis(YAxis.AxisDependency.RIGHT);
	        
	        rightAxis.setEnabled(false);

	        // Legend
	        Legend legend = chart.getLegend();
	        
	        legend.setForm(Legend.LegendForm.CIRCLE);
	        legend.setFormSize(getResources().getDimension(R.dimen.line_chart_legend_text_size));
			legend.setTextSize(getResources().getDimension(R.dimen.line_chart_legend_text_size));
			legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
			legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
			legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);

	        chart.highlightValues(null);
	        chart.fitScreen();
	        chart.invalidate();
        }
        
        /**
         * Shows the main range and its grand total. When compare is set, it also shows the signed
         * difference, the percent change of the main total against the compare total, and a
         * coloured trend icon. When the main report is null, the whole panel is hidden.
         */
        private void showSummary()
        {
        	if (this.activity.periodo == null)
        	{
        		this.activity.findViewById(R.id.entInfo).setVisibility(View.GONE);
        		return;
        	}
        	
    		this.activity.findViewById(R.id.entInfo).setVisibility(View.VISIBLE);

    		((TextView)this.activity.findViewById(R.id.entInfoLabel)).setText(
				DateRange.describeRangeStyled(
					this.activity.periodo.getStartDate(),
					this.activity.periodo.getEndDate(),
					1));

    		TotalsSummary totals = this.activity.periodo.summarize();

    		((TextView)this.activity.findViewById(R.id.entInfoValue)).setText(
				this.activity.periodo.formatAmountWithSuffix(totals.getGrandTotal(), " €"));
    		
    		this.activity.findViewById(R.id.entInfoValue).setVisibility(View.VISIBLE);
    		
    		// Compare
    		if (this.activity.compare == null)
    		{
    			this.activity.findViewById(R.id.entInfoCmp).setVisibility(View.GONE);
    			this.activity.findViewById(R.id.entInfoCmpLabel).setVisibility(View.GONE);
    			return;
    		}
    		
    		TotalsSummary cmpTotals = this.activity.compare.summarize();
    		BigDecimal percent = BigDecimal.ZERO;
    		
    		// Both totals positive gives main × 100 ÷ compare, rounded to 2 decimals HALF_DOWN,
    		// minus 100; for example 150 against 120 gives 125.00 − 100 = 25.00. Only the main
    		// total positive gives 100, only the compare total positive gives −100, and neither
    		// gives 0.
    		if (totals.getGrandTotal().compareTo(BigDecimal.ZERO) > 0 && cmpTotals.getGrandTotal().compareTo(BigDecimal.ZERO) > 0)
    		{
    			percent = totals.getGrandTotal().multiply(new BigDecimal(100)).divide(cmpTotals.getGrandTotal(), 2, RoundingMode.HALF_DOWN).subtract(new BigDecimal(100));
    		}
    		else if (totals.getGrandTotal().compareTo(BigDecimal.ZERO) > 0)
    		{
    			percent = new BigDecimal(100);
    		}
    		else if (cmpTotals.getGrandTotal().compareTo(BigDecimal.ZERO) > 0)
    		{
    			percent = new BigDecimal(100).negate();
    		}
    		
    		TextView cmp = (TextView)this.activity.findViewById(R.id.entInfoCmp);
    		
    		// The difference and the percent are both formatted through the compare report's
    		// helpers.
    		cmp.setText(String.format(
    			"%s (%s)",
    			this.activity.compare.formatSigned(totals.getGrandTotal().subtract(cmpTotals.getGrandTotal()), " €"),
    			this.activity.compare.formatPercent(percent)));
    		
    		TextView trend = (TextView)this.activity.findViewById(R.id.entInfoTrend);
    		
    		int cmr = percent.compareTo(BigDecimal.ZERO);
    		// The negative colour is used only when the percent is below zero; zero gets the
    		// positive colour with the stable icon.
    		int cmc = (cmr < 0) ? R.color.percentuale_negativa : R.color.percentuale_positiva;
    		
    		if (cmr < 0)
    		{
    			cmp.setTextColor(this.getResources().getColor(R.color.percentuale_negativa));
    			trend.setText(this.getResources().getString(R.string.icon_trend_down));
    		}
    		else if (cmr > 0)
    		{
    			cmp.setTextColor(this.getResources().getColor(R.color.percentuale_positiva));
    			trend.setText(this.getResources().getString(R.string.icon_trend_up));
    		}
    		else
    		{
    			cmp.setTextColor(this.getResources().getColor(R.color.percentuale_positiva));
    			trend.setText(this.getResources().getString(R.string.icon_trend_stable));
    		}

    		trend.setTextColor(this.getResources().getColor(cmc));
    		trend.setVisibility(View.VISIBLE);
    		
    		((TextView)this.activity.findViewById(R.id.entInfoCmpLabel)).setText(
				DateRange.describeRangeStyled(
					this.activity.compare.getStartDate(),
					this.activity.compare.getEndDate(),
					2));
    		
    		this.activity.findViewById(R.id.entInfoCmp).setVisibility(View.VISIBLE);
    		this.activity.findViewById(R.id.entInfoCmpLabel).setVisibility(View.VISIBLE);
        }		
        
        /**
         * Fills the same panel for one tapped period, with secondPoint supplying the compare
         * period. A missing point, or one without a Period (such as a line placeholder), falls
         * back to showSummary. Without a compare period, the trend, difference and compare label
         * are hidden.
         */
        private void showPointInfo(Entry point, Entry secondPoint) 
        {
        	Period pe = point != null ? (Period)point.getData() : null;
        	
        	if (pe == null)
        	{
        		this.showSummary();
        		
        		return;
        	}
        	
        	Period cmp = secondPoint != null ? (Period)secondPoint.getData() : null;
        	
    		this.activity.findViewById(R.id.entInfo).setVisibility(View.VISIBLE);
    		
    		((TextView)this.activity.findViewById(R.id.entInfoLabel)).setText(
				DateRange.describeRangeStyled(
					pe.getStartDate(), 
					pe.getEndDate(),
					1));

    		((TextView)this.activity.findViewById(R.id.entInfoValue)).setText(
				this.activity.periodo.formatAmountWithSuffix(pe.getTotal(), " €"));
    		
    		this.activity.findViewById(R.id.entInfoValue).setVisibility(View.VISIBLE);
    		
    		// Compare
    		if (cmp == null)
    		{
    			this.activity.findViewById(R.id.entInfoTrend).setVisibility(View.GONE);
    			this.activity.findViewById(R.id.entInfoCmp).setVisibility(View.GONE);
    			this.activity.findViewById(R.id.entInfoCmpLabel).setVisibility(View.GONE);
    			return;
    		}    		
    		
    		BigDecimal percent = BigDecimal.ZERO;
    		
    		if (pe.getTotal().compareTo(BigDecimal.ZERO) > 0 && cmp.getTotal().compareTo(BigDecimal.ZERO) > 0)
    		{
    			// Same formula as showSummary. For example, 80 against 100 gives 80.00 − 100 =
    			// −20.00, shown in the negative colour with the down icon.
    			percent = pe.getTotal().multiply(new BigDecimal(100)).divide(cmp.getTotal(), 2, RoundingMode.HALF_DOWN).subtract(new BigDecimal(100));
    		}
    		else if (pe.getTotal().compareTo(BigDecimal.ZERO) > 0)
    		{
    			percent = new BigDecimal(100);
    		}
    		else if (cmp.getTotal().compareTo(BigDecimal.ZERO) > 0)
    		{
    			percent = new BigDecimal(100).negate();
    		}
    		
    		TextView cmp2 = (TextView)this.activity.findViewById(R.id.entInfoCmp);
    		
    		cmp2.setText(String.format(
    			"%s (%s)",
    			this.activity.compare.formatSigned(pe.getTotal().subtract(cmp.getTotal()), " €"),
    			this.activity.compare.formatPercent(percent)));
    		    		
    		TextView trend = (TextView)this.activity.findViewById(R.id.entInfoTrend);
    		
    		int cmr = percent.compareTo(BigDecimal.ZERO);
    		int cmc = (cmr < 0) ? R.color.percentuale_negativa : R.color.percentuale_positiva;
    		
    		if (cmr < 0)
    		{
    			cmp2.setTextColor(this.getResources().getColor(R.color.percentuale_negativa));
    			trend.setText(this.getResources().getString(R.string.icon_trend_down));
    		}
    		else if (cmr > 0)
    		{
    			cmp2.setTextColor(this.getResources().getColor(R.color.percentuale_positiva));
    			trend.setText(this.getResources().getString(R.string.icon_trend_up));
    		}
    		else
    		{
    			cmp2.setTextColor(this.getResources().getColor(R.color.percentuale_positiva));
    			trend.setText(this.getResources().getString(R.string.icon_trend_stable));
    		}

    		trend.setTextColor(this.getResources().getColor(cmc));
    		trend.setVisibility(View.VISIBLE);
    		
    		((TextView)this.activity.findViewById(R.id.entInfoCmpLabel)).setText(
				DateRange.describeRangeStyled(
					cmp.getStartDate(), 
					cmp.getEndDate(),
					2));
		    		
    		this.activity.findViewById(R.id.entInfoCmp).setVisibility(View.VISIBLE);
    		this.activity.findViewById(R.id.entInfoCmpLabel).setVisibility(View.VISIBLE);
		}		
		
		/**
		 * Subtitle describing the main range; null when there is no report.
		 */
		private String getPeriodLabel()
		{
			if (this.activity.periodo == null)
			{
				return null;
			}
			
			return DateRange.describeRange(
				this.activity.periodo.getStartDate(), 
				this.activity.periodo.getEndDate());
		}
		
		public ChartFragment()
        {
			
        }

		@Override
		public void onAttach(Activity activity)
		{
			super.onAttach(activity);
			
			this.activity = (EntrateActivity)activity;
		}
		
		@Override
        public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_entrate_chart, container, false);
            
     		((RadioGroup)rootView.findViewById(R.id.toggleUnit)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    			
    			// Any change of unit or chart type redraws, except while the busy counter is
    			// raised during a restore.
    			@Override
    			public void onCheckedChanged(RadioGroup group, int checkedId) {
    				
    				if (ChartFragment.this.isBusy())
        			{
        				return;
        			}
    				
    				ChartFragment.this.refreshChart();
    			}
    		});
    		
    		((RadioGroup)rootView.findViewById(R.id.toggleChartType)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    			
    			@Override
    			public void onCheckedChanged(RadioGroup group, int checkedId) {
    				
    				if (ChartFragment.this.isBusy())
        			{
        				return;
        			}
    				
    				ChartFragment.this.refreshChart();
    			}
    		});
            
    		((LineChart)rootView.findViewById(R.id.lineChart)).setOnChartValueSelectedListener(new OnChartValueSelectedListener() 
    		{
    			
				// Pairs the tapped point with the entry at the same x in the other set. A tap on
				// the compare set (index 1) looks up the main entry at that x. A tap on the main
				// set looks up the compare entry only when x is within the compare set's count,
				// since the compare line can be shorter.
				@Override
				public void onValueSelected(final Entry e, final Highlight highlight) 
				{
					List<ILineDataSet> dataSets = ((LineData)((LineChart)ChartFragment.this.activity.findViewById(R.id.lineChart)).getData()).getDataSets();
					
					if (dataSets.size() == 1)
					{
						ChartFragment.this.showPointInfo(e, null);
					}
					else
					{
						if (highlight.getDataSetIndex() == 1)
						{
							ChartFragment.this.showPointInfo(dataSets.get(0).getEntryForIndex((int)e.getX()), e);
						}
						else
						{
							ChartFragment.this.showPointInfo(e, (int)e.getX() < dataSets.get(1).getEntryCount() ? dataSets.get(1).getEntryForIndex((int)e.getX()) : null);
						}						
					}
				}
				
				@Override
				public void onNothingSelected() 
				{
					// Deselecting returns the panel to the totals.
					ChartFragment.this.showSummary();
				}
			});
    		
    		((BarChart)rootView.findViewById(R.id.barChart)).setOnChartValueSelectedListener(new OnChartValueSelectedListener() 
    		{
    			
				// Both bar sets span every key of the union, so the same x exists in both and no
				// bounds check is made.
				@Override
				public void onValueSelected(final Entry e, final Highlight highlight) 
				{
					List<IBarDataSet> dataSets = ((BarData)((BarChart)ChartFragment.this.activity.findViewById(R.id.barChart)).getData()).getDataSets();
					
					if (dataSets.size() == 1)
					{
						ChartFragment.this.showPointInfo(e, null);
					}
					else
					{
						if (highlight.getDataSetIndex() == 1)
						{
							ChartFragment.this.showPointInfo(dataSets.get(0).getEntryForIndex((int)e.getX()), e);
						}
						else
						{
							ChartFragment.this.showPointInfo(e, dataSets.get(1).getEntryForIndex((int)e.getX()));
						}						
					}
				}
				
				@Override
				public void onNothingSelected() 
				{
					ChartFragment.this.showSummary();
				}
			});
            
			this.activity.setSubtitleText(ChartFragment.this.getPeriodLabel());
            return rootView;
        }
		
		@Override
		public void onSaveInstanceState(Bundle state) 
		{
			super.onSaveInstanceState(state);
			
			// Saved as chars and read back in onViewCreated through selectUnit and
			// selectChartType.
			state.putChar("chart-unit", this.getUnit());
			state.putChar("chart-type", this.getChartType());
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) 
		{
			super.onViewCreated(view, savedInstanceState);
			
			// The radios are restored inside the busy counter so their listeners skip. On a fresh
			// start the defaults are day units and the line chart.
			this.incrementBusy();
			
			try
			{
				if (savedInstanceState != null)
				{
					this.selectUnit(savedInstanceState.getChar("chart-unit"));
					this.selectChartType(savedInstanceState.getChar("chart-type"));
				}
				else
				{				
					this.selectUnit('d');
					this.selectChartType('l');
				}
			}
			finally
			{
				this.decrementBusy();
			}
			
			// Called after decrementBusy, because refreshChart returns without drawing while the
			// counter is raised.
			this.showSummary();			
			this.refreshChart();
		}
	}

	/**
	 * A non-static inner class, so it can build its dialog on the activity and deliver the result
	 * to it. It fetches the main report, and the comparison report when both compare dates are
	 * set, with sequential POST requests on a background thread. The reports, or the exception,
	 * are handed over in onPostExecute.
	 */
	public class LoadEntrateTask extends AsyncTask<Void, String, Void>
	{
		private final int mode;
		private final Date startDate;
		private final Date endDate;
		private final Date compareStart;
		private final Date compareEnd;
		/**
		 * Back and outside taps cannot dismiss the dialog; only its Cancel button can, which calls
		 * cancel(false). A request already in flight still runs, but onCancelled is called instead
		 * of onPostExecute, so nothing is shown.
		 */
		private final ProgressDialog progressDialog;
		private final CountDownTimer delayTimer;
		/**
		 * Written on the background thread and read only in onPostExecute, after doInBackground
		 * has returned.
		 */
		private Exception error;
		private HttpURLConnection connection;
		private Report periodData;
		private Report compareData;
		
		public LoadEntrateTask(int mode, Date startDate, Date endDate, Date compareStart, Date compareEnd)
		{		
			this.mode = mode;
			this.startDate = startDate;
			this.endDate = endDate;
			this.compareStart = compareStart;
			this.compareEnd = compareEnd;
			
			this.progressDialog = new ProgressDialog(EntrateActivity.this);

			this.progressDialog.setTitle("Calcolo entrate");
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setButton(
				ProgressDialog.BUTTON_NEGATIVE, 
				EntrateActivity.this.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() 
				{
			        @Override
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        	LoadEntrateTask.this.cancel(false);
			        }
			});
			
			// Show the progress dialog only if loading takes longer than a second
			this.delayTimer = new CountDownTimer(1000, 1001) 
			{
				@Override
				public void onTick(long millisUntilFinished) 
				{
					
				}
				
				@Override
				public void onFinish() 
				{
					LoadEntrateTask.this.progressDialog.show();
				}
			};
		}
		
		@SuppressWarnings("resource")
		@Override
		protected Void doInBackground(Void... params) 
		{					
            try
            {    
            	JsonReader reader;
            	
            	// Both requests send the same parameters except the dates: the session's company
            	// id, ISO-formatted dates, and 'd' for both unita and dettaglio whatever the chart
            	// unit. The charts regroup by unit locally through buildPeriods.
            	List<ValueHolder> postValues = new ArrayList<ValueHolder>();            	
            	
            	postValues.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
            	postValues.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(this.startDate)));
            	postValues.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(this.endDate)));
            	postValues.add(new BasicNameValue("unita", Character.toString('d')));
            	postValues.add(new BasicNameValue("dettaglio", Character.toString('d')));

            	// Progress messages reach the dialog through onProgressUpdate even before it is
            	// shown, so it opens with the current step.
            	this.publishProgress("Calcolo entrate periodo...");
            	            	
            	this.connection = ServerSession.getInstance().openPostWithParams("GetEntrate", postValues);
            	
				// Any status other than 200 becomes a StatusCodeException. It is caught below and
				// reported through showError.
				int statusCode = this.connection.getResponseCode();

				if (statusCode != HttpURLConnection.HTTP_OK) 
				{
					throw new StatusCodeException(statusCode, this.connection.getResponseMessage());
				}				 
				
				// The charset is taken from the response's Content-Type header.
				reader = new JsonReader(new InputStreamReader(this.connection.getInputStream(), StringUtils.charsetOf(this.connection.getContentType())));

				// The validity check reads from the same reader before Report.parse, so it must
				// stay first.
				JsonHelper.readIsValid(reader);
				
            	this.periodData = Report.parse(reader);
            	
            	if (this.compareStart != null && this.compareEnd != null)
            	{
                	this.publishProgress("Calcolo entrate secondo periodo ...");
            	            	
	            	// The first reader and connection are closed before this.connection is
	            	// replaced. The finally block only disconnects whichever connection is current
	            	// at the end.
	            	postValues.clear();
	            	
	            	reader.close();
	            	this.connection.disconnect();
	            	
	            	postValues.add(new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()));
	            	postValues.add(new BasicNameValue("dataIni", DateUtils.formatIsoDate(this.compareStart)));
	            	postValues.add(new BasicNameValue("dataFin", DateUtils.formatIsoDate(this.compareEnd)));
	            	postValues.add(new BasicNameValue("unita", Character.toString('d')));
	            	postValues.add(new BasicNameValue("dettaglio", Character.toString('d')));
	
	            	this.connection = ServerSession.getInstance().openPostWithParams("GetEntrate", postValues);
	            	
					statusCode = this.connection.getResponseCode();
	
					if (statusCode != HttpURLConnection.HTTP_OK) 
					{
						throw new StatusCodeException(statusCode, this.connection.getResponseMessage());
					}				 
					
					reader = new JsonReader(new InputStreamReader(this.connection.getInputStream(), StringUtils.charsetOf(this.connection.getContentType())));

					JsonHelper.readIsValid(reader);
	            	
	            	this.compareData = Report.parse(reader);
            	}
            }
            catch (Exception e)
            {
            	// The exception is kept rather than thrown so it can be shown on the UI thread. If
            	// the second request fails, periodData may already be set, but onPostExecute
            	// checks the error first.
            	this.error = e;
            }
            finally
            {
            	if (this.connection != null)
            	{
            		this.connection.disconnect();
            	}
            }
            
			return null;
		}
				
		@Override
		protected void onProgressUpdate(String... progress)
		{
			this.progressDialog.setMessage(progress[0]);
		}
		
		@Override
		protected void onPreExecute() 
		{						
			// Runs on the UI thread before the background work starts, so the one-second delay
			// counts from the start of the load.
			this.delayTimer.start();
		}		
		
		@Override
		protected void onPostExecute(Void unused)
		{			
			// The timer is stopped first so the dialog cannot appear after the result has arrived.
			this.delayTimer.cancel();
			
			if (this.progressDialog.isShowing())
			{
				this.progressDialog.dismiss();
			}
			
			// An error wins over any partly loaded report: nothing is shown except the exception.
			if (this.error != null)
			{
				showError(this.mode, this.error);
			}
			else
			{				
				// compareData is null whenever no comparison was requested, which the result
				// fragments treat as a single data set.
				showResult(this.mode, this.periodData, this.compareData);
			}
					
			EntrateActivity.this.loadTask = null;
		}
		
		@Override
		protected void onCancelled()
		{
			// The timer and dialog are cleaned up here because, after cancel, onPostExecute is not
			// called.
			this.delayTimer.cancel();
			
			if (this.progressDialog.isShowing())
			{
				this.progressDialog.dismiss();
			}

			EntrateActivity.this.loadTask = null;
		}			
	}	

	/**
	 * Cancelling here keeps a late result from replacing fragments after the activity has stopped.
	 * The task clears loadTask itself in onCancelled.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (this.loadTask != null)
		{
			this.loadTask.cancel(false);
		}
	}
}
