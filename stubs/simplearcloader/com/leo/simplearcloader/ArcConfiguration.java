// Stand-in for the com.leo.simplearcloader library, which no package registry serves: the text and
// style that a SimpleArcDialog shows.
package com.leo.simplearcloader;

import android.content.Context;

public class ArcConfiguration {
    SimpleArcLoader.STYLE style;
    String text = "";

    public ArcConfiguration(Context context) {
    }

    public void setLoaderStyle(SimpleArcLoader.STYLE style) {
        this.style = style;
    }

    public void setText(String text) {
        this.text = text;
    }
}
