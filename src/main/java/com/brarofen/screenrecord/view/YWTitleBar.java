/*
 * A horizontal, vertically centred bar that inflates its back button and title into itself. The
 * setters work on the views the constructor finds, and the back button does nothing until
 * bindBackEvent is called.
 */
package com.brarofen.screenrecord.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarofen.screenrecord.R;

/**
 * The screens' own title bar: a back button and a title.
 */
public class YWTitleBar extends LinearLayout
{
    private ImageButton backButton;
    private TextView titleText;

    public YWTitleBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.title_bar_background);
        // Inflating with attachToRoot true makes this bar the parent of the layout's views, so the
        // findViewById calls below search its own children.
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this, true);
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        titleText = (TextView) findViewById(R.id.title_bar_text);
    }

    /**
     * The back button acts as the activity's back key.
     */
    public void bindBackEvent(final Activity activity)
    {
        // The anonymous listener holds the activity for as long as the button keeps the listener.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Takes a string resource id, not text.
     */
    public void setTitleText(int resId)
    {
        titleText.setText(resId);
    }

    public void setBackButtonDrawable(int resId)
    {
        backButton.setImageResource(resId);
    }
}
