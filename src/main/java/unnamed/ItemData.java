/*
 * Reads one item record from a DataInputStream in a fixed field order and maps item type indices
 * to display strings. read always reads code, name and count; when full is true it goes on to
 * grade and description, then type-specific data: two strings, a flag byte and an optional
 * length-prefixed image for type 0, three strings for type 1, and nothing more for other types.
 * Any read failure is rethrown unchecked. The two static tables are filled once from
 * GameUtils.text and looked up by typeName and typeTag, which return "?" for indices outside their
 * table.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * 物品数据，由 {@link #read(DataInputStream, byte, boolean)} 从数据流读取。
 */
public final class ItemData
{
    public byte type;
    public short code;
    public byte grade;

    public String name;
    public String description;

    /* 仅类型 0 读取 */
    public String ownerName;
    public String ownerTitle;

    /* 仅类型 1 读取 */
    public String extraA;
    public String extraB;
    public String extraC;

    public short price;
    public byte count;
    public byte flag;
    public Image image;
    private static String[] typeNames;
    private static String[] typeTags;

    static
    {
        // Index 0 holds the empty string, so typeName(0) returns "" while indices 1 to 4 return
        // texts.
        typeNames = new String[]
        {
            "", GameUtils.text(478), GameUtils.text(872), GameUtils.text(873), GameUtils.text(874)
        };

        typeTags = new String[]
        {
            GameUtils.text(478),
            GameUtils.text(873),
            "BOSS"
        };
    }

    /**
     * 内部使用构造：外部通过 {@link #read}创建实例。
     */
    private ItemData(byte type)
    {
        this.type = type;
    }

    /**
     * For list replies that fill the fields themselves (DataLoader).
     */
    public ItemData()
    {
    }

    /**
     * 从流中读取一个 ItemData 实例。
     *
     * <p>先读取编号、名称与数量；full 为真时继续读取详细字段。</p>
     */
    public static ItemData read(DataInputStream stream, byte type, boolean full)
    {
        ItemData itemData = new ItemData(type);
        try
        {
            itemData.code = stream.readShort();
            itemData.name = stream.readUTF();
            itemData.count = stream.readByte();

            // A short record stops after count, so the caller must pass the full flag that matches
            // what the stream holds; grade, description and the type fields then keep their
            // default values.
            if (!full)
            {
                return itemData;
            }

            itemData.grade = stream.readByte();
            itemData.description = stream.readUTF();

            if (type == 0)
            {
                itemData.ownerName = stream.readUTF();
                itemData.ownerTitle = stream.readUTF();
                itemData.flag = stream.readByte();

                // The image length is a signed short; zero or less means no image bytes follow and
                // image stays null.
                short imageLength = stream.readShort();
                if (imageLength > 0)
                {
                    byte[] imageBytes = new byte[imageLength];
                    stream.readFully(imageBytes);
                    itemData.image = Image.createImage(imageBytes, 0, imageLength);
                }
            }
            else if (type == 1)
            {
                itemData.extraA = stream.readUTF();
                itemData.extraB = stream.readUTF();
                itemData.extraC = stream.readUTF();
            }
        }
        catch (Throwable e)
        {
            // 原样抛出读取异常，调用方无需声明受检异常
            throw sneakyThrow(e);
        }
        return itemData;
    }

    /**
     * 获取物品类型标签（静态数组）。
     */
    public static String typeTag(byte type)
    {
        if (type < 0 || type >= ItemData.typeTags.length)
        {
            return "?";
        }
        return ItemData.typeTags[type];
    }

    /**
     * 获取物品类型名称（静态数组）。
     */
    public static String typeName(byte type)
    {
        if (type < 0 || type >= ItemData.typeNames.length)
        {
            return "?";
        }
        return ItemData.typeNames[type];
    }

    /**
     * The unchecked cast to T lets a checked exception leave read without a throws clause; the
     * Throwable itself propagates, and the RuntimeException return type only lets callers write
     * throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
