// Stand-in for the AndroidSwipeLayout library (com.daimajia.swipe), which no registry serves:
// a small swipe row. Its last child is the surface; the views given to addDrag lie under it at
// their edges and stay hidden until the row opens. A horizontal drag on the surface, or open(),
// slides the surface aside and shows the view of that edge; close(), a drag back, or (with
// setClickToClose) a tap on the open surface hides it again.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge { Left, Right }

    public enum ShowMode { LayDown, PullOut }

    public enum Status { Middle, Open, Close }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);
        void onOpen(SwipeLayout layout);
        void onStartClose(SwipeLayout layout);
        void onClose(SwipeLayout layout);
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private ShowMode showMode = ShowMode.PullOut;
    private boolean clickToClose;
    private Status status = Status.Close;
    private DragEdge currentEdge = DragEdge.Right;
    private final int touchSlop;
    private float downX, downY, startOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    public void clearDragEdge() {
        if (status != Status.Close) {
            status = Status.Close;
            moveTo(0, null, false);
        }
        dragViews.clear();
    }

    public void addDrag(DragEdge edge, View child) {
        dragViews.put(edge, child);
        if (status != Status.Open || edge != currentEdge) {
            child.setVisibility(INVISIBLE);
        }
    }

    public Status getOpenStatus() {
        return status;
    }

    public void open() {
        open(true);
    }

    public void open(boolean smooth) {
        open(smooth, dragViews.containsKey(currentEdge) ? currentEdge : DragEdge.Left);
    }

    public void open(boolean smooth, DragEdge edge) {
        if (!dragViews.containsKey(edge) || (status == Status.Open && edge == currentEdge)) {
            return;
        }
        currentEdge = edge;
        status = Status.Open;
        for (SwipeListener listener : listeners) {
            listener.onStartOpen(this);
        }
        moveTo(openOffset(edge), edge, smooth);
        for (SwipeListener listener : listeners) {
            listener.onOpen(this);
        }
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        if (status == Status.Close) {
            return;
        }
        status = Status.Close;
        for (SwipeListener listener : listeners) {
            listener.onStartClose(this);
        }
        moveTo(0, null, smooth);
        for (SwipeListener listener : listeners) {
            listener.onClose(this);
        }
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private float openOffset(DragEdge edge) {
        int width = dragViews.get(edge).getWidth();
        return edge == DragEdge.Left ? width : -width;
    }

    // Places the surface at offset x (positive: moved right, over the Left view) and shows only
    // the bottom view of the edge given; in PullOut mode that view slides in with the surface.
    private void moveTo(float x, DragEdge shownEdge, boolean smooth) {
        for (Map.Entry<DragEdge, View> entry : dragViews.entrySet()) {
            View bottom = entry.getValue();
            boolean shown = entry.getKey() == shownEdge;
            bottom.setVisibility(shown ? VISIBLE : INVISIBLE);
            float pull = showMode != ShowMode.PullOut ? 0
                    : entry.getKey() == DragEdge.Left ? x - bottom.getWidth() : x + bottom.getWidth();
            place(bottom, shown ? pull : 0, smooth);
        }
        place(getSurfaceView(), x, smooth);
    }

    private static void place(View view, float x, boolean smooth) {
        view.animate().cancel();
        if (smooth) {
            view.animate().translationX(x).setDuration(200);
        } else {
            view.setTranslationX(x);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Map.Entry<DragEdge, View> entry : dragViews.entrySet()) {
            View view = entry.getValue();
            int width = view.getMeasuredWidth();
            int x = entry.getKey() == DragEdge.Left ? getPaddingLeft() : getWidth() - getPaddingRight() - width;
            view.layout(x, view.getTop(), x + width, view.getBottom());
        }
        if (status == Status.Open) {
            moveTo(openOffset(currentEdge), currentEdge, false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return status == Status.Open && clickToClose && onSurface(event);
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragViews.isEmpty() && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    startDrag();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return status == Status.Open && clickToClose;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    float x = clamp(startOffset + event.getX() - downX);
                    moveTo(x, x > 0 ? DragEdge.Left : x < 0 ? DragEdge.Right : null, false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float offset = getSurfaceView().getTranslationX();
                    DragEdge edge = offset > 0 ? DragEdge.Left : DragEdge.Right;
                    View bottom = dragViews.get(edge);
                    if (bottom != null && Math.abs(offset) > bottom.getWidth() / 2f) {
                        open(true, edge);
                    } else {
                        close(true);
                    }
                } else if (status == Status.Open && clickToClose && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    close(true);
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag() {
        dragging = true;
        status = Status.Middle;
        startOffset = getSurfaceView().getTranslationX();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private boolean onSurface(MotionEvent event) {
        View surface = getSurfaceView();
        float x = event.getX() - surface.getTranslationX();
        return x >= surface.getLeft() && x < surface.getRight();
    }

    // Keeps a dragged offset within the width of the bottom view on the side it uncovers.
    private float clamp(float x) {
        View left = dragViews.get(DragEdge.Left);
        View right = dragViews.get(DragEdge.Right);
        float max = left == null ? 0 : left.getWidth();
        float min = right == null ? 0 : -right.getWidth();
        return Math.max(min, Math.min(max, x));
    }
}
