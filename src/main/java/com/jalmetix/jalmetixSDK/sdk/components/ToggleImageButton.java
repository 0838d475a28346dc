package com.jalmetix.jalmetixSDK.sdk.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button with an on/off state. The image follows the selected state when the resource IDs
 * are set. A click does not toggle it; callers (or subclasses) call toggle() or setSelected().
 */
public class ToggleImageButton extends ImageButton {

	public int imageResID = 0;
	public int selectedImageResID = 0;

	public ToggleImageButton(Context context) {
		super(context);
	}

	public ToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ToggleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		int resID = selected ? selectedImageResID : imageResID;
		if (resID != 0) {
			setImageResource(resID);
		}
	}

	public void toggle() {
		setSelected(!isSelected());
	}
}
