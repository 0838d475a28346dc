/*
 * Makes a toggle image button flip its state the moment a finger goes down. Each constructor
 * installs the same touch listener after the superclass has set the button up.
 */
package com.jalmetix.jalmetixSDK.sdk.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ToggleHighlightImageButton extends ToggleImageButton {
	
    public ToggleHighlightImageButton(Context context) {
        super(context);
        highlightHandler();
    }
	
    public ToggleHighlightImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        highlightHandler();
    }
	
    public ToggleHighlightImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        highlightHandler();
    }
	private void highlightHandler() {
		
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					
					case MotionEvent.ACTION_DOWN: {
						toggle();
						break;
					}
					// Cancel and up leave the state that was toggled on down unchanged, even when
					// the gesture is cancelled.
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						break;
					}
				}
				// Returning false keeps the event unconsumed, so the inherited touch and click
				// handling still receive it.
				return false;
			}
		});
	}
}
