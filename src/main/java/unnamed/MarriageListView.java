/*
 * Shows a full-screen list of wedding records under a title bar, in application mode (1) or
 * hosting mode (0). buildList turns the records into a two-column ListView that keeps the original
 * records as its items, so getSelectedItem can hand back the chosen WeddingRecord. Key and touch
 * input go to the list, and some keys then fire screen actions.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MarriageListView extends Screen {
	private Vector items = new Vector();
	private ListView list;
	private static final int headerHeight = (GameUtils.lineHeight + 4);
	private String title = "";
	public int mode = -1;

	public MarriageListView(Vector items, int mode) {

		super((short) 212);
		this.items = items;
		this.mode = mode;
		buildList();
	}

	/**
	 * With no records the list stays null, and paint, touch and key handling skip it.
	 */
	private void buildList() {
		if (mode == 1) {
			title = "婚礼申请列表";
		} else if (mode == 0) {
			title = "婚礼举行列表";
		}
		if (items != null && items.size() > 0) {
			String headers[] = { GameUtils.text(893), GameUtils.text(14) };
			int total = items.size();
			WeddingRecord[] itemArray = new WeddingRecord[total];
			items.copyInto(itemArray);

			String rows[][] = new String[total][2];
			for (int i = 0; i < total; i++) {
				WeddingRecord item = itemArray[i];
				if (item != null) {
					rows[i][0] = item.venue;
					// Status 0 shows the venue as free; any other status shows the couple's names.
					rows[i][1] = "" + ((item.status == 0) ? "空闲" : item.hostName + " & " + item.partnerName);
				}
			}
			// This height, with posY set to headerHeight - 2 in paint, makes the list end exactly
			// at the bottom of the screen while overlapping the header by 2 pixels.
			this.list = ListView.createCentered(GameRenderer.screenWidth, GameRenderer.screenHeight - headerHeight + 2,
					headers, rows);
			this.list.owner = this;
			this.list.setCompact(true);
			this.list.items = itemArray;// 保存原始数据
		}
	}

	public String describeItem(WeddingRecord item) {
		StringBuffer sb = new StringBuffer();
		if (mode == 1) {
			// In mode 1, style 1099 is described as Chinese-style and any other style as
			// Western-style.
			String desc = (item.style == 1099) ? "中式" : "西式";
			sb.append("是否选择在" + item.venue + "进行" + desc + "婚礼？");
			sb.append("\n");
			sb.append("（扣取婚礼费用399金）");
		} else if (mode == 0) {
			sb.append("我要去参加婚礼！（需有婚礼请帖或您是婚礼举办人）");
		}
		return sb.toString();
	}

	public void onShow() {
	}

	public void paint(Graphics g, int touchX, int touchY) {

		GameRenderer.drawTitledPanel(g, this.title, 0, 0, GameRenderer.screenWidth, headerHeight, 1);

		if (list != null) {
			list.posY = headerHeight - 2;
			list.paint(g, touchX, touchY);
		}

	}

	public String getSelection() {
		return null;
	}

	public void onTouch(int x, int y, byte t) {
		if (t == 0)
			return;
		if (x < 0 || y < 0)
			return;

		if (list != null) {
			list.onTouch(x, y, t);
		}
	}

	public void onKey(int i, int horizArrowId) {
		if (list != null) {
			list.onKey(i, horizArrowId);
		}

		// The list sees every key first; the listed codes then also fire action 1 or action 0.
		switch (i) {
		case 65537:
		case 65540:
			fireAction(1);
			break;
		case 65536:
		case 53:
			fireAction(0);
			break;
		}
	}

	public WeddingRecord getSelectedItem() {
		if (list == null)
			return null;
		Object obj = list.getSelectedItem();
		if (obj == null)
			return null;
		if (!(obj instanceof WeddingRecord))
			return null;
		return (WeddingRecord) obj;
	}

	public void onTick() {
	}
}
