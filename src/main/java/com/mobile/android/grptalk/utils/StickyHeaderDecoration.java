/*
 * Paints section titles above list rows using one header view, which is inflated, measured and
 * laid out off-screen on the first draw and then re-texted and drawn for each row that needs it. A
 * SectionCallback supplies each position's title and says whether that position starts a section.
 * getItemOffsets reserves headerOffset pixels above section starts, and onDraw paints into that
 * gap. Only rows before the constructor's headerPosition get headers; that position itself and the
 * adapter's last row are skipped.
 */
package com.mobile.android.grptalk.utils;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final SectionCallback callback;
    private final boolean sticky;

    private View headerView;
    private TextView headerTitle;
    private final int headerOffset;
    private int headerPosition;

    public StickyHeaderDecoration(int headerClickPosition, int headerOffset, boolean sticky, SectionCallback sectionCallback) {
        this.headerOffset = headerOffset;
        this.sticky = sticky;
        this.callback = sectionCallback;
        this.headerPosition = headerClickPosition;
    }

    private View inflateHeader(RecyclerView parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_section_header, parent, false);
    }

    private void drawHeader(Canvas canvas, View itemView, View header) {
        canvas.save();
        if (sticky) {
            // The header is drawn in the space just above the row. In sticky mode the offset is
            // clamped at 0, so a row with top 20 and a 48-pixel header draws at 0 instead of -28,
            // keeping the header visible at the top.
            canvas.translate(0, Math.max(0, itemView.getTop() - header.getHeight()));
        } else {
            canvas.translate(0, itemView.getTop() - header.getHeight());
        }
        header.draw(canvas);
        // Undoes the translation so it does not shift later drawing on the shared canvas.
        canvas.restore();
    }

    private void measureHeader(View header, ViewGroup parent) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // Width is exactly the list width minus horizontal padding, as far as the header's layout
        // params allow. Height is unspecified, so the header takes its natural height.
        int childWidth = ViewGroup.getChildMeasureSpec(widthMeasureSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightMeasureSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);

        header.measure(childWidth, childHeight);
        // The header is never attached to a window, so this manual layout is what gives it the
        // size that draw() uses.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    // Draws the section headers for the visible items
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        // The header is inflated and measured only once, using the list size at that first draw.
        if (headerView == null) {
            headerView = inflateHeader(parent);
            headerTitle = headerView.findViewById(R.id.tv_contact_header);
            measureHeader(headerView, parent);
        }

        // The empty start lets the first row with a non-empty title draw its header. After that, a
        // header is drawn when the title changes or the callback marks the row as a section start.
        CharSequence previousHeader = "";
        int index = parent.getChildCount();
        Log.e("index ",""+index);
        // The adapters' last row is their footer, which has no section.
        int footerPosition = parent.getAdapter().getItemCount() - 1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            final int position = parent.getChildAdapterPosition(child);

            if (position != RecyclerView.NO_POSITION && headerPosition != position
                    && position != footerPosition) {
                // With headerPosition 5, rows 0 to 4 can show headers, and later rows never do.
                if (position <= headerPosition) {
                    CharSequence title = callback.getSectionTitle(position);
                    headerTitle.setText(title);
                    if (!previousHeader.equals(title) || callback.isSectionStart(position)) {
                        drawHeader(canvas, child, headerView);

                        previousHeader = title;
                    }
                }

            }
        }
    }

    // Reserves space above items that start a section
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int position = parent.getChildAdapterPosition(view);
        // The callback receives the raw adapter position, which is NO_POSITION (-1) for a view no
        // longer bound to the adapter.
        if (callback.isSectionStart(position)) {
            outRect.top = headerOffset;
        }
    }

    public interface SectionCallback {
        boolean isSectionStart(int position);

        CharSequence getSectionTitle(int position);
    }
}
