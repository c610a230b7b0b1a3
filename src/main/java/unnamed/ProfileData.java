package unnamed;

/**
 * One field of a mail draft as the text forms of the mail screens edit it (GameCanvas, screens
 * 114 FormScreen and 207 MailComposePanel): a copy of the draft's PetStats under the names the
 * form handler gives the fields, written back by the screen's save once the input is set. The
 * names follow the fields GameCanvas opens the forms for (handlePetStatMenu, handlePetMenu):
 * name is the title, description the mail text (url), level the attachment, price its count
 * (strength), speed/defense/attack the three amounts sent (agility/intellect/stamina) and
 * luck/mp/hp the three amounts asked for (fireBonus/waterBonus/windBonus).
 */
public final class ProfileData {
    public String name;
    public String description;
    public int level;
    public int price;
    public int attack;
    public int defense;
    public int speed;
    public int hp;
    public int mp;
    public int luck;

    public ProfileData(PetStats mail) {
        name = mail.title;
        description = mail.url;
        level = mail.level;
        price = mail.strength;
        speed = mail.agility;
        defense = mail.intellect;
        attack = mail.stamina;
        luck = mail.fireBonus;
        mp = mail.waterBonus;
        hp = mail.windBonus;
    }

    public final void applyTo(PetStats mail) {
        mail.title = name;
        mail.url = description;
        mail.level = level;
        mail.strength = price;
        mail.agility = speed;
        mail.intellect = defense;
        mail.stamina = attack;
        mail.fireBonus = luck;
        mail.waterBonus = mp;
        mail.windBonus = hp;
    }
}
