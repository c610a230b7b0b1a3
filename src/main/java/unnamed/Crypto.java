/*
 * Runs a background thread that takes queued URLs one at a time, fetches each with HTTP GET and
 * queues the response bytes for the caller. Callers add URLs with enqueue or send, check
 * hasPending or isDone, and take results with poll, getResponse or pollResponse. The worker waits
 * on this object's monitor while no request is queued and is woken by wake. The two queues are
 * changed together under the results lock. close clears both queues and advances a generation
 * counter, so a download already under way drops its result. download is static and calls itself
 * for redirects and retries, sharing the static counters, referer and buffer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP 网络请求处理器
 * 负责后台下载网络资源
 */
public final class Crypto implements Runnable {
    /** 默认返回的单字节数据 */
    private static final int IFACE_CODE_NORMAL = 99;
    /** 内容类型不符时的重试次数 */
    private static int retryCount = 0;
    /** 已完成的结果队列 */
    private Vector results = new Vector();
    /** 网络请求失败次数 */
    public static byte failCount = 0;
    /** HTTP Referer */
    private static String referer = "";
    /** CMWAP代理地址(Gateway属性可改) */
    public static String proxyHost = "10.0.0.172";
    /**
     * Used only when GameUtils.remembered is true: the request goes to this host and port, and the
     * original host travels in the X-Online-Host header.
     */
    public static int proxyPort = 80;
    /** 数据读取缓冲区 */
    private static byte[] buffer = new byte[256];
    /** 是否在等待 */
    private boolean waiting = false;
    /** 是否运行中 */
    public boolean running = true;
    /** 待处理的 URL 队列 */
    private Vector requests = new Vector();
    /** close() 调用次数 */
    private volatile int generation = 0;

    /**
     * 构造函数
     * 初始化失败计数并启动工作线程
     */
    public Crypto() {
        failCount = 0;
        // The worker starts at once, so URLs enqueued right after construction are served; it runs
        // until running is false.
        new Thread(this).start();
    }

    /**
     * 添加待下载的 URL
     * @param s 资源 URL（可以是 http:// 或省略协议）
     */
    public final void enqueue(final String s) {
        requests.addElement(s);
        // wake notifies only a waiting worker; a busy worker finds the new URL when it next checks
        // the queue.
        wake();
    }

    /**
     * 唤醒工作线程
     */
    public final synchronized void wake() {
        if (waiting) {
            notify();
        }
    }

    /**
     * 检查并获取下一个完成结果
     * @return 完成的数据，null 表示队列为空
     */
    public final byte[] poll() {
        byte[] array = null;
        synchronized (results) {
            if (!results.isEmpty()) {
                // The oldest result is removed under the lock; an element that is not a byte array
                // is dropped and null returned.
                final Object element = results.firstElement();
                results.removeElementAt(0);
                if (element instanceof byte[]) {
                    array = (byte[]) element;
                }
            }
        }
        return array;
    }

    /**
     * 检查是否有待处理的请求
     * @return 有待处理或已完成但未取结果返回 true
     */
    public final boolean hasPending() {
        // A request stays at the head of the queue until its download finishes, so this is true
        // during a download as well as while results wait to be taken.
        if (!requests.isEmpty() || !results.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 发送请求：URL 加入下载队列，由工作线程取出下载
     * @param s 完整请求 URL
     */
    public final void send(final String s) {
        enqueue(s);
    }

    /**
     * 请求是否仍在进行：队列中还有请求，或已完成的结果尚未取走
     * （调用方在为 true 时不再发新的请求，只等待结果）
     * @return 有待处理或未取走的结果返回 true
     */
    public final boolean isDone() {
        return hasPending();
    }

    /**
     * 取出下一个完成的结果
     * @return 响应数据，null 表示还没有结果
     */
    public final byte[] getResponse() {
        return poll();
    }

    /**
     * 轮询下一个完成的结果（与 getResponse 相同，供等待循环调用）
     * @return 响应数据，null 表示还没有结果
     */
    public final byte[] pollResponse() {
        return poll();
    }

    /**
     * 取消所有排队的请求和未取走的结果，并唤醒工作线程；
     * running 已置为 false 时线程随之结束
     */
    public final void close() {
        synchronized (results) {
            // Clearing both queues and bumping generation inside one lock means a worker
            // mid-download neither stores its result nor removes a request enqueued after close.
            ++generation;
            requests.removeAllElements();
            results.removeAllElements();
        }
        // Wakes the worker so that, with running already false, it leaves run.
        wake();
    }

    /**
     * 后台线程主循环
     * 从 URL 队列中取出请求，下载数据，放入结果队列
     */
    public final void run() {
        while (running) {
            byte[] download = null;
            while (requests.size() == 0) {
                try {
                    synchronized (this) {
                        // Re-checks inside the monitor so a URL added just before waiting is not
                        // missed; a wake-up with the queue still empty returns to waiting unless
                        // running is false.
                        if (requests.size() == 0) {
                            waiting = true;
                            wait();
                        }
                        waiting = false;
                    }
                } catch (Exception ex) {
                }
                if (!running) {
                    return;
                }
            }
            if (requests.size() != 0) {
                final int gen;
                final String s;
                // Read together with the generation, so close() cannot fall between the two.
                synchronized (results) {
                    if (requests.size() == 0) {
                        // close may have emptied the queue since the outer check; the loop then
                        // starts over.
                        continue;
                    }
                    gen = generation;
                    s = (String)requests.elementAt(0);
                }
                // Failed requests still produce a result, since download returns a short error
                // array rather than null on every path.
                if ((download = download(s, false)) != null) {
                    synchronized (results) {
                        if (gen == generation) {
                            results.addElement(download);
                        }
                    }
                }
                try {
                    synchronized (results) {
                        if (gen == generation) {
                            requests.removeElementAt(0);
                        }
                    }
                    // Back-off of 200 << min(failCount, 5) ms: 200 ms with no failures, up to 6400
                    // ms after five or more; & 0xFF reads the byte as unsigned.
                    Thread.sleep(200 << Math.min(failCount & 0xFF, 5));
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * HTTP GET 请求
     * @param s 目标 URL
     * @param b 为 true 时跳过内容类型检查（用于重定向）
     * @return 响应数据，失败返回错误字节数组
     */
    public static byte[] download(final String s, final boolean b) {
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        int n = 0;
        int beginIndex = 0;
        byte[] byteArray = { IFACE_CODE_NORMAL }; // 默认返回数据

        try {
            String httpConnection2 = s;
            if (httpConnection2.startsWith("http://")) {
                httpConnection2 = httpConnection2.substring(7); // "http://".length() = 7
            }
            String string2;
            if (GameUtils.remembered) {
                // The path from the first '/' goes to the proxy, e.g. "host/a/b" sends "/a/b" and
                // puts "host" in X-Online-Host; a URL with no '/' throws and counts as a failure.
                beginIndex = httpConnection2.indexOf('/');
                final String substring = httpConnection2.substring(beginIndex);
                final StringBuffer sb = new StringBuffer();
                sb.append("http://");
                sb.append(proxyHost);
                sb.append(":");
                sb.append(proxyPort);
                sb.append(substring);
                string2 = sb.toString();
            } else {
                final StringBuffer sb2 = new StringBuffer();
                sb2.append("http://");
                sb2.append(httpConnection2);
                string2 = sb2.toString();
            }
            (httpConnection = (HttpConnection)Connector.open(string2, 1, true)).setRequestMethod("GET");
            if (GameUtils.remembered) {
                httpConnection.setRequestProperty("X-Online-Host", httpConnection2.substring(0, beginIndex));
            }
            // The referer is sent once and then cleared, so only the next request carries it.
            if (referer != null && !"".equals(referer)) {
                httpConnection.setRequestProperty("Referer", referer);
                referer = "";
            }
            httpConnection.setRequestProperty("Connection", "close");
            final int responseCode = httpConnection.getResponseCode();
            Thread.yield();
            // Any status other than 200 or 302 fails and returns the status as two bytes, low then
            // high, e.g. 404 gives 0x94, 0x01.
            if (responseCode != 200 && responseCode != 302) {
                ++failCount;
                httpConnection.close();
                byteArray = new byte[]{ (byte)responseCode, (byte)(responseCode >> 8) };
                return byteArray;
            }
            if (responseCode == 302) {
                final String headerField = httpConnection.getHeaderField("Location");
                // Each redirect increments failCount, so Location is followed only while the count
                // stays at 2 or below, earlier failures included; the target is resolved against
                // the original URL with the type check skipped.
                if (++failCount <= 2) {
                    final byte[] array = byteArray = download(headerField == null ? null : HttpRequest.resolveLocation(s, headerField.trim()), true);
                    return array;
                }
                return byteArray;
            }
            final String type;
            // Unless b is set, a type not starting with audio/midi triggers one retry of the same
            // URL, and a second mismatch returns the default byte; a missing type is accepted.
            if ((type = httpConnection.getType()) != null && !type.startsWith("audio/midi") && !b) {
                if (retryCount >= 1) {
                    retryCount = 0;
                    return byteArray;
                }
                ++retryCount;
                final byte[] array2 = byteArray = download(s, false);
                return array2;
            }
            else {
                failCount = 0;
                inputStream = httpConnection.openInputStream();
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int n2 = 0;
                // Each read fills only the space left up to the end of the buffer, and the offset
                // wraps to 0 once it reaches 256.
                while ((n = inputStream.read(buffer, n2, 256 - n2)) >= 0) {
                    byteArrayOutputStream.write(buffer, n2, n);
                    if ((n2 += n) >= 256) {
                        n2 = 0;
                    }
                    Thread.yield();
                }
                byteArray = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
            }
        }
        catch (Exception onlineIfaceObj) {
            ++failCount;
        }
        finally {
            // Runs on every path, early returns included, so the stream and connection are always
            // released.
            GameUtils.closeQuietly(inputStream);
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                }
                catch (Exception ex) {}
            }
        }
        // Reached only after a full read or an exception; the early returns above skip this reset.
        retryCount = 0;
        return byteArray;
    }
}
