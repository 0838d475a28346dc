package me.dm7.barcodescanner.zxing;

/**
 * Convenience class for accessing source generated resources from within the
 * library.
 */
public final class R {
	public static final class styleable {
		/**
		 * <p>
		 * This symbol is the offset where the {@link me.dm7.barcodescanner.zxing.R.attr#shouldScaleToFill}
		 * attribute's value can be found in the {@link #BarcodeScannerView} array.
		 */
		public static final int BarcodeScannerView_shouldScaleToFill = 0;

		/**
		 * Attributes that can be used with a BarcodeScannerView.
		 * <p>
		 * Includes the following attributes:
		 * <p>
		 * <table>
		 * <colgroup align="left" />
		 * <colgroup align="left" />
		 * <tr>
		 * <th>Attribute</th>
		 * <th>Description</th>
		 * </tr>
		 * <tr>
		 * <td><code>{@link me.dm7.barcodescanner.zxing.R.attr#shouldScaleToFill shouldScaleToFill}</code></td>
		 * <td></td>
		 * </tr>
		 * </table>
		 * 
		 */
		public static final int[] BarcodeScannerView = {
			0x7f010026
		};
	}
	public static final class integer {

		/**
		 * Value representing the length of corner markers of the viewfinder frame.
		 */
		public static final int viewfinder_border_length=0x7f090000;
		/**
		 * Value representing the width of the viewfinder frame border lines.
		 */
		public static final int viewfinder_border_width=0x7f090001;
	}
	public static final class color {
		/**
		 * Color of the solid box that makes up the border of a viewfinder rectangle.
		 */
		public static final int viewfinder_border=0x7f0b0069;
		/**
		 * Color of the laser that is currently scanning the viewfinder.
		 */
		public static final int viewfinder_laser=0x7f0b006a;
		/**
		 * Color of the box that stands out over the transparent area of the viewfinder rectangle.
		 */
		public static final int viewfinder_mask=0x7f0b006b;
	}
	public static final class attr {
		/**
		 * <p>
		 * <code>true</code> or <code>false</code>.
		 * <p>
		 * This may also be a reference to a resource (in the form
		 * <code>"&#64;[package:]type:name"</code>) or
		 * theme attribute (in the form
		 * <code>"?[package:][type:]name"</code>) containing a value of this type.
		 */
		public static final int shouldScaleToFill = 0x7f010026;
	}
}
