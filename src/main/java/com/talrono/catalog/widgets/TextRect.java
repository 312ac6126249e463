package com.talrono.catalog.widgets;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Text word-wrapped into a box: the lines that fit are drawn from the box's top.
 */
public class TextRect {

	private final Paint mPaint;
	private final List<String> mLines = new ArrayList<String>();

	public TextRect(Paint paint) {
		mPaint = paint;
	}

	/** Wraps the text into maxWidth; returns the height of the lines that fit into maxHeight. */
	public int prepare(String text, int maxWidth, int maxHeight) {
		mLines.clear();
		// Rounded up so that the counted height never falls short of the drawn lines.
		int lineHeight = (int) Math.ceil(mPaint.getFontSpacing());
		String line = "";
		// Words are split on single spaces. A word wider than maxWidth keeps a line of its own and
		// is not broken. Empty text gives one empty line.
		for (String word : text.split(" ")) {
			String next = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && mPaint.measureText(next) > maxWidth) {
				mLines.add(line);
				next = word;
			}
			line = next;
		}
		mLines.add(line);
		// Lines are dropped from the end until they fit, but one always stays. With lineHeight 20
		// and maxHeight 50 the result is 2 lines, 40. With maxHeight 10 it is 1 line, 20.
		while (mLines.size() > 1 && mLines.size() * lineHeight > maxHeight) {
			mLines.remove(mLines.size() - 1);
		}
		return mLines.size() * lineHeight;
	}

	public void draw(Canvas canvas, int left, int top) {
		// ascent() is negative, so the first baseline lies below top by the ascent.
		float y = top - mPaint.ascent();
		for (String line : mLines) {
			canvas.drawText(line, left, y, mPaint);
			y += mPaint.getFontSpacing();
		}
	}
}
