/*
 * Edits one invoice line inside a dialog: quantity, net unit price, VAT-inclusive price,
 * percentage discounts, a fixed discount amount and extra row fields. The discounted unit price
 * and the line total are recomputed as the user types. newInstance packs the InvoiceLine into the
 * arguments, onCreate reads it back, onCreateDialog builds the AlertDialog, and onStart binds and
 * fills the views, so every view field stays null until onStart has run. Text watchers call the
 * recalc methods, which write into other fields inside beginBusy/endBusy; the watchers return
 * while isBusy() is true, so those writes do not start another round. The positive button runs
 * validate and only then notifies the listener and dismisses, and the listener reads the edited
 * values through the public getters.
 */
package app.cart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import app.invoice.InvoiceLine;
import app.server.ServerSession;
import app.util.InputFilters;
import app.util.MoneyUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Holds the line being edited, the three percentage discounts last parsed from the discounts
 * field, the bound views and two text colors.
 */
public class CartItemDialog extends BusyDialogFragment {

	/**
	 * Optional callback. Every use checks it for null, so the dialog still works without one, but
	 * then nothing is told about confirm or cancel.
	 */
	private OnCartItemActionListener listener;
	/**
	 * Text colors for the computed views, read from resources in onStart: negativeColor is used
	 * when the shown value is below zero, normalColor otherwise.
	 */
	private int normalColor;
	private int negativeColor;

	private EditText quantityEdit;
	private EditText priceEdit;
	private EditText totalPriceEdit;
	private EditText discountsEdit;
	private EditText discountAmountEdit;
	private TextView discountedPriceLabel;
	private TextView discountedPriceView;
	private TextView discountedTotalView;
	private TextView productDescView;
	private TextView productIdView;
	private EditText weightEdit;
	private EditText volumeEdit;
	private EditText packagesEdit;
	private EditText rowDescEdit;

	/**
	 * Line being edited, restored from the fragment arguments in onCreate. Its settings give the
	 * decimal places and the money formatting. Nothing here writes the edited values back into it;
	 * they stay in the views.
	 */
	private InvoiceLine item;
	
	//Sconti espressi come numeri decimali
	private BigDecimal discount1;
	/**
	 * All three discounts are null until parseDiscounts first runs, in the first recalc at the end
	 * of onStart or in validate. After that each holds a value at scale 2, and a missing part is
	 * zero.
	 */
	private BigDecimal discount2;
	private BigDecimal discount3;
	
	/**
	 * Two outcomes: onCancelled after the negative button, and onConfirmed only after validate
	 * passes, just before the dialog is dismissed.
	 */
	public interface OnCartItemActionListener {
		void onCancelled(DialogFragment dialog);
		void onConfirmed(DialogFragment dialog);
	}
	
	/**
	 * Writes the net price as plain text with no exponent and silently ignores a negative value,
	 * so the field keeps its previous text. It is called from recalcPriceFromTotal inside a busy
	 * section, so the price watcher does not fire again.
	 */
	private void setPriceText(BigDecimal text) {
		if (text.compareTo(BigDecimal.ZERO)<0) {
			return;
		}
		
		priceEdit.setText(text.toPlainString());
	}
	
	/**
	 * Same rule for the VAT-inclusive field: a negative result leaves the old text in place. It is
	 * written inside recalcTotalFromPrice's busy section, so recalcPriceFromTotal is not triggered
	 * back.
	 */
	private void setTotalText(BigDecimal text) {
		if (text.compareTo(BigDecimal.ZERO)<0) {
			return;
		}
		
		totalPriceEdit.setText(text.toPlainString());
	}
	
	/**
	 * Ignores negative values like the other setters, which keeps the minus button from taking the
	 * quantity below zero.
	 */
	private void setQuantityText(BigDecimal quantissima) {
		if (quantissima.compareTo(BigDecimal.ZERO)<0) {
			return;
		}
		
		quantityEdit.setText(quantissima.toPlainString());
	}

	/**
	 * Empty text means no discount. Otherwise the text is parsed and rounded half up to two
	 * decimals, so "12.345" becomes 12.35. Text that is not a number makes the BigDecimal
	 * constructor throw NumberFormatException, which nothing here catches.
	 */
	public void setDiscount1FromText(String discountText) {
		BigDecimal discount;
		
		if (TextUtils.isEmpty(discountText)) {
			discount = BigDecimal.ZERO;
		} else {
			discount = (new BigDecimal(discountText))
			.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		this.setDiscount1(discount);
	}
	
	private void setDiscount1(BigDecimal discount) {
		this.discount1 = discount;
	}
	
	/**
	 * Same parsing as setDiscount1FromText, for the second discount.
	 */
	private void setDiscount2FromText(String discountText) {
		BigDecimal discount;
		
		if (TextUtils.isEmpty(discountText)) {
			discount = BigDecimal.ZERO;
		} else {
			discount = (new BigDecimal(discountText))
			.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		this.setDiscount2(discount);
	}
	
	private void setDiscount2(BigDecimal discount) {
		this.discount2 = discount;
	}
	
	/**
	 * Same parsing as setDiscount1FromText, for the third discount.
	 */
	private void setDiscount3FromText(String discountText) {
		BigDecimal discount = null;
		
		if (TextUtils.isEmpty(discountText)) {
			discount = BigDecimal.ZERO;
		} else {
			discount = (new BigDecimal(discountText))
			.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		this.setDiscount3(discount);
	}
	
	private void setDiscount3(BigDecimal discount) {
		this.discount3 = discount;
	}
	
	/**
	 * Shows the line total formatted with formatPrice, in negativeColor when it is below zero.
	 */
	private void showTotal(final BigDecimal total) {
		discountedTotalView.setText(item.getSettings().formatPrice(total));
		discountedTotalView.setTextColor(total.compareTo(BigDecimal.ZERO)<0 ? negativeColor : normalColor);
	}

	/**
	 * When the discounted price differs from the net price re-read from the field, the percentage
	 * from MoneyUtils.discountPercent follows the amount in parentheses. That percentage is
	 * negated when the discounted price itself is below zero. When the two prices are equal, only
	 * the amount is shown.
	 */
	private void showDiscountedPrice(BigDecimal discountedPrice) {
		BigDecimal fullPrice = getPrice();
		if (discountedPrice.compareTo(fullPrice)!=0) {
			int signum = discountedPrice.compareTo(BigDecimal.ZERO);
			BigDecimal percDiscount = MoneyUtils.discountPercent(fullPrice, discountedPrice);
			discountedPriceView.setText(String.format("%s (%s%%)", 
					item.getSettings().formatMoney(discountedPrice), 
					MoneyUtils.formatPricesSum(signum < 0 ? percDiscount.negate() : percDiscount, null, null, true)));
		} else {
			discountedPriceView.setText(item.getSettings().formatMoney(discountedPrice));
		}
		discountedPriceView.setTextColor(discountedPrice.compareTo(BigDecimal.ZERO)<0 ? negativeColor : normalColor);
	}
	
	/**
	 * Ricolcola il prezzo totale e il totale scontato in seguito
	 * alla modifica del prezzo unitario
	 */
	private void recalcTotalFromPrice() {
		// Runs when the net price is edited and once at the end of onStart. It adds the line's VAT
		// rate to the net price at the price decimals, writes the result to the total field, then
		// refreshes the discounted views.
		beginBusy();
		try {
			BigDecimal price = getPrice();
			BigDecimal vatRate = item.getVatRate();
			int priceDecimals = item.getSettings().getPriceDecimals();
			setTotalText(MoneyUtils.addPercent(price, vatRate, priceDecimals));
			// Must come after setTotalText. It reads the price field again, not the total field,
			// so the discounted views always start from the net price.
			recalcDiscountedPrice();
		} finally {
			endBusy();
		}
	}

	/**
	 * Ricolcola il prezzo scontato e il totale in seguito
	 * alla modifica di uno sconto
	 */
	private void recalcDiscountedPrice() {
		// Recomputes from the current text of every input each time rather than from cached
		// values. It parses the discounts field into discount1..discount3, then applies them and
		// the fixed amount to the net price with applyDiscountsScaled.
		beginBusy();
		try {
			String discounts = getDiscountsText();
			parseDiscounts(discounts);
			BigDecimal price = getPrice();
			int priceDecimals = item.getSettings().getPriceDecimals();
			BigDecimal discountAmount = getDiscountAmount();
			BigDecimal discountedPrice = MoneyUtils.applyDiscountsScaled(price, discount1, discount2, discount3, discountAmount, priceDecimals);
			showDiscountedPrice(discountedPrice);
			// Line total is the discounted net unit price times the quantity, rounded half up to
			// the quantity decimals: 8.33 × 3 = 24.99, which stays 24.99 with 2 decimals. An empty
			// quantity field counts as zero, giving a zero total.
			showTotal(discountedPrice.multiply(getQuantity()).setScale(item.getSettings().getQuantityDecimals(), BigDecimal.ROUND_HALF_UP));
		} finally {
			endBusy();
		}
	}

	/**
	 * Ricolcola il prezzo unitario e il prezzo scontato in seguito
	 * alla modifica del totale di riga
	 */
	private void recalcPriceFromTotal() {
		// Inverse of recalcTotalFromPrice, run when the VAT-inclusive price is edited. It removes
		// the line's VAT rate from the entered total with removeTaxIncluded, writes the net price,
		// then refreshes the discounted views from it.
		beginBusy();
		try {
			BigDecimal total = getTotal();
			BigDecimal vatRate = item.getVatRate();
			int priceDecimals = item.getSettings().getPriceDecimals();
			setPriceText(MoneyUtils.removeTaxIncluded(total, vatRate, priceDecimals));
			recalcDiscountedPrice();
		} finally {
			endBusy();
		}
	}
	
	/**
	 * Returns true only when no check failed. It re-parses the discounts so the cap check uses
	 * what is on screen, not what the last recalc saw.
	 */
	private boolean validate() {
		// Clears every error first, so a message from an earlier press does not remain once the
		// value has been corrected.
		quantityEdit.setError(null);
		priceEdit.setError(null);
		totalPriceEdit.setError(null);
		discountsEdit.setError(null);
		discountAmountEdit.setError(null);
		discountedPriceLabel.setError(null);
		discountedPriceView.setError(null);
		discountedTotalView.setError(null);
		weightEdit.setError(null);
		volumeEdit.setError(null);
		packagesEdit.setError(null);
		rowDescEdit.setError(null);

		int errors = 0;

		String discountsText = getDiscountsText();
		parseDiscounts(discountsText);

		// A quantity below zero is the only check that always runs; an empty field counts as zero
		// and passes.
		if (getQuantity().compareTo(BigDecimal.ZERO)<0) {
			errors++;
			quantityEdit.setError("Quantità non valida.");
		}

		/*
		 * Sconto applicato minore dello sconto periodo
		 */
		if (item.getPeriodVat().compareTo(BigDecimal.ZERO) > 0) {
			//Prezzo scontato
			BigDecimal discountedPrice = 
				MoneyUtils.applyDiscountsScaled(getPrice(), discount1, discount2, discount3, getDiscountAmount(), item.getSettings().getPriceDecimals());
			
			//Sconto applicato
			BigDecimal appliedDiscount = MoneyUtils.discountPercent(getPrice(), discountedPrice);
			
			//Verifica sconto applicato
			if (appliedDiscount.compareTo(item.getPeriodVat()) > 0) {
				// The cap from getPeriodVat applies only when it is above zero, and it is compared
				// with the percentage of the same discounted price the views show. Exceeding it
				// counts one error. The message goes on the discounts field if any percentage
				// discount is non-zero, and on the amount field if the fixed discount is non-zero,
				// so both can show it. If both are zero, the check fails with no field showing a
				// message.
				errors++;
				if (discount1.compareTo(BigDecimal.ZERO) != 0 || 
					discount2.compareTo(BigDecimal.ZERO) != 0 || 
					discount3.compareTo(BigDecimal.ZERO) != 0) {
					discountsEdit.setError(String.format("Lo sconto applicato supera lo sconto massimo (%s%%)", 
						MoneyUtils.formatPricesSum(item.getPeriodVat(), null, null, true)));
				}
				
				if (getDiscountAmount().compareTo(BigDecimal.ZERO) != 0) {
					discountAmountEdit.setError(String.format("Lo sconto applicato supera lo sconto massimo (%s%%)", 
						MoneyUtils.formatPricesSum(item.getPeriodVat(), null, null, true)));
				}
			}
		}

		return errors==0;
	}
	
	/**
	 * Both buttons step through these helpers, and the result goes through setQuantityText, so a
	 * step that would go negative is dropped.
	 */
	private void increaseQuantity(BigDecimal amount) {
		setQuantityText(getQuantity().add(amount));
	}

	/**
	 * With quantity 0.5, subtracting one gives -0.5, which setQuantityText drops, leaving 0.5 in
	 * the field.
	 */
	private void decreaseQuantity(BigDecimal amount) {
		setQuantityText(getQuantity().subtract(amount));
	}
	
	/** 
	 * Ricava i 3 sconti dalla stringa sconti
	 * @param discountText Stringa sconti (es. 25+15+5)
	 */
	private void parseDiscounts(String discountText) {
    	// Starts with three "0" entries so missing parts mean no discount: "25+15+5" gives 25.00,
    	// 15.00 and 5.00, while "10" gives 10.00, 0 and 0.
    	String discounts[] = new String[] {
    							"0", 
    			    			"0", 
    			    			"0"};
    	
    	if (!TextUtils.isEmpty(discountText)) {
    		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('+');
        	int i = 0;
        	splitter.setString(discountText);
        	while (splitter.hasNext()) {
        		discounts[i++] = splitter.next();
        		// Stops after the third part so the index never goes past 2; with "1+2+3+4" the
        		// fourth part is ignored.
        		if (i>2) { //Massimo 3 sconti 
            		break;
        		}
        	}
    	}
    	
    	// Each part goes through the same empty check and two-decimal rounding.
    	setDiscount1FromText(discounts[0]);
    	setDiscount2FromText(discounts[1]);
    	setDiscount3FromText(discounts[2]);
	}
	
	/**
	 * An empty field counts as zero. Otherwise the text is parsed and rounded half up to the price
	 * decimals, so "1.005" with two decimals becomes 1.01. Every recalc and validate read the
	 * price through here.
	 */
	private BigDecimal getPrice() {
		String price = getPriceText();
		BigDecimal result = null;
		if (TextUtils.isEmpty(price)) {
			result = BigDecimal.ZERO;
		} else {
			result = new BigDecimal(price).setScale(item.getSettings().getPriceDecimals(), BigDecimal.ROUND_HALF_UP);
		}
		return result;
	}
	
	/**
	 * Same rule for the VAT-inclusive field, at the price decimals.
	 */
	private BigDecimal getTotal() {
		String total = getTotalText();
		BigDecimal result = null;
		if (TextUtils.isEmpty(total)) {
			result = BigDecimal.ZERO;
		} else {
			result = new BigDecimal(total).setScale(item.getSettings().getPriceDecimals(), BigDecimal.ROUND_HALF_UP);
		}
		return result;
	}
	
	/**
	 * Quantity is scaled with getAmountDecimals, the same count given to the quantity field's
	 * input filter in onStart.
	 */
	private BigDecimal getQuantity() {
		String quantity = getQuantityText();
		BigDecimal result = null;
		if (TextUtils.isEmpty(quantity)) {
			result = BigDecimal.ZERO;
		} else {
			result = new BigDecimal(quantity).setScale(item.getSettings().getAmountDecimals(), BigDecimal.ROUND_HALF_UP);
		}
		return result;
	}

	/**
	 * Fixed discount amount: empty means zero, and the value is rounded to the price decimals like
	 * the prices it is taken from.
	 */
	private BigDecimal getDiscountAmount() {
		String text = getDiscountAmountText();
		BigDecimal result = null;
		if (TextUtils.isEmpty(text)) {
			result = BigDecimal.ZERO;
		} else {
			result = new BigDecimal(text).setScale(item.getSettings().getPriceDecimals(), BigDecimal.ROUND_HALF_UP);
		}
		return result;
	}
	
	/**
	 * Stores the line under "item" in the arguments bundle. Fragments are recreated through the
	 * no-argument constructor with their arguments restored, so onCreate can always read the line
	 * back from there.
	 */
	public static CartItemDialog newInstance(InvoiceLine item) {
		CartItemDialog f = new CartItemDialog();
		
		Bundle args = new Bundle();
		args.putParcelable("item", item);
		
		f.setArguments(args);
		return f;
	}

	public void setListener(OnCartItemActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The text getters read the bound views, so they only work after onStart. The listener calls
	 * them from onConfirmed, while the dialog is still shown.
	 */
	public String getPriceText() {
		return priceEdit.getText().toString();
	}
	
	public String getTotalText() {
		return totalPriceEdit.getText().toString();
	}
	
	public String getQuantityText() {
		return quantityEdit.getText().toString();
	}
	
	public String getDiscountsText() {
		return discountsEdit.getText().toString();
	}
	
	public String getDiscountAmountText() {
		return discountAmountEdit.getText().toString();
	}
	
	public String getVolumeText() {
		return volumeEdit.getText().toString();
	}
	
	public String getPackagesText() {
		return packagesEdit.getText().toString();
	}
	
	public String getRowDescriptionText() {
		return rowDescEdit.getText().toString();
	}
	
	public String getWeightText() {
		return weightEdit.getText().toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart, which reads the line to fill every view.
		item= (InvoiceLine) getArguments().getParcelable("item");
	}

	/**
	 * The positive button gets a null listener here; its real listener is set in onStart, where
	 * getButton returns it once the dialog is shown. Setting it there skips AlertDialog's
	 * automatic dismissal, so an invalid entry keeps the dialog open.
	 */
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		
        LayoutInflater inflater = getActivity().getLayoutInflater();
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setView(inflater.inflate(R.layout.dialog_cart_item, null))
		.setIcon(null)
		//Costruzione componenti principali
			.setPositiveButton("Aggiorna", null)
			.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				// Cancel only notifies the listener; AlertDialog dismisses itself after this
				// click.
				public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onCancelled(CartItemDialog.this);
					}
				}
			})
		.create();
		
		return dialog;
		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(){
		super.onStart();
		// onStart runs each time the fragment becomes visible again. When quantityEdit is already
		// the view in the current dialog, binding has been done before, and the early return keeps
		// the watchers from being added a second time.
		final AlertDialog dialog = (AlertDialog) getDialog();
		if (quantityEdit != null && quantityEdit == dialog.findViewById(R.id.editQta)) {
			return;
		}

		// All setup runs inside one busy section, so the setText calls below do not fire the
		// watchers, and no recalc runs on half-bound views.
		beginBusy();
		try {
			normalColor = getResources().getColor(R.color.list_text_color);
			negativeColor = getResources().getColor(R.color.importo_negativo);
			
			productDescView = (TextView) dialog.findViewById(R.id.descProdottoDettaglio);
			productDescView.setText(item.getDescription());

			productIdView = (TextView) dialog.findViewById(R.id.idProdotto);
			productIdView.setText(item.getLabel());

			// Dati Immagine Prodotto
			if (TextUtils.isEmpty(item.getNotes())) {
				// The image block is hidden when the line has no notes; otherwise the notes are
				// passed to buildProductImageUrl.
				dialog.findViewById(R.id.layoutImageProdotto).setVisibility(View.GONE);
			} else {
				dialog.findViewById(R.id.layoutImageProdotto).setVisibility(View.VISIBLE);

				// Square side for the image, from screenFraction(0.7f). It is used both for the
				// layout size and in the requested image URL.
				int dim = (int) PelveraMobile.screenFraction(0.7f);

				final ImageView imageView = (ImageView) dialog.findViewById(R.id.imageProdotto);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(dim, dim));
				final ProgressBar loadingImageView = (ProgressBar) dialog.findViewById(R.id.loadingImageProdotto);

				String imgName = ServerSession.buildProductImageUrl(item.getNotes(), 1, "png", dim);

				// Disk-cached, not rescaled, decoded as RGB_565, and reset before loading so an
				// earlier bitmap is not shown in the meantime.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();
				// The listener shows the progress bar while loading and hides it on success or
				// failure. On failure, a short toast names the FailReason type.
				ImageLoader.getInstance().displayImage(imgName, imageView, options, new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						loadingImageView.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						loadingImageView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,	FailReason failReason) {
						String message = null;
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
						}
						Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
						loadingImageView.setVisibility(View.GONE);
					}
				});
			}

			// Descrizione riga
			rowDescEdit = (EditText) dialog.findViewById(R.id.editDescRiga);
			rowDescEdit.setText(item.getExtraDescription());

			// Quantità
			((TextView)dialog.findViewById(R.id.labelQta))
			.setText(String.format("Quantità (%s)", item.getGroup()));
			quantityEdit = (EditText) dialog.findViewById(R.id.editQta);
			// Filter with the amount decimals, the same count getQuantity rounds to.
			quantityEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(item.getSettings().getAmountDecimals())});
			quantityEdit.setText(item.getQuantity().toPlainString());
			// Quantity edits only refresh the discounted views; both price fields stay as they
			// are.
			quantityEdit.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					if (isBusy()) {
						return;
					}
					recalcDiscountedPrice();
				}
			});

			// Prezzo netto
			priceEdit = (EditText) dialog.findViewById(R.id.editPrezzoImp);
			priceEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(item.getSettings().getPriceDecimals())});
			priceEdit.setText(item.getAmount().toPlainString());
			priceEdit.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					//E' in corso un update dell'interfaccia: necessario per evitare loop sui cambiamenti
					if (isBusy()) {
						return;
					}
					// Goes through recalcTotalFromPrice, which writes the total field. That
					// field's watcher then sees isBusy() and does nothing, which breaks the
					// price-to-total-to-price loop.
					recalcTotalFromPrice();
				}

			});

			//Etichetta prezzo iva
			((TextView)dialog.findViewById(R.id.labelPrezzoIva)).
			setText(String.format("Ivato (%s%%)", item.getVatRate()));

			// Prezzo lordo
			totalPriceEdit = (EditText) dialog.findViewById(R.id.editPrezzoTot);
			// No initial text is set here; the recalcTotalFromPrice call after setup fills this
			// field.
			totalPriceEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(item.getSettings().getPriceDecimals())});
			totalPriceEdit.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					if (isBusy()) {
						return;
					}
					// Goes through recalcPriceFromTotal, which writes the price field under the
					// same busy guard.
					recalcPriceFromTotal();
				}

			});

			//Sconti
			discountsEdit = (EditText) dialog.findViewById(R.id.editSconti);
			// Takes text such as "25+15+5", which parseDiscounts reads on every recalc and in
			// validate.
			discountsEdit.setFilters(new InputFilter[]{InputFilters.getNumericFilter()});
			discountsEdit.setText(item.getDiscountText());
			discountsEdit.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					if (isBusy()) {
						return;
					}
					// Both discount fields only refresh the discounted views.
					recalcDiscountedPrice();
				}

			});

			//Sconto in euro
			discountAmountEdit = (EditText) dialog.findViewById(R.id.editScontoEuro);
			discountAmountEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(item.getSettings().getPriceDecimals())});
			discountAmountEdit.setText(item.getDiscountAmount().toPlainString());
			discountAmountEdit.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					if (isBusy()) {
						return;
					}
					recalcDiscountedPrice();
				}

			});

			// Prezzo netto presunto
			discountedPriceLabel = (TextView) dialog.findViewById(R.id.labelPrezzoScoImp);
			discountedPriceView = (TextView) dialog.findViewById(R.id.textPrezzoScoImp);
			
			// Prezzo lordo presunto
			discountedTotalView = (TextView) dialog.findViewById(R.id.textTotScoImp);

			//Peso
			weightEdit = (EditText) dialog.findViewById(R.id.editPeso);
			// Weight and volume take up to 6 decimals, and packages up to 8 digits through
			// DigitsFilter. No recalc or validity check reads these three fields.
			weightEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(6)});
			weightEdit.setText(item.getCostPrice().toPlainString());

			//Volume
			volumeEdit = (EditText) dialog.findViewById(R.id.editVolume);
			volumeEdit.setFilters(new InputFilter[]{new InputFilters.DecimalKeyListener(6)});
			volumeEdit.setText(item.getBaseAmount().toPlainString());

			//Colli
			packagesEdit = (EditText) dialog.findViewById(R.id.editColli);
			packagesEdit.setFilters(new InputFilter[]{new InputFilters.DigitsFilter(8)});
			packagesEdit.setText(Long.toString(item.getRowNumber()));

			// Plus and minus step the quantity by one outside any busy section, so the quantity
			// watcher recalculates after each press.
			dialog.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {

		    	public void onClick(View v) {
		    		increaseQuantity(BigDecimal.ONE); 
		    	}

			});

			dialog.findViewById(R.id.buttonSubtract).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					decreaseQuantity(BigDecimal.ONE); 
				}

			});


			// getButton works here because onStart runs after the dialog is shown. With this
			// listener in place, the dialog closes only through the dismiss below.
			Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
			button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Boolean res = validate();
					if (res) {
						if (listener != null) {
							listener.onConfirmed(CartItemDialog.this);
						}

						// Reached only when validate returned true, and after the listener has
						// read the values; an invalid entry leaves the dialog open with its error
						// messages.
						dialog.dismiss();
					}
				}

			});
			button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		} finally {
			// endBusy must run before the recalcTotalFromPrice call that follows, which fills the
			// total field and the discounted views from the loaded values. On a repeated onStart,
			// the early return skips both.
			endBusy();
		}

		//Import iniziale
		recalcTotalFromPrice();
	}
}
