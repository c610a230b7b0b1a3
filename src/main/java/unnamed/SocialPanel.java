/*
 * Draws and drives a four-tab social panel: a tab bar on top and, below it, one of four bodies
 * chosen by tabIndex (a message box, an info table, a war/country list, or a scroll list menu).
 * The constructor reads GameState.socialInfo once to build row texts and the per-tab row counts in
 * totalItems. Keys switch tabs, sliding the visible window of tab names through sliceTabs when
 * fewer tabs fit than exist, and move the per-tab selection in itemIndexes and scrollIndexes.
 * Touches are resolved through hit regions that paint registers, then replayed as key events
 * through onKey, and needRefresh makes the next paint clear those regions first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

public final class SocialPanel extends Screen {

	private int panelWidth, panelHeight;
	private int tabCount = 4;
	/**
	 * Number of tab names the bar shows at once; it drops to 3 on screens narrower than 240, and
	 * scrollIndex then ranges over 0..tabCount-visibleCount.
	 */
	private int visibleCount = 4;
	private SegmentBar listBox;
	/**
	 * Static, so it is read from GameUtils.lineHeight once, when the class is initialised.
	 */
	private static int itemHeight = GameUtils.lineHeight;
	private int panelX = 0;
	private int panelY = 0;
	public int tabIndex = 0;
	private int scrollIndex = 0;
	private String[] tabItems = null;
	private int itemWidth = 0;
	private MessageBox messageBox = null;
	private ScrollListMenu scrollList = null;
	private String[] infoLabels = null;
	private String[] infoValues = null;
	/**
	 * Per-tab arrays indexed by tab number: selected row, first visible row, and row count; in the
	 * shown code only totalItems[1] and totalItems[2] are ever set, so tabs 0 and 3 keep a count
	 * of 0.
	 */
	private int[] itemIndexes;
	private int[] scrollIndexes;
	private int[] totalItems;
	/**
	 * Set only when the spouse name is empty.
	 */
	public boolean isEmpty = false;
	private String statusText = "";
	/**
	 * Set by input handlers so the next paint clears the hit regions before the rows register them
	 * again.
	 */
	private boolean needRefresh = false;
	/**
	 * Passed to drawPanelCorners on every paint; showHint sets it to 1.
	 */
	private int activeState = 0;
	private static String[] relationItems = { "选择国家加入" };
	private static String[] warItemsLabel = { "国战预告", "争夺战预告" };
	private String[] warItems = null;
	private boolean isDraggingSwipe = false;
	private boolean isDraggingSelect = false;
	private boolean isDraggingItem = false;
	
	public SocialPanel( int x, int y, int w, int h, String tabName ) {
		super( (short)227 );
		panelWidth = w;
		panelHeight = h;
		panelX = x;
		panelY = y;

		if ( GameRenderer.screenWidth < 240 ) {
			visibleCount = 3;
		}
		itemIndexes = new int[ tabCount ];
		scrollIndexes = new int[ tabCount ];
		totalItems = new int[ tabCount ];
		tabIndex = 0;
		scrollIndex = 0;
		tabItems = new String[ tabCount ];
		tabItems[ 0 ] = GameUtils.text( 336 );
		tabItems[ 1 ] = GameUtils.text( 4 );
		tabItems[ 2 ] = "战争";
		tabItems[ 3 ] = GameUtils.text( 29 );
		String[] items = sliceTabs( scrollIndex, tabItems );
		// Width is the widest of the initially visible names plus 10, and every cell uses it.
		itemWidth = GameUtils.maxTextWidth( items ) + 10;

		// Centres the bar, e.g. screenWidth 240, itemWidth 50, visibleCount 4 gives x = (240 -
		// 200) / 2 = 20.
		listBox = new SegmentBar( items, ( GameRenderer.screenWidth - itemWidth * visibleCount ) / 2, this.panelY + 5, itemWidth, itemHeight );
		// Runs before messageBox exists, which setTab does not touch.
		setTab( tabIndex );
		// The box sits just below the tab bar at panelY + itemHeight + 5, and its height subtracts
		// two row heights plus 5 from the panel.
		messageBox = MessageBox.createAt( "", tabName, this.panelWidth, this.panelHeight - ( ( itemHeight << 1 ) + 5 ), this.panelX, this.panelY + itemHeight +
				5, (byte) 2 );
		messageBox.setColors( -1,
				-1,
				6310728,
				16709814
				);
		scrollList = new ScrollListMenu( this.panelWidth, this.panelHeight );
		scrollList.setListener( MainMidlet.gameCanvas );
		// Default rows, used as they are only when GameState.socialInfo is null.
		this.infoLabels = new String[] { "好友在线", "配偶在线", "婚礼邀请", "婚礼祝福", "最新活动" };
		this.infoValues = new String[] { "30/124", "行囡囡（在线）", "有3对新人即将结婚", "有4对新人可送祝福",
										"查看详情" };
		// 请求到关系数据
		if ( GameState.socialInfo != null ) {
			// An empty spouse name marks the panel empty and shows text 323; otherwise the name
			// gets a coloured online or offline suffix.
			if ( GameState.socialInfo.spouseName.equals( "" ) ) {
				isEmpty = true;
				statusText = GameUtils.text( 323 );
			} else {
				statusText = GameState.socialInfo.spouseName;
				if ( GameState.socialInfo.spouseOnline ) {
					statusText = statusText + ColoredText.wrapColor( "(" + GameUtils.text( 509 ) + ")", 3407616 );
				} else {
					statusText = statusText + ColoredText.wrapColor( "(" + GameUtils.text( 510 ) + ")", 6710988 );
				}
			}
			// The five values pair with infoLabels by index, and drawInfoRows draws the label and
			// value of each index on the same row.
			infoValues = new String[] { GameState.socialInfo.friendsOnline + "/" + GameState.socialInfo.friendTotal + "人", statusText,
										"你收到" + ColoredText.wrapColor( "" + GameState.socialInfo.inviteCount, 16711680 ) + "个婚礼邀请",
										"有" + ColoredText.wrapColor( "" + GameState.socialInfo.blessingCount, 16711680 ) + "对新人等你祝福",
										"查看详情" };
		}
		// Default texts, each replaced only by a non-null, non-empty notice.
		String[] warStatus = new String[] { "没有国战", "没有争夺战" };
		if ( GameState.socialInfo != null && GameState.socialInfo.nationWarNotice != null && !GameState.socialInfo.nationWarNotice.equals( "" ) ) {
			warStatus[ 0 ] = GameState.socialInfo.nationWarNotice;
		}
		if ( GameState.socialInfo != null && GameState.socialInfo.contestWarNotice != null && !GameState.socialInfo.contestWarNotice.equals( "" ) ) {
			warStatus[ 1 ] = GameState.socialInfo.contestWarNotice;
		}
		this.warItems = warStatus;
		// 填充totalItems
		totalItems[ 1 ] = infoLabels.length;
		// With a country set, the war tab lists the two notices; without one it has a single join
		// row, and drawChoiceRows picks its label array from this count.
		if ( GameState.socialInfo != null && GameState.socialInfo.countryName != null && !GameState.socialInfo.countryName.equals( "" ) ) {
			// 显示国战预告 争夺战预告 2个
			totalItems[ 2 ] = 2;
		} else {
			// 显示加入国家 1个
			totalItems[ 2 ] = 1;
		}
	}

	/**
	 * Selects a bar cell by slot, which matches the tab number only while scrollIndex is 0.
	 */
	public final void setTab( int tab ) {
		if ( listBox != null ) {
			listBox.setSelected( tab );
			tabIndex = tab;
		}
	}

	public final void onShow() {
	}

	/**
	 * Returns the selected row of tab c, or -1 for an out-of-range tab.
	 */
	public final int getSelected( int c ) {
		if ( itemIndexes == null ) {
			return -1;
		}
		if ( c >= 0 && c < itemIndexes.length ) {
			return itemIndexes[ c ];
		}
		return -1;
	}

	/**
	 * The time argument is ignored.
	 */
	public final void showHint( int time ) {
		activeState = 1;
	}

	public final void paint( Graphics g, int x, int y ) {
		if ( needRefresh ) {
			regions.clear();
			needRefresh = false;
		}
		GameRenderer.fillRectColor( g, 6310728, panelX, panelY, panelWidth, panelHeight );
		// 绘制标签
		if ( listBox != null ) {
			listBox.paint( g );
			// 标签闪烁箭头 tab 添加箭头闪烁 标志还有项
			if ( GameRenderer.blinkPhase == 1 ) {
				g.setColor( 16711680 );
				g.setFont( GameUtils.smallFont );
				GameRenderer.drawIconByType( g, GameRenderer.centerX - itemWidth * visibleCount / 2, this.panelY + 6, 24, 0 );
				GameRenderer.drawIconByType( g, GameRenderer.centerX + itemWidth * visibleCount / 2, this.panelY + 6, 20, 1 );
			}
		}
		// 绘制面板边框
		GameRenderer.drawPanelFrame( g, panelX, panelY, panelWidth, panelHeight, -1 );

		GameRenderer.drawPanelCorners( g, panelX, panelY, panelWidth, panelHeight, activeState );

		switch ( tabIndex ) {
		case 0:
			messageBox.paint( g, 0, 0 );
			if ( messageBox.pageCount > 1 ) {
				g.setColor( 16709814 );
				String infoStr = "按" + ColoredText.wrapColor( "5键", 3407616 ) + "翻页";
				infoStr = ColoredText.wrapColor( "点击", 3407616 ) + "翻页";
				ColoredText coloredInfoStr = ColoredText.of( infoStr );
				// Anchor 17 is HCENTER|TOP, so the hint is centred one row above the panel's
				// bottom edge.
				coloredInfoStr.draw( g, GameRenderer.screenWidth >> 1, this.panelY + this.panelHeight - itemHeight, 17 );
			}
			break;
		case 1:
			drawInfoRows( g, this.panelX + 2, this.panelY + itemHeight + 5, this.panelWidth - 4, this.panelHeight
					- itemHeight - 10, this.itemIndexes[ 1 ], this.scrollIndexes[ 1 ], 6310728, 16709814, 14409379, 16764491 );
			break;
		case 2: // 战争
			drawChoiceRows( g, this.panelX + 2, this.panelY + itemHeight + 5, this.panelWidth - 4, this.panelHeight
					- itemHeight - 10, this.itemIndexes[ 2 ], this.scrollIndexes[ 2 ], 6310728, 16709814, 14409379, 16764491 );
			break;
		case 3:
			scrollList.paintList( g, this.panelX, this.panelY + itemHeight + 5, false );
			break;
		}
	}

	/**
	 * Lays out rows in the info tab; the last four parameters are the even-row stripe, odd-row
	 * stripe, and selected-row fill, after the text colour.
	 */
	private void drawInfoRows( Graphics g, int x, int y, int width, int height, int selIndex, int scrollIndex, int routColor, int boundColor, int cashColor, int routNoData ) {
		if ( this.infoLabels == null || this.infoValues == null ) {
			return;
		}
		// Splits the height across the labels but caps each row at itemHeight, e.g. height 200 and
		// 5 labels give 40, capped to itemHeight; if itemHeight is 20, 10 rows are drawn and the 5
		// beyond the labels get a stripe and a region but no text.
		int itemH = height / this.infoLabels.length;
		if ( itemH > itemHeight ) {
			itemH = itemHeight;
		}
		int visibleItems = height / itemH;
		// Subtraction binds tighter than the shift, so this is half the slack between the row and
		// the text height, used to lift the text baseline.
		int paddingT = itemH - GameUtils.lineHeight >> 1;

		for ( int i = 0; i < visibleItems; i++ ) {
			g.setColor( ( i & 1 ) == 0 ? boundColor : cashColor );
			boolean inScroll = false;
			if ( selIndex == scrollIndex + i ) {
				g.setColor( routNoData );
				inScroll = true;
			}
			g.fillRect( x + 1, y + itemH * i + 1, width - 2, itemH );
			// The region key is the absolute row index, which onTouch reads back as an Integer.
			addRegion( new Integer( scrollIndex + i ), x + 1, y + itemH * i + 1, width - 2, itemH );
			if ( i < this.infoLabels.length ) {
				if ( scrollIndex + i < this.infoLabels.length ) {
					g.setColor( routColor );
					ColoredText label = ColoredText.of( this.infoLabels[ scrollIndex + i ] );
					label.draw( g, x + 5, y + itemH * ( i + 1 ) - paddingT, 36 );

					ColoredText value = ColoredText.of( this.infoValues[ scrollIndex + i ] );
					int valueW = GameUtils.smallFont.stringWidth( value.text );
					// A value at least half the width goes through drawLabelFit in the right half,
					// with the selected flag; a shorter one is right-aligned (anchor 40 is
					// BOTTOM|RIGHT).
					if ( valueW >= width / 2 ) {
						GameRenderer.drawLabelFit( g, value, x + width / 2 + 5, y + itemH * ( i + 1 ) - paddingT,
								width / 2 - 5, inScroll, 8 );
					} else {
						value.draw( g, x + width - 5, y + itemH * ( i + 1 ) - paddingT, 40 );
					}
				}
			}
		}
	}

	private void drawChoiceRows( Graphics g, int x, int y, int width, int height, int selIndex, int scrollIndex, int routColor, int boundColor, int cashColor, int routNoData ) {
		// Rows here keep the full itemHeight rather than dividing the height.
		int itemH = itemHeight;
		int visibleItems = height / itemH;
		int paddingT = itemH - GameUtils.lineHeight >> 1;

		for ( int i = 0; i < visibleItems; i++ ) {
			g.setColor( ( i & 1 ) == 0 ? boundColor : cashColor );
			boolean inScroll = false;
			if ( selIndex == scrollIndex + i ) {
				g.setColor( routNoData );
				inScroll = true;
			}
			g.fillRect( x + 1, y + itemH * i + 1, width - 2, itemH );
			addRegion( new Integer( scrollIndex + i ), x + 1, y + itemH * i + 1, width - 2, itemH );
			if ( scrollIndex + i < this.totalItems[ 2 ] ) {
				g.setColor( routColor );
				ColoredText markText = null;
				if ( totalItems[ 2 ] == 1 ) {
					// The labels are indexed by the screen row i, while the value below uses
					// scrollIndex + i; both agree while scrollIndex is 0.
					markText = ColoredText.of( relationItems[ i ]);
				} else {
					markText = ColoredText.of( warItemsLabel[ i ]);
				}
				markText.draw( g, x + 5, y + itemH * ( i + 1 ) - paddingT, 36 );

				// Only the two-row layout has values; the join row shows its label alone.
				if ( totalItems[ 2 ] == 2 ) {
					ColoredText valueText = ColoredText.of( this.warItems[ scrollIndex + i ] );
					int valueW = GameUtils.smallFont.stringWidth( valueText.text );
					if ( valueW >= width / 2 ) {
						GameRenderer.drawLabelFit( g, valueText, x + width / 2 + 5, y + itemH * ( i + 1 ) - paddingT,
								width / 2 - 5, inScroll, 8 );
					} else {
						valueText.draw( g, x + width - 5, y + itemH * ( i + 1 ) - paddingT, 40 );
					}
				}
			}
		}
	}

	public final String getSelection() {
		return null;
	}

	// 从scrollIndex起取出可见的标签
	private String[] sliceTabs( int scrollIndex, String[] items ) {
		String[] sliceItems = new String[ visibleCount ];
		for ( int i = 0; i < visibleCount; i++ ) {
			sliceItems[ i ] = items[ scrollIndex + i ];
		}
		return sliceItems;
	}

	public final void onTouch( int x, int y, byte state ) {
		// State 0 and negative coordinates are ignored.
		if ( state == 0 || x < 0 || y < 0 ) {
			return;
		}
		if ( listBox != null ) {
			int idx = listBox.cellAt( x, y );
			// Only a release on a bar cell switches tabs, and the tab number adds the window
			// offset to the cell slot.
			if ( idx >= 0 && state == 3 ) {
				if ( idx >= 0 && idx < listBox.getCount() ) {
					this.tabIndex = idx + this.scrollIndex;
					listBox.setSelected( idx );
					needRefresh = true;
				}
				return;

			}
		}
		// Tabs 0 and 3 hand every other touch to their own child and never reach the region logic
		// below.
		if ( messageBox != null && tabIndex == 0 ) {
			messageBox.onTouch( x, y, state );
			return;
		}
		if ( scrollList != null && tabIndex == 3 ) {
			scrollList.onTouch( x, y, state );
			return;
		}
		// 获取触摸选择项区域
		int selectIdx = -1;
		Object hit = findRegionAt( x, y );
		if ( hit != null ) {
			selectIdx = ( (Integer)hit ).intValue();
		}
		// State 1 is press, 2 is drag, and 3 is release, as the inline comments say.
		switch ( state ) {
		case 1: // 触摸按下标志
			if ( selectIdx == 10001 ) {
				isDraggingSwipe = true;
			} else if ( selectIdx >= 0 && selectIdx < totalItems[ tabIndex ] ) {
				isDraggingSelect = true;
			}
			needRefresh = true;
			break;
		case 2: // 判断是否拖动
			if ( isDraggingSwipe ) {
				if ( selectIdx == 1001 ) { // 滑动处理，触发向上滑动事件
					onKey( 50, 0 );
					needRefresh = true;
				}
				if ( selectIdx == 1002 ) {
					onKey( 56, 0 );
					needRefresh = true;
				}
				return;
			} else if ( isDraggingSelect ) {
				// 滚动选择项
				needRefresh = true;
				return;
			}
			break;
		case 3: // 松开手指，判断方向 是否拖动 触摸到选择项
			isDraggingSwipe = false;
			isDraggingSelect = false;
			isDraggingItem = false;
			if ( selectIdx >= 0 ) {
				if ( selectIdx == 1001 ) { // 滑动处理，触发向上滑动事件
					onKey( 50, 0 );
					needRefresh = true;
					return;
				}
				if ( selectIdx == 1002 ) { // 滑动处理，触发向下滑动事件
					onKey( 56, 0 );
					needRefresh = true;
					return;
				}
				// A release on the row that is already selected acts like the confirm key 53,
				// which fires action 0 on tabs above 0.
				if ( selectIdx == itemIndexes[ tabIndex ] ) { // 模拟选择
					// 切换选择项 触发 数字键5事件
					this.onKey( 53, 0 );
					return;
				}
				if ( selectIdx >= 0 && selectIdx < totalItems[ tabIndex ] ) { // 滚动选择项
					// A release on another row walks the selection there one step at a time.
					setItemIndex( tabIndex, selectIdx );
				}
			}
			break;
		}
	}

	// 逐步移动选择项直到目标位置
	private final void setItemIndex( int tab, int target ) {
		// prevItem and nextItem act on the current tabIndex, so tab is only bounds-checked and
		// callers pass tabIndex.
		if ( tab >= 0 && tab < this.itemIndexes.length ) {
			int current = this.itemIndexes[ tab ];
			int steps = Math.abs( target - current );
			boolean backward = target - current < 0;
			// Uses the non-wrapping steps so the walk stops on the target, e.g. current 0 and
			// target 3 call nextItem(false) three times.
			for ( int i = 0; i < steps; i++ ) {
				if ( backward ) {
					prevItem( false );
				} else {
					nextItem( false );
				}
			}
		}
	}

	public final void onKey( int keyCode, int type ) {
		// On tab 3 the scroll list sees every key; while its dialog is open it is the only
		// receiver, otherwise the key is also handled below.
		if ( scrollList != null &&  tabIndex == 3 ) {
			if ( scrollList.dialog != null ) {
				scrollList.onKey( keyCode, type );
				return;
			}
			scrollList.onKey( keyCode, type );
		}
		switch ( keyCode ) {
		case 49: // 上一标签 左
		case 52:
			if ( listBox != null ) {
				listBox.previous();
				this.tabIndex--;
				// Stepping left past tab 0 jumps to the last tab and slides the window to the end,
				// selecting its last slot.
				if ( this.tabIndex < 0 ) {
					this.tabIndex = this.tabCount - 1;
					this.scrollIndex = this.tabCount - this.visibleCount;
					this.listBox.setItems( sliceTabs( this.scrollIndex, this.tabItems ) );
					this.listBox.setSelected( this.visibleCount - 1 );
				}
				// Slides the window back one name once the tab drops below the window's start;
				// e.g. with visibleCount 3 the start is 1, so going left from tab 1 to tab 0
				// resets scrollIndex to 0 and selects slot 0, while with 4 visible this never
				// triggers.
				if ( this.tabIndex < this.tabCount - this.visibleCount && this.scrollIndex >= this.tabCount
						- this.visibleCount ) {
					this.scrollIndex--;

					this.listBox.setItems( sliceTabs( this.scrollIndex, this.tabItems ) );
					this.listBox.setSelected( 0 );

				}
			}
			needRefresh = true;
			break;
		case 54: // 下一标签 右
		case 51:
		case 65538:
			if ( listBox != null ) {
				listBox.next();
				this.tabIndex++;
				// Stepping right past the last tab wraps to tab 0 with the window at 0.
				if ( this.tabIndex >= this.tabCount ) {
					this.tabIndex = 0;
					this.scrollIndex = 0;
					this.listBox.setItems( sliceTabs( this.scrollIndex, this.tabItems ) );
					this.listBox.setSelected( this.scrollIndex );
				}

				// With 3 visible, moving from tab 2 to tab 3 shifts the window to names 1..3 and
				// selects its last slot.
				if ( this.tabIndex >= this.visibleCount && this.scrollIndex < this.tabCount - this.visibleCount ) {
					this.scrollIndex++;
					this.listBox.setItems( sliceTabs( this.scrollIndex, this.tabItems ) );
					this.listBox.setSelected( this.visibleCount - 1 );
				}
			}
			needRefresh = true;
			break;
		case 65537:
			this.fireUpdate();
			break;
		case 65536:
		case 53: // 确认
			// Tab 0 passes confirm to the message box, whose pages it turns per the paint hint;
			// tabs 1..3 report action 0.
			if ( messageBox != null && tabIndex == 0 ) {
				messageBox.onKey( keyCode, type );
			}
			if ( tabIndex > 0 ) {
				fireAction( 0 );
			}
			break;
		case 50: // 选择项 上
			// Keys 50 and 56 are the MIDP codes for digits 2 and 8, and they move the selection
			// with wrap-around.
			prevItem( true );
			needRefresh = true;
			break;
		case 56: // 选择项 下
			nextItem( true );
			needRefresh = true;
			break;
		}
	}

	private final void nextItem( boolean wrap ) {
		int tab = this.tabIndex;
		this.itemIndexes[ tab ]++;
		// Wrapping returns to row 0 and resets the window; otherwise it clamps to the last row. On
		// tabs with a count of 0 a wrapping step lands on 0.
		if ( this.itemIndexes[ tab ] >= this.totalItems[ tab ] ) {
			if ( wrap ) {
				this.itemIndexes[ tab ] = 0;
				this.scrollIndexes[ tab ] = 0;
			} else {
				this.itemIndexes[ tab ] = this.totalItems[ tab ] - 1;
			}
		}
	}

	private final void prevItem( boolean wrap ) {
		int tab = this.tabIndex;
		this.itemIndexes[ tab ]--;
		if ( this.itemIndexes[ tab ] < 0 ) {
			if ( wrap ) {
				this.itemIndexes[ tab ] = this.totalItems[ tab ] - 1;
			} else {
				this.itemIndexes[ tab ] = 0;
			}
		}
		// Pulls the window up so the selected row is never above the first visible row.
		if ( this.itemIndexes[ tab ] < this.scrollIndexes[ tab ] ) {
			this.scrollIndexes[ tab ] = this.itemIndexes[ tab ];
		}
	}

	public final void onTick() {
		// Advances the shared blink phase that paint uses for the tab arrows; messageBox is not
		// null-checked because the constructor always creates it.
		GameRenderer.advanceBlink( );
		messageBox.onTick();
		if ( scrollList != null ) {
			scrollList.onTick();
		}
	}
}
