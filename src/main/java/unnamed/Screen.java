/*
 * Abstract base for the game's UI screens. It holds a type code, a visibility flag and a table of
 * rectangular touch regions keyed by any object, and it forwards events to a single listener.
 * Subclasses implement painting, key input, ticks, onShow and getSelection. They report to the
 * listener through fireUpdate and fireAction, and the listener can then query the screen.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// vi: ts=4 et sw=4 tw=0
//## Screen
//## 画面UI基类
public abstract class Screen {
    /**
     * Set by the constructor and changeable later with setType.
     */
    public short type = 0;

    // 事件接收者
    private Listener listener = null;

    // 是否显示
    private boolean visible = true;

    public int posX = 0;
    public int posY = 0;
    public int padding = 0;
    public int counter = 0;

    // 点击区域（矩形）列表
    public Hashtable regions = new Hashtable();
    // 点击区域偏移量
    public byte offsetX = -1;
    /**
     * Both offsets start at -1 and are only stored here through setOffset.
     */
    public byte offsetY = -1;

    public final void setType(short type) {
        this.type = type;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean show) {
        visible = show;
    }

    // 处理触摸输入
    public void onTouch(int x, int y, byte action) {
    }

    // 添加点击区域（矩形）
    public final void addRegion(Object key, int x, int y, int width, int height) {
        // Hashtable.put replaces any region already stored under the same key.
        HitArea region = new HitArea(x, y, width, height);
        regions.put(key, region);
    }

    // 添加点击区域
    public final void addRegion(Object key, HitArea data) {
        regions.put(key, data);
    }

    // 取得包含该坐标的点击区域的键
    public final Object findRegionAt(int x, int y) {
        // 检查所有的矩形
        Enumeration keys = regions.keys();
        // Hashtable enumeration order is unspecified, so with overlapping regions the key returned
        // does not depend on insertion order.
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            HitArea region = (HitArea) regions.get(key);
            if (region != null && region.contains(x, y)) {
                return key;
            }
        }
        // Null when no region contains the point.
        return null;
    }

    // --------- 抽象方法 ----------

    // 定时器
    public abstract void onTick();

    // 处理键输入
    public abstract void onKey(int keyCode, int state);

    // 绘制方法
    // w, h: Canvas 宽度和高度
    public abstract void paint(Graphics g, int w, int h);

    // 当前页面显示时
    public abstract void onShow();

    // 取得当前选中项
    public abstract String getSelection();

    public final void setOffset(byte offsetX, byte offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public Screen(short type) {
        this.type = type;
    }

    // -------- 事件监听接口 ---------

    // 给监听者发送消息
    protected final void fireUpdate() {
        // Both notify methods do nothing when no listener is set, so events raised before
        // setListener are lost.
        if (listener != null)
            listener.onItemChosen(this);
    }

    // 给监听者发送行为
    protected final void fireAction(int index) {
        // The index tells the listener which action occurred. The screens here use 0 for confirm
        // choices and 1 for back.
        if (listener != null)
            listener.onItemChosenAt(this, index);
    }

    // 设置事件监听者
    public final void setListener(Listener l) {
        // Only one listener is kept, and a new call replaces the previous one.
        listener = l;
    }
}
