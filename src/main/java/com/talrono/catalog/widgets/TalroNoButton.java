/*
 * A Button that will not enter the pressed state while its parent view is pressed. Releasing the
 * button always passes through.
 */
package com.talrono.catalog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class TalroNoButton extends Button {

    public TalroNoButton(Context context) {
        super(context);
    }

    public TalroNoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TalroNoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Only a press request is blocked, and only when the parent is a View that is pressed. A
        // false value always reaches super, so the button can still be released.
        if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
}
