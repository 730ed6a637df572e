/*
 * A RecyclerView with a public mutable int field, position; both constructors pass straight
 * through to RecyclerView.
 */
package ata.squid.pimd.store;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewWithPosition extends RecyclerView {

  public int position;

  public RecyclerViewWithPosition(Context context) {
    super(context);
  }

  public RecyclerViewWithPosition(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
