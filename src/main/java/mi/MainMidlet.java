package mi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * MIDlet入口类
 * <p>
 * 应用程序的启动点，管理Display实例和主游戏Canvas的创建。
 * startApp()在首次调用时创建GameCanvas并启动游戏线程，
 * 后续调用不做处理。
 * pauseApp()和destroyApp()当前无特殊处理。
 */
public class MainMidlet extends MIDlet {
  /** J2ME显示管理器实例 */
  public static Display              display = null;
  /** MIDlet单例引用 */
  public static MainMidlet           instance = null;

  /** 主游戏Canvas，延迟创建 */
  public static GameCanvas  gameCanvas = null;

  /**
   * 构造函数
   * <p>
   * 保存MIDlet单例引用，并通过Display.getDisplay()获取全局显示管理器。
   */
  public MainMidlet() {
    // Static references let other classes reach this MIDlet and its Display without being handed
    // them.
    instance = this;
    display  = Display.getDisplay(this);
  }

  /**
   * 启动应用程序
   * <p>
   * 首次调用时：创建GameCanvas实例，切换为当前显示，并启动新线程运行GameCanvas.run()。
   */
  public void startApp() {
    // startApp is called again after every resume from pauseApp. The null check keeps one canvas
    // and one game thread across resumes.
    if (gameCanvas == null) {
      gameCanvas = new GameCanvas(2);
      display.setCurrent(gameCanvas);
      // The canvas is made current before its run loop starts.
      new Thread(gameCanvas).start();
    }
  }

  /**
   * 暂停应用程序
   * <p>
   * 当前无处理。
   */
  public void pauseApp() {}

  /**
   * 销毁应用程序
   * <p>
   * 参数unconditional为true表示强制销毁，false表示可拒绝销毁。
   * 当前无处理。
   *
   * @param unconditional 是否强制销毁
   */
  public void destroyApp(boolean unconditional) {}
}
