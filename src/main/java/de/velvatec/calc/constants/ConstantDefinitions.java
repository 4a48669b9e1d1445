/*
 * Builds and holds the shared, static list of constants that the list screen shows and the adapter
 * reads by index. `initialize` has to run before `addDefinition` or the adapter's constructor,
 * because until then `elements` is null. Each entry has four parts: a symbol written as an HTML
 * fragment (sub and small tags) for `Html.fromHtml`, a label from string resources, a value, and a
 * unit. The unit uses `^{...}`, `_{...}` and `*` markup that the adapter turns into formatting
 * spans.
 */
package de.velvatec.calc.constants;

import android.content.Context;

import de.velvatec.calc.R;

import java.util.ArrayList;
import java.util.List;

public class ConstantDefinitions {

	/**
	 * Package-private so that `ConstantListAdapter` can read it directly, with a row's position
	 * used as the list index. It is null until `initialize` runs.
	 */
	static List<ConstantElemet> elements;

	public static void initialize(Context ctx) {

		// Replacing the list rather than appending to it means each call starts from the built-in
		// entries again. Custom entries added earlier are dropped, so repeated calls do not pile
		// up duplicates.
		elements = new ArrayList<ConstantElemet>();

		// The symbol is an HTML fragment whose sub/small tags become a smaller subscript when the
		// adapter renders it.
		elements.add(new ConstantElemet("m<sub><SMALL>u</SMALL></sub>",
				ctx.getString(R.string.CON_ATOMIC_MASS), 1.660538782e-27, "kg"));

		elements.add(new ConstantElemet("L", ctx
				.getString(R.string.CON_AVOGADRO), 6.02214179E23, "mol^{-1}"));
		elements.add(new ConstantElemet("k", ctx
				.getString(R.string.CON_BOLTZMANN), 1.3806504e-23, "J/K"));

		elements.add(new ConstantElemet("G<sub><SMALL>0</SMALL></sub>", ctx
				.getString(R.string.CON_COND_QUANTUM), 7.7480917004e-5, "S"));

		elements
				.add(new ConstantElemet("\u03b5<sub><SMALL>0</SMALL></sub>",
						ctx.getString(R.string.CON_ELECTRIC_CONST),
						8.854187817e-12, "F/m"));

		elements.add(new ConstantElemet("m<sub><SMALL>e</SMALL></sub>", ctx
				.getString(R.string.CON_ELECTRON_MASS), 9.10938215e-31, "kg"));

		elements.add(new ConstantElemet("eV", ctx.getString(R.string.CON_EV),
				1.602176487e-19, "J"));

		elements.add(new ConstantElemet("e", ctx
				.getString(R.string.CON_ELEMENTARY_CHARGE), 1.602176487e-19,
				"C"));

		// This uses the three-argument constructor, so the unit is "" and the adapter shows the
		// number with no unit text.
		elements.add(new ConstantElemet("\u03b3", ctx
				.getString(R.string.CON_EULER_MA), 0.5772156649015329));

		elements.add(new ConstantElemet("F", ctx
				.getString(R.string.CON_FARADAY), 96485.3399, "C/mol"));

		elements.add(new ConstantElemet("\u03b1", ctx
				.getString(R.string.CON_FINESTRUCTURE), 0.0072973525376));

		elements.add(new ConstantElemet("\u03c6", ctx
				.getString(R.string.CON_GOLDEN_RATIO), 1.618033988749895));

		elements
				.add(new ConstantElemet("\u03bc<sub><SMALL>0</SMALL></sub>",
						ctx.getString(R.string.CON_MAGNETIC_CONST),
						1.2566370614e-6, "N/A^{2}"));

		elements.add(new ConstantElemet("\u03c6<sub><SMALL>0</SMALL></sub>",
				ctx.getString(R.string.CON_MAGNETIC_FLUX), 2.067833667e-15,
				"Wb"));

		// In the unit, `^{...}` marks a superscript and each `*` is shown as a middle dot. Here
		// the adapter gets the parts "J*mol^", "-1", "*K^", "-1".
		elements.add(new ConstantElemet("R", ctx.getString(R.string.CON_MOLAR_GAS),
				8.314472,
				"J*mol^{-1}*K^{-1}"));

		elements.add(new ConstantElemet("G", ctx.getString(R.string.CON_NEWTON),
				6.67428e-11,
				"m^{3}*kg^{-1}*s^{-2}"));

		elements.add(new ConstantElemet("h", 
				ctx.getString(R.string.CON_PLANK), 6.62606896e-34,"J*s"));

		elements.add(new ConstantElemet("m<sub><SMALL>p</SMALL></sub>",
				ctx.getString(R.string.CON_PROTON_MASS), 1.672621637e-27, "kg"));

		elements
				.add(new ConstantElemet(
						"R<sub><SMALL>\u221E</SMALL></sub>",
						ctx
								.getString(R.string.CON_RYDBERG), 1.0973731568527E07, "m^{-1}"));

		elements.add(new ConstantElemet("c<sub><SMALL>0</SMALL></sub>",
				ctx.getString(R.string.CON_LIGHTSPEED), 2.99792458E+08, "m/s"));

		elements.add(new ConstantElemet("g<sub><SMALL>n</SMALL></sub>",
				ctx.getString(R.string.CON_G_EARTH), 9.80665, "m/s^{2}"));

		elements.add(new ConstantElemet("\u03c3", ctx
				.getString(R.string.CON_S_BOLTZMANN), 5.6704e-8,
				"W*m^{-2}*K^{-4}"));

	}

	/**
	 * Appends a user-defined constant with an empty symbol and no unit, so it comes after the
	 * built-in entries. It must follow `initialize`, because `elements` is null before that and
	 * `add` would then throw a `NullPointerException`.
	 */
	public static void addDefinition(String custName, double value) {

		ConstantElemet element = new ConstantElemet("", custName, value);

		elements.add(element);
	}
}
