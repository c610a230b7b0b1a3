package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// vi: ts=4 et sw=4 tw=0
//## Auth
//## SNS 账号与传输辅助（SnsCanvas, Prefetcher）
public final class Auth {
    // 手机型号，随请求以 ua= 发送
    public static String userAgent = "";
    // 渠道号（JAD 属性 CP），随请求以 cp= 发送
    public static String cpId = "0";
    // 0 = 本机没有保存的账号；loadCredentials 或 saveCredentials 找到/写入账号后为 1
    public static int accountState = 0;

    // 共享账号存储（GameUtils.saveAccount/loadAccount 用的同一个），记录 2 = UTF 用户名, UTF 密码, bool 记住
    private static final String ACCOUNT_STORE = "wappay_gil_api";

    // 读取 JAD 属性与平台名
    public static void init(MIDlet midlet) {
        String cp;
        if ((cp = midlet.getAppProperty("CP")) != null && !cp.equals(""))
            cpId = cp.trim();
        String platform;
        if ((platform = System.getProperty("microedition.platform")) != null)
            userAgent = platform;
    }

    // 按分隔符切分，空段保留（调用者按下标取值，例如 split(s, ",")[7]）
    public static String[] split(String text, String sep) {
        Vector parts = new Vector();
        int start = 0, pos;
        while ((pos = text.indexOf(sep, start)) >= 0) {
            parts.addElement(text.substring(start, pos));
            start = pos + sep.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // 全部替换
    public static String replace(String text, String oldStr, String newStr) {
        return StringTables.replace(text, oldStr, newStr, true);
    }

    // 读取 jar 内的 UTF-8 文本资源；资源不存在时返回 null
    public static String readResourceText(String path) {
        byte[] data = GameUtils.readResource(path);
        if (data == null)
            return null;
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }

    // HTTP GET，返回响应体；失败时返回空数组（调用者把长度不足 4 的结果当作错误 -5）。
    // body 不为 null 时改用 POST 把它作为正文发出（SnsCanvas.request 上传照片）
    public static byte[] httpGet(String url, byte[] body) {
        try {
            Hashtable reply = HttpRequest.sendRequest(new HttpRequest(url, body == null ? "GET" : "POST", body, null),
                    false, null);
            byte[] data;
            if (reply != null && (data = (byte[]) reply.get("data")) != null)
                return data;
        } catch (Exception e) {
        }
        return new byte[0];
    }

    // 读取共享账号：[0] 用户名, [1] 密码（没有保存的账号时为 ""，SnsCanvas 把它们放进输入框），
    // [4] "true"/"false" 是否保持登录；[2], [3] 该存储没有，留空 null
    public static String[] loadCredentials() {
        String[] saved = new String[] { "", "", null, null, null };
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(ACCOUNT_STORE, false);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
            saved[0] = dis.readUTF();
            saved[1] = dis.readUTF();
            saved[4] = String.valueOf(dis.readBoolean());
            dis.close();
            if (!saved[0].equals(""))
                accountState = 1;
        } catch (Exception e) {
        }
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception e) {
        }
        return saved;
    }

    // 写入共享账号（记录 2）
    public static void saveCredentials(String name, String password, boolean keepLogin) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            dout.writeUTF(name == null ? "" : name.trim());
            dout.writeUTF(password == null ? "" : password.trim());
            dout.writeBoolean(keepLogin);
            GameUtils.writeRecord(ACCOUNT_STORE, 1, bout.toByteArray());
            dout.close();
            if (name != null && !name.trim().equals(""))
                accountState = 1;
        } catch (Exception e) {
        }
    }

    // Sending an SMS needs the phone's SMS service (JSR-120, WMA). MicroEmulator has none and this
    // program does not bring one, so this always reports "not sent"; the caller then keeps the
    // number as not invited.
    public static boolean sendSms(String number, String text) {
        return false;
    }

    // The four readers below return the result of an outside account or payment service. That
    // service is not part of this program and is not served, so every payment ends unpaid:
    // readPending gives "-1" and readCode "-1" (Prefetcher's step 0x20, the only reader, then shows
    // its payment-failed text with the code), readMessage null and readDetail "". No payment or
    // sign-in is ever taken as done.
    public static String readPending() {
        return "-1";
    }

    public static String readMessage() {
        return null;
    }

    public static String readCode() {
        return "-1";
    }

    public static String readDetail() {
        return "";
    }

    // Asks the outside service to drop the pending record with that code (prompt 120, text 187).
    // The service is not part of this program, so there is nothing to remove here.
    public static void removePending(int code) {
    }
}
