package unnamed;

/**
 * 页面事件监听器。
 */
public interface Listener
{
    /**
     * 页面事件回调。
     *
     * @param screen 发出事件的页面实例
     */
    void onItemChosen(Screen screen);

    /**
     * 带索引的页面事件回调。
     *
     * @param screen 发出事件的页面实例
     * @param index 条目索引
     */
    void onItemChosenAt(Screen screen, int index);
}
