/*
 * Routes touches on a TextView through a GestureDetector, so that taps on links go to a listener
 * rather than to the links' own click handling. onTouchEvent stores the widget and text it was
 * called with, then feeds the event to the detector. The detector's tap and long-press callbacks
 * read those stored fields to find the ClickableSpan under the touch point. A tap reports the
 * span's text with a type, got by matching the text against the platform email, phone and web
 * patterns in that order; a long press reports only the text.
 */
package com.evrorex.googleinapp.billing;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that hands taps to a listener instead of opening the links itself. A tap
 * reports the text of the link under it with its type, or "" and NONE off any link; a long press
 * reports the same text to onLongClick.
 */
public class TextViewClickMovement extends LinkMovementMethod {

    /**
     * Built once in the constructor; it keeps gesture state between the events fed to it, so this
     * one instance has to see the whole down-to-up sequence.
     */
    private final GestureDetector gestureDetector;
    /**
     * widget and buffer are set on every onTouchEvent before the detector runs, and the detector
     * callbacks read them; both stay null until the first touch arrives.
     */
    private TextView widget;
    private Spannable buffer;

    public TextViewClickMovement(final OnTextViewClickMovementListener listener, Context context) {
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true makes onTouchEvent report the down event as handled, so the
                // gesture's later events keep coming to this method.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                String pressedText = pressedText(event);
                listener.onLinkClicked(pressedText, linkType(pressedText));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                listener.onLongClick(pressedText(event));
            }
        });
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        this.widget = widget;
        this.buffer = buffer;
        // The detector's answer becomes this method's result and super is never called, so
        // LinkMovementMethod's own handling of the link does not run.
        return gestureDetector.onTouchEvent(event);
    }

    private String pressedText(MotionEvent event) {
        // Converts the view-relative touch point to layout coordinates by removing the padding in
        // front of the text and adding the scroll; for example, a touch at x=120 with 16 px of
        // left padding and a scroll of 40 gives 144.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        // A zero-length query at the offset returns the spans at that character; when several
        // overlap, only the first in the array is used.
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        if (links.length == 0) {
            return "";
        }
        return buffer.subSequence(buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0])).toString();
    }

    private static LinkType linkType(String pressedText) {
        // The order decides text that fits more than one pattern: email is tried first, then
        // phone, then web URL.
        if (Patterns.EMAIL_ADDRESS.matcher(pressedText).matches()) {
            return LinkType.EMAIL_ADDRESS;
        } else if (Patterns.PHONE.matcher(pressedText).matches()) {
            return LinkType.PHONE;
        } else if (Patterns.WEB_URL.matcher(pressedText).matches()) {
            return LinkType.WEB_URL;
        }
        return LinkType.NONE;
    }

    public enum LinkType {
        EMAIL_ADDRESS, PHONE, WEB_URL, NONE
    }

    public interface OnTextViewClickMovementListener {
        void onLinkClicked(String pressedText, LinkType linkType);

        void onLongClick(String pressedText);
    }
}
