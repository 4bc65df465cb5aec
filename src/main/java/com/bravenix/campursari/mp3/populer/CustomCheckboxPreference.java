/*
 * Extends the support-library checkbox preference so that each bound row lets its title wrap over
 * several lines; the four constructors only forward their arguments, and all the change happens
 * when the row is bound.
 */
package com.bravenix.campursari.mp3.populer;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBox preference whose title may span several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
	
    public CustomCheckboxPreference(Context context) {
        super(context);
    }
    
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs first so the standard binding fills the row before the title is adjusted.
        super.onBindViewHolder(holder);

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        
        // A layout without the platform title view yields null, and the row is then left as bound.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
