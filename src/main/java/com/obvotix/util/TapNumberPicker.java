/*
 * A number picker that shows its value in a text row. Tapping the row reveals plus and minus
 * buttons that step the value, wrapping between min and max. The buttons hide again two seconds
 * after the last tap, or at once when the picker's own background is tapped. Min and max should be
 * set before setValue, because the value wraps against them.
 */
package com.obvotix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotix.incontrol.ha.library.R;

import java.util.Date;

public class TapNumberPicker extends LinearLayout
{           
    ImageButton ibPlus, ibMinus;
    TextView tvNumber, tvLabel;
    /**
     * Both bounds start at 0, and with those bounds setValue turns any number into 0.
     */
    int minValue, maxValue, number;
    
    /**
     * Time in ms of the last setValue. The delayed hide compares it to tell whether the value
     * changed in the meantime.
     */
    long lastValueChange;
    
    public TapNumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        View.inflate(context, R.layout.ext_tap_number_picker, this);
        
        // Children are only looked up and wired at run time, so in the layout editor preview they
        // stay null.
        if (!isInEditMode())
        {
            ibPlus = (ImageButton)findViewById(R.id.ibPlus);
            ibMinus = (ImageButton)findViewById(R.id.ibMinus);
            tvNumber = (TextView)findViewById(R.id.tvNumber);
            tvLabel = (TextView)findViewById(R.id.tvLabel);
            LinearLayout llTextControls = (LinearLayout)findViewById(R.id.llTextControls);
            
            hideButtons();
            
            llTextControls.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View view)
                {
                    ibPlus.setVisibility(View.VISIBLE);
                    ibMinus.setVisibility(View.VISIBLE);
                    // Starts the two-second timer, after which the buttons hide unless a value
                    // change comes first.
                    hideAfter2Seconds();
                }
            });
            
            ibPlus.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View view)
                {
                    setValue(number + 1);
                    hideAfter2Seconds();
                }
            });
            
            ibMinus.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View view)
                {
                    setValue(number - 1);
                    hideAfter2Seconds();
                }
            });
            
            // Clicks on the picker outside its child controls hide the buttons at once.
            setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View view)
                {
                    hideButtons();
                }
            });
        }
    }
    
    private void hideButtons()
    {
        ibPlus.setVisibility(View.GONE);
        ibMinus.setVisibility(View.GONE);
    }
    
    private void hideAfter2Seconds()
    {
        // Captured now and compared when the callback runs, so only the callback from the latest
        // change hides the buttons. For example, with taps at t=1000 and t=1500, the first
        // callback at 3000 sees 1500, not 1000, and does nothing, while the second hides the
        // buttons at 3500.
        final long lastTime = lastValueChange;
        
        Runnable hideCallback = new Runnable()
        {
            
            @Override
            public void run()
            {
                if (lastTime == lastValueChange)
                {
                    hideButtons();
                }
            }
            
        };
        
        // Posted on ibPlus only to reach the UI thread's queue after 2000 ms.
        ibPlus.postDelayed(hideCallback, 2000);
    }
    
    public void setLabel(String label)
    {
        tvLabel.setText(label);
    }
    
    public void setValue(int number)
    {
        // Wraps rather than clamps: with min 5 and max 30, 31 becomes 5 and 4 becomes 30. Any
        // value past an end jumps to the opposite end, whatever the overshoot.
        if (number > maxValue)
        {
            number = minValue;
        } else if (number < minValue)
        {
            number = maxValue;
        }
        
        this.number = number;
        
        Date date = new Date();
        lastValueChange = date.getTime();
        // Appending to an empty string turns the int into its decimal text.
        tvNumber.setText(this.number + "");
    }
    
    public int getValue() { return this.number; }
    
    public void setMax(int number)
    {
        maxValue = number;
    }
    
    public void setMin(int number)
    {
        minValue = number;
    }
}
