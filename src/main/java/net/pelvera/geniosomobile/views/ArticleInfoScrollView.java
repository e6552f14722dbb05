/*
 * Builds a vertically scrolling panel of label/value rows describing one product. The constructor
 * reads text sizes and colours from resources, puts one vertical LinearLayout inside the
 * ScrollView, and appends a row for each non-blank category, each non-zero weight, volume or order
 * quantity, and each non-blank note, counting rows as it goes. Detail rows parse their value as
 * HTML. Note rows keep the value as plain text and make it scrollable. After all rows exist, the
 * labels are given one common width; if no row was added, a single centred, greyed message is
 * shown instead.
 */
package net.pelvera.geniosomobile.views;

import app.invoice.Product;

import android.content.Context;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.pelvera.geniosomobile.R;

import app.util.MoneyUtils;
import app.util.StringUtils;

public class ArticleInfoScrollView extends ScrollView {

    /**
     * The ScrollView's only direct child. equalizeLabelWidths expects every child to be a
     * horizontal row whose first child is the label TextView.
     */
    private final LinearLayout rowContainer;
    /**
     * Sizes come from getDimension in pixels and are applied with COMPLEX_UNIT_PX, so they are not
     * scaled a second time.
     */
    private float labelTextSize;
    private int labelColor;
    private float valueTextSize;
    private int valueColor;
    private final Product article;
    private float headingTextSize;
    private int disabledTextColor;

    /**
     * Creates a view with the information of the article.
     *
     * @param context - the context.
     * @param article - the article.
     */
    public ArticleInfoScrollView(Context context, Product article) {
        super(context);
        this.article = article;
        this.labelTextSize = context.getResources().getDimension(R.dimen.regular_text_size);
        this.labelColor = getResources().getColor(R.color.section_header_backcolor);
        this.valueTextSize = context.getResources().getDimension(R.dimen.regular_text_size);
        this.valueColor = getResources().getColor(R.color.list_text_color);
        this.headingTextSize = context.getResources().getDimension(R.dimen.large_text_size);
        this.disabledTextColor = getResources().getColor(R.color.primary_text_disabled_material_light);
        this.rowContainer = new LinearLayout(getContext());
        this.rowContainer.setOrientation(LinearLayout.VERTICAL);
        // FrameLayout params are used because ScrollView lays out its child as a FrameLayout does.
        this.rowContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(rowContainer);     // auto scroll vertically
        // Counts the rows added. The count decides at the end between the placeholder message and
        // label equalisation.
        int nroRighe = 0;
        if (!StringUtils.isBlank(article.getCategory1Id())) {
            addDetailRow("Categoria:", article.getCategory1Id());
            nroRighe++;
        }
        if (!StringUtils.isBlank(article.getCategory2Id())) {
            addDetailRow("Sottocategoria:", article.getCategory2Id());
            nroRighe++;
        }
        if (!StringUtils.isBlank(article.getCategory3Id())) {
            addDetailRow("Minicategoria:", article.getCategory3Id());
            nroRighe++;
        }
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 0.00 would not equal ZERO. The quantity getters must return non-null values, or the call
        // throws.
        if (article.getWeight().compareTo(BigDecimal.ZERO) != 0) {
            addDetailRow("Peso:", String.format("%s %s", MoneyUtils.formatAmount(article.getWeight(), true), "Kg"));
            nroRighe++;
        }
        if (article.getVolume().compareTo(BigDecimal.ZERO) != 0) {
            // The unit contains HTML superscript markup. It shows as a superscript only because
            // addDetailRow passes the value through Html.fromHtml.
            addDetailRow("Volume:", String.format("%s %s", MoneyUtils.formatRate(article.getVolume(), true), "Dm<sup><small>3</small></sup>"));
            nroRighe++;
        }
        if (article.getMinOrderQty().compareTo(BigDecimal.ZERO) != 0) {
            // The product formats the quantity itself, and the value is followed by the product's
            // sales unit.
            addDetailRow("Quantità minima ord. cliente:", String.format("%s %s", article.formatQtyOptional(article.getMinOrderQty(), true), article.getUnitSales()));
            nroRighe++;
        }
        if (article.getMultipleOrderQty().compareTo(BigDecimal.ZERO) != 0) {
            addDetailRow("Quantità multiplo ord. cliente:", String.format("%s %s", article.formatQtyOptional(article.getMultipleOrderQty(), true), article.getUnitSales()));
            nroRighe++;
        }
        if (article.getMaxOrderQty().compareTo(BigDecimal.ZERO) != 0) {
            addDetailRow("Quantità massima ord. cliente:", String.format("%s %s", article.formatQtyOptional(article.getMaxOrderQty(), true), article.getUnitSales()));
            nroRighe++;
        }
        if (!StringUtils.isBlank(article.getNote())) {
            // Notes go through addNoteRow, so their text is not parsed as HTML and can be scrolled
            // inside its view.
            addNoteRow("Note (comuni):", article.getNote());
            nroRighe++;
        }
        if (!StringUtils.isBlank(article.getCompanyNote())) {
            addNoteRow("Note (azienda):", article.getCompanyNote());
            nroRighe++;
        }


        // The placeholder path must skip equalizeLabelWidths, because its single child is a bare
        // TextView and the cast to LinearLayout there would fail.
        if (nroRighe == 0)
            addCenteredHtml("Nessuna informazione disponibile.");
        else
            equalizeLabelWidths();
    }

    /**
     * Fills the whole container in both directions so that the centre gravity places the message
     * in the middle of the panel.
     */
    private void addCenteredHtml(String html) {
        TextView v = new TextView(getContext());
        v.setText(Html.fromHtml(html));
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, headingTextSize);
        v.setTextColor(disabledTextColor);
        v.setPadding(4, 4, 4, 4);
        v.setGravity(Gravity.CENTER);
        rowContainer.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private LinearLayout addNoteRow(final String label, final String value) {
        return addLabeledRow(label, value, -1);
    }

    /**
     * Adds a horizontal row with a single-line label parsed from HTML. A value view follows only
     * when the value is not blank. The value is set as plain text and gets a
     * ScrollingMovementMethod. The row is returned after it has been added to rowContainer.
     */
    private LinearLayout addLabeledRow(final String label, final String value, int maxLines) {
        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView v = new TextView(getContext());
        v.setText(Html.fromHtml(label));
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        v.setTextColor(labelColor);
        v.setPadding(4, 4, 4, 4);
        v.setSingleLine(true);
        rowLayout.addView(v, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        if (!StringUtils.isBlank(value)) {
            TextView valueView = new TextView(getContext());
            valueView.setText(value);
            valueView.setTextColor(valueColor);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
            // Lets the user scroll long note text inside its own view by touch.
            valueView.setMovementMethod(new ScrollingMovementMethod());
            valueView.setPadding(4, 4, 4, 4);
            v.setSingleLine(false);
            v.setMaxLines(maxLines);
            rowLayout.addView(valueView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        rowContainer.addView(rowLayout);
        return rowLayout;
    }

    /**
     * Same row shape as addLabeledRow, but the value is parsed as HTML and is not scrollable. The
     * label is always added first, which is what equalizeLabelWidths relies on.
     */
    private LinearLayout addDetailRow(final String label, final String value) {
        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView v = new TextView(getContext());
        v.setText(Html.fromHtml(label));
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        v.setTextColor(labelColor);
        v.setPadding(4, 4, 4, 4);
        v.setSingleLine(true);
        rowLayout.addView(v, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        if (!StringUtils.isBlank(value)) {
            TextView valueView = new TextView(getContext());
            valueView.setText(Html.fromHtml(value));
            valueView.setTextColor(valueColor);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
            valueView.setPadding(4, 4, 4, 4);
            v.setSingleLine(true);
            rowLayout.addView(valueView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        rowContainer.addView(rowLayout);
        return rowLayout;
    }

    /**
     * Measures each label's text with its own Paint, adds the left and right padding, takes the
     * largest result, and writes it as the width of every label. Example: texts measuring 80 and
     * 120 px with 4 px padding on each side give 128, so both labels become 128 px wide. It runs
     * from the constructor, before the panel is laid out.
     */
    private void equalizeLabelWidths() {
        // make the labels all of the same width (the max)
        float columnWidth = 0;
        List<TextView> labels = new ArrayList<TextView>();
        for (int i = 0; i < rowContainer.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) rowContainer.getChildAt(i);
            // Child 0 is the label because both row builders add it before the value.
            final TextView v = (TextView) ll.getChildAt(0);
            columnWidth = Math.max(
                columnWidth,
                v.getPaint().measureText(v.getText().toString())
                    + v.getPaddingLeft()
                    + v.getPaddingRight()
            );
            labels.add(v);
        }
        for (TextView v : labels) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
            // The existing layout params are changed in place. Math.round turns the float maximum
            // into whole pixels.
            layoutParams.width = Math.round(columnWidth);
        }
    }
}
