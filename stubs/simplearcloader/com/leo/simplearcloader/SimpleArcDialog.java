// Stand-in for the com.leo.simplearcloader library, which no package registry serves: a plain
// Dialog with a spinning progress indicator beside the configured text.
package com.leo.simplearcloader;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SimpleArcDialog extends Dialog {

    public SimpleArcDialog(Context context) {
        super(context);
    }

    /**
     * Shows a platform ProgressBar whatever the style; the library draws its own arc animation
     * instead.
     */
    public void setConfiguration(ArcConfiguration configuration) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(new ProgressBar(getContext()));
        TextView text = new TextView(getContext());
        text.setText(configuration.text);
        text.setPadding(48, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
    }
}
