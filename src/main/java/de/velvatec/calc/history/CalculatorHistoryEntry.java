package de.velvatec.calc.history;

import java.io.Serializable;

/**
 * One evaluation: the expression as entered and the result as displayed.
 */
public class CalculatorHistoryEntry implements Serializable {

	/**
	 * The serialized form depends on this value. Changing it, or changing the fields, makes
	 * entries serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String expression;
	private String result;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
