package com.talrono.catalog.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talrono.R;

public class Dialpad extends ViewGroup implements View.OnTouchListener {

	private static final String TAG = "ButtonGridLayout";
	private static final boolean DEBUG = false;

	private static final int COLUMNS = 3;

	// spacing will be at least step x step pixels
	private static final int STEP = 20;

	/**
	 * Optional {@link EditText} that the pressed digits are appended to.
	 */
	private View mText;
	private OnPressButtonListener mListener;

	public interface OnPressButtonListener {
		public void onPressButton(String first);
	}

	/**
	 * Key labels in grid order, three per row; the index is also the child view id.
	 */
	private static String[] sFirst = { "1", "2", "3", "4", "5", "6", "7", "8",
			"9", "*", "0", "#" };

	/**
	 * Secondary letters shown under each key, aligned by index with sFirst.
	 */
	private static String[] sSecond = { "", "ABC", "DEF", "GHI", "JKL", "MNO",
			"PQRS", "TUV", "WXYZ", "", "+", "" };

	/** Play tone with this duration when press a Button */
	private static final int TONE_DURATION = 300;

	/** Tone will be played by this object */
	private ToneGenerator mToneGenerator = new ToneGenerator(
			AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME / 2);

	/** The index of this array is the id of the Button in Dialpad */
	private static int[] sTone = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 11 };

	private boolean mButtonState = false;
	Handler mHandler = new Handler();
	/**
	 * Fires TONE_DURATION ms after the "0" key goes down; if the key is still held it appends "+"
	 * instead of "0".
	 */
	Runnable mRunnable = new Runnable() {

		@Override
		public synchronized void run() {
			// Cleared here so the ACTION_UP handler does not also append "0" for the same press.
			if (mButtonState) {
				mButtonState = false;
				if (mText != null) {
					String digits = ((EditText) mText).getText().toString();
					((EditText) mText).setText(digits + "+");
					// put cursor to last char
					((EditText) mText).setSelection(((EditText) mText).getText().toString().length());
				}
				if (mListener != null) {
					mListener.onPressButton("+");
				}
			}
		}
	};

	public Dialpad(Context context) {
		super(context);
		initView(context);
	}

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public Dialpad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public void setTextView(View view) {
		this.mText = view;
	}

	public void setOnPressButtonListener(OnPressButtonListener listener) {
		this.mListener = listener;
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Twelve keys, matching the lengths of sFirst, sSecond and sTone.
		for (int i = 0; i < 12; i++) {
			final View v = inflater.inflate(R.layout.catalog_layout_dialpad_button, null);

			TextView first = (TextView) v.findViewById(R.id.first);
			first.setText(sFirst[i]);
			// Index 9 is the star key, drawn with its own font size.
			if (i == 9) {
				first.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
									context.getResources().getDimension(R.dimen.catalog_font_size_dialpad_star));
			}

			TextView second = (TextView) v.findViewById(R.id.second);
			second.setText(sSecond[i]);
			// Index 10 is the "0" key, whose "+" label gets its own size.
			if (i == 10) {
				second.setTextSize(TypedValue.COMPLEX_UNIT_PX,
										context.getResources().getDimension(R.dimen.catalog_font_size_dialpad_plus));
			}
			v.setOnTouchListener(this);
			// The id doubles as the index into sFirst and sTone in onTouch.
			v.setId(i);
			addView(v);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int rows = getRows();

		View child0 = getChildAt(0);

		// increment is the big box (child view + extra space)
		int yInc = getHeight() / rows;
		int xInc = getWidth() / COLUMNS;

		// center the small box (child view)
		// follow by the size of first child view
		// notice that all children views follows the size of first child view
		int childWidth = child0.getMeasuredWidth();
		int childHeight = child0.getMeasuredHeight();
		// With a 300 px width and 80 px children, xInc is 100 and xOffset 10.
		int xOffset = (xInc - childWidth) / 2;
		int yOffset = (yInc - childHeight) / 2;

		int y = 0;
		for (int row = 0; row < rows; row++) {
			int x = 0;
			for (int col = 0; col < COLUMNS; col++) {
				int cell = row * COLUMNS + col;
				// Guards against a child count that is not a multiple of COLUMNS.
				if (cell >= getChildCount())
					break;
				View child = getChildAt(cell);

				child.layout(x + xOffset, y + yOffset, x + xOffset
						+ childWidth, y + yOffset + childHeight);

				x += xInc;
			}

			y += yInc;
		}
	}

	private int getRows() {
		// Integer division drops any partial last row; 12 children give 4 rows.
		return getChildCount() / COLUMNS;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		// measure one child (notice all children shall have the same size)
		View child = getChildAt(0);
		// Children are measured unconstrained; every cell is assumed to match the first child.
		child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int childWidth = child.getMeasuredWidth() ;
		int childHeight = child.getMeasuredHeight();

		for (int i = 1; i < getChildCount(); i++) {
			View h = getChildAt(i);
			h.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		}

		// height and width are the big box (child view + extra space)
		width += (childWidth + STEP) * COLUMNS;
		height += getRows() * (childHeight + STEP);

		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Every key, including "0", sounds its tone on touch down.
			playTone(sTone[view.getId()]);
			// The "0" key waits to see whether it is a long press ("+") or a tap ("0").
			if (view.getId() == 10) {
				mButtonState = true;
				mHandler.postDelayed(mRunnable, TONE_DURATION);
			} else {
				if (mText != null) {
					String digits = ((EditText) mText).getText().toString();
					((EditText) mText).setText(digits + sFirst[view.getId()]);
					// put cursor to last char
					((EditText) mText).setSelection(((EditText) mText).getText().toString().length());
				}
				if (mListener != null) {
					mListener.onPressButton(sFirst[view.getId()]);
				}
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Released before the delayed runnable ran: cancel it and enter a plain "0".
			if (view.getId() == 10 && mButtonState) {
				mButtonState = false;
				mHandler.removeCallbacks(mRunnable);
				if (mText != null) {
					String digits = ((EditText) mText).getText().toString();
					((EditText) mText).setText(digits + sFirst[view.getId()]);
					// put cursor to last char
					((EditText) mText).setSelection(((EditText) mText).getText().toString().length());
				}
				if (mListener != null) {
					mListener.onPressButton(sFirst[view.getId()]);
				}
			}
		}
		// Returning false lets the key view go on handling the event itself.
		return false;
	}

	/**
	 * Plays the given DTMF tone for TONE_DURATION milliseconds.
	 */
	private synchronized void playTone(int tone) {
		mToneGenerator.startTone(tone, TONE_DURATION);
	}
}
