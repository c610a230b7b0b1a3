/*
 * Shows a list of tournament entries under a fixed header, with a pop-up action menu and an
 * optional message dialog layered on top. Each entry's name and a title built from its category
 * and level fill the two list columns. Input goes only to the topmost open layer: dialog, then
 * action menu, then list. Choosing an action fires event 0 to the owner, and backing out of the
 * list fires event 1. buildDetail and getConfirmText format the chosen entry's fields into text,
 * with fees shown only when positive.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TournamentScreen extends Screen
{
    private Vector entries;
    private ListView listMenu;
    private ListWidget detailMenu;
    private static final int headerHeight;
    private String title;
    public MessageBox dialog;
    
    
    /**
     * The list passed in replaces the empty Vector, so the screen keeps a reference to the
     * caller's Vector.
     */
    public TournamentScreen(Vector list)
    {
    	super((short)198);
    	this.entries = new Vector();
        this.title = "";
    	this.entries = list;
    	this.buildList();
    }
    
    /**
     * A null or empty list leaves listMenu null, so the screen then shows only its header.
     */
    private void buildList()
    {
    	this.title = "天下武斗会";
    	if (this.entries != null && this.entries.size() > 0)
    	{
    		final String[] columns = new String[] { GameUtils.text(893), "比赛" };
            final ItemInfo[] items = new ItemInfo[this.entries.size()];
            this.entries.copyInto(items);
    		// A null entry leaves both cells of its row null.
    		final String[][] rows = new String[items.length][2];
            for (int i = 0; i < rows.length; ++i)
            {
                final ItemInfo item = items[i];
                if (item != null)
                {
                    rows[i][0] = item.name;
                    rows[i][1] = buildTitle(item.category, item.level) + "";
                }
            }
    		// The list starts 2 px above the header's bottom (set in paint) and is 2 px taller to
    		// match, so it ends exactly at the screen bottom.
    		this.listMenu = ListView.createCentered(GameRenderer.screenWidth, GameRenderer.screenHeight - TournamentScreen.headerHeight + 2, columns, rows);
    		this.listMenu.owner =  this;
    		this.listMenu.setCompact(true);
    		// Setting the entries as items lets getSelectedItem return the ItemInfo behind the
    		// highlighted row.
    		this.listMenu.items = items;
    	}
    }
    
    /**
     * Category 0 and 1 get their own labels; any other value leaves the first brackets empty.
     */
    private static String buildTitle(int type, int level)
    {
    	String pre = "[";
    	if (type == 0)
    		pre += "单人";
    	else if (type == 1)
    		pre += "组队";
    	
    	return pre += "][" + level + GameUtils.text(242) + "]" + "武斗会";
    }
    
    public final void onShow()
    {
    }
    
    /**
     * Drawn bottom to top in the same order that input is routed in reverse, so the dialog appears
     * over both menus.
     */
    public final void paint(final Graphics g, final int n, final int n2)
    {
        GameRenderer.drawTitledPanel(g, this.title, 0, 0, GameRenderer.screenWidth, TournamentScreen.headerHeight, 1);
        if (this.listMenu != null)
        {
            this.listMenu.posY = TournamentScreen.headerHeight - 2;
            this.listMenu.paint(g, n, n2);
        }
        if (this.detailMenu != null)
        	this.detailMenu.paint(g, n, n2);
        if (this.dialog != null)
            this.dialog.paint(g, -1, -1);
    }
    
    public final String getSelection()
    {
    	if (this.detailMenu == null)
    		return null;
    	return this.detailMenu.getSelection();
    }
    
    /**
     * Type 0 and negative coordinates are ignored; otherwise only the topmost open layer receives
     * the touch.
     */
    public final void onTouch(int x, int y, byte type)
    {
    	if (type == 0 || x < 0 || y < 0)
    		return;
    	if (dialog != null)
    	{
    		this.dialog.onTouch(x, y, type);
    		return;
    	}
    	if (detailMenu != null)
    	{
    		this.detailMenu.onTouch(x, y, type);
    		return;
    	}
    	else if (listMenu != null)
    	{
    		this.listMenu.onTouch(x, y, type);
    		return;
    	}
    }
    
    public final void onKey(int key, final int n2)
    {
    	// While a dialog is open only keys 52 and 54 reach it, 65537 and 65536 close it, and every
    	// other key is swallowed.
    	if (dialog != null)
    	{
    		
    		if (key == 52 || key == 54)
    		{
    		
    			if (dialog != null)
    			{
    				dialog.onKey(key, n2);
    				return;	
    			}
	    		return;
    		}
    		if (key == 65537 || key == 65536)
    			dialog = null;
    		return;
    	}
    	if (detailMenu != null)
    	{
    		if (key == 65537)
    		{
    			detailMenu = null;
    			return;
    		}
    		if (key == 65536 || key == 53)
    		{
    			// Selecting the entry equal to GameUtils.text(43) closes the menu without firing
    			// an action.
    			if (GameUtils.text(43).equals(this.detailMenu.getSelection()))
    				{
	    				detailMenu = null;
	    				return;
    				}
    			this.fireAction(0);
    			detailMenu = null;
    			return;
    		}
    		else
    		{
    			detailMenu.onKey(key, n2);
    			return;
    		}
    	}
    	else if (listMenu != null)
    		listMenu.onKey(key, n2);
 		
    	// Reached only when no dialog or action menu is open, after the list has already handled
    	// the key.
    	switch (key)
        {
            case 53:
            case 65536:
            {
            	ItemInfo item = getSelectedEntry();
            	if (item != null)
            	{
            		Vector list = new Vector();
            		list.addElement("查看武斗会详情");
            		list.addElement("观看武斗会战况");
            		list.addElement("参加武斗会");
            		list.addElement(GameUtils.text(697));
            		if (list.size() == 0)
            			break;
            		String[] items = new String[list.size()];
            		list.copyInto(items);
            		
            		// Menu width is the widest entry plus 4, at least 100 and at most screenWidth
            		// - 20. Example: on a 176 px screen an entry width of 180 gives 184, cut to
            		// 156.
            		int w = GameUtils.maxTextWidth(items) + 4;
            		if (w < 100)
            			w = 100;
            		if (w >= GameRenderer.screenWidth - 20)
            			w = GameRenderer.screenWidth - 20;
            		this.detailMenu = new ListWidget(-1, GameRenderer.centerY + 5,
            				w, GameRenderer.centerY - 10, items);
            		detailMenu.setParentWidget(this);
            		detailMenu.applyAltColors();
            	}
            
                break;
            }
    		case 65540:
    		case 65537:
    		{
    			this.fireAction(1);
    			break;
    		}
    		
        }
    }
    
    public final ItemInfo getSelectedEntry()
    {
        if (this.listMenu == null)
            return null;
        final Object selectedItem = this.listMenu.getSelectedItem();
        if (selectedItem == null)
            return null;
        // Filters out selections that are not tournament entries, so callers only need a null
        // check.
        if (!(selectedItem instanceof ItemInfo))
            return null;
        return (ItemInfo)selectedItem;
    }
    
    public static String getModeName(int type)
    {
    	if (type == 0)
    		return "单人赛";
    	return "组队赛";
    }
    
    /**
     * Builds a full-screen message box; the level limit spans ten levels, so level 40 shows 30-40.
     */
    public final MessageBox buildDetail(ItemInfo item)
    {
    	if (item == null)
    		return null;
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("武斗时间:").append(ColoredText.wrapColor(item.name, 16711680));
    	sb.append("\n");
    	sb.append("报名截止时间:").append(ColoredText.wrapColor(item.label, 16711680));
    	sb.append("\n");
    	sb.append("武斗会所在线:").append(ColoredText.wrapColor(item.flags + "线", 16711680));
    	sb.append("\n");
    	sb.append("参加者等级限制:").append(ColoredText.wrapColor((item.level - 10) + "-" + item.level + "级", 16711680));
    	sb.append("\n");
    	sb.append("武斗模式:").append(ColoredText.wrapColor(item.category == 0 ? "单人比武" : "组队比武", 16711680));
    	sb.append("\n");
    	sb.append("报名人数上限:  ").append(ColoredText.wrapColor(item.rank + "", 16711680)).append("  名");
    	sb.append("\n");
    	sb.append("已报名人数:  ").append(ColoredText.wrapColor(item.count + "", 16711680)).append("  名");
    	sb.append("\n");
    	sb.append("报名费用:");
		int cost = item.cost;
		int weight = item.weight;
		int time = item.durability;
		// Each positive fee adds its own line; the lines after the first are padded with spaces to
		// line up under the first value, and none is added for a zero fee.
		StringBuffer sb2 = new StringBuffer();
		if (cost > 0)
		{
			sb2.append(GameUtils.text(397));
			sb2.append("  ");
			sb2.append(cost);
			sb2.append("\n");
		}
		if (weight > 0)
		{
			sb2.append("                 ");
			sb2.append(GameUtils.text(398));
			sb2.append("  ");
			sb2.append(weight);
			sb2.append("\n");
		}
		if (time > 0)
		{
			sb2.append("                 ");
			sb2.append(GameUtils.text(399));
			sb2.append("  ");
			sb2.append(time);
			sb2.append("\n");
		}
		
		sb.append(ColoredText.wrapColor(sb2.toString() + "", 0xff0000));
		sb.append("比赛奖励:(金额将在比赛报名截止后公布)\n                 ");
		sb.append(ColoredText.wrapColor("第一名获得总报名费40%" , 0xff0000)).append("\n                 ");
		sb.append(ColoredText.wrapColor("第二名获得总报名费20%" , 0xff0000));
		sb.append("\n");
		sb.append("特殊奖励:第一名获得").append(item.iconName).append(" ").append(item.slot).append("个");
		sb.append("\n");
		sb.append("                 第二名获得").append(item.description).append(" ").append(item.quality).append("个");
		sb.append("\n");
		sb.append("                 参赛者获得").append(item.effect).append(" ").append(item.stackLimit).append("个");
		
    	MessageBox box = new MessageBox(2, 0);
        box.mode = 1;
        final int bgColor = 16777215;
        final int fgColor = 6697779;
        final int border = 0;
        final int shadow = 16709814;
        box.setColors(bgColor, fgColor, border, shadow);
        box.configure(buildTitle(item.category, item.level), sb.toString(), 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, -1);
        return box;
    }
    
    /**
     * Each positive fee shows its amount in one colour when the matching affinity field covers it
     * and in another when it does not, followed by the current value from getStat. With no
     * selection it returns an empty string.
     */
    public final String getConfirmText()
    {
    	if (this.getSelectedEntry() == null)
    		return "";
    	
    	final ItemInfo template = this.getSelectedEntry();
    	int cost = template.cost;
    	int weight = template.weight;
    	int time = template.durability;
    	StringBuffer sb = new StringBuffer();
    	sb.append("确认要参加武斗会吗？");
    	sb.append("\n");
		if (cost > 0)
		{
			sb.append(GameUtils.text(245));
			sb.append(ColoredText.wrapColor(cost + "", DataLoader.localPlayer.fireAffinity >= cost ? 65280 : 16711680));
			sb.append("\n");
			sb.append(" 现拥有(" + DataLoader.localPlayer.getStat((byte)15) + ")");
			sb.append("\n"); 
		}
		if (weight > 0)
		{
			sb.append(GameUtils.text(246));
			sb.append(ColoredText.wrapColor(weight + "", DataLoader.localPlayer.waterAffinity >= weight ? 65280 : 16711680));
			sb.append("\n");
			sb.append(" 现拥有(" + DataLoader.localPlayer.getStat((byte)16) + ")");
			sb.append("\n");
		}
		if (time > 0)
		{
			sb.append(GameUtils.text(247));
			sb.append(ColoredText.wrapColor(time + "", DataLoader.localPlayer.earthAffinity >= time ? 65280 : 16711680));
			sb.append("\n");
			sb.append(" 现拥有(" + DataLoader.localPlayer.getStat((byte)17) + ")");
			sb.append("\n");
		}
		// trim drops the newline left after the last line.
		return sb.toString().trim();
    }
    
    /**
     * Only the dialog needs ticking; the menus change state only on input.
     */
    public final void onTick()
    {
     
        if (dialog != null)
            dialog.onTick();
    }
    
    static
    {
        // Four pixels more than one text line, giving the header height shared by paint and the
        // list layout.
        headerHeight = GameUtils.lineHeight + 4;
    }
}
