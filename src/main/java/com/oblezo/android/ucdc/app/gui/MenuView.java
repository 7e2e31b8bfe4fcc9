/*
 * Compound view that inflates the menu layout into itself as soon as it is created from XML
 * attributes.
 */
package com.oblezo.android.ucdc.app.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.oblezo.android.ucdc.R;

public class MenuView extends LinearLayout
{

    public MenuView(Context context, AttributeSet att)
    {
        super(context, att);
        initLayout(context);
    }

    private void initLayout(Context context)
    {
        LayoutInflater layoutInflater = 
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views as children of this LinearLayout.
        layoutInflater.inflate(R.layout.menu, this);
        
        
    }
    
    

}
