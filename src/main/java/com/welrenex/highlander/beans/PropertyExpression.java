package com.welrenex.highlander.beans;

/**
 * How one property is read from a reply: the expression, its default, the text trimmed at either end, the offsets
 * and the value given when the expression matches.
 */
public class PropertyExpression {

	private final String expression;
	private final String defaultValue;
	private final String trimFront;
	private final String trimEnd;
	private final int endOffset;
	private final int startOffset;
	private final String trueValue;

	public PropertyExpression(String expression, String defaultValue, String trimFront, String trimEnd, int endOffset,
			int startOffset, String trueValue) {
		this.expression = expression;
		this.defaultValue = defaultValue;
		this.trimFront = trimFront;
		this.trimEnd = trimEnd;
		this.endOffset = endOffset;
		this.startOffset = startOffset;
		this.trueValue = trueValue;
	}
}
