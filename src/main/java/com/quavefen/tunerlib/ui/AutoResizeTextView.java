/*
 * Shrinks a TextView's font, one pixel at a time from a remembered maximum, until the text fits
 * inside the padding. A size fits when every word fits on one line and the wrapped text fits the
 * height. The fit runs again on each text or size change. setTextSize records the maximum, while
 * fitText sets sizes through the superclass so the maximum is not overwritten.
 */
package com.quavefen.tunerlib.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text shrinks until it fits the view less its padding. The size set through
 * setTextSize is the largest one used.
 */
public class AutoResizeTextView extends TextView {
	private float maxTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		// getTextSize is in pixels, which is why fitText applies its result with COMPLEX_UNIT_PX.
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText();
	}

	private void fitText() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		CharSequence text = getText();
		// Before the first layout, or with empty text, the size is left unchanged.
		if (width <= 0 || height <= 0 || text.length() == 0) {
			return;
		}
		// The paint is copied so that trying sizes does not change the paint the view draws with.
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		// The loop stops at 1 px even if nothing fits, and it always starts from the maximum, so
		// shorter text grows back.
		while (size > 1 && !fits(text, paint, size, width, height)) {
			size--;
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		// A word wider than the line fails at once, even if the wrapped layout's height would fit.
		for (String word : text.toString().split("\\s+")) {
			if (paint.measureText(word) > width) {
				return false;
			}
		}
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		return layout.getHeight() <= height;
	}
}
