package app.core;

import android.graphics.Rect;

public class RectUtils {
	//=============================== INNER CLASSES ===============================
	public static class Dimensions {
		//==================================== DATA ====================================
		public int width = 0;
		public int height = 0;
		//==================================== METHODS ====================================
		public Dimensions() {
		}
		public Dimensions(int width, int height) {
			this.width = width;
			this.height = height;
		}
		public Dimensions(Dimensions that) {
			this.width = that.width;
			this.height = that.height;
		}
		public boolean isEmpty() {
			return width * height == 0;
		}
		@Override
		public int hashCode() {
			// Any two sizes with equal area hash the same.
			return (width * height) + 2577441;
		}
		@Override
		public String toString() {
			return String.format("<Size w=%d, h=%d>", width, height);
		}
	}
	//==================================== METHODS ====================================
	public static Rect fitRect(Rect src, Rect dst) {
		return fitRectOption(src, dst, false);
	}
	public static Rect fitRectOption(Rect src, Rect dst, boolean zoom) {
		Rect target;
		Dimensions srcDim = new Dimensions(src.width(), src.height());
		Dimensions dstDim = new Dimensions(dst.width(), dst.height());
		Dimensions result = fitDimensionsOption(srcDim, dstDim, zoom);
		target = new Rect();
		// Result is centred in dst; odd leftovers round down, e.g. (101 - 50) / 2 = 25.
		target.top = (dst.height() - result.height) / 2 + dst.top;
		target.left = (dst.width() - result.width) / 2 + dst.left;
		target.right = target.left + result.width;
		target.bottom = target.top + result.height;
		return target;
	}
	public static Dimensions fitDimensions(Dimensions src, Dimensions dst) {
		return fitDimensionsOption(src, dst, false);
	}
	/**
	 * The first argument's size is scaled to fit inside the second's.
	 */
	public static Dimensions fitDimensionsOption(Dimensions src, Dimensions dst, boolean zoom) {
		float sx, sy;
		// A zero first size comes back as the same object; a zero second size gives 0x0.
		if (src.width == 0 || src.height == 0) return src;
		if (dst.width == 0 || dst.height == 0) return new Dimensions();
		//See if the image is smaller than the target size, and shouldn't be zoomed
		if (!zoom && src.width < dst.width && src.height < dst.height) {
			return src;
		}
		//Get x and y scales
		sx = (float) src.width / (float) dst.width;
		sy = (float) src.height / (float) dst.height;
		//Get maximum scale
		float scale = Math.max(sx, sy);
		//If we're not zooming, we need to limit our scale to 1x
		if (!zoom) {
			// Scale at least 1 means the size never grows: 400x200 into 100x100 gives scale 4 and
			// 100x50.
			scale = Math.max(scale, 1.0f);
		}
		//Resize the image
		Dimensions ret = new Dimensions();
		// Ceiling rounds up; a float quotient just above the target size is held to that size.
		ret.width = Math.min(dst.width, (int) Math.ceil(src.width / scale));
		ret.height = Math.min(dst.height, (int) Math.ceil(src.height / scale));
		return ret;
	}
}
