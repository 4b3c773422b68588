import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen implements Runnable, CommandListener {
	private static Sprite playerSprite;
	private static Sprite[] sprites;

	private static GameState gameState;
	public boolean isActive = false;

	public int scrollX, scrollOffset2;

	public int[] highScores;
	public static ItemList bagItems = new ItemList();
	public static ItemList enemyParty = new ItemList();
	public static ItemList[] enemySlots = new ItemList[4];

	private static int itemHeight = 36;
	private static int frameDelay = 60;

	private static ItemList[] focusSlots = null;
	public static int currentTab = 0;
	public int animFrame2;
	public static int centerX = GameCanvas.screenWidth >> 1, centerY = GameCanvas.screenHeight >> 1, coinCount;

	public static Sprite backgroundSprite;
	private static byte[] saveBuffer;

	public static boolean blinkOn = false;

	private static String label;
	private static boolean hasBackup;
	private String[][] itemLines;

	private static byte currentScene;

	/**
	 * Draws up to 12 items of the current tab in a 6-wide grid with 25 px columns and 22 px rows,
	 * starting at the list index fadeDelay. The arrows at the right show when earlier items or
	 * more than 12 further items exist. coinCount is the highlighted list index, and its name
	 * label is shown only in the listed scenes.
	 */
	private void drawSkillSlots(ItemList[] slots, Graphics g) {
		int baseX = centerX - 70;
		int baseY = centerY - 36;
		effectIndex = 0;
		int color = -1;
		fadeStep = slots[currentTab].size();
		if (fadeDelay != 0) {
			Sprite.drawFrame(g, backgroundSprite.frames, 140, 0, centerX + 75, centerY - 35, false, false);
		}
		if (fadeStep > fadeDelay + 12) {
			Sprite.drawFrame(g, backgroundSprite.frames, 140, 0, centerX + 75, centerY + 1, false, true);
		}
		// Iterates from the last cell back to the first, so later labels are drawn under earlier
		// icons.
		for (int i = fadeStep > 12 ? 11 : fadeStep - 1; i >= 0; i--) {
			Item item;
			if (fadeDelay + i >= fadeStep) {
				continue;
			}
			if ((item = (Item) slots[currentTab].get(fadeDelay + i)) == null) {
				continue;
			}
			// The horizontal offset cycles 2, 1, 0, -1, -2, -3 across the six columns.
			int shake = 2 - i % 6;
			effectIndex = item.iconId;
			Resources icon = Resources.icons[7][effectIndex];
			icon.draw(g, baseX + i % 6 * 25 + shake, baseY + i / 6 * 22);
			if (coinCount == fadeDelay + i && (currentScene == 27 || currentScene == 26 || currentScene == 3 || currentScene == 5 || currentScene == 38)) {
				if (blinkOn) {
					g.setColor(0xff00);
					g.drawRect(baseX + i % 6 * 25 - 1 + shake, baseY + i / 6 * 22 - 1, 17, 17);
				}
				if (currentItem != null) {
					g.setColor(0xffffff);
					if (currentItem.type == 0 || currentItem.type == 1) {
						switch (currentItem.level) {
							case 0:
							case 1:
							case 2:
								color = 0xb3b3b5;
								break;
							case 3:
							case 4:
								color = 0x1152d4;
								break;
							case 5:
							case 6:
								color = 0xf513fd;
								break;
							case 7:
								color = 0xff9c32;
								break;
						}
					} else if (currentItem.type == 2) {
						switch (currentItem.subType) {
							case 0:
								color = 0xb3b3b5;
								break;
							case 1:
								color = 0x1152d4;
								break;
							case 2:
								color = 0xf513fd;
								break;
							case 3:
								color = 0xff9c32;
								break;
						}
					}
					String name = currentItem.name;
					// The width is estimated as charWidth per character. A bonus suffix adds two
					// character widths, although " +N" has 3 or more characters.
					int textWidth = TextRenderer.charWidth * name.length();
					int textX = baseX + i % 6 * 25;
					if (currentItem.type == 0 || currentItem.type == 1) {
						if (currentItem.bonus > 0) {
							name = name + " +" + currentItem.bonus;
							textWidth += TextRenderer.charWidth <<1;
						}
					}
					// Pulls the label left so it ends 2 px before the screen edge.
					if (textX + textWidth > GameCanvas.screenWidth) {
						textX = GameCanvas.screenWidth - textWidth - 2;
					}
					TextRenderer.drawText(g, textX, baseY + (i / 6 + 1) * 22, textWidth, TextRenderer.lineHeight, name, color);
					if (currentItem.quantity > 99) {
						TextRenderer.drawOutlinedText(g, name, textX, baseY + (i / 6 + 1) * 22, 20, 0xffffff, 0xff0000);
					}
					g.setColor(0xffffff);
				}
			}
			if (item.type == 3 && (currentScene == 31 || currentScene == 3)) {
				int offsetX = 0;
				if (item.amount < 10) {
					offsetX = 5;
				}
				// Counters use a row pitch of 25 while icons use 22. The offset nudges
				// single-digit amounts right.
				Resources.drawCounter(g, backgroundSprite.frames, 70, "" + item.amount, baseX + i % 6 * 25 + 5 + offsetX, baseY + i / 6 * 25 + 9, 1, 5);
			}
			if (item.equipped) {
				Sprite.drawFrame(g, backgroundSprite.frames, 160, 0, baseX + i % 6 * 25, baseY + i / 6 * 25, false, false);
			}
		}
	}

	/**
	 * Levels 0 and 1 need enemySlots[level] to hold itemHeight entries, and level 2 needs
	 * frameDelay entries. Level 3 needs the first item of slot 3 to have an amount of at least 10.
	 * Any other level returns false.
	 */
	public static boolean isLevelReached(int level) {
		boolean result = false;
		if (level < 3) {
			int required = level > 1 ? frameDelay : itemHeight;
			if (enemySlots[level].size()
					                 >= required) {
				result = true;
			} else {
				result = false;
			}
		} else if (level == 3) {
			Item item;
			if ((item = (Item) enemySlots[3].get(0)) == null) {
				return false;
			} else if (item.amount >= 10) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	private int effectIndex;

	private static int fontHeight2;

	private int fadeDelay;

	private int fadeStep;

	private int detailIndex;

	private static final int[] skillIds;
	private static int lineSpacing;
	private int innerCursor;
	private int innerCount;

	private static boolean compactMode = false;

	public static Item currentItem;
	private static int detailOffsetY;

	// Splits the text into fixed-width chunks, each prefixed with a "~N" colour code.
	private static String wrapColored(int color, String temp) {
		String temp5 = new String(temp);
		String result = "";
		// Zero or negative charWidth makes this division throw or misbehave. The loop below also
		// divides by this value.
		fontHeight2 = 175 / TextRenderer.charWidth;
		// Uses <= so the last partial chunk is included. When the length is an exact multiple of
		// the chunk size, this adds a final empty chunk with only its "~N" prefix. drawDetailText
		// skips that chunk because it is shorter than 2 characters.
		for (int i = 0; i <= temp5.length() / fontHeight2; i++) {
			int end = (i + 1) * fontHeight2;
			if (end > temp5.length()) {
				end = i * fontHeight2 + (temp5.length() - i * fontHeight2);
			}
			String piece = temp5.substring(i * fontHeight2, end);
			switch (color) {
				case -1:
					result = result + "~0" + piece;
					break;
				case 0x0099ff:
					result = result + "~3" + piece;
					break;
				case 0x219dc6:
					result = result + "~9" + piece;
					break;
				case 0x33ff33:
					result = result + "~2" + piece;
					break;
				case 8421504:
					result = result + "~7" + piece;
					break;
				case 0x92de00:
					result = result + "~6" + piece;
					break;
				case 0xb67221:
					result = result + "~8" + piece;
					break;
				case 0xcc33cc:
					result = result + "~4" + piece;
					break;
				case 0xff0000:
					result = result + "~1" + piece;
					break;
				case 0xffcc00:
					result = result + "~5" + piece;
					break;
				case 0xffffff:
					result = result + "~0" + piece;
					break;
				default:
					result = result + "~0" + piece;
					break;
			}
		}
		return result;
	}

	/**
	 * The first character of rawText is dropped before splitting on '~', so a text built only from
	 * wrapColored output yields lines of the form "<digit><chunk>". innerCursor selects the page,
	 * and innerCount is recomputed here for the next frame, so the "(n/m)" header shows the
	 * previous frame's count.
	 */
	private void drawDetailText(Graphics g, String rawText, String title, int x, int y, Item i) {
		String body = rawText.substring(1, rawText.length());
		String[] lines = TextRenderer.splitText(body, 1000, Font.getDefaultFont(), '~');
		y += 6;
		int row = 0;
		// This is the number of text rows per page. Example: lineHeight 20 gives 200 / 20 - 3 = 7.
		lineSpacing = 200 / TextRenderer.lineHeight - 3;
		boolean isWeapon = title.equals("<<武器详情>>");
		g.setColor(0xffffff);
		g.drawString(title, GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
		row++;
		String position = "(" + (innerCursor + 1) + "/" + innerCount + ")";
		g.drawString(position, GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
		row++;
		g.drawString("-------------------------", GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
		row++;
		int start = innerCursor * lineSpacing;
		int end = start + lineSpacing;
		int validLines = lines.length;
		end = end > lines.length ? lines.length : end;
		for (int i1 = 0; i1 < lines.length; i1++) {
			// Lines shorter than 2 characters hold only a colour digit or nothing. They are not
			// counted toward the page total and are not drawn.
			if (lines[i1].length() < 2) {
				validLines--;
			}
		}
		innerCount = validLines / lineSpacing;
		// This rounds the page count up. Example: 15 valid lines at 7 per page give 3 pages.
		innerCount = validLines % lineSpacing == 0 ? innerCount : innerCount + 1;
		int skipAdjust = 0;
		// Shifts the page window past the empty lines, so each page starts after innerCursor *
		// lineSpacing visible lines and still shows lineSpacing visible lines.
		for (int i1 = 0; i1 < end && i1 < lines.length; i1++) {
			if (lines[i1].length() < 2) {
				if (i1 < innerCursor * lineSpacing + skipAdjust) {
					skipAdjust++;
					start++;
					end++;
				}
				if (i1 >= innerCursor * lineSpacing) {
					end++;
				}
			}
		}
		int qualityPrefixWidth = TextRenderer.measureWidth("四个汉字");
		for (int i1 = start; i1 < end && i1 < lines.length; i1++) {
			int tier = -1;
			if (lines[i1].length() < 2) {
				continue;
			}
			// The first character must be a decimal digit, or parseInt throws. It is the colour
			// code written by wrapColored.
			int colorIndex = Integer.parseInt(lines[i1].substring(0, 1));
			int color;
			switch (colorIndex) {
				case 0:
					color = 0xffffff;
					break;
				case 1:
					color = 0xff0000;
					break;
				case 2:
					color = 0x33ff33;
					break;
				case 3:
					color = 0x0099ff;
					break;
				case 4:
					color = 0xcc33cc;
					break;
				case 5:
					color = 0xffcc00;
					break;
				case 6:
					color = 0x92de00;
					break;
				case 7:
					color = 0x808080;
					break;
				case 8:
					color = 0xb67221;
					break;
				case 9:
					color = 0x219dc6;
					break;
				default:
					color = 0xffffff;
			}
			if (isWeapon) {
				// Among the first three lines of a weapon detail, lines without "品质" are drawn
				// again centred. Those lines can also be drawn by the branches below.
				if ((i1 < 3) && (-1 == lines[i1].indexOf("品质"))) {
					String plain = lines[i1].substring(1, lines[i1].length());
					if (-1 != lines[i1].indexOf("人物等级")) {
						g.drawSubstring(lines[i1], 1, lines[i1].length() - 1, GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
					} else {
						TextRenderer.drawOutlinedText(g, plain, GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, color);
					}
				}
				if (-1 != lines[i1].indexOf("品质")) {
					g.setColor(0xffffff);
					g.drawString("品质：", x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
					// Skips the first 4 characters, which are the colour digit and the
					// three-character label already drawn to the left.
					TextRenderer.drawOutlinedText(g, lines[i1].substring(4, lines[i1].length()), x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, color);
				} else if (-1 == lines[i1].indexOf("1:") && -1 == lines[i1].indexOf("2:") && -1 == lines[i1].indexOf("3:")
						   && -1 == lines[i1].indexOf("4:") && -1 == lines[i1].indexOf("5:") && -1 == lines[i1].indexOf("6:")
						   && -1 == lines[i1].indexOf("7:")) {
					g.setColor(color);
					g.drawSubstring(lines[i1], 1, lines[i1].length() - 1, GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					g.setColor(color);
					g.drawSubstring(lines[i1], 1, lines[i1].length() - 1, x - qualityPrefixWidth, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
					// Lines labelled 3:, 5: or 7: mark gem slots 0, 1 and 2. A slot shows once the
					// item level reaches 3, 5 or 7, and the gem icon is drawn only when that slot
					// is locked and holds a gem. i must be non-null here, so only weapon details
					// may reach this branch.
					if (-1 != lines[i1].indexOf("3:") && i.level >= 3) {
						tier = 0;
					} else if (-1 != lines[i1].indexOf("5:") && i.level >= 5) {
						tier = 1;
					} else if (-1 != lines[i1].indexOf("7:") && i.level >= 7) {
						tier = 2;
					}
					if (tier != -1) {
						Sprite.drawFrame_At(backgroundSprite.frames, g, (GameCanvas.screenWidth >> 1) + 55, y - 2 + row * TextRenderer.lineHeight, 152, -1, 0, false, false);

						if (i.slotLocked[tier] && i.gems[tier] != null) {
							effectIndex = i.gems[tier].iconId;
							Resources effectIcon = Resources.icons[7][effectIndex];
							effectIcon.draw(g, (GameCanvas.screenWidth >> 1) + 55 - 8, y - 18 + row * TextRenderer.lineHeight);
						}
					}
				}
			} else {
				g.setColor(color);
				g.drawSubstring(lines[i1], 1, lines[i1].length() - 1, GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
			}
			row++;
		}
	}

	private void drawSkillDetail(Graphics g) {
		Skill skill;
		String text = "";
		int row = 0, x = centerX;
		int y = centerY + detailOffsetY - TextRenderer.lineHeight;
		// skillIds holds 1-based skill numbers, hence the - 1.
		skill = BattleUnit.SKILL[skillIds[detailIndex] - 1];
		// The full layout draws each row directly. Compact mode builds colour-coded text and pages
		// it through drawDetailText with a null item, which is valid only because the title is not
		// the weapon title.
		if (!compactMode) {
			g.setColor(0xffffff);
			g.drawString(skill.name, x, y, Graphics.BOTTOM | Graphics.HCENTER);
			row++;
			g.drawString("Lv：" + skill.level + "/20", x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
			row++;
			g.drawString("类型：" + skill.attribute, x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
			row++;
			if (BattleUnit.level < skill.requiredLevel) {
				g.setColor(0xff0000);
			}
			g.drawString("需求等级：" + skill.requiredLevel, x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(0xffffff);
			row++;
			g.drawString("耗蓝：" + skill.range + " MP", x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
			row++;
			g.drawString("前置技能：", x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
			row++;
			inner:
			for (int i = 0; i < skill.prerequisites.length; i++) {
				if (skill.prerequisites[i][0] != -1) {
					if (BattleUnit.SKILL[skill.prerequisites[i][0] - 1].level < skill.prerequisites[i][1]) {
						g.setColor(0xff0000);
					}
					g.drawString(Skill.skillNames[skill.prerequisites[i][0] - 1] + "(Lv:" + skill.prerequisites[i][1] + ")", x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
					g.setColor(0xffffff);
					row++;
				} else {
					if (i == 0) {
						g.drawString("无", x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
						row++;
					}
					break inner;
				}
			}
			row += TextRenderer.drawWrapped(g, "使用方法：" + skill.usage, x, y + row * TextRenderer.lineHeight, 12);
			row += TextRenderer.drawWrapped(g, "描述：" + skill.description, x, y + row * TextRenderer.lineHeight, 12);
			if (skill.level > 0) {
				String tmp = BattleUnit.describeBuff(skill.startFrame, skill.endFrame);
				g.setColor(0x33ff33);
				g.drawString(tmp, x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
				row++;
			}
			// The level is capped at 20, so only lower levels have a next-level row in
			// effectTable.
			if (skill.level < 20) {
				short a = Skill.effectTable[skill.typeId][skill.level][0];
				short b = Skill.effectTable[skill.typeId][skill.level][1];
				String tmp = "下一级" + BattleUnit.describeBuff(a, b);
				g.setColor(0x33ff33);
				g.drawString(tmp, x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else {
			text += wrapColored(-1, skill.name);
			text += wrapColored(-1, "Lv：" + skill.level + "/20");
			text += wrapColored(-1, "类型：" + skill.attribute);
			if (BattleUnit.level < skill.requiredLevel) {
				text += wrapColored(0xff0000, "需求等级：" + skill.requiredLevel);
			} else {
				text += wrapColored(-1, "需求等级：" + skill.requiredLevel);
			}
			text += wrapColored(-1, "耗蓝：" + skill.range + " MP");
			text += wrapColored(-1, "前置技能：");
			inner:
			for (int i = 0; i < skill.prerequisites.length; i++) {
				if (skill.prerequisites[i][0] != -1) {
					if (BattleUnit.SKILL[skill.prerequisites[i][0] - 1].level < skill.prerequisites[i][1]) {
						text += wrapColored(0xff0000, Skill.skillNames[skill.prerequisites[i][0] - 1] + "(Lv:" + skill.prerequisites[i][1] + ")");
					} else {
						text += wrapColored(-1, Skill.skillNames[skill.prerequisites[i][0] - 1] + "(Lv:" + skill.prerequisites[i][1] + ")");
					}
				} else {
					if (i == 0) {
						text += wrapColored(-1, "无");
					}
					break inner;
				}
			}
			text += wrapColored(-1, "使用方法：" + skill.usage);
			text += wrapColored(-1, "描述：" + skill.description);
			if (skill.level > 0) {
				String tmp = BattleUnit.describeBuff(skill.startFrame, skill.endFrame);
				text += wrapColored(0x33ff33, tmp);
			}
			if (skill.level < 20) {
				short a = Skill.effectTable[skill.typeId][skill.level][0];
				short b = Skill.effectTable[skill.typeId][skill.level][1];
				String tmp = "下一级" + BattleUnit.describeBuff(a, b);
				text += wrapColored(0x33ff33, tmp);
			}
			drawDetailText(g, text, "<<技能详情>>", x, y, null);
		}
	}
}
