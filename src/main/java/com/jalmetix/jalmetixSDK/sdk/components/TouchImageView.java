/*
 * Keeps one Matrix whose scale is kept at fitScale() times _zoom. fitImage rebuilds it, centred,
 * whenever the drawable, the view size or the zoom is set; a pinch post-scales it about the
 * fingers, and a one-finger drag post-translates it. Every change goes through applyMatrix, which
 * clamps the translation, hands the matrix to the view and calls the listener.
 */
package com.jalmetix.jalmetixSDK.sdk.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view with pinch zoom and drag. At zoom 1 the image fits the view (centred); the zoom
 * multiplies that fit scale. The listener hears of every change of the image matrix.
 */
public class TouchImageView extends ImageView {

	public interface OnTouchImageViewListener {
		void onMove();
	}

	private Matrix _matrix;
	private float _zoom = 1f, _minZoom = 1f, _maxZoom = 3f;
	private PointF _last = new PointF();
	private ScaleGestureDetector _scaleDetector;
	private OnTouchImageViewListener _listener = null;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		_matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Example: _zoom 2.5 with scale factor 1.5 gives 3.75, clamped to 3, so factor =
				// 1.2 and the matrix scale still equals fitScale() times _zoom.
				float newZoom = Math.max(_minZoom, Math.min(_maxZoom, _zoom * detector.getScaleFactor()));
				float factor = newZoom / _zoom;
				_zoom = newZoom;
				_matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		// During construction the view has no size yet, so this returns early; onSizeChanged does
		// the first real fit.
		fitImage();
	}

	public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
		_listener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	public void setZoom(float zoom) {
		// Any pan is lost: fitImage rebuilds the matrix centred at the new zoom.
		_zoom = Math.max(_minZoom, Math.min(_maxZoom, zoom));
		fitImage();
	}

	public void setMaxZoom(float max) {
		_maxZoom = max;
	}

	public float getCurrentZoom() {
		return _zoom;
	}

	public float getMinZoom() {
		return _minZoom;
	}

	/** Displayed image width in px. */
	public float getImageWidth() {
		Drawable d = getDrawable();
		// Example: a 400x200 drawable in an 800x800 view has fitScale 2, so at zoom 1.5 it is 1200
		// px wide.
		return d == null ? 0 : d.getIntrinsicWidth() * fitScale() * _zoom;
	}

	/** Displayed image height in px. */
	public float getImageHeight() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicHeight() * fitScale() * _zoom;
	}

	/** Centres the view on the image point given as fractions (0..1) of the image size. */
	public void setScrollPosition(float focusX, float focusY) {
		if (!hasImage()) return;
		float s = fitScale() * _zoom;
		_matrix.setScale(s, s);
		// focusX 0.5 puts the image centre at the view centre; applyMatrix then clamps, so points
		// near an edge cannot be centred.
		_matrix.postTranslate(getWidth() / 2f - focusX * getImageWidth(), getHeight() / 2f - focusY * getImageHeight());
		applyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Fed every event first, so isInProgress() is current when ACTION_MOVE decides whether to
		// pan.
		_scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 1 && !_scaleDetector.isInProgress() && hasImage()) {
					_matrix.postTranslate(event.getX() - _last.x, event.getY() - _last.y);
					applyMatrix();
				}
				// Updated even when no pan happened, so the first drag after a pinch starts from
				// the real finger position instead of jumping.
				_last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				// Continue dragging from the finger that stays down.
				int idx = event.getActionIndex() == 0 ? 1 : 0;
				_last.set(event.getX(idx), event.getY(idx));
				break;
			}
		}
		return true;
	}

	private boolean hasImage() {
		Drawable d = getDrawable();
		// The _matrix check matters because ImageView's constructors can call setImageDrawable
		// before init has created it.
		return _matrix != null && d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0;
	}

	private float fitScale() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() <= 0 || getHeight() <= 0) return 1f;
		// Uniform scale that shows the whole image: 400x200 in an 800x600 view gives min(2, 3) =
		// 2.
		return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
	}

	/** Shows the image at the current zoom, centred. */
	private void fitImage() {
		if (!hasImage()) return;
		float s = fitScale() * _zoom;
		_matrix.setScale(s, s);
		_matrix.postTranslate((getWidth() - getImageWidth()) / 2f, (getHeight() - getImageHeight()) / 2f);
		applyMatrix();
	}

	/** Keeps the image inside the view (centred on an axis where it is smaller), then shows it. */
	private void applyMatrix() {
		float[] m = new float[9];
		_matrix.getValues(m);
		float dx = fixTrans(m[Matrix.MTRANS_X], getWidth(), getImageWidth());
		float dy = fixTrans(m[Matrix.MTRANS_Y], getHeight(), getImageHeight());
		_matrix.postTranslate(dx, dy);
		setImageMatrix(_matrix);
		if (_listener != null) _listener.onMove();
	}

	private float fixTrans(float trans, float viewSize, float contentSize) {
		// Image narrower than the view gets centred: view 800, image 400, trans 100 returns +100,
		// so trans ends at 200.
		if (contentSize <= viewSize) return (viewSize - contentSize) / 2f - trans;
		if (trans > 0) return -trans;
		// A larger image keeps trans within [viewSize - contentSize, 0]: view 800, image 1200,
		// trans -500 returns +100, ending at -400.
		if (trans < viewSize - contentSize) return viewSize - contentSize - trans;
		return 0;
	}
}
