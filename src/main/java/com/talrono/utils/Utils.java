package com.talrono.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Helpers of the messenger screens.
 */
public class Utils {

	/** The picture scaled to the circle's diameter, outside the circle transparent. */
	public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
		Bitmap scaled = bmp.getWidth() == radius && bmp.getHeight() == radius ? bmp
				: Bitmap.createScaledBitmap(bmp, radius, radius, false);
		Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawCircle(radius / 2f, radius / 2f, radius / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Rect rect = new Rect(0, 0, radius, radius);
		canvas.drawBitmap(scaled, rect, rect, paint);
		return output;
	}

	public static String GetDurationMMSS(long duration) {
		return com.talrono.catalog.utils.Utils.GetDurationMMSS(duration);
	}

	/** The last day of the subscription, e.g. "31.12.2026". */
	public static String getTillSubscriptionDate(long millis) {
		return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(millis));
	}
}
