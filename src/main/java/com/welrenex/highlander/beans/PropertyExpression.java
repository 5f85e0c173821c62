package com.welrenex.highlander.beans;

/**
 * How one property is read from a reply: the expression, its default, the text trimmed at either end, the offsets
 * and the value given when the expression matches.
 */
public class PropertyExpression {

	public PropertyExpression(String expression, String defaultValue, String trimFront, String trimEnd, int endOffset,
			int startOffset, String trueValue) {
	}
}
