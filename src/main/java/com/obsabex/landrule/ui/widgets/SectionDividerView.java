/*
 * Inflates the section divider layout on its own and keeps its title and upper-right text views,
 * so callers can set them directly or through the three-argument constructor. The layout is
 * inflated with no parent, so the caller must add getLayout() to a view hierarchy itself.
 */
package com.obsabex.landrule.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsabex.landrule.R;

/**
 * Encapsulates UI functionality of the section_divider.xml. Provides a way to 
 * set the title and upper right text.
 */
public class SectionDividerView 
{
    private LinearLayout mLayout;
    private TextView mTextViewTitle;
    private TextView mTextViewUpperRight;

    public SectionDividerView(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        mLayout = (LinearLayout) inflater.inflate(R.layout.section_divider, 
                null);
        mTextViewTitle = (TextView) mLayout.findViewById(R.id.section_title);
        mTextViewUpperRight = 
                (TextView) mLayout.findViewById(R.id.section_upper_right);
    }

    /**
     * Runs the one-argument constructor first, so both text views exist before their text is set.
     */
    public SectionDividerView(Context context, String title, String upperRight)
    {
        this(context);
        mTextViewTitle.setText(title);
        mTextViewUpperRight.setText(upperRight);
    }

    public LinearLayout getLayout()
    {
        return mLayout;
    }

    public TextView getTextViewTitle()
    {
        return mTextViewTitle;
    }

    public TextView getTextViewUpperRight()
    {
        return mTextViewUpperRight;
    }
}
