import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class GameScreen implements Runnable, CommandListener {
   private static Sprite[] sprites;
   public static boolean ready = false;
   public int scrollX;
   public int scrollOffset2;
   public static ItemList equipItems = new ItemList();
   public static ItemList enemyParty = new ItemList();
   private static ItemList[] innerSlots = new ItemList[4];
   public static ItemList[] enemySlots = new ItemList[4];
   private static int itemHeight = 36;
   public static int currentTab = 0;
   private static int bonusTimer = 0;
   public static int centerX = GameCanvas.screenWidth >> 1;
   public static int centerY = GameCanvas.screenHeight >> 1;
   public static Item currentPanel = null;
   public static Sprite backgroundSprite;
   private static Sprite cursorSprite2;
   private static boolean isLoaded;
   private static boolean hasSave2 = false;
   public static boolean confirmed = false;
   public static final Font smallFont;
   private static int[] keyCodesA;
   private static int[] keyCodesB;
   private static boolean hasWeapon;
   private boolean confirmPending = false;
   private boolean inSubMenu;
   private int menuIndex;
   private int previousIndex;
   private int lastIndex;
   private static boolean gameOver;
   public boolean needsRedraw;
   private static int lastSelection;
   private static String nameInput;
   private static String playerTitle;
   private static boolean hasSave;
   public static byte bossLevel;
   public static GameCanvas display;
   public static String bannerText;
   private static String playerName;
   public static int difficultyLevel;
   private static byte goldTier;
   private static byte armorTier;
   private static byte optionFour;
   private static byte messageType;
   private static TextBox nameBox;
   private static boolean hasBackup;
   private static Command okCommand;
   private static int selectionCount;
   private static boolean forceLevel;
   private short[] dropRates;
   public boolean autoplay;
   private byte[] itemTypes;
   private String[] labels;
   private String[][] itemLines;
   private Resources[] icons2;
   private int[] alphas;
   private static byte currentScene;
   private byte rowCount;
   private int cellW;
   private int selectedRow;
   private int lineCount4;
   private int linesPerPage;
   private int pageIndex3;
   private int dialogX;
   private int shopState;
   private int costGold;
   private String pageTitle;
   private int costSoul;
   private int animTimer;
   public static Item currentItem;
   private static int bannerOffsetY;
   private static int bannerWidth;
   private static int hpBarOffset;
   private static int hpBarWidth;
   private static int manaBarOffset;
   private static int manaBarWidth;
   private static int expBarOffset;
   private static int expBarWidth;
   private static int slotBX;
   private static int slotBY;
   private static int scoreOffset;
   private static int scoreWidth;
   private static int activeIndex;
   private static boolean isInitDone;
   private static final int[] bitFlags;
   private static final String[] cheatCodes;
   private static StringBuffer codeBuffer;
   private static boolean effectActive;
   private static int bannerTimer;
   private int[] cooldowns;

   public final void update() {
      // Key sequences typed on scene 11 are matched against the cheat code table
      if (11 == currentScene) {
         int pressed = GameCanvas.keyState;
         if (pressed != 0) {
            // A held key repeats the same keyState every frame; only a change of key counts as a
            // new press, so typing the same digit twice needs another key in between.
            if (activeIndex != pressed) {
               activeIndex = pressed;
               int digit = -1;

               int i;
               for(i = 0; i < bitFlags.length; ++i) {
                  if (pressed == bitFlags[i]) {
                     digit = i;
                     break;
                  }
               }

               if (digit != -1) {
                  // The digit is the key's index in bitFlags, stored as the character '0' plus
                  // that index, so the buffer can be compared with the code strings.
                  codeBuffer.append((char)(digit + 48));
                  String code = codeBuffer.toString();

                  for(i = 0; i < cheatCodes.length; ++i) {
                     if (code.length() == cheatCodes[i].length() && code.equals(cheatCodes[i])) {
                        // The whole buffer must equal a code exactly; on scene 11 the buffer is
                        // never cleared on a match, so a longer sequence must restart after any
                        // non-digit key.
                        if (i == 0) {
                           if (GameScene.current != null && null != GameScene.current.player) {
                              // isInitDone makes the level-100 code take effect once per run, even
                              // if the same sequence is typed again.
                              if (!isInitDone) {
                                 isInitDone = true;
                                 GameScene.current.player.setLevel(100);
                              }
                           }
                        } else if (i == 1 && GameScene.current != null && null != GameScene.current.player) {
                           GameScene.current.player.attackPower = 10000;
                           GameScene.current.player.hp = 10000;
                           GameScene.current.player.hpBase = 10000;
                        }
                     }
                  }
               } else {
                  System.out.println("Reset 0");
                  codeBuffer = new StringBuffer();
               }

               if (codeBuffer != null) {
                  System.out.println(codeBuffer);
               }
            }
         }
      }

      // Skill.consumeKeyMask rewrites the shared key state after the cheat check, so the scene-11
      // matching sees the raw key mask.
      GameCanvas.keyState = Skill.consumeKeyMask(GameCanvas.keyState);
      if (currentScene == -1) {
         this.setMenuState((byte)0, false);
      }

      if (currentScene == 2) {
         for(int i = 0; i < 5; ++i) {
            // Each cooldown drops by 6 per update and can go below zero, for example 10 then 4
            // then -2; the next update then clamps it to 0.
            if (this.cooldowns[i] > 0) {
               this.cooldowns[i] -= 6;
            } else {
               this.cooldowns[i] = 0;
            }
         }
      }

      if (currentScene == 18) {
         this.animTimer -= 4;
      }

      int keys = GameCanvas.keyState;
      // Level selection by typed digits on scene 2
      if (currentScene == 2 && keys != 0) {
         int digit = -1;

         int i;
         // Unlike the scene-11 loop this one does not break, so if a mask appears twice in
         // bitFlags the last index wins.
         for(i = 0; i < bitFlags.length; ++i) {
            if (keys == bitFlags[i]) {
               digit = i;
            }
         }

         if (digit != -1) {
            // This only changes the local copy; GameCanvas.keyState is cleared just below, so the
            // digit press is not also handled as a menu key this frame.
            if (keys == 32) {
               keys = 0;
            }

            System.out.println("Got a " + digit);
            codeBuffer.append((char)(digit + 48));
            GameCanvas.keyState = 0;
            boolean partialMatch = false;
            String code;
            // The banner shows the first digit followed by "_"; when a third digit arrives, digits
            // two and three are appended to it, for example "4_" then "4_27" after typing 427.
            if ((code = codeBuffer.toString()).length() == 1) {
               bannerText = code + "_";
            } else if (code.length() == 3) {
               bannerText = bannerText + code.substring(1);
            }

            System.out.println("level is " + bannerText);

            for(i = 0; i < cheatCodes.length; ++i) {
               // Any code at least as long as the buffer counts as a partial match, even if its
               // prefix differs, so the buffer is kept until it grows longer than every code.
               if (code.length() <= cheatCodes[i].length()) {
                  partialMatch = true;
                  if (code.equals(cheatCodes[i])) {
                     if (i == 0) {
                        bannerText = "test";
                     } else if (i == 1) {
                        hasSave2 = true;
                        forceLevel = true;
                        loadTables(true);
                     } else if (i == 3) {
                        confirmed = true;
                     }
                  }
               }
            }

            // The buffer is reset only once it is longer than every code, so a sequence that
            // starts wrong is not dropped at once.
            if (!partialMatch) {
               System.out.println("Reset 1");
               codeBuffer = new StringBuffer();
            }
         } else {
            System.out.println("Reset 0");
            codeBuffer = new StringBuffer();
         }
      }

      if (currentScene == 35) {
         boolean leave = false;
         if ((keys & 64) != 0) {
            leave = true;
         }

         if (this.inSubMenu) {
            if ((keys & 2) != 0) {
               // The sub-menu index stays within 0..1; down from 0 goes to 1, and any value above
               // 1 is clamped back to 1.
               if (this.previousIndex != 0) {
                  --this.previousIndex;
               }
            } else if ((keys & 4) != 0) {
               if (this.previousIndex <= 0) {
                  ++this.previousIndex;
               }

               if (this.previousIndex > 1) {
                  this.previousIndex = 1;
               }
            } else if ((keys & 32) != 0) {
               GameCanvas.keyState = 0;
            }
         } else if ((keys & 2) != 0) {
            if (this.menuIndex != 0) {
               --this.menuIndex;
            }
         } else if ((keys & 4) != 0) {
            // The main menu index stays within 0..2; index 2 is the entry where the fire key
            // leaves the screen.
            if (this.menuIndex < 2) {
               ++this.menuIndex;
            }

            if (this.menuIndex > 2) {
               this.menuIndex = 2;
            }
         }

         if (this.menuIndex == 2) {
            if ((keys & 32) != 0) {
               leave = true;
            }
         } else if ((keys & 8) != 0) {
            this.menuIndex = this.lastIndex;
            this.inSubMenu = false;
         } else if ((keys & 16) != 0) {
            this.previousIndex = 0;
            this.lastIndex = this.menuIndex;
            this.inSubMenu = true;
         } else if ((keys & 32) != 0) {
            this.previousIndex = 0;
            this.lastIndex = this.menuIndex;
            this.inSubMenu = true;
         }

         // Leaving replaces this screen with a new scene-1 screen that keeps the redraw flag; the
         // return skips the rest of this update for the old screen.
         if (leave) {
            GameScreen nextScreen;
            (nextScreen = new GameScreen((byte)1)).needsRedraw = this.needsRedraw;
            display.currentScreen = nextScreen;
            display.finishLoading();
            return;
         }
      }

      // The line count slides toward the page size by 8 per update; scene 16 snaps it there at
      // once.
      this.lineCount4 = approach(this.lineCount4, this.linesPerPage, 8);
      if (currentScene == 16) {
         this.lineCount4 = this.linesPerPage;
      }

      this.pageIndex3 = approach(this.pageIndex3, this.dialogX, 5);
      this.updateAlphas(false);
      int rowIndex = -1;
      selectionCount = -1;

      // Find the row index of the selected entry among the selectable rows
      for(int i = 0; i < this.rowCount; ++i) {
         ++rowIndex;
         if ((this.itemTypes[i] == 1 || this.itemTypes[i] == 2) && ++selectionCount == this.selectedRow) {
            i = this.rowCount;
         }
      }

      if (!effectActive) {
         boolean leftPressed = (keys & 8) != 0;
         boolean rightPressed = (keys & 16) != 0;
         boolean upPressed = (keys & 2) != 0;
         boolean downPressed = (keys & 4) != 0;
         // Mask 96 covers the two confirm keys (32 and 64); they take priority over the arrows,
         // and left/right take priority over up/down.
         if ((keys & 96) != 0) {
            this.updateState(rowIndex);
         } else if (!leftPressed && !rightPressed) {
            if (!upPressed && !downPressed) {
               if ((keys & 128) != 0) {
                  this.goBack();
               } else {
                  switch(currentScene) {
                  case 0:
                     if (!this.autoplay) {
                        bossLevel = 0;
                     }
                     break;
                  default:
                     break;
                  }
               }
            } else {
               this.adjustCurrentValue(upPressed, downPressed);
            }
         } else {
            this.moveCursor(leftPressed, rightPressed);
         }
      }

      // On scene 0 any key, unless autoplay is on, moves on from the first screen.
      if (!this.autoplay && keys != 0 && currentScene == 0) {
         this.initFirstScreen();
      }

      // While the effect runs, input above is ignored; once the cursor sprite's animation
      // finishes, the selected unit is applied.
      if (effectActive) {
         bannerTimer += 3;
         if (cursorSprite2 != null && cursorSprite2.finished) {
            effectActive = false;
            BattleUnit.selectUnit(BattleUnit.selectedItem);
         }
      }
   }

   /**
    * With a save the menu opens at state 0 and the loaded flag is set; without one it goes to
    * state 17.
    */
   private void resumeOrStart() {
      if (hasSave) {
         this.setMenuState((byte)0, false);
      } else {
         this.setMenuState((byte)17, true);
      }

      if (hasSave) {
         isLoaded = true;
      }

   }

   private void updatePageLabel() {
      // With more than one page the title is shown as, for example, "<<  Title 2/3  >>" for the
      // second of three pages; costGold is the zero-based page.
      if (this.shopState > 1) {
         this.labels[goldTier] = new StringBuffer().append("<<  ").append(this.pageTitle).append(' ').append(this.costGold + 1)
               .append("/").append(this.shopState).append("  >>").toString();
      } else {
         this.labels[goldTier] = this.pageTitle;
      }

   }

   public static String getPlayerName(boolean flag) {
      String suffix = "";
      if (hasBackup) {
         return playerName + suffix;
      } else {
         // With no typed name the name comes from text 144 plus the difficulty level, for example
         // text 146 at level 2.
         return ListNode.textOf(144 + difficultyLevel) + suffix;
      }
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == okCommand) {
         playerName = nameBox.getString();
         // An empty name is stored as "?" and the flag is cleared, so getPlayerName falls back to
         // the default text instead.
         if (playerName.length() == 0) {
            playerName = "?";
            hasBackup = false;
         } else {
            hasBackup = true;
         }

         this.setMenuState((byte)13, true);
      } else if (command == null) {
         nameInput = nameBox.getString();
      } else if (command == null) {
         playerTitle = nameBox.getString();
      }

      // Clearing the key state stops a key pressed while the text box was open from being handled
      // again when the canvas resumes.
      GameCanvas.keyState = 0;
      display.resume();
   }

   private void refreshLabels() {
      this.labels[goldTier] = ListNode.textOf(keyCodesA[difficultyLevel]);
      this.icons2[armorTier] = null;
      this.itemLines[optionFour] = ListNode.wrapText(ListNode.textOf(keyCodesB[difficultyLevel]), this.costSoul, smallFont);
   }

   // Moves value toward target by at most step, without overshooting
   private static int approach(int value, int target, int step) {
      if (value < target) {
         value += step;
         if (value > target) {
            value = target;
         }
      } else if (value > target) {
         value -= step;
         if (value < target) {
            value = target;
         }
      }

      return value;
   }

   private void updateAlphas(boolean immediate) {
      for(int i = 0; i < this.cellW; ++i) {
         int current = this.alphas[i];
         int target;
         if (i == this.selectedRow) {
            target = 255;
         } else {
            // The selected row is fully opaque; other rows lose 50 per step of falloff and are
            // clamped at 0, so at falloff 6 or more a row is invisible.
            target = 255 - Sprite.falloff(i - this.selectedRow) * 50;
         }

         if (target < 0) {
            target = 0;
         }

         // Alpha fades by at most 10 per update; immediate skips the fade.
         int alpha = approach(current, target, 10);
         if (immediate) {
            alpha = target;
         }

         this.alphas[i] = alpha;
      }

   }

   private void drawItemInfo(Graphics graphics) {
      if (currentItem != null && (5 == currentScene || currentScene == 3 || currentScene == 27 || currentScene == 38 || currentScene == 41)) {
         if (currentTab == 2) {
            int textColor = 16777215;
            int outlineColor = 16777215;
            String text = "";
            switch(currentItem.quality) {
            case 0:
               text = "\u54c1\u8d28\uff1a\u666e\u901a";
               outlineColor = 0;
               textColor = 16777215;
               break;
            case 1:
               text = "\u54c1\u8d28\uff1a\u4f18\u79c0";
               outlineColor = 16777215;
               textColor = 39423;
               break;
            case 2:
               text = "\u54c1\u8d28\uff1a\u7a00\u6709";
               outlineColor = 16777215;
               textColor = 13382604;
               break;
            case 3:
               text = "\u54c1\u8d28\uff1a\u53f2\u8bd7";
               outlineColor = 16777215;
               textColor = 16751666;
               break;
            default:
               break;
            }

            // The quality text is split at 3 characters: the first part is the label in plain
            // white, and characters 3 to 5 are the quality name drawn in its own colors. This
            // relies on every quality case setting text; any other quality leaves it empty and
            // substring throws.
            String label = text.substring(0, 3);
            graphics.setColor(16777215);
            graphics.drawString(label, centerX - 70, centerY + 30, 20);
            int labelWidth = TextRenderer.measureText("\u54c1\u8d28\uff1a");
            TextRenderer.drawText(graphics, text.substring(3, 5), centerX - 70 + labelWidth, centerY + 30, 20, outlineColor, textColor);
            int bonus = currentItem.bonusValue;
            switch(currentItem.effectType) {
            case 0:
               text = "\u5438\u8840\uff1a+" + TextRenderer.formatValue(bonus);
               break;
            case 1:
               text = "\u5438\u9b54\uff1a+" + bonus;
               break;
            case 2:
               text = "\u6389\u5b9d\u7387\uff1a+" + TextRenderer.formatValue(bonus);
               break;
            case 3:
               text = "\u7ecf\u9a8c\u589e\u52a0\uff1a+" + TextRenderer.formatValue(bonus);
               break;
            case 4:
               text = "\u66b4\u51fb\u7387\uff1a+" + TextRenderer.formatValue(bonus);
               break;
            case 5:
               text = "\u6389\u94b1\u91cf\uff1a+" + TextRenderer.formatValue(bonus);
               break;
            case 6:
               text = "\u6389\u9b42\u7387\uff1a+" + TextRenderer.formatValue(bonus);
               break;
            case 7:
               text = "\u653b\u51fb\uff1a+" + bonus;
               break;
            case 8:
               text = "\u9632\u5fa1\uff1a+" + bonus;
               break;
            case 9:
               text = "\u547d\u4e2d\u7387\uff1a+" + TextRenderer.formatValue(bonus);
               break;
            case 10:
               text = "\u95ea\u907f\u7387\uff1a+" + TextRenderer.formatValue(bonus);
               break;
            case 11:
               text = "\u66b4\u51fb\u7387\uff1a+" + TextRenderer.formatValue(bonus);
               break;
            case 12:
               text = "\u8840\u91cf\uff1a+" + TextRenderer.formatValue(bonus);
               break;
            case 13:
               text = "\u84dd\u91cf\uff1a+" + TextRenderer.formatValue(bonus);
               break;
            default:
               break;
            }

            graphics.setColor(16777215);
            graphics.drawString(text, centerX - 70, centerY + 30 + bonusTimer, 20);
            TextRenderer.measureText("\u54c1\u8d28\uff1a");
         } else if (currentTab != 0 && currentTab != 1) {
            if (currentTab == 3 && currentItem != null) {
               TextRenderer.drawText(graphics, "\u8840\u91cf:+" + currentItem.percent + "%", centerX - 70, centerY + 30, 20, 0, 16777215);
               TextRenderer.drawText(graphics, "\u84dd\u91cf:+" + 0 + "%", centerX - 70, centerY + bonusTimer + 30, 20, 0, 16777215);
            }
         } else if (currentItem != null) {
            if (BattleUnit.selectedItem != null) {
               drawStatRow(graphics, currentItem.hpBonus, BattleUnit.selectedItem.hpBonus, (GameCanvas.screenWidth >> 1) + hpBarOffset, (GameCanvas.screenHeight >> 1) + hpBarWidth, false);
               drawStatRow(graphics, currentItem.manaBonus, BattleUnit.selectedItem.manaBonus, (GameCanvas.screenWidth >> 1) + manaBarOffset, (GameCanvas.screenHeight >> 1) + manaBarWidth, false);
               drawStatRow(graphics, currentItem.attackBonus, BattleUnit.selectedItem.attackBonus, (GameCanvas.screenWidth >> 1) + slotBX, (GameCanvas.screenHeight >> 1) + slotBY, true);
               drawStatRow(graphics, currentItem.defenseBonus, BattleUnit.selectedItem.defenseBonus, (GameCanvas.screenWidth >> 1) + expBarOffset, (GameCanvas.screenHeight >> 1) + expBarWidth, true);
               drawStatRow(graphics, currentItem.luckBonus, BattleUnit.selectedItem.luckBonus, (GameCanvas.screenWidth >> 1) + scoreOffset, (GameCanvas.screenHeight >> 1) + scoreWidth, true);
            } else {
               drawStatRow(graphics, currentItem.hpBonus, 0, (GameCanvas.screenWidth >> 1) + hpBarOffset, (GameCanvas.screenHeight >> 1) + hpBarWidth, false);
               drawStatRow(graphics, currentItem.manaBonus, 0, (GameCanvas.screenWidth >> 1) + manaBarOffset, (GameCanvas.screenHeight >> 1) + manaBarWidth, false);
               drawStatRow(graphics, currentItem.attackBonus, 0, (GameCanvas.screenWidth >> 1) + slotBX, (GameCanvas.screenHeight >> 1) + slotBY, true);
               drawStatRow(graphics, currentItem.defenseBonus, 0, (GameCanvas.screenWidth >> 1) + expBarOffset, (GameCanvas.screenHeight >> 1) + expBarWidth, true);
               drawStatRow(graphics, currentItem.luckBonus, 0, (GameCanvas.screenWidth >> 1) + scoreOffset, (GameCanvas.screenHeight >> 1) + scoreWidth, true);
            }
         }
      }

      // Gold is drawn on every screen, whether or not an item is shown.
      Resources.drawText(graphics, backgroundSprite.frames, 70, "" + BattleUnit.gold, (GameCanvas.screenWidth >> 1) + bannerOffsetY, (GameCanvas.screenHeight >> 1) + bannerWidth, 1, 5);
   }

   // Draws a stat value with an up or down arrow compared to the equipped value
   private static void drawStatRow(Graphics graphics, int value, int compareValue, int x, int y, boolean formatted) {
      String text;
      if (formatted) {
         text = TextRenderer.formatValue(value);
      } else {
         text = "" + value;
      }

      Resources.drawText(graphics, backgroundSprite.frames, 70, text, x, y, 1, 5);
      // Frame 140 is drawn when the value is higher and frame 145 when it is lower; equal values
      // get no arrow.
      if (value > compareValue) {
         Sprite.drawFrame(graphics, backgroundSprite.frames, 140, 0, x + 30, y, false, false);
      } else if (value < compareValue) {
         Sprite.drawFrame(graphics, backgroundSprite.frames, 145, 0, x + 30, y, false, false);
      }

   }
}
