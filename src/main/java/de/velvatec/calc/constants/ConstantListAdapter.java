/*
 * Feeds the shared `ConstantDefinitions.elements` list into a `ListView`, one row per constant,
 * with the position used as both index and id. The constructor measures every symbol once, and
 * `getView` gives each symbol column that widest width so the names line up. `formatConstantValue`
 * turns the value into plain decimal or mantissa-×10-superscript-exponent form, then appends the
 * unit with its brace markup turned into sub- and superscript spans. Entries added to the list
 * after the adapter is built are not measured again.
 */
package de.velvatec.calc.constants;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.velvatec.calc.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ConstantListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Widest rendered symbol in pixels, found once in the constructor.
	 */
	private float symbolWidth = 0;
	/**
	 * A multiplication sign followed by "10", three chars long; that length is used to find where
	 * the superscript exponent starts.
	 */
	private static final String EXPONENT_REPLACEMENT = "\u00D710";

	public ConstantListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// find the maximum width of the symbols
		TextView symbol = (TextView) inflater.inflate(R.layout.constants_item,
				null).findViewById(R.id.ConstSymbol);
		// Each symbol is measured after HTML rendering, using the paint of the real row layout, so
		// the width matches what the rows show.
		for (ConstantElemet element : ConstantDefinitions.elements) {
			symbol.setText(Html.fromHtml(element.getSymbol()));
			Paint paint = symbol.getPaint();
			float width = paint.measureText(symbol.getText(), 0, symbol
					.getText().length());
			if (width > symbolWidth) {
				symbolWidth = width;
			}
		}
	}

	@Override
	public int getCount() {
		return ConstantDefinitions.elements.size();
	}

	@Override
	public Object getItem(int position) {
		return ConstantDefinitions.elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, since the list is only reached by index.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated only when there is no view to recycle. Recycled rows get their
		// `TextView`s back from the tag instead of searching for them again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.constants_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.ConstName);
			holder.value = (TextView) convertView
					.findViewById(R.id.ConstValueLine);
			holder.symbol = (TextView) convertView
					.findViewById(R.id.ConstSymbol);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(ConstantDefinitions.elements.get(position).getText());

		formatConstantValue(position, holder);

		holder.symbol.setText(Html.fromHtml(ConstantDefinitions.elements
				.get(position).getSymbol()));
		// The same width for every row keeps the name column aligned.
		holder.symbol.setWidth((int) symbolWidth);

		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView value;
		TextView symbol;
	}

	/**
	 * Format the constant for display. Use decimal string format for moderate
	 * values and exponent format for very large or very small values.
	 * 
	 * @param position
	 */
	private void formatConstantValue(int position, ViewHolder holder) {

		try {
			double value = ConstantDefinitions.elements.get(position).getValue();
			String unit = ConstantDefinitions.elements.get(position).getUnit();
			
			DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();

			// Values beyond 10000 or below 0.01 in size get scientific notation. For example,
			// 96485.3399 becomes "9.648534E4": seven fraction digits at most, and the trailing
			// zero is dropped by `#`. By contrast, 9.80665 takes the else branch and stays
			// "9.80665".
			if (Math.abs(value) > 10000 || Math.abs(value) < 0.01) {
				// for extreme values use exponent formatting
				df.applyPattern("0.#######E0");
			} else {
				// Used for values between 0.01 and 10000 in size, which are cut to at most six
				// decimal places.
				df.setMaximumFractionDigits(6);
				df.setMaximumIntegerDigits(6);
			}

			String rawValueString = df.format(value);
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			char decimalSeparator = dfs.getDecimalSeparator();
			rawValueString.replace('.', decimalSeparator);

			// find the E character in the number if it is not the first char of
			// the string
			int ExponentPos = rawValueString.toUpperCase().indexOf('E');
			SpannableString value_num;
			// The `'E'` is only replaced when it is not the first character, since a mantissa must
			// come before it.
			if (ExponentPos > 0) {
				// replace it by the x10^ sign
				String formString = rawValueString
						.substring(0, ExponentPos)
						+ EXPONENT_REPLACEMENT
						+ rawValueString.substring(ExponentPos + 1);
				// Using the example above, `ExponentPos` is 8, `formString` is "9.648534×104", and
				// the span covers everything from index 8 + 3 to the end: the exponent "4".
				value_num = new SpannableString(formString);
				// and make the part after this sign superscript
				value_num.setSpan(new SuperscriptSpan(), ExponentPos
						+ EXPONENT_REPLACEMENT.length(), formString.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Shrinks the raised exponent so it fits the line height.
				value_num.setSpan(new RelativeSizeSpan((float) 0.77),
						ExponentPos + EXPONENT_REPLACEMENT.length(),
						formString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				// put it only into a "SpannableString"
				value_num = new SpannableString(rawValueString);
			}

			// When the unit is "", the number is shown with no trailing space and no unit text.
			if (!unit.equals("")) {
				// if the unit is not empty create the text with formatting
				SpannableStringBuilder sb = new SpannableStringBuilder();
				sb.append(value_num);
				sb.append(" ");

				// `String.split` drops trailing empty strings, so "m/s^{2}" gives "m/s^" and "2".
				// Each piece has its last character read below, so every piece between braces must
				// be non-empty.
				String[] unitParts = unit.split("\\{|\\}");
				boolean isSuper = false;
				boolean isSub = false;
				// A `'_'` or `'^'` at the end of a piece is dropped and sets a flag. The flag
				// makes only the next piece (the brace contents) sub- or superscript, and that
				// branch clears the flag again.
				for (int i = 0; i < unitParts.length; i++) {
					String part = unitParts[i];
					// Turns each `*` into a middle dot for display.
					part = part.replace('*', '\u00B7');
					// check for a subscript or superscript marker at the end of that part
					if (part.charAt(part.length() - 1) == '_') {
						isSub = true;
						part = part.substring(0, part.length() - 1);
						SpannableString value_text = new SpannableString(part);
						value_text.setSpan(new StyleSpan(Typeface.NORMAL), 0, part
								.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.append(value_text);
					} else if (part.charAt(part.length() - 1) == '^') {
						isSuper = true;
						part = part.substring(0, part.length() - 1);
						SpannableString value_text = new SpannableString(part);
						value_text.setSpan(new StyleSpan(Typeface.NORMAL), 0, part
								.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.append(value_text);
					} else if (isSub) {
						isSub = false;
						SpannableString value_text = new SpannableString(part);
						value_text.setSpan(new SubscriptSpan(), 0, part.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						value_text.setSpan(new RelativeSizeSpan((float) 0.75), 0,
								part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.append(value_text);						
					} else if (isSuper) {
						isSuper = false;
						SpannableString value_text = new SpannableString(part);
						value_text.setSpan(new SuperscriptSpan(), 0, part.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						value_text.setSpan(new RelativeSizeSpan((float) 0.75), 0,
								part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.append(value_text);						
					} else {
						SpannableString value_text = new SpannableString(part);
						value_text.setSpan(new StyleSpan(Typeface.NORMAL), 0, part
								.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.append(value_text);	
					}

				}

				// The builder holds the number, a space and the formatted unit pieces, in that
				// order.
				holder.value.setText(sb);
			} else {
				// if there's no unit, just insert the number as it is
				holder.value.setText(value_num);
			}
		}

		catch (NumberFormatException e) {
			// hide the exception
		}
	}
}
