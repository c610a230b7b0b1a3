package app.ui;

/**
 * Widget 事件回调接口。
 */
public interface WidgetListener {
    /** 控件通知 */
    void onSelect(Widget widget);

    /** 带参数的控件通知 */
    void onSelectValue(Widget widget, int value);
}
