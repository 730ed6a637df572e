/*
 * Edit text that applies a custom font named in its XML attributes. Each font is loaded from the
 * assets fonts folder once and shared through a static cache across instances.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import ata.squid.common.R;

import java.util.concurrent.ConcurrentHashMap;

public class SquidEditText extends EditText {

	/**
	 * No attributes here, so no custom font is applied.
	 */
	public SquidEditText(Context context) {
		super(context);
	}
	
	public void init(AttributeSet attrs){
		if (attrs != null){
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MagicTextView, 0, 0);
			try{
				// Index 15 of the MagicTextView styleable is read as a font name, so a name
				// "Title" loads fonts/Title.ttf.
				String fontName = a.getString(15);
				// Skipped in the layout editor's edit mode.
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
	 * Keyed by font name and shared by every SquidEditText.
	 */
	static ConcurrentHashMap<String, Typeface> typefaces= new ConcurrentHashMap<String, Typeface>();
	
	public SquidEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public SquidEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
}
