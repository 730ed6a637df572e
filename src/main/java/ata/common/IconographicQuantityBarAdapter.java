/*
 * Shows a quantity as a row of icons, where each icon stands for `density` units and the count
 * rounds up. A partly filled last icon is faded according to how empty it is.
 */
package ata.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class IconographicQuantityBarAdapter extends BaseAdapter {
    private int density;
    private int size;
    private int imageResId;
    private Context context;
    private int iconSize;

    public IconographicQuantityBarAdapter(Context context, int size, int density, int imageResId) {
        this.size = size;
        this.density = density;
        this.imageResId = imageResId;
        this.context = context;
        float dpi = context.getApplicationContext().getResources().getDisplayMetrics().density;
        // Converts 24 dp to pixels, rounded to the nearest pixel.
        this.iconSize = (int) (dpi * 24 + 0.5);
    }

    @Override
    public int getCount() {
        return size % density == 0 ? size / density : (size / density) + 1;
    }

    private boolean hasRemainingParticipants() {
        return size % density != 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int remainingParticipants;

        // A new icon is built on every call, and convertView is not reused.
        ImageView icon = new ImageView(this.context);
        icon.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageResource(this.imageResId);

        if(position == getCount() - 1) {
            remainingParticipants = this.size - (this.density * position);
            if(hasRemainingParticipants()) {
                // A last icon that is at most a quarter full gets alpha 50, at most half full gets
                // 100, and otherwise gets 150. For example, size 10 with density 4 gives 3 icons,
                // and the last holds 2, which is half full, so it gets 100.
                if ((this.density - remainingParticipants) >= (this.density * 0.75)) {
                    icon.setAlpha(50);
                } else if ((this.density - remainingParticipants) >= (this.density * 0.5)) {
                    icon.setAlpha(100);
                } else {
                    icon.setAlpha(150);
                }
            }
        }

        return icon;
    }
}
