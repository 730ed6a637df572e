/*
 * Compound view that shows an icon, a title and a value text, inflated from a layout into this
 * RelativeLayout. The title and icon come from XML attributes at construction, and the setters
 * change the three child views afterwards.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.squid.pimd.R;

public class StatImageView extends RelativeLayout {

    private TextView textView;
    private ImageView imageView;
    private TextView titleView;

    public StatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.stat_image_view, this, true);

        textView = (TextView) findViewById(R.id.text);
        imageView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);

        // Attribute 2 supplies the title and attribute 0 the icon, with a placeholder drawable
        // when no icon is given; recycle in finally releases the array even if a setter throws.
        TypedArray a = context.obtainStyledAttributes(attrs, ata.squid.common.R.styleable.StatImageView, 0, 0);
        try {
            titleView.setText(a.getText(2));
            imageView.setImageResource(a.getResourceId(0, R.drawable.item_placeholder));
        } finally {
            a.recycle();
        }
    }

    public void setIcon(int iconResource) {
        imageView.setImageResource(iconResource);
    }

    public void setPercentageValue(double percentage) {
        // The double is formatted by string concatenation: 12.5 shows as "+12.5%" and 5 shows as
        // "+5.0%".
        textView.setText("+" + percentage + "%");
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setValue(double value) {
        // Same formatting without the percent sign, so 3 shows as "+3.0".
        textView.setText("+" + value);
    }

}
