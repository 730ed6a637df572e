/*
 * A horizontal row of level icons. setLevel rebuilds it with one icon per possible level and dims
 * each icon at or beyond the current level.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ata.squid.common.R;

public class LevelBarView extends LinearLayout {

  /**
   * An alpha on the 0–255 scale, about a quarter opacity.
   */
  private static int GRAYED_OUT = 0x3f;

  public LevelBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
  }

  public void setLevel(int level, int maximumLevel) {
    removeAllViewsInLayout();
    // For example, level 3 of 5 gives three full icons and two dimmed ones. A maximumLevel of 0
    // leaves the row empty.
    for(int i = 0; i < maximumLevel; i++) {
      ImageView image = new ImageView(getContext());
      image.setImageResource(R.drawable.level);
      if(i >= level) {
        image.setAlpha(GRAYED_OUT);
      }
      addView(image);
    }
  }
}
