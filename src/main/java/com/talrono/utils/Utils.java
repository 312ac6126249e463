package com.talrono.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Helpers of the messenger screens.
 */
public class Utils {

	/**
	 * The picture cropped as a circle, as the contact screens do it: the shortest side scaled to the
	 * diameter keeping the aspect ratio, the top-left square drawn, outside the circle transparent.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
		Bitmap sbmp = bmp;
		// A bitmap already radius×radius is used as it is.
		if (bmp.getWidth() != radius || bmp.getHeight() != radius) {
			// Example: 200×100 at radius 50 gives factor 100/50 = 2, scaling to 100×50, of which
			// the top-left 50×50 is drawn.
			float factor = (float) Math.min(bmp.getWidth(), bmp.getHeight()) / radius;
			sbmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() / factor), (int) (bmp.getHeight() / factor), false);
		}
		Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setColor(Color.parseColor("#BAB399"));
		// radius / 2 is integer division: radius 50 gives centre 25.7 and circle radius 25.1. Only
		// the circle's coverage counts, because its colour is replaced by the picture.
		canvas.drawCircle(radius / 2 + 0.7f, radius / 2 + 0.7f, radius / 2 + 0.1f, paint);
		// SRC_IN keeps the picture only where the circle was drawn, leaving the corners
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Rect rect = new Rect(0, 0, radius, radius);
		canvas.drawBitmap(sbmp, rect, rect, paint);
		return output;
	}

	public static String GetDurationMMSS(long duration) {
		return com.talrono.catalog.utils.Utils.GetDurationMMSS(duration);
	}

	/** The last day of the subscription, e.g. "31.12.2026". */
	public static String getTillSubscriptionDate(long millis) {
		// Formats in the device's default locale and time zone.
		return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(millis));
	}
}
