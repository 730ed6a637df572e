/*
 * Token auto-complete text view with the same font-from-attributes code as SquidEditText, but with
 * its own static font cache.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import ata.common.TokenAutoCompleteTextView;
import ata.squid.common.R;

import java.util.concurrent.ConcurrentHashMap;

public class SquidTokenAutoCompleteTextView extends TokenAutoCompleteTextView {

	public SquidTokenAutoCompleteTextView(Context context) {
		super(context);
	}
	
	/**
	 * Public, so a caller can apply the font with an attribute set; null attributes do nothing.
	 * Index 15 of the MagicTextView styleable names the font, loaded from fonts/<name>.ttf once
	 * per name.
	 */
	public void init(AttributeSet attrs){
		if (attrs != null){
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MagicTextView, 0, 0);
			try{
				String fontName = a.getString(15);
				if (fontName != null && !isInEditMode()){
					if (!typefaces.containsKey(fontName))
						typefaces.put(fontName, Typeface.createFromAsset(this.getContext().getAssets(), "fonts/" + fontName + ".ttf"));
					this.setTypeface(typefaces.get(fontName));
				}
			}
			finally{ 
				a.recycle();
			}
		}
	}
	
	/**
	 * Separate from the SquidEditText cache, so a font used by both classes is loaded once per
	 * class.
	 */
	static ConcurrentHashMap<String, Typeface> typefaces= new ConcurrentHashMap<String, Typeface>();
	
	public SquidTokenAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquidTokenAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
