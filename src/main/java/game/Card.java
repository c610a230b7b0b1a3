/*
 * Holds one record of public numeric stats, requirement thresholds, effect slots and bit flags,
 * and derives rules and display text from them. The rule queries are canUse, meetsRequirements,
 * checkUsable, canLevelUp and calcCost; the first three check an Actor's attribute values.
 * describe builds a multi-line report from Res text lookups and Shop effect text. diffFrom
 * compares another card against this one, with each changed number passed through Format.colored.
 * Expiry checks read the system clock, so results involving expireTime change over time without
 * any field changing.
 */
package game;

public final class Card {
	
	/**
	 * Starts as "--"; create replaces it with "F" followed by the code.
	 */
	public String label;
	
	/**
	 * describe skips this text when it is empty or exactly "0".
	 */
	public String text;
	
	public short extra;
	
	public short reserveShort;
	
	/**
	 * attrMain through attrSix are minimum values that an Actor must reach. Their actor attribute
	 * ids are 10, 4, 5, 9, 8, 7 and 6, in field order.
	 */
	public byte attrMain;
	
	public short attrFour;
	
	public short attrFive;
	
	public short attrNine;
	
	public short attrEight;
	
	public short attrSeven;
	
	public short attrSix;
	
	/**
	 * Each kindN/valueN pair is one effect passed to Shop.effectText. A kind of zero or below
	 * means the slot is not shown.
	 */
	public byte kind1;
	
	public short value1;
	
	public byte kind2;
	
	public short value2;
	
	public byte kind3;
	
	public short value3;
	
	public byte kind4;
	
	public short value4;
	
	public byte rarity;
	
	public short tier;
	
	/**
	 * The range line is printed only when both bounds are positive.
	 */
	public short minRange;
	
	public short maxRange;
	
	/**
	 * Defaults to 1, which matches what getAttribute(77) returns for a card whose level is zero or
	 * below.
	 */
	public byte mode;
	
	/**
	 * Reported under attribute 40 when category is 11, and under attribute 41 otherwise.
	 */
	public short countN;
	
	public byte bonusM;
	
	public byte bonusType;
	
	public short bonusValue;
	
	public byte bonusS;
	
	/**
	 * Displayed as a count out of a fixed 20.
	 */
	public byte ammo;
	
	public int reserve0;
	
	public int reserve1;
	
	public int code;
	
	/**
	 * Absolute time in milliseconds, compared against System.currentTimeMillis. Zero or below
	 * means the card never expires.
	 */
	public long expireTime;
	
	/**
	 * Category 25 or below counts as "low" and allows levels and diffs. Categories 28 to 31 are
	 * "special", 30 and 31 are usable, and 29 and above add a detail line.
	 */
	public byte category;
	
	public byte grade;
	
	public byte level;
	
	public byte maxLevel;
	
	public byte detail;
	
	public byte slotCount;
	
	/**
	 * Only bit 0x2 of statusFlags is read here. In infoFlags, bits 0x2, 0x4 and 0x8 are read, and
	 * bit 0x8 marks the card as timed.
	 */
	public byte statusFlags;
	
	public byte infoFlags;
	
	public byte spare;
	
	public byte reservedM;
	
	public byte reserveQ;
	
	public byte reserveByte;
	
	public int reserveU2;
	
	public int reserveV2;
	
	public int reserveW2;
	
	/**
	 * Per-pass working state, cleared together by resetScratch.
	 */
	public boolean checked;
	
	public int scratch1;
	
	public int scratch2;
	
	public int scratch3;
	
	public short scratch4;

	public Card(){
		this.label             = "--";
		this.rarity            = (byte)0;
		this.text              = "--";
		this.extra             = (short)0;
		this.reserveShort      = (short)0;
		this.attrMain          = (byte)0;
		this.attrFour          = (short)0;
		this.attrFive          = (short)0;
		this.attrNine          = (short)0;
		this.attrEight         = (short)0;
		this.attrSeven         = (short)0;
		this.attrSix           = (short)0;
		this.kind1             = (byte)0;
		this.value1            = (short)0;
		this.kind2             = (byte)0;
		this.value2            = (short)0;
		this.kind3             = (byte)0;
		this.value3            = (short)0;
		this.kind4             = (byte)0;
		this.value4            = (short)0;
		this.mode              = (byte)1;
		this.minRange          = (short)0;
		this.maxRange          = (short)0;
		this.bonusS            = (byte)0;
		this.ammo              = (byte)0;
		this.bonusType         = (byte)0;
		this.bonusValue        = (short)0;
		this.reserve0          = 0;
		this.reserve1          = 0;
		{
			this.code = 0;
		}
		// -1 makes isExpired false until a real deadline is set.
		this.expireTime        = -1;
		this.category          = (byte)0;
		this.grade             = (byte)0;
		this.level             = (byte)0;
		this.maxLevel          = (byte)100;
		this.detail            = (byte)0;
		this.slotCount         = (byte)0;
		this.statusFlags       = (byte)0;
		this.infoFlags         = (byte)0;
		this.spare             = (byte)0;
		this.countN            = 0;
		this.bonusM            = 0;
		this.reservedM         = (byte)0;
		this.tier              = (short)0;
		this.reserveQ          = (byte)0;
		this.reserveByte       = (byte)0;
		this.reserveU2         = 0;
		this.reserveV2         = 0;
		this.reserveW2         = 0;
		this.checked           = false;
		this.scratch1        = 0;
		this.scratch2        = 0;
		this.scratch3        = 0;
		this.scratch4        = (short)0;
	}

	/**
	 * Builds a default card with the given code and a label derived from that code. For example,
	 * create(5) gives the label "F5".
	 */
	public static Card create(int i){
		Card j;
		j=new Card();
		j.code=i;
		j.label = "F"+i;
		return j;
	}
	
	public final boolean isSpecialCategory()
	{
		// A timed card is never special, whatever its category.
		if(isTimed())	return false;
		if((category>=28)&&(category<=31)) return true;
		return false;
	}

	public final boolean isLowCategory()
	{
		if(category<=25) return true;
		return false;
	}

	public final boolean isTierLow()
	{
		return ((this.tier >= 0) && (this.tier <= 19));
	}

	/**
	 * Maps an attribute id to one of this card's fields. Ids 42 and 56 both read bonusM, and 75,
	 * 76 and 77 read the range bounds and mode.
	 */
	public final int getAttribute(byte i)
	{
		// A card with level zero or below reports nothing except mode 1, regardless of its fields.
		if (this.level <= 0) {
			if (i == 77) return 1;
			return 0;
		}

		switch (i) {
		case 40:
			// Category 11 moves countN from id 41 to id 40, so exactly one of the two ids returns
			// it.
			if (this.category == 11) return this.countN;
			return 0;
		case 41:
			if (this.category == 11) return 0;
			return this.countN;
		case 42:
		case 56:
			return this.bonusM;
		case 75:
			return this.minRange;
		case 76:
			return this.maxRange;
		case 77:
			return this.mode;
		}
		// Unknown ids are logged and treated as 0 rather than raising an error.
		Res.log("Unknown attribute=" + i);
		return 0;
	}

	public final void resetScratch()
	{
		this.checked = false;
		this.scratch1 = 0;
		this.scratch2 = 0;
		this.scratch3 = 0;
		this.scratch4 = 0;
	}

	/**
	 * The blocking checks run first: kind 95 in either of the first two slots, the two listed code
	 * ranges, and expiry. After those, only category 30 or 31, or a first effect of kind 83, makes
	 * the card usable.
	 */
	public final boolean canUse()
	{
		if ((this.kind1 == 95) || (this.kind2 == 95)) return false;
		if ((this.code >= 46060) && (this.code <= 46062)) {
			return false;
		}
		if (((this.code >= 47001) && (this.code <= 47007))) {
			return false;
		}
		if (isExpired())
		{
			return false;
		}

		if (this.category == 31) return true;

		if (this.category == 30) return true;

		if (this.kind1 == 83) return true;

		return false;
	}

	/**
	 * A requirement equal to the actor's value passes, and a null actor always fails. The method
	 * stops at the first unmet attribute, so it reports no detail.
	 */
	public final boolean meetsRequirements(Actor k1)
	{
		if (k1 == null) return false;
		if (this.attrMain > k1.getAttribute((byte) 10)) return false;

		if (this.attrFour > k1.getAttribute((byte) 4)) return false;

		if (this.attrFive > k1.getAttribute((byte) 5)) return false;

		if (this.attrNine > k1.getAttribute((byte) 9)) return false;

		if (this.attrEight > k1.getAttribute((byte) 8)) return false;

		if (this.attrSeven > k1.getAttribute((byte) 7)) return false;

		if (this.attrSix > k1.getAttribute((byte) 6)) return false;

		return true;
	}

	public final boolean isBitTwo()
	{
		return (this.statusFlags & 0x2) > 0;
	}

	public final boolean isInfoBitTwo()
	{
		return (this.infoFlags & 0x2) > 0;
	}

	public final boolean isInfoBitFour()
	{
		return (this.infoFlags & 0x4) > 0;
	}

	/**
	 * Returns true once the deadline has been reached. For example, with expireTime = now + 500 it
	 * returns false, and 500 ms later it returns true.
	 */
	private boolean isExpired()
	{
		if (this.expireTime <= 0L) return false;

		long l1 = this.expireTime - System.currentTimeMillis();
		return l1 <= 0L;
	}

	private boolean isTimed() {
		return (this.infoFlags & 0x8) > 0;
	}

	/**
	 * Each section ends in "\n", and the final trim removes the trailing break. Sections appear
	 * only when their fields are non-zero or their flags are set.
	 */
	public final String describe()
	{
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(this.label);
		// A low-category card at level 0 gets an extra marker after its name.
		if ((isLowCategory()) && (this.level == 0))
		{
			stringbuffer.append("\uff08" + Res.text(566) + "\uff09");
		}

		if (isExpired())
		{
			stringbuffer.append("\uff08" + Res.text(567) + "\uff09");
		}

		stringbuffer.append("\n");
		stringbuffer.append(Res.text(579) + "\uff1a" + getGradeName(this.grade));
		stringbuffer.append("\n");

		// Code 10000 stops after the name and grade lines and adds a single fixed note.
		if (this.code == 10000)
		{
			stringbuffer.append("(" + Res.text(568) + ")");
			return stringbuffer.toString();
		}

		if ((this.text.length() > 0) && (!"0".equals(this.text)))
		{
			stringbuffer.append(this.text);
			stringbuffer.append("\n");
		}

		if (isInfoBitFour())
		{
			stringbuffer.append("(" + Res.text(571) + ")");
			stringbuffer.append("\n");
		}

		if (isBitTwo())
		{
			stringbuffer.append("(" + Res.text(570) + ")");
			stringbuffer.append("\n");
		}

		if (isInfoBitTwo())
		{
			stringbuffer.append(Res.text(572));
			stringbuffer.append("\uff1a");
			stringbuffer.append(this.ammo + "/" + 20);
			stringbuffer.append("\n");

			// The bonus effect is shown only while ammo is positive.
			if (this.ammo > 0)
			{
				stringbuffer.append(Res.text(574));
				stringbuffer.append("\uff1a");
				stringbuffer.append(Shop.effectText(this.bonusType, this.bonusValue));
				stringbuffer.append("\n");
			}
		}

		if (isTimed()) {
			// Remaining whole seconds, truncated by integer division. The value goes negative once
			// the deadline has passed, which selects the expired text below.
			int remaining = (int)((this.expireTime - System.currentTimeMillis()) / 1000L);
			String s1 = Res.formatTime(remaining);

			if (remaining <= 0) {
				s1 = Res.text(569);
			}
			else if ((s1 == null) || (s1.length() == 0)) {
				s1 = Res.text(582);
			}
			stringbuffer.append(Res.text(581) + "\uff1a" + s1);
			stringbuffer.append("\n");
		}
		
		
		String s2 = getCategoryName(this.category);
		if (s2 != null) {
			stringbuffer.append(Res.text(583));
			stringbuffer.append("\uff1a");
			stringbuffer.append(s2);
			stringbuffer.append("\n");
		}

		if ((this.minRange > 0) && (this.maxRange > 0)) {
			stringbuffer.append(Res.text(584) + "\uff1a" + this.minRange + "-" + this.maxRange);
			stringbuffer.append("\n");
		}

		if (this.bonusM != 0) {
			stringbuffer.append(Res.text(585) + "\uff1a" + this.bonusM);
			stringbuffer.append("\n");
		}

		if (this.countN != 0) {
			stringbuffer.append(Res.text(586) + "\uff1a" + this.countN);
			stringbuffer.append("\n");
		}
		String s3;
		// Because && short-circuits, Shop.effectText is called only for a positive kind. An empty
		// result suppresses the whole line.
		if ((this.kind1 > 0) && ((s3 = Shop.effectText(this.kind1, this.value1)).length() != 0)) {
			stringbuffer.append(Res.text(580));
			stringbuffer.append("\uff1a");
			stringbuffer.append(s3);
			stringbuffer.append("\n");
		}

		if ((this.kind2 > 0) && ((s3 = Shop.effectText(this.kind2, this.value2)).length() != 0)) {
			stringbuffer.append(Res.text(580));
			stringbuffer.append("\uff1a");
			stringbuffer.append(s3);
			stringbuffer.append("\n");
		}
		if ((this.kind3 > 0) && ((s3 = Shop.effectText(this.kind3, this.value3)).length() != 0)) {
			stringbuffer.append(Res.text(575));
			stringbuffer.append("\uff1a");
			stringbuffer.append(s3);
			stringbuffer.append("\n");
		}

		if ((this.kind4 > 0) && ((s3 = Shop.effectText(this.kind4, this.value4)).length() != 0)) {
			stringbuffer.append(Res.text(575));
			stringbuffer.append("\uff1a");
			stringbuffer.append(s3);
			stringbuffer.append("\n");
		}

		if (this.bonusS > 0) {
			stringbuffer.append(Res.text(587));
			stringbuffer.append("\uff1a");
			stringbuffer.append(this.bonusS);
			stringbuffer.append("\n");
		}

		// The detail line depends only on category, so categories 29 to 31 all show it.
		if (this.category >= 29) {
			stringbuffer.append(Res.text(589));
			stringbuffer.append("\uff1a");
			stringbuffer.append(Shop.detailText(this.detail));
			stringbuffer.append("\n");
		}

		String s4 = "";
		// i1 stays 1 until the first requirement is written, after which each later entry is
		// prefixed with a comma. For example, attrMain 10 and attrFive 3 give "10…,3…".
		int i1 = 1;
		if ((this.attrMain > 0) || (this.attrFour > 0) || (this.attrFive > 0) || (this.attrNine > 0) || (this.attrEight > 0) || (this.attrSix > 0) || (this.attrSeven > 0))
		{
			stringbuffer.append(Res.text(590));
			stringbuffer.append("\uff1a");

			if (this.attrMain > 0) {
				s4 = s4 + this.attrMain + Res.text(274);
				i1 = 0;
			}
			if (this.attrFour > 0) {
				if (i1== 0) s4 = s4 + ",";
				s4 = s4 + this.attrFour + Res.attributeName(4);
				i1 = 0;
			}
			if (this.attrFive > 0) {
				if (i1==0) s4 = s4 + ",";
				s4 = s4 + this.attrFive + Res.attributeName(5);
				i1 = 0;
			}
			if (this.attrNine > 0) {
				if (i1==0) s4 = s4 + ",";
				s4 = s4 + this.attrNine + Res.attributeName(9);
				i1 = 0;
			}
			if (this.attrEight > 0) {
				if (i1==0) s4 = s4 + ",";
				s4 = s4 + this.attrEight + Res.attributeName(8);
				i1 = 0;
			}

			if (this.attrSeven > 0) {
				if (i1==0) s4 = s4 + ",";
				s4 = s4 + this.attrSeven + Res.attributeName(7);
				i1 = 0;
			}

			if (this.attrSix > 0) {
				if (i1== 0) s4 = s4 + ",";
				s4 = s4 + this.attrSix + Res.attributeName(6);
				i1 = 0;
			}

			stringbuffer.append(s4);
			stringbuffer.append("\n");
		}

		{
			if (isLowCategory()) {
				stringbuffer.append(Res.text(592));
				stringbuffer.append("\uff1a");
				stringbuffer.append(this.level);
				stringbuffer.append("/");
				stringbuffer.append(this.maxLevel);
				stringbuffer.append("\n");
			}

		}

		return stringbuffer.toString().trim();
	}

	/**
	 * Returns null for ids outside Res.categoryTextIds, and describe then omits the category line.
	 * diffFrom concatenates such a null directly.
	 */
	private static String getCategoryName(int i) {
		if ((i >= 0) && (i < Res.categoryTextIds.length)) return Res.text(Res.categoryTextIds[i]);
		return null;
	}

	/**
	 * Grades 0 to 3 map to four texts, and any other grade prints as its number.
	 */
	private static String getGradeName(int i) {
		String as[] = { Res.text(599), Res.text(600), Res.text(601), Res.text(602) };
		if ((i >= 0) && (i < as.length))
		{
			return as[i];
		}

		return "" + i;
	}

	private static String formatChange(int i, int j)
	{
		return formatChangeText(i, j, "" + i, "" + j, " -> ");
	}

	/**
	 * Builds "old + separator + new". The new part is colored with one constant when it is larger,
	 * with another when it is smaller, and left plain when equal. For example, (3, 5, "3", "5", "
	 * -> ") colors "5".
	 */
	private static String formatChangeText(int i, int j, String s1, String s2, String s3) {
		String s4 = "";
		s4 = s4 + s1 + s3;
		if (j > i) s4 = s4 + Format.colored(s2, Integer.valueOf(65280).intValue());
		else if (j == i) s4 = s4 + s2;
		else s4 = s4 + Format.colored(s2, Integer.valueOf(16711680).intValue());

		return s4;
	}

	/**
	 * j1 is the old card and this is the new one. A null j1 or a non-low category falls back to
	 * the plain description.
	 */
	public final String diffFrom(Card j1) { if ((j1 == null) || (!isLowCategory())) {
			return describe();
		}

		String s1 = "";
		String s2 = " -> ";
		s1 = s1 + j1.label + s2 + this.label + "\n";
		s1 = s1 + Res.text(579) + "\uff1a" + formatChangeText(j1.grade, this.grade, getGradeName(j1.grade), getGradeName(this.grade), s2) + "\n";

		int i1=0;
		int j2=0;
		// The ammo row compares only the capacity: 20 when info bit 0x2 is set, otherwise 0.
		if(j1.isInfoBitTwo()) i1=20;
		if(isInfoBitTwo()) j2=20;
		s1 = s1 + Res.text(572) + "\uff1a" + formatChange(i1, j2) + "\n";
		s1 = s1 + Res.text(583) + "\uff1a" + getCategoryName(j1.category) + s2 + getCategoryName(this.category) + "\n";

		if (((this.minRange > 0) && (this.maxRange > 0)) || ((j1.minRange > 0) && (j1.maxRange > 0)))
		{
			s1 = s1 + Res.text(584) + "(" + Res.text(595) + ")" + "\uff1a" + formatChange(j1.minRange, this.minRange) + "\n";
			s1 = s1 + Res.text(584) + "(" + Res.text(594) + ")" + "\uff1a" + formatChange(j1.maxRange, this.maxRange) + "\n";
		}

		if ((this.bonusM != 0) || (j1.bonusM != 0)) {
			s1 = s1 + Res.text(585) + "\uff1a" + formatChange(j1.bonusM, this.bonusM) + "\n";
		}

		if ((this.countN != 0) || (j1.countN != 0)) {
			s1 = s1 + Res.text(586) + "\uff1a" + formatChange(j1.countN, this.countN) + "\n";
		}

		if ((this.kind1 > 0) || (j1.kind1 > 0)) {
			String s3 = Shop.effectText(j1.kind1, j1.value1);
			String s5 = Shop.effectText(this.kind1, this.value1);

			if (s3.length() == 0) s3 = "(" + Res.text(380) + ")";
			if (s5.length() == 0) s5 = "(" + Res.text(380) + ")";
			s1 = s1 + Res.text(580) + "\uff1a";
			// With the same kind, the values decide the color. With two different non-zero kinds,
			// the texts are listed plainly. When one kind is zero, the kind numbers decide the
			// color, so gaining an effect (0 to k) is colored as an increase.
			if (this.kind1 == j1.kind1)
				s1 = s1 + formatChangeText(j1.value1, this.value1, s3, s5, "\n" + s2);
			else if ((this.kind1 != 0) && (j1.kind1 != 0))
				s1 = s1 + s3 + "\n" + s2 + s5;
			else {
				s1 = s1 + formatChangeText(j1.kind1, this.kind1, s3, s5, "\n" + s2);
			}

			s1 = s1 + "\n";
		}

		if ((this.kind2 > 0) || (j1.kind2 > 0)) {
			String s3 = Shop.effectText(j1.kind2, j1.value2);
			String s5 = Shop.effectText(this.kind2, this.value2);

			if (s3.length() == 0) s3 = "(" + Res.text(380) + ")";
			if (s5.length() == 0) s5 = "(" + Res.text(380) + ")";
			s1 = s1 + Res.text(580) + "\uff1a";
			if (this.kind2 == j1.kind2)
				s1 = s1 + formatChangeText(j1.value2, this.value2, s3, s5, "\n" + s2);
			else if ((this.kind2 != 0) && (j1.kind2 != 0))
				s1 = s1 + s3 + "\n" + s2 + s5;
			else {
				s1 = s1 + formatChangeText(j1.kind2, this.kind2, s3, s5, "\n" + s2);
			}

			s1 = s1 + "\n";
		}

		if ((this.kind3 > 0) || (j1.kind3 > 0)) {
			String s3 = Shop.effectText(j1.kind3, j1.value3);
			String s5 = Shop.effectText(this.kind3, this.value3);

			// The third and fourth slots use a different placeholder text than the first two when
			// effect text is empty.
			if (s3.length() == 0) s3 = "(" + Res.text(596) + ")";
			if (s5.length() == 0) s5 = "(" + Res.text(596) + ")";
			s1 = s1 + Res.text(575) + "\uff1a";
			if (this.kind3 == j1.kind3)
				s1 = s1 + formatChangeText(j1.value3, this.value3, s3, s5, "\n" + s2);
			else if ((this.kind3 != 0) && (j1.kind3 != 0))
				s1 = s1 + s3 + "\n" + s2 + s5;
			else {
				s1 = s1 + formatChangeText(j1.kind3, this.kind3, s3, s5, "\n" + s2);
			}

			s1 = s1 + "\n";
		}

		if ((this.kind4 > 0) || (j1.kind4 > 0)) {
			String s3 = Shop.effectText(j1.kind4, j1.value4);
			String s5 = Shop.effectText(this.kind4, this.value4);

			if (s3.length() == 0) s3 = "(" + Res.text(596) + ")";
			if (s5.length() == 0) s5 = "(" + Res.text(596) + ")";
			s1 = s1 + Res.text(575) + "\uff1a";
			if (this.kind4 == j1.kind4)
				s1 = s1 + formatChangeText(j1.value4, this.value4, s3, s5, "\n" + s2);
			else if ((this.kind4 != 0) && (j1.kind4 != 0))
				s1 = s1 + s3 + "\n" + s2 + s5;
			else {
				s1 = s1 + formatChangeText(j1.kind4, this.kind4, s3, s5, "\n" + s2);
			}

			s1 = s1 + "\n";
		}

		// Level and max level rows are always included for low-category cards.
		s1 = s1 + Res.text(592) + "\uff1a" + formatChange(j1.level, this.level) + "\n";
		s1 = s1 + Res.text(593) + "\uff1a" + formatChange(j1.maxLevel, this.maxLevel) + "\n";

		return s1.trim();
	}

	/**
	 * Effect texts are joined by line breaks, and Res.text(380) is returned when nothing is
	 * produced. A first effect of kind 97 also adds a time line from value1 multiplied by 60.
	 */
	public final String describeBrief()
	{
		String s1;
		StringBuffer stringbuffer = new StringBuffer();
		if (this.kind1 == 97) {
			stringbuffer.append(Shop.effectText(this.kind2, this.value2));
			// the time line follows the effect text after a line break
			stringbuffer.append("\n" + Res.text(588) + ": " + Res.formatTime(this.value1 * 60));
		}

		if ((this.kind1 > 0) && ((s1 = Shop.effectText(this.kind1, this.value1)).length() != 0)) {
			stringbuffer.append(s1);
			stringbuffer.append("\n");
		}

		if ((this.kind2 > 0) && ((s1 = Shop.effectText(this.kind2, this.value2)).length() != 0)) {
			stringbuffer.append(s1);
			stringbuffer.append("\n");
		}

		// For kinds 85 to 90 in the first slot, the assembled text is discarded and an empty
		// string is returned.
		if ((this.kind1 >= 85) && (this.kind1 <= 90))
		{
			return "";
		}

		if (stringbuffer.length() == 0) s1 = Res.text(380);
		else s1 = stringbuffer.toString();

		return s1;
	}


	/**
	 * Returns -4 when canUse fails, which is checked first, and -5 when requirements fail.
	 * Otherwise it returns 0. On failure a message is appended, so the buffer must be non-null in
	 * that case.
	 */
	public final int checkUsable(Actor k1, StringBuffer stringbuffer) {
		if (!canUse()) {
			stringbuffer.append(Res.text(597));
			return -4;
		}

		if (!meetsRequirements(k1))
		{
			stringbuffer.append(Res.text(598));
			return -5;
		}

		return 0;
	}

	/**
	 * Requires a low category, a positive cap, and a level still below the cap. For example, level
	 * 100 with maxLevel 100 returns false.
	 */
	public final boolean canLevelUp()
	{
		if (!isLowCategory()) return false;
		if ((this.maxLevel <= 0) || (this.level >= this.maxLevel)) return false;
		return true;
	}

	/**
	 * Computed as remaining levels × (grade + 1) × (attrMain / 10 + 1), using integer division.
	 * For example, attrMain 25, grade 2, level 40 and maxLevel 100 give 60 × 3 × 3 = 540.
	 */
	public final int calcCost() {
		int i1 = this.attrMain / 10 + 1;
		
		return (this.maxLevel - this.level) * (this.grade + 1) * i1;
	}

	/**
	 * Unlike meetsRequirements, this collects a line for every unmet attribute instead of stopping
	 * at the first. The result starts from isLowCategory, so a card outside the low categories
	 * returns false even when all values are met. With a null buffer, messages go to a local
	 * buffer and only the boolean is returned.
	 */
	public static boolean checkRequirements(Actor k1, Card j1, StringBuffer stringbuffer)
	{
		boolean flag = true;
		if ((k1 == null) || (j1 == null)) return false;
		if (stringbuffer == null) stringbuffer = new StringBuffer();
		flag = j1.isLowCategory();

		// The main attribute is read from k1.mainAttr directly, while the other attributes are
		// read through getAttribute.
		if (k1.mainAttr < j1.attrMain) {
			stringbuffer.append(Res.attributeName(10) + Res.text(590) + j1.attrMain + Res.text(591) + k1.mainAttr + ")" + "\n");
			flag = false;
		}
		if (k1.getAttribute((byte) 4) < j1.attrFour) {
			stringbuffer.append(Res.attributeName(4) + Res.text(590) + j1.attrFour + Res.text(591) + k1.getAttribute((byte) 4) + ")" + "\n");
			flag = false;
		}

		if (k1.getAttribute((byte) 5) < j1.attrFive) {
			stringbuffer.append(Res.attributeName(5) + Res.text(590) + j1.attrFive + Res.text(591) + k1.getAttribute((byte) 5) + ")" + "\n");
			flag = false;
		}

		if (k1.getAttribute((byte) 9) < j1.attrNine) {
			stringbuffer.append(Res.attributeName(9) + Res.text(590) + j1.attrNine + Res.text(591) + k1.getAttribute((byte) 9) + ")" + "\n");
			flag = false;
		}

		if (k1.getAttribute((byte) 8) < j1.attrEight) {
			stringbuffer.append(Res.attributeName(8) + Res.text(590) + j1.attrEight + Res.text(591) + k1.getAttribute((byte) 8) + ")" + "\n");
			flag = false;
		}

		if (k1.getAttribute((byte) 7) < j1.attrSeven) {
			stringbuffer.append(Res.attributeName(7) + Res.text(590) + j1.attrSeven + Res.text(591) + k1.getAttribute((byte) 7) + ")" + "\n");
			flag = false;
		}

		if (k1.getAttribute((byte) 6) < j1.attrSix) {
			stringbuffer.append(Res.attributeName(6) + Res.text(590) + j1.attrSix + Res.text(591) + k1.getAttribute((byte) 6) + ")" + "\n");
			flag = false;
		}

		return flag;
	}
}
