/*
 * Builds a Card from a binary stream record and gives display names for card kinds and levels.
 * read always takes id, name and rarity; a full read then takes level, description and fields
 * chosen by the type byte. Any read or image failure is thrown on unchanged through rethrow.
 * kindName and levelName index fixed static text tables.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Card {

	private Card(byte type){
		this.kind = type;
	}
  public static Card read(DataInputStream dis, byte type, boolean full) {
    try {
      Card card = new Card(type);
      card.id = dis.readShort();
      card.name = dis.readUTF();
      card.rarity = dis.readByte();
   
      // A short record ends after rarity, so level, description and the type fields keep their
      // defaults.
      if(!full){
        return card;
      }
      card.level = dis.readByte();
      card.description = dis.readUTF();
      
      if(type == 0){
        card.extraA = dis.readUTF();
        card.extraB = dis.readUTF();
        card.cost = dis.readByte();
       
        short len = dis.readShort();
        // A length of zero or less means the record has no image bytes, and icon stays null.
        if(len > 0){
          byte[] data = new byte[len];
          // A single read may return fewer bytes than asked, so read until the image data is
          // complete.
          dis.readFully(data);
          card.icon = Image.createImage(data, 0, len);
        }
      } else if(type == 1){
        card.titleA = dis.readUTF();
        card.titleB = dis.readUTF();
        card.titleC = dis.readUTF();
      }
    
      return card;
    } catch(Throwable t) {
      
      // rethrow never returns; this throw only lets the method end without a return value.
      throw rethrow(t);
    }
  }

  /**
   * Index 0 is an empty label, so levels 1 to 4 carry text and any level above 4 gets "?".
   */
  private static String[] levelNames = new String[] {"", GameUtils.text(478), GameUtils.text(872), GameUtils.text(873), GameUtils.text(874)};

  private static String[] kindNames = new String[] {GameUtils.text(478), GameUtils.text(873), "BOSS"};
  public byte kind;

  public short id;
  public byte level;

  public String name;
  public String description;

  public String extraA;

  public String extraB;

  public String titleA;

  public String titleB;

  public String titleC;

  public byte rarity;

  public byte cost;
  public Image icon;

  public static String kindName(byte kind) {
    // The table has three entries, so kind 3 or any negative kind gives "?".
    if(kind >= 0 && kind < kindNames.length){
      return kindNames[kind];
    }
    return "?";
  }

  public static String levelName(byte level) {
    if(level >= 0 && level < levelNames.length){
      return levelNames[level];
    }
    return "?";
  }

  //rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original throwable is thrown as it is, checked
    // exceptions included.
    throw (T) thrown;
  }

}
