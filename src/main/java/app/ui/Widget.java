/*
 * Base class for panel widgets. It holds the type code, position, size, visibility and the up/down
 * navigation bytes, and it passes events to an optional WidgetListener. Subclasses call
 * notifyChanged or notifyAction, and both do nothing while no listener is set.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * 界面控件基类。
 */
public abstract class Widget {
    public byte kind;                     // 类型码
    private WidgetListener listener;      // 事件回调
    private boolean visible;              // 是否显示
    protected int x;                   // 显示 X
    protected int y;                   // 显示 Y
    public int width;                  // 宽度
    public int height;                 // 高度
    /**
     * Both stay -1 until setNavigation is called.
     */
    public byte upKey, downKey;           // 导航键

    public final boolean isVisible() { return visible; }
    public final void setVisible(boolean v) { visible = v; }

    public abstract void refresh();

    public abstract void handleKey(int keyCode, int action);

    public abstract void paint(Graphics g, int offsetX, int offsetY);

    public abstract void reset();

    public abstract String getTitle();

    public final void setNavigation(byte up, byte down) { upKey = up; downKey = down; }

    /**
     * A new widget starts visible at the origin, with zero size and no listener.
     */
    public Widget(byte kind) {
        this.listener = null;
        this.visible = true;
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
        this.upKey = -1;
        this.downKey = -1;
        this.kind = kind;
    }

    public final int getX() { return x; }

    public final int getY() { return y; }

    public final void setX(int x) { this.x = x; }

    public final void setY(int y) { this.y = y; }

    protected final void notifyChanged() {
        if (listener != null) listener.onSelect(this);
    }

    /**
     * Passes an integer code to onSelectValue; ItemDetailPanel uses it to report its action keys.
     */
    protected final void notifyAction(int action) {
        if (listener != null) listener.onSelectValue(this, action);
    }

    public final void setListener(WidgetListener l) { listener = l; }
}
