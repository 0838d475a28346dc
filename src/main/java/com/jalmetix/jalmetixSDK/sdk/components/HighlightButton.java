/*
 * Dims the button to half opacity when a finger goes down and restores full opacity when the
 * gesture ends. Each constructor installs the same touch listener, so buttons created in code or
 * inflated from XML behave alike.
 */
package com.jalmetix.jalmetixSDK.sdk.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class HighlightButton extends Button {
	
    public HighlightButton(Context context) {
        super(context);
        highlightHandler();
    }
	
    public HighlightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        highlightHandler();
    }
	
    public HighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        highlightHandler();
    }
	
	private void highlightHandler() {
		
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any action other than ACTION_DOWN or ACTION_MOVE restores full alpha, so the button
				// stays dimmed while the finger stays down.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.setAlpha(0.5f);
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						break;
					}
					default: {
						v.setAlpha(1.0f);
						break;
					}
				}
				// Returning false leaves the event unconsumed, so the button's normal press and
				// click handling still runs.
				return false;
			}
		});
	}
}
