/*
 * A square panel widget that inflates an icon, a title, main and sub text and a color bar into
 * itself, with a setter for each. The text uses a custom font from the app's assets except in the
 * layout editor preview, and an enum of highlight colors picks the color bar's drawable.
 */
package com.obvotix.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotix.incontrol.ha.library.R;

public class SquareLayout extends LinearLayout
{
    public String title;
    ImageView imgIcon;
    TextView tvTitle, tvMainText, tvSubText;
    LinearLayout colorBar;
    
    public SquareLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Inflates the panel's children into this layout, so the lookups below search them.
        View.inflate(context, R.layout.square_panel_layout, this);
        imgIcon = (ImageView)findViewById(R.id.spImage);
        tvTitle = (TextView)findViewById(R.id.spText);
        tvMainText = (TextView)findViewById(R.id.spMainText);
        tvSubText = (TextView)findViewById(R.id.spSubText);
        colorBar = (LinearLayout)findViewById(R.id.spColorBar);
        
        // Clears any placeholder text from the layout. Only tvMainText is checked for null, so
        // tvSubText is expected to be present alongside it.
        if (tvMainText != null)
        {
            tvMainText.setText("");
            tvSubText.setText("");
        }
        
        // The font is loaded from assets only at run time, since isInEditMode is true in the
        // layout editor preview.
        if (!isInEditMode())
        {
            // font
            Typeface fishFont = Typeface.createFromAsset(context.getAssets(), "fonts/steelfish rg.ttf");
            tvTitle.setTypeface(fishFont);
            tvMainText.setTypeface(fishFont);
            tvSubText.setTypeface(fishFont);
        }
        
        if (tvTitle != null)
        {
            // Shows the title field as it stands now; setTitle keeps the field and the view in
            // step afterwards.
            tvTitle.setText(title);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    public void setTitle(String title)
    {
        this.title = title;
        tvTitle.setText(this.title);
    }
    
    public void setImage(int resource)
    {
        // Makes the icon visible again after hideImage.
        imgIcon.setVisibility(VISIBLE);
        imgIcon.setImageResource(resource);
    }
    
    public void hideImage() {
        imgIcon.setVisibility(GONE);
    }
    
    public void setMainText(String text)
    {
        tvMainText.setText(text);
    }
    
    public String getMainText() { return tvMainText.getText().toString(); }
    
    public String getSubText() { return tvSubText.getText().toString(); }
    
    public void setSubText(String text)
    {
        tvSubText.setText(text);
    }
    
    /**
     * Orange uses the base rounded drawable, and each other color has its own suffixed drawable.
     * All seven enum values have a case.
     */
    public void setHighlightColor(HighlightColor color)
    {
        switch (color)
        {
        case Blue: 
        {
            colorBar.setBackgroundResource(R.drawable.panel_highlight_rounded_blue);
            break;
        }
        case Green:
        {
            colorBar.setBackgroundResource(R.drawable.panel_highlight_rounded_green);
            break;
        }
        case Orange:
        {
            colorBar.setBackgroundResource(R.drawable.panel_highlight_rounded);
            break;
        }
        case Red:
        {
            colorBar.setBackgroundResource(R.drawable.panel_highlight_rounded_red);
            break;
        }
        case Purple:
        {
            colorBar.setBackgroundResource(R.drawable.panel_highlight_rounded_purple);
            break;
        }
        case Yellow:
        {
            colorBar.setBackgroundResource(R.drawable.panel_highlight_rounded_yellow);
            break;
        }
        case DeepBlue:
        {
            colorBar.setBackgroundResource(R.drawable.panel_highlight_rounded_deep_blue);
            break;
        }
        default:
            break;
        }
    }
    
    public static enum HighlightColor {
        Red, Orange, Green, Blue, Purple, Yellow, DeepBlue
    }
}
