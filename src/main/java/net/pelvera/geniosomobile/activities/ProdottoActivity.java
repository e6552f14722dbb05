/*
 * Shows one product's card. On first creation it fetches the product from the server with a
 * "GetProdotto" POST, using the cart's price list and customer when a cart exists, and waits for
 * the result before adding the details fragment. When the image is tapped, an image-gallery
 * fragment is pushed on the back stack. The product and the id of the focused detail live on the
 * activity: both fragments read the product in onAttach, and both values are saved to and restored
 * from the instance Bundle. The details fragment reads and writes its display settings in the
 * activity's SharedPreferences.
 */
package net.pelvera.geniosomobile.activities;

import app.invoice.AgentPermissions;
import app.invoice.CompanyInfo;
import app.invoice.Cart;
import app.invoice.EntryDetail;
import app.invoice.InvoiceLine;
import app.invoice.Product;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;

import content.ValueHolder;

import params.BasicNameValue;

import error.StatusCodeException;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;
import net.pelvera.geniosomobile.views.ArticleInfoScrollView;
import net.pelvera.geniosomobile.views.BusyCounterFragment;
import net.pelvera.geniosomobile.views.DetailGridView;

import app.server.ServerSession;
import app.util.ActivityUtils;
import app.util.DocumentFormatter;
import app.util.JsonHelper;
import app.util.MoneyUtils;
import app.util.StringUtils;

import adapters.ImagePagerAdapter;
import adapters.SimplePagerAdapter;

// *****************************************************************
// * ProdottoActivity
// * View de la card des articles
// *****************************************************************
public class ProdottoActivity extends BaseCartActivity {

	// Article conrecné chargé dans cette vue
	private Product product = null;

	/**
	 * Id of the detail focused in the grid, or null when none is focused. refreshDisplay updates
	 * it through setFocusedDettaglio, and it is saved so a recreated details fragment can restore
	 * the same focus.
	 */
	private String focusedDettaglioId = null;

	/**
	 * A BACKGROUND_SERVICE_ENABLED broadcast closes the card and reports the broadcast as handled.
	 * Any other action is left to the base class.
	 */
	@Override
	protected boolean shouldIgnoreBroadcast(Context context, Intent intent) {
		if(StringUtils.compareNullable(intent.getAction(), PelveraMobile.BACKGROUND_SERVICE_ENABLED) == 0) {
			finish();
			return true;
		}
		return super.shouldIgnoreBroadcast(context, intent);
	}

	/**
	 * Only the id is kept, not the detail object, so it can be put in a Bundle as a string.
	 */
	private void setFocusedDettaglio(EntryDetail focusedDettaglio) {
		this.focusedDettaglioId = (focusedDettaglio != null ? focusedDettaglio.getDetailId() : null);
	}

	/**
	 * Set in onCreate and cleared by the task's onPostExecute or onCancelled, so onStop only
	 * cancels a task that has not finished yet.
	 */
	private ProductLoadTask loadTask;

	/**
	 * Created by ProductLoadTask.onPreExecute and dismissed by the task's completion callbacks.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Private preferences file shared with ProductDetailsFragment, which keeps the VAT toggle, the
	 * stock mode and the grid's hide and sort settings there.
	 */
	private SharedPreferences prefs;

	/**
	 * Uses replace plus addToBackStack, so Back or the action-bar home button (popBackStack below)
	 * returns to the details fragment. The replaced fragment is not destroyed while its entry is
	 * on the stack.
	 */
	private void showImagesFragment() {
		Fragment fragment = new ProductImagesFragment();
		fragment.setRetainInstance(true);
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.container, fragment)
				.addToBackStack(null)
				.commit();
	}

	/**
	 * On first creation it loads the product and adds the details fragment. On recreation it only
	 * restores state. On a load failure it returns after showing the exception, leaving an empty
	 * container and no registered receivers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments take the product in onAttach, during super.onCreate, so it is read back first.
		if(savedInstanceState != null)
			product = savedInstanceState.getParcelable("prodotto-index");
		super.onCreate(savedInstanceState);
		applyActionBarIcon();

		// When the check returns true, creation stops here, before the preferences, layout and
		// receivers are set up.
		if(ActivityUtils.checkConnectionOrShowError(this)) return;

		prefs = getSharedPreferences("PelveraMobile", MODE_PRIVATE);

		Bundle args = getIntent().getExtras();
		setContentView(R.layout.activity_prodotto);
		if(savedInstanceState == null) {
			// préparer et lancer la tache de recherche du article
			try {
				Cart cart = ServerSession.getInstance().getCart();
				loadTask = new ProductLoadTask(
						args.getString("idProdotto"),
						cart == null ? null : cart.getPriceListId(),
						cart == null ? null : cart.getCustomerCode()
						);
				// get() waits for doInBackground's result. That method never throws: it stores its
				// exception in loadTask.error and returns null, so the next line rethrows the
				// stored error into the catch below.
				product = loadTask.execute((Void)null).get();
				if(loadTask.error != null) throw loadTask.error;

			} catch(Exception e) {
				ActivityUtils.showException(this, e);
				return;
			}

			Bundle fragmentArgs = new Bundle();
			Fragment innerFragment;

			// The key is always put, with null when idDettaglio is not valid. The details
			// fragment's containsKey check therefore succeeds and it passes that null on as the
			// focused detail.
			fragmentArgs.putString("focused-dettaglio", 
					(DocumentFormatter.isValidValue(args.getString("idDettaglio")))
						? args.getString("idDettaglio") : null );

			innerFragment = new ProductDetailsFragment();
			// Retained so the fragment instance survives configuration changes instead of being
			// rebuilt from its arguments.
			innerFragment.setRetainInstance(true);
			innerFragment.setArguments(fragmentArgs);

			// commitment dans la manager des fragment
			getFragmentManager()
					.beginTransaction()
					.add(R.id.container, innerFragment)
					.commit();
		} else {
			// On recreation the fragment manager restores the fragments, so only the product (read
			// above) and the selected detail id come back from the Bundle and nothing is reloaded.
			focusedDettaglioId = savedInstanceState.getString("focused-dettaglio");
		}

		registerReceivers();
	}

	/**
	 * Home pops the image gallery when it is on the back stack. With an empty stack it behaves
	 * like Back and leaves the card.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				if(getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStack();
					return true;
				} else {
					onBackPressed();
					return true;
				}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stored under the same keys that onCreate reads back before super.onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("prodotto-index", product);
		outState.putString("focused-dettaglio", focusedDettaglioId);
	}

	/**
	 * cancel(false) does not interrupt a request in progress. AsyncTask then runs onCancelled
	 * instead of onPostExecute when doInBackground returns.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(loadTask != null) loadTask.cancel(false);
	}

	// Classe de chargement des donnée
	private class ProductLoadTask extends AsyncTask<Void, String, Product> {
		/**
		 * Constructor inputs. The price list and the customer are null when no cart exists.
		 */
		private final String productId;

		private final String priceListId;

		private final String customerId;

		ProductLoadTask(String codiceProdotto, String listino, String cliente) {
			this.productId = codiceProdotto;
			this.priceListId = listino;
			this.customerId = cliente;
		}

		/**
		 * Kept as a field so the finally block can disconnect it whether reading succeeded or
		 * failed.
		 */
		private HttpURLConnection connection;

		private CountDownTimer progressTimer;

		/**
		 * Any exception from the request or parsing ends up here. onCreate checks it after get(),
		 * because doInBackground swallows it and returns null.
		 */
		private Exception error;

		/**
		 * Builds the request from the session company and the task fields. An empty price list
		 * falls back to the company preference's list, and an empty customer puts null in the
		 * array instead of an idAnagrafica pair. The JSON reply is parsed into a Product.
		 */
		@Override
		protected Product doInBackground(Void... params) {
			publishProgress("Connessione con il server...");
			try {
				CompanyInfo info = ServerSession.getInstance().getCompany();
				AgentPermissions prefs = info.getPreferences();
				connection = ServerSession.getInstance().openPostWithFilteredParams("GetProdotto", new ValueHolder[] {
						new BasicNameValue("idAzienda", ServerSession.getInstance().getCompanyId()),
						new BasicNameValue("idProdotto", productId),
						new BasicNameValue("idMagazzino", info.getWarehouseId()),
						new BasicNameValue("idListino", StringUtils.isBlank(priceListId) ? prefs.getPriceListId() : priceListId),
						StringUtils.isBlank(customerId) ? null : new BasicNameValue("idAnagrafica", customerId),
				});

				// Any status other than 200 becomes a StatusCodeException, which ends up in error
				// with a null result.
				if(connection.getResponseCode() != 200) throw new StatusCodeException(connection.getResponseCode(), connection.getResponseMessage());
				publishProgress("Lettura risultato...");

				// The stream is decoded with the charset named in the response's Content-Type
				// header.
				JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StringUtils.charsetOf(connection.getContentType())));
				// readIsValid reads from the same reader before Product.fromJson parses the
				// product, so the two calls must stay in this order.
				JsonHelper.readIsValid(reader);
				return Product.fromJson(reader);
			} catch(Exception e) {
				error = e;
			} finally {
				if(connection != null) connection.disconnect();
			}
			return null;
		}

		/**
		 * Cancelling the timer stops a dialog that has not appeared yet from showing after the
		 * load ends. Clearing loadTask keeps onStop from cancelling a finished task.
		 */
		@Override
		protected void onPostExecute(Product result) {
			progressTimer.cancel();
			if(progressDialog.isShowing()) progressDialog.dismiss();
			loadTask = null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Shows the step text passed to publishProgress in doInBackground.
			progressDialog.setMessage(values[0]);
		}

		/**
		 * Same cleanup as onPostExecute, reached after cancel from the dialog button or from
		 * onStop.
		 */
		@Override
		protected void onCancelled() {
			progressTimer.cancel();
			if(progressDialog.isShowing()) progressDialog.dismiss();
			loadTask = null;
		}

		/**
		 * Runs on the UI thread before the request starts. The dialog cannot be dismissed by Back
		 * or an outside tap, so its Cancel button is the only way to stop the load from the
		 * dialog.
		 */
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ProdottoActivity.this);
			progressDialog.setTitle("Ricerca prodotto");
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					cancel(false);
				}
			});

			// la boîte de progression n'apparaît qu'après une seconde
			progressTimer = new CountDownTimer(1000, 1001) {
				public void onTick(long millisUntilFinished) {
					// not used
				}

				public void onFinish() {
					progressDialog.show();
				}
			};
			// onFinish shows the dialog when the one-second countdown ends, unless onPostExecute
			// or onCancelled cancels the timer first. A load shorter than a second therefore never
			// shows a dialog.
			progressTimer.start();
		}
	}

	// Vue des images de l'article
	public static class ProductImagesFragment extends BusyCounterFragment {
		// Vue conteneur
		private ProdottoActivity activity;
		// Donnée contenant les info de l'article
		private Product product;

		/**
		 * Kept as a field so getImageTitle can read the current page from it.
		 */
		private ViewPager pager;

		/**
		 * For example, with 3 frames on the second page it gives "Immagini prodotto (2 di 3)".
		 * With one frame or fewer it gives the singular title without a counter.
		 */
		private String getImageTitle() {
			return (product.getFrames() > 1) ? String.format("Immagini prodotto (%s di %s)", Integer.toString(pager.getCurrentItem() + 1), Integer.toString(product.getFrames())) : "Immagine prodotto";
		}

		/**
		 * The activity fills product before super.onCreate, so a fragment restored during
		 * recreation also finds it set here.
		 */
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			this.activity = (ProdottoActivity)activity;
			this.product = this.activity.product;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.fragment_prodotto_images, container, false);

			// insertion de donnée de l'article
			((TextView)root.findViewById(R.id.idProdotto)).setText(product.getProductId());
			((TextView)root.findViewById(R.id.descProdottoDettaglio)).setText(product.getDescription());


			// chargement des images en adaptant les urls
			pager = (ViewPager)root.findViewById(R.id.pager);
			// The URLs are built from the product's image id and frame count.
			pager.setAdapter(new ImagePagerAdapter(getActivity(), ServerSession.buildProductImageUrls(
					product.getImageId(),
					product.getFrames())));
			pager.setCurrentItem(0);
			// Keeps the action-bar subtitle's page counter in step with the page shown.
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float v, int i2) {
					// non utilisé
				}

				@Override
				public void onPageScrollStateChanged(int i) {
					// non utilisé
				}

				@Override
				public void onPageSelected(int i) {
					// au changement de page on met à jour le titre
					ProductImagesFragment.this.activity.setSubtitleText(getImageTitle());
				}
			});

			// the note
			TextView noteImmagine = (TextView)root.findViewById(R.id.noteImmagine);
			// Without a note, both the note view and its separator are hidden. A long note scrolls
			// inside its own TextView.
			if(!TextUtils.isEmpty(product.getImageNote())) {
				noteImmagine.setText(product.getImageNote());
				noteImmagine.setMovementMethod(new ScrollingMovementMethod());
			} else {
				noteImmagine.setVisibility(View.GONE);
				root.findViewById(R.id.sepNoteImmagine).setVisibility(View.GONE);
			}

			// Sets the first subtitle here, since the page listener only reacts to later page
			// changes.
			activity.setSubtitleText(getImageTitle());
			return root;
		}
	}

	/**
	 * Shows the product's id, description, price and stock at the top, over a tabbed pager with an
	 * optional detail grid and an information page. The header follows the grid's focused detail.
	 * The VAT toggle, stock mode and grid settings are loaded from the activity's preferences in
	 * onCreateView and written back in onStop.
	 */
	public static class ProductDetailsFragment extends BusyCounterFragment {
		// ProdottoActivity dans laquelle le fragment est intégré
		private ProdottoActivity activity;

		// donnée représentant l'article chargé par la tache de chargement
		private Product product;

		/**
		 * Null when details are disabled for the session or the product has none. Every use below
		 * checks this, except the hide toggles in onOptionsItemSelected, whose menu items
		 * onPrepareOptionsMenu disables in that case.
		 */
		private DetailGridView detailsView;

		// the info ui
		private TextView idView;
		private TextView descView;

		/**
		 * Chooses between prices with VAT and taxable prices. Tapping any price view or the menu
		 * item flips it.
		 */
		private boolean showPricesWithVat;

		private TextView priceLabel;

		private TextView priceDiscountView;

		private TextView discountView;

		private TextView stockLabel;

		private TextView stockView;

		// 0 esistenza, 1 disponibilità, 2 evadibilità
		private int stockMode;

		// the menu
		private MenuItem hideZeroItem;

		/**
		 * The menu items are created in onCreateOptionsMenu and matched by identity in
		 * onOptionsItemSelected.
		 */
		private MenuItem hideExpiredItem;

		private MenuItem vatItem;

		/**
		 * The product comes from the activity, which must already hold it when the fragment is
		 * attached.
		 */
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			this.activity = (ProdottoActivity)activity;
			this.product = this.activity.product;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Without this call the fragment's menu callbacks below are not invoked.
			setHasOptionsMenu(true);
		}

		/**
		 * Check states are not set here. onPrepareOptionsMenu syncs them with the grid and the VAT
		 * flag each time the menu is prepared.
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			SubMenu sub = menu.addSubMenu("Opzioni");
			hideZeroItem = sub.add("Nascondi dettagli con esistenza zero o negativa");
			hideZeroItem.setCheckable(true);
			hideExpiredItem = sub.add("Nascondi dettagli scaduti");
			hideExpiredItem.setCheckable(true);
			vatItem = sub.add("Visualizza prezzi ivati");
			vatItem.setCheckable(true);
			super.onCreateOptionsMenu(menu, inflater);
		}

		private ArticleInfoScrollView createInfoView() {
			return new ArticleInfoScrollView(activity, product);
		}

		/**
		 * The order matters. Views and preferences are read first, the grid is built and
		 * configured, refreshDisplay fills the header, and only then are the pager, listeners and
		 * cart button wired.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.fragment_prodotto_main, container, false);

			idView = (TextView)root.findViewById(R.id.idProdotto);
			descView = (TextView)root.findViewById(R.id.descProdottoDettaglio);
			priceLabel = (TextView)root.findViewById(R.id.labelPrezzo);
			priceDiscountView = (TextView)root.findViewById(R.id.prezzoSco);
			discountView = (TextView)root.findViewById(R.id.przSconti);
			stockLabel = (TextView)root.findViewById(R.id.labelQtaMag);
			stockView = (TextView)root.findViewById(R.id.qtaMag);

			// check the img
			if(TextUtils.isEmpty(product.getImageId())) {
				root.findViewById(R.id.layoutImageProdotto).setVisibility(View.GONE);
			} else {
				root.findViewById(R.id.layoutImageProdotto).setVisibility(View.VISIBLE);
				
				// parametre d'affichage
				int imageSize = (int)PelveraMobile.screenFraction(0.7f);
				ImageView imageProdotto = (ImageView)root.findViewById(R.id.imageProdotto);

				imageProdotto.setLayoutParams(new FrameLayout.LayoutParams(imageSize, imageSize));
				final ProgressBar loading = (ProgressBar)root.findViewById(R.id.loadingImageProdotto);
				String imageUrl = ServerSession.buildProductImageUrl(product.getImageId(), 1, "png", imageSize);
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.resetViewBeforeLoading(true)
						.cacheOnDisk(true)
						.imageScaleType(ImageScaleType.NONE)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.considerExifParams(true)
						.displayer(new SimpleBitmapDisplayer())
						.build();
				// The spinner is shown while the image loads and hidden on success or failure. A
				// failure also shows a toast naming the failure type.
				ImageLoader.getInstance().displayImage(imageUrl, imageProdotto, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						loading.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						loading.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
						final String message;
						switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							default:
								message = null;
								break;
						}

						Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
						loading.setVisibility(View.GONE);
					}
				});

				// Tapping the preview opens the image gallery on the back stack.
				imageProdotto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ProductDetailsFragment.this.activity.showImagesFragment();
					}
				});
			}

			// on regarde la pref
			showPricesWithVat = activity.prefs.getBoolean("prodotto-prezzi-ivati", false);
			// Stock mode: 0 shows existence, 1 availability, 2 fulfillability. Mode 0 is the
			// default when nothing is saved.
			stockMode = activity.prefs.getInt("prodotto-exist-mag-idPagamento", 0);
			// The grid is built only when the session enables details and the product has at least
			// one.
			boolean hasDetails = ServerSession.getInstance().isDetailsEnabled()
					&& product.getDetails().size() > 0;
			if(hasDetails) {
				detailsView = new DetailGridView(activity, product, product.getUnitSales());
				detailsView.setLayoutParams(new android.view.ViewGroup
						.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
				// The settings are applied between beginUpdate and endUpdate. The finally block
				// ends the update and refreshes the grid even if a setter throws.
				detailsView.beginUpdate();
				try {
					detailsView.setHideZero(activity.prefs.getBoolean(detailsView.getPrefsPrefix() + "prodotto-dettagli-hide-zero", false));
					detailsView.setHideScad(activity.prefs.getBoolean(detailsView.getPrefsPrefix() + "prodotto-dettagli-hide-scad", false));

					// The grid keys carry the grid's own prefix, and -1 is the default when no
					// sort column has been saved.
					detailsView.setSortColumnIndex(activity.prefs.getInt(detailsView.getPrefsPrefix() + "prodotto-dettagli-sort-column", -1));
					detailsView.setSortDirection(activity.prefs.getInt(detailsView.getPrefsPrefix() + "prodotto-dettagli-sort-direction", 0));

					detailsView.setQtaMagID(this.stockMode);
				} finally {
					detailsView.endUpdate();
					detailsView.refreshCurrentMode();
					// After recreation, focus comes from the activity's restored id. On first
					// creation it comes from the activity's argument, which may be null.
					if (savedInstanceState != null) {
						detailsView.setFocusedDettaglioID(activity.focusedDettaglioId);
					} else if (getArguments().containsKey("focused-dettaglio")) {
						detailsView.setFocusedDettaglioID((String) getArguments().get("focused-dettaglio"));
					} else {
						detailsView.setFocusedDettaglioID(null);
					}
				}
			}

			// Fills the header before the pager and listeners exist, so it relies only on the
			// fields assigned above.
			refreshDisplay();

			// Creation  de la vue par onglet
			SimplePagerAdapter adapter = new SimplePagerAdapter();

			// The details tab comes first when a grid exists, followed by the information tab.
			if(detailsView != null) adapter.addPage(detailsView, "Dettagli");
			adapter.addPage(createInfoView(), "Informazioni");

			if(!adapter.isEmpty()) {
				ViewPager pager = (ViewPager)root.findViewById(R.id.pagerProdotto);
				pager.setAdapter(adapter);
				// A limit of count - 1 keeps every page alive. With two pages the limit is 1, so
				// the grid keeps its state while the information tab is shown.
				pager.setOffscreenPageLimit(adapter.getCount() - 1);

				((SmartTabLayout)root.findViewById(R.id.tabsProdotto)).setViewPager(pager);
			} else {
				root.findViewById(R.id.tabsProdotto).setVisibility(View.GONE);
				root.findViewById(R.id.pagerProdotto).setVisibility(View.GONE);
			}

			if(detailsView != null) {
				// Both a new selection and a rebuilt list can change the focused detail, so the
				// header is redrawn each time.
				detailsView.setOnSelectedDettaglioChangedListener(new DetailGridView.SelectionListener() {
					@Override
					public void onSelectionChanged() {
						refreshDisplay();
					}

					@Override
					public void onListRebuilt() {
						refreshDisplay();
					}
				});
			}

			// bascule prix ivati / imponibile
			priceLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPricesWithVat = !showPricesWithVat;
					refreshDisplay();
				}
			});
			// The three price views share the same toggle. The new value is saved to preferences
			// only in onStop.
			priceDiscountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPricesWithVat = !showPricesWithVat;
					refreshDisplay();
				}
			});
			discountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPricesWithVat = !showPricesWithVat;
					refreshDisplay();
				}
			});

			// A tap on the quantity area moves to the next stock mode and redraws the header with
			// its label and totals.
			root.findViewById(R.id.layoutQta).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cycleStockMode();
					refreshDisplay();
				}
			});

			// bouton d'ajout de l'article au panier
			if(activity.hasActiveCart())
				root.findViewById(R.id.buttonCart).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addToCart();
					}
				});
			else root.findViewById(R.id.buttonCart).setVisibility(View.GONE);

			// L'affichage du titre
			activity.setSubtitleText(getTabTitle());
			return root;
		}

		/**
		 * Cycles 0 → 1 → 2 → 0. A value outside 0–2 read from preferences stays unchanged.
		 */
		private void cycleStockMode() {
			if(this.stockMode == 0) {
				this.stockMode = 1;
			} else if(this.stockMode == 1) {
				this.stockMode = 2;
			} else if(this.stockMode == 2) {
				this.stockMode = 0;
			}
		}

		private String getTabTitle() {
			return "Scheda";
		}

		/**
		 * Chooses the source of the header. The grid's focused detail is used when there is one,
		 * otherwise the product itself. The stock label, quantities and prices follow from that
		 * choice, and the grid and activity are then synced with the result.
		 */
		private void refreshDisplay() {
			EntryDetail detail = (detailsView != null) ? detailsView.getFocusedDettaglio() : null;

			// Quantities are shown in the product's sales unit, using that unit's conversion
			// factor.
			String unit = product.getUnitSales();
			BigDecimal factor = product.getConversionFactor(unit);

			String stockModeLabel;
			String stockModeFormat;
			// For example, in mode 1 with sales unit "PZ", a product with details gets
			// "Disponibilità magazzino / Totale (PZ)", and one without gets "Disponibilità (PZ)".
			if(stockMode == 1)
			{
				stockModeFormat = "Disponibilità%s (%s)";
				stockModeLabel = !product.hasDetails()
						? ""
						: " magazzino / Totale";

				stockLabel.setText(String.format(
					stockModeFormat,
					stockModeLabel,
					unit));
			}
			else if(stockMode == 2)
			{
				stockModeFormat = "Evadibilità%s (%s)";
				stockModeLabel = !product.hasDetails()
						? ""
						: " magazzino / Totale"; 
				stockLabel.setText(String.format(
					stockModeFormat,
					stockModeLabel,
					unit));
			}
			else
			{
				stockModeFormat = "Esistenza%s (%s)";
				stockModeLabel = !product.hasDetails()
						? ""
						: " magazzino / Totale";
				stockLabel.setText(String.format(
					stockModeFormat,
					stockModeLabel,
					unit));
			}
			// we need to refresh the ui
			// check if mode is details
			if(detail != null) {
				// yup pick the essential info from detail
				idView.setText(DocumentFormatter.buildColonPair(
					product.getProductId(),
					detail.getDetailId()));
				// An empty detail description falls back to the product's description.
				descView.setText(TextUtils.isEmpty(detail.getDetailDesc()) ? product.getDescription() : detail.getDetailDesc());
				// Shows the detail's quantity followed by " / " and the product total when the
				// product has details. Html.fromHtml renders the markup from formatQtyColored.
				stockView.setText(Html.fromHtml(String.format(
					"%s%s",
					product.formatQtyColored(detail.quantityRatio(stockMode, factor)),
					!product.hasDetails()
							? "" 
							: " / " + product.formatQtyColored(product.getTotalQtyByType(stockMode, factor))
				)));

				// apply discount to the price
				updatePrices(detail.getUnitPrice(),
						detail.getDiscount1(),
						detail.getDiscount2(),
						detail.getDiscount3(),
						detail.getDiscountAmount());
			} else {
				idView.setText(product.getProductId());
				descView.setText(product.getDescription());
				stockView.setText(Html.fromHtml(String.format(
					"%s%s",
					product.formatQtyColored(product.getQtyByType(stockMode, factor)),
					!product.hasDetails()
							? ""
							: " / " + product.formatQtyColored(product.getTotalQtyByType(stockMode, factor))
				)));
				// Without a focused detail, the product-level price and discounts are shown.
				updatePrices(product.getPrice(),
						product.getDiscount1(),
						product.getDiscount2(),
						product.getDiscount3(),
						product.getDiscountAmount());
			}

			// Keeps the grid's quantity column on the same stock mode. The activity then records
			// the focused detail id for onSaveInstanceState.
			if(detailsView != null) detailsView.setQtaMagID(stockMode);
			activity.setFocusedDettaglio(detail);
		}

		/**
		 * Applies the discounts at the product's price precision, then adds the VAT rate when
		 * prices with VAT are shown. The discount line appears only when the discounted price
		 * differs from the list price.
		 */
		private void updatePrices(BigDecimal price,
								  BigDecimal discount1, BigDecimal discount2, BigDecimal discount3,
								  BigDecimal discountAmount) {
			BigDecimal scontated = MoneyUtils.applyDiscountsScaled(price,
					discount1, discount2, discount3,
					discountAmount,
					product.getPriceDecimals());

			if(showPricesWithVat) {
				priceLabel.setText("Prezzo (ivato)");
				priceDiscountView.setText(product.formatPrice(MoneyUtils.addPercent(scontated, product.getVatRate(), product.getPriceDecimals())));
			} else {
				priceLabel.setText("Prezzo (imponibile)");
				priceDiscountView.setText(product.formatPrice(scontated));
			}

			// compareTo ignores scale, so 100 and 100.00 count as equal, which equals would not.
			// For example, if the discounts bring 100.00 down to 90.00, the line shows the
			// starting price (with VAT when toggled) and the percent from discountPercent(100.00,
			// 90.00).
			if(scontated.compareTo(price) != 0) {
				BigDecimal initialPrice = showPricesWithVat ? MoneyUtils.addPercent(price, product.getVatRate(), product.getPriceDecimals()) : price;
				discountView.setText(String.format("%s (%s%%)",
						product.formatPrice(initialPrice),
						MoneyUtils.formatPricesSum(MoneyUtils.discountPercent(price, scontated), null, null, true)));
				discountView.setTextColor(getResources().getColor(R.color.percentuale_positiva));
				discountView.setVisibility(View.VISIBLE);
			} else {
				discountView.setText(null);
				discountView.setVisibility(View.GONE);
			}
		}

		// au choix d'une option dans le menu
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// The two hide toggles flip the grid's flags. The VAT item flips the price mode and
			// redraws the header.
			if(item == hideZeroItem) {
				detailsView.setHideZero(!detailsView.isHideZero());
				return true;
			} else if(item == hideExpiredItem) {
				detailsView.setHideScad(!detailsView.isHideExpired());
				return true;
			} else if(item == vatItem) {
				showPricesWithVat = !showPricesWithVat;
				refreshDisplay();
				return true;
			} else return super.onOptionsItemSelected(item);
		}

		/**
		 * Nothing is saved when there is no grid, including the VAT toggle and the stock mode. The
		 * keys and prefix match those read in onCreateView, and commit writes synchronously.
		 */
		private void savePreferences() {
			if(detailsView == null) return;
			SharedPreferences.Editor editor = activity.prefs.edit();

			editor.putBoolean("prodotto-prezzi-ivati", showPricesWithVat);
			editor.putInt("prodotto-exist-mag-idPagamento", this.stockMode);
			if(detailsView.isSortable()) editor.putBoolean(detailsView.getPrefsPrefix() + "prodotto-dettagli-hide-zero", detailsView.isHideZero());
			if(detailsView.isListMode()) editor.putBoolean(detailsView.getPrefsPrefix() + "prodotto-dettagli-hide-scad", detailsView.isHideExpired());
			if(detailsView.supportsHideZero()) {
				editor.putInt(detailsView.getPrefsPrefix() + "prodotto-dettagli-sort-column", detailsView.getSortColumnIndex());
				editor.putInt(detailsView.getPrefsPrefix() + "prodotto-dettagli-sort-direction", detailsView.getSortDirection());
			}

			editor.commit();
		}

		/**
		 * Items that act on the grid are disabled and unchecked when no grid exists. Otherwise
		 * they follow the grid's current state.
		 */
		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			if(detailsView == null) {
				hideZeroItem.setEnabled(false);
				hideZeroItem.setChecked(false);
				hideExpiredItem.setEnabled(false);
				hideExpiredItem.setChecked(false);
			} else {
				hideZeroItem.setEnabled(detailsView.isSortable());
				hideZeroItem.setChecked(detailsView.isHideZero());
				hideExpiredItem.setEnabled(detailsView.isListMode());
				hideExpiredItem.setChecked(detailsView.isHideExpired());
			}
			vatItem.setChecked(showPricesWithVat);
			super.onPrepareOptionsMenu(menu);
		}

		/**
		 * Saving here keeps the settings from the last screen shown when the fragment stops.
		 */
		@Override
		public void onStop() {
			super.onStop();
			savePreferences();
		}

		/**
		 * Adds nothing when the cart service is unavailable or there is no active cart. Otherwise
		 * it adds the focused detail as a line when one is selected, or the whole article. It then
		 * broadcasts and shows a toast for the added line.
		 */
		private void addToCart() {
			if(!PelveraMobile.isServiceAvailable(activity, "{Cart}")) return;

			if(!activity.hasActiveCart()) {
				activity.showServiceUnavailable();
				return;
			}
			Cart cart = ServerSession.getInstance().getCart();
			EntryDetail detail = detailsView != null ? detailsView.getFocusedDettaglio() : null;
			InvoiceLine line = (detail != null)
					? cart.addLine(product, detail)
					: cart.addArticle(product);
			activity.broadcastSecondary();

			activity.showAddedToCartToast(line);
		}
	}
}
