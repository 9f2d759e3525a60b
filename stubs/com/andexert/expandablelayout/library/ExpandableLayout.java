/*
 * Lays out header and content as a vertical LinearLayout, where the library's view is a
 * RelativeLayout, so any extra children added here stack below the content frame.
 */
package com.andexert.expandablelayout.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import eu.jaltador.heating.R;

/**
 * A plain stand-in for the andexert ExpandableLayout, used because that library is not served: a
 * vertical layout holding a header frame and a content frame below it. The frames are filled from
 * the layouts named by app:el_headerLayout and app:el_contentLayout; the content starts hidden.
 * show() and hide() switch the content's visibility at once (app:el_duration is accepted, but no
 * animation runs). The header has no click handling of its own: the app sets its listener.
 */
public class ExpandableLayout extends LinearLayout {

    private FrameLayout headerLayout;
    private FrameLayout contentLayout;
    private boolean opened;

    public ExpandableLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        setOrientation(VERTICAL);
        headerLayout = new FrameLayout(context);
        contentLayout = new FrameLayout(context);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout, defStyleAttr, 0);
            int headerId = a.getResourceId(R.styleable.ExpandableLayout_el_headerLayout, 0);
            int contentId = a.getResourceId(R.styleable.ExpandableLayout_el_contentLayout, 0);
            a.recycle();
            LayoutInflater inflater = LayoutInflater.from(context);
            if (headerId != 0) {
                inflater.inflate(headerId, headerLayout, true);
            }
            if (contentId != 0) {
                inflater.inflate(contentId, contentLayout, true);
            }
        }
        contentLayout.setVisibility(View.GONE);
    }

    public FrameLayout getHeaderLayout() {
        return headerLayout;
    }

    public FrameLayout getContentLayout() {
        return contentLayout;
    }

    public boolean isOpened() {
        return opened;
    }

    public void show() {
        contentLayout.setVisibility(View.VISIBLE);
        opened = true;
    }

    public void hide() {
        contentLayout.setVisibility(View.GONE);
        opened = false;
    }
}
