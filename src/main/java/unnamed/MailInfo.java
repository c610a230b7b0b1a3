/*
 * Holds the fields of one mail and turns its stored time values into display text. The constructor
 * sets every string field to empty and every numeric field to zero. describeTimeLeft works from
 * the year, month and day fields plus the remaining days, hours and minutes, while formatDate
 * works only from timeMillis.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * 邮件数据模型，封装单封邮件的字段与格式化方法。
 */
public final class MailInfo
{
    public int id;
    public String title;
    public long timeMillis;
    public String sender;
    public String receiver;
    public byte status;
    public byte kind;
    public String extra;
    public String content;
    public int year;
    public int month;
    public int day;
    public int days;
    public int hoursLeft;
    public int minutesLeft;
    public short attachmentCount;
    public short attachmentType;
    public byte flagged;

    public MailInfo()
    {
        this.id = 0;
        this.title = "";
        this.sender = "";
        this.receiver = "";
        this.status = 0;
        this.kind = 0;
        this.extra = "";
        this.content = "";
        this.year = 0;
        this.month = 0;
        this.day = 0;
        this.days = 0;
        this.hoursLeft = 0;
        this.minutesLeft = 0;
        this.attachmentCount = 0;
        this.attachmentType = 0;
        this.flagged = 0;
    }

    /**
     * 构造邮件时间描述。
     *
     * <p>先写入日期文本；b 为假时再追加各个大于 0 的剩余时间分量。结果为空时使用默认文本。</p>
     *
     * @param b 为 true 时只返回日期部分
     */
    public final String describeTimeLeft(final boolean b)
    {
        final StringBuffer sb;
        (sb = new StringBuffer()).append(GameUtils.buildCountText(this.year, this.month, this.day, "", " ", true));
        // Each remaining-time part is appended only when positive, followed by its unit text and a
        // space; e.g. days 0, hoursLeft 3, minutesLeft 20 yields the date text, then the hours
        // part, then the minutes part.
        if (!b)
        {
            if (this.days > 0)
            {
                sb.append(this.days + GameUtils.text(400) + " ");
            }
            if (this.hoursLeft > 0)
            {
                sb.append(this.hoursLeft + GameUtils.text(402) + " ");
            }
            if (this.minutesLeft > 0)
            {
                sb.append(this.minutesLeft + GameUtils.text(401) + " ");
            }
        }
        // The default text appears only when the date part came out empty and nothing else was
        // appended.
        if (sb.length() == 0)
        {
            sb.append(GameUtils.text(396));
        }
        return sb.toString();
    }

    /**
     * 将 timeMillis 格式化为 yyyy-MM-dd。
     */
    public final String formatDate()
    {
        final Calendar instance = Calendar.getInstance();
        instance.setTime(new Date(this.timeMillis));
        // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH; MONTH counts from 0, hence
        // the +1 below.
        final int year = instance.get(1);
        String s = "" + (instance.get(2) + 1);
        // Single-digit month and day values get a leading zero, so month 3 and day 5 become 03 and
        // 05.
        if (instance.get(2) + 1 >= 1 && instance.get(2) + 1 < 10)
        {
            s = "0" + s;
        }
        String s2 = "" + instance.get(5);
        if (instance.get(5) >= 1 && instance.get(5) < 10)
        {
            s2 = "0" + s2;
        }
        return year + "-" + s + "-" + s2;
    }
}
