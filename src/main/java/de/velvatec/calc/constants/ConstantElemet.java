/*
 * Holds one constant's display symbol, label text, numeric value and unit markup; the fields are
 * set only in the constructor.
 */
package de.velvatec.calc.constants;

public class ConstantElemet {

	private String symbol;
	private String text;
	private double value;
	private String unit;

	public String getSymbol() {
		return symbol;
	}

	public String getText() {
		return text;
	}

	public double getValue() {
		return value;
	}

	/**
	 * Leaves out the unit by passing "", which the adapter reads as "show the number alone".
	 */
	public ConstantElemet(String symbol, String text, double value) {
		this(symbol, text, value, "");
	}

	public ConstantElemet(String symbol, String text, double value, String unit) {
		this.symbol = symbol;
		this.text = text;
		this.value = value;
		this.unit = unit;
	}

	public String getUnit() {
		return unit;
	}
}
