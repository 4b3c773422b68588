import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Runnable, CommandListener
   {
   private static Animation[] animations;
   private static SceneData sceneData;
   public boolean running;
   public static boolean paused = false;
   public int cursorX;
   public int cursorY;
   public int[] values;
   public static ItemSlot currentSlot = new ItemSlot();
   public static ItemSlot[] slots = new ItemSlot[4];
   private Image[] images = new Image[5];
   public int page;
   public static int centerX = GameCanvas.screenWidth >> 1;
   public static int centerY = GameCanvas.screenHeight >> 1;
   public static Trigger pendingTrigger = null;
   private static boolean overlayVisible;
   private static int popupFrame;
   public static Animation uiAnimation;
   public static Animation tipAnimation;
   private static Animation effectAnimation;
   public static boolean menuOpen = false;
   private static boolean dirty;
   private static byte[] saveBuffer;
   private Animation heroAnimation;
   private static int scrollOffset;
   private int frameCounter = 0;
   private int menuIndex;
   private int menuCount;
   private static int timer;
   public static byte gameMode;
   public static GameCanvas canvas;
   public static boolean blinkOn;
   private static int counter;
   private static boolean loading;
   private static int loadStep;
   private static boolean loaded;
   private short[] mapData;
   private int mapWidth;
   private String[][] dialogLines;
   private static byte menuState;
   private int selection;
   public static Trigger activeTrigger;
   private static int levelOffsetX;
   private static int levelOffsetY;
   private static int gridOffsetX;
   private static int gridOffsetY;
   private static int pointsOffsetX;
   private static int pointsOffsetY;
   private static int goldOffsetX;
   private static int goldOffsetY;
   private static int costOffsetX;
   private static int costOffsetY;
   private static int valueOffsetX;
   private static int valueOffsetY;
   private static int tipWidth;
   private static int tipHeight;
   public static int tipOffsetX;
   public static int tipOffsetY;
   private static int tipFrame;
   public static int arrowOffsetX;
   public static int arrowOffsetY;
   public static boolean tipVisible;
   private static int arrowFrame;
   private static int tipIndex;
   private boolean gridFocused;
   private int gridIndex;
   private static final int[] gridPositions;
   private static final int[] gridSkillIds;
   private int highlightX;
   private int highlightY;
   private int highlightWidth;
   private int highlightHeight;
   public static String tipText;
   private static int markupCount;
   private static int tipScroll;
   private static boolean effectActive;
   private static int effectTimer;
   private static int effectId;
   private int itemIcon;

   private void drawStatusPanel(Graphics graphics)
      {
      int cx = GameCanvas.screenWidth >> 1;
      int cy = GameCanvas.screenHeight >> 1;
      Animation.drawFrame(uiAnimation.data, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, page, -1, 0, false, false);
      switch (page)
         {
         case 7:
            {
            int barY = cy - 60;
            int barX = cx + 20;
            // keep hp within its maximum before drawing
            World.instance.hero.hp = World.instance.hero.hp > World.instance.hero.maxHp ? World.instance.hero.maxHp : World.instance.hero.hp;
            long hp = World.instance.hero.hp;
            long maxHp = World.instance.hero.maxHp;
            String hpText = new StringBuffer().append(hp).append("/").append(maxHp).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, hpText, barX, barY, 1, 5);
            // bars are 59 pixels long at full value
            int hpBar = (int) (59L * (hp * 255L / maxHp) + 127L) >> 8;
            graphics.setColor(16711680);
            graphics.fillRect(barX - 4, barY + 9, hpBar, 4);
            PlayerData.mp = PlayerData.mp > PlayerData.maxMp ? PlayerData.maxMp : PlayerData.mp;
            String mpText = new StringBuffer().append(PlayerData.mp).append("/").append(PlayerData.maxMp).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, mpText, barX, barY + 15, 1, 5);
            // Same rounding as the hp bar. Here mp*255 is computed in int before widening, and a
            // maxMp of zero throws.
            int mpBar = (int) (59L * (PlayerData.mp * 255 / PlayerData.maxMp) + 127L) >> 8;
            graphics.setColor(7135985);
            graphics.fillRect(barX - 4, barY + 10 + 15, mpBar, 4);
            String expText = new StringBuffer().append(PlayerData.exp).append("/").append(PlayerData.maxExp).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, expText, barX, barY + 32, 1, 5);
            // The exp bar is not clamped like hp and mp, so exp above maxExp gives a bar longer
            // than 59 pixels.
            int expBar = (int) (59L * (PlayerData.exp * 255 / PlayerData.maxExp) + 127L) >> 8;
            graphics.setColor(65280);
            graphics.fillRect(barX - 4, barY + 10 + 30, expBar, 4);
            int statX = cx - 40;
            int statY = cy + 40;
            String attackText = new StringBuffer().append("").append(World.instance.hero.attack).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, attackText, statX, statY, 1, 5);
            String defenseText = new StringBuffer().append("").append(World.instance.hero.defense).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, defenseText, statX + 70, statY, 1, 5);
            String critText = new StringBuffer().append("").append(TextUtil.format(World.instance.hero.critRate)).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, critText, statX, statY + 15, 1, 5);
            String dodgeText = new StringBuffer().append("").append(TextUtil.format(World.instance.hero.dodgeRate)).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, dodgeText, statX + 70, statY + 15, 1, 5);
            String hitText = new StringBuffer().append("").append(TextUtil.format(World.instance.hero.hitRate)).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, hitText, statX, statY + 30, 1, 5);
            String levelText = new StringBuffer().append("").append(PlayerData.level).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, levelText, (GameCanvas.screenWidth >> 1) + levelOffsetX, (GameCanvas.screenHeight >> 1) + levelOffsetY, 1, 5);
            int goldX = cx - 30;
            int goldY = cy + 85 + 2;
            String label = new StringBuffer().append("").append(PlayerData.gold).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, label, goldX, goldY, 1, 5);
            if (PlayerData.selectedItem != null)
               {
               int qualityColor = 0;
               // Quality 0-2, 3-4 and 5-6 share labels. A quality above 7 keeps the gold number as
               // its label and colour 0.
               if (PlayerData.selectedItem.quality <= 2)
                  {
                  label = "\u54c1\u8d28\uff1a\u666e\u901a";
                  qualityColor = 11776949;
                  }
               else if (PlayerData.selectedItem.quality <= 4)
                  {
                  label = "\u54c1\u8d28\uff1a\u4f18\u79c0";
                  qualityColor = 1135316;
                  }
               else if (PlayerData.selectedItem.quality <= 6)
                  {
                  label = "\u54c1\u8d28\uff1a\u7a00\u6709";
                  qualityColor = 16061437;
                  }
               else if (PlayerData.selectedItem.quality == 7)
                  {
                  label = "\u54c1\u8d28\uff1a\u53f2\u8bd7";
                  qualityColor = 16751666;
                  }
               graphics.setColor(qualityColor);
               int nameY = cy - 9;
               int nameX = cx - 22;
               // Grade 100 and above overrides the quality label with a fixed title and outlined
               // text.
               if (PlayerData.selectedItem.grade >= 100)
                  {
                  String name = new StringBuffer().append("").append(PlayerData.selectedItem.name).toString();
                  // names wider than the box scroll sideways
                  if (100 < name.length() * TextUtil.charWidth)
                     {
                     // This clip is replaced by the full-screen clip only further down, so
                     // everything drawn before that point is cut to the name box.
                     graphics.setClip(cx - 20 - 2, cy - 10 - 10, 95, 118);
                     TextUtil.drawString(graphics, name, nameX - scrollOffset, nameY, 20, 16777215, 16711680);
                     // The offset moves 2 pixels each frame and wraps to -100 once the whole name
                     // has passed, so the text re-enters from the right edge of the 100-pixel box.
                     // The offset is shared by every scrolling label and is never reset here.
                     scrollOffset = (scrollOffset += 2) > name.length() * TextUtil.charWidth ? -100 : scrollOffset;
                     TextUtil.drawString(graphics, "\u54c1\u8d28\uff1a\u8d85\u795e\u5668", nameX - scrollOffset, nameY + TextUtil.lineHeight, 20,
                           16777215, 16711680);
                     }
                  else
                     {
                     TextUtil.drawString(graphics, "\u54c1\u8d28\uff1a\u8d85\u795e\u5668", nameX - scrollOffset, nameY + TextUtil.lineHeight, 20,
                           16777215, 16711680);
                     TextUtil.drawString(graphics, new StringBuffer().append("").append(PlayerData.selectedItem.name).toString(), nameX - scrollOffset, nameY,
                           20, 16777215, 16711680);
                     }
                  }
               else
                  {
                  TextUtil.drawString(graphics, label, nameX, nameY + TextUtil.lineHeight, 20, 0, qualityColor);
                  String name = new StringBuffer().append("").append(PlayerData.selectedItem.name).toString();
                  if (100 < name.length() * TextUtil.charWidth)
                     {
                     graphics.setClip(cx - 20, cy - 10 - 3, 97, 128);
                     TextUtil.drawString(graphics, name, nameX - scrollOffset, nameY, 20, 0, qualityColor);
                     scrollOffset = (scrollOffset += 2) > name.length() * TextUtil.charWidth ? -100 : scrollOffset;
                     }
                  else
                     {
                     TextUtil.drawString(graphics, name, nameX, nameY, 20, 0, qualityColor);
                     }
                  }
               }
            int portraitX = (GameCanvas.screenWidth >> 1) - 40;
            int portraitY = (GameCanvas.screenHeight >> 1) - 15;
            // The portrait moves 15 pixels left for every action except 1.
            if (heroAnimation.getAction() != 1)
               {
               portraitX -= 15;
               }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            heroAnimation.draw(graphics, portraitX, portraitY, false, false, false);
            if (PlayerData.selectedItem != null)
               {
               itemIcon = PlayerData.selectedItem.iconIndex;
               Resource.icons[7][itemIcon].draw(graphics, cx - 56, cy + 2);
               }
            break;
            }
         case 8:
            {
            drawSlots(slots, graphics);
            String pointsText = new StringBuffer().append("").append(PlayerData.skillPoints).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, pointsText, cx + pointsOffsetX, cy + pointsOffsetY, 1, 5);
            break;
            }
         case 9:
            {
            String pointsText = new StringBuffer().append("").append(PlayerData.skillPoints).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, pointsText, centerX + pointsOffsetX, centerY + pointsOffsetY, 1, 5);
            String goldText = new StringBuffer().append("").append(PlayerData.gold).toString();
            Resource.drawNumber(graphics, uiAnimation.data, 70, goldText, centerX + goldOffsetX, centerY + goldOffsetY, 1, 5);
            drawSkillIcons(graphics);
            if (gridFocused)
               {
               // grid of 5 columns, 27 pixels per cell
               highlightX = centerX + gridOffsetX + gridPositions[gridIndex] % 5 * 27;
               // Example: cell value 12 lies in column 2 and row 2, so it is offset 54 pixels
               // right and 54 down from the grid origin.
               highlightY = centerY + gridOffsetY + gridPositions[gridIndex] / 5 * 27;
               if (GameScreen.blinkOn)
                  {
                  graphics.setColor(65280);
                  graphics.drawRect(highlightX, highlightY, 17, 17);
                  }
               if (24 == menuState)
                  {
                  // Skill ids in gridSkillIds start at 1, so they are reduced by one to index
                  // PlayerData.skills.
                  Skill skill = PlayerData.skills[gridSkillIds[gridIndex] - 1];
                  highlightY = highlightY + 17 + 2;
                  highlightWidth = 102;
                  highlightHeight = 68;
                  String skillName = skill.name;
                  highlightWidth = TextUtil.charWidth * skillName.length();
                  highlightHeight = TextUtil.lineHeight;
                  // The box is pulled left so it ends 5 pixels inside the right edge. A name wider
                  // than the screen gives a negative x.
                  if (highlightX + highlightWidth >= GameCanvas.screenWidth)
                     {
                     highlightX = GameCanvas.screenWidth - highlightWidth - 5;
                     }
                  TextUtil.drawTextBox(graphics, highlightX, highlightY, highlightWidth, highlightHeight, skillName, 16777215);
                  }
               }
            if (overlayVisible)
               {
               uiAnimation.draw(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, false, false, false);
               }
            // gridIndex of -1 means no cell is chosen. The lookups above use gridIndex whenever
            // gridFocused is set, so gridFocused must only be true with a valid index.
            if (-1 != gridIndex && menuState == 24)
               {
               int portraitX = (GameCanvas.screenWidth >> 1) + 60;
               int portraitY = (GameCanvas.screenHeight >> 1) + 110;
               heroAnimation.draw(graphics, portraitX, portraitY, false, true, false);
               }
            break;
            }
         case 10:
            {
            int tipX = centerX + tipOffsetX;
            int tipY = centerY + tipOffsetY;
            drawTip(graphics, tipX, tipY, tipX + arrowOffsetX, tipY + arrowOffsetY, true);
            if (40 == menuState)
               {
               uiAnimation.draw(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, false, false, false);
               }
            break;
            }
         default:
            break;
         }
      if (37 == menuState)
         {
         Animation.drawFrame(uiAnimation.data, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, popupFrame, -1, 0, false, false);
         // Content goes inside the popup only at frame 23. Returning there skips the skill-level
         // text below.
         if (popupFrame == 23)
            {
            drawPopupContent(graphics);
            return;
            }
         }
      else if (36 != menuState && 39 == menuState)
         {
         // show the next level's values of the selected skill
         Skill skill = PlayerData.skills[gridSkillIds[gridIndex] - 1];
         for (int row = 0; row < 5; row++)
            {
            // Only the first matching row is drawn, and level 20 counts as the cap. Each table row
            // needs at least skill.level+2 entries.
            if (Skill.levelTable[row][0] == skill.id && skill.level < 20)
               {
               String costText = new StringBuffer().append("").append(Skill.costTable[row][skill.level + 1]).toString();
               Resource.drawNumber(graphics, uiAnimation.data, 70, costText, centerX + costOffsetX, centerY + costOffsetY, 1, 5);
               String valueText = new StringBuffer().append("").append(Skill.levelTable[row][skill.level + 1]).toString();
               Resource.drawNumber(graphics, uiAnimation.data, 70, valueText, centerX + valueOffsetX, centerY + valueOffsetY, 1, 5);
               return;
               }
            }
         }
      }

   /**
    * Draws nothing unless tipVisible is set. It advances the arrow animation and, when text is
    * shown, the scroll offset on every call, so it must run once per frame.
    */
   public static void drawTip(Graphics graphics, int x, int y, int arrowX, int arrowY, boolean withText)
      {
      if (!tipVisible)
         {
         return;
         }
      graphics.setColor(16711680);
      // The clip is the centred tip box minus one text line, so the frame does not cover the
      // scrolling text row.
      graphics.setClip(GameCanvas.screenWidth - tipWidth >> 1, GameCanvas.screenHeight - tipHeight >> 1, tipWidth, tipHeight - TextUtil.lineHeight);
      Animation.drawFrame(tipAnimation.data, graphics, x, y, tipFrame, -1, 0, false, false);
      graphics.setColor(0);
      TextUtil.drawArrow(graphics, arrowX, arrowY, 0);
      // The arrow cycles through frames 0 to 3 and is drawn only on blink frames.
      if (++arrowFrame > 3)
         {
         arrowFrame = 0;
         }
      if (blinkOn)
         {
         TextUtil.drawArrow(graphics, arrowX, arrowY, arrowFrame);
         }
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (!canvas.tickerHidden && withText)
         {
         // An empty tipText is filled lazily from the tip table. It then stays set until something
         // else clears it.
         if (tipText.equals("") && -1 != tipIndex)
            {
            tipText = TextData.tips[tipIndex];
            }
         markupCount = 0;
         int textX = centerX + tipScroll + 70;
         int textY = centerY + 90 - (30 - TextUtil.lineHeight) / 2;
         graphics.setColor(16711680);
         graphics.setClip(centerX - 70, centerY + 70 - 20, 140, 57);
         int length = tipText.length();
         int advance = 0;
         int color = 16777215;
         // '|' leaves a blank cell, "(n)" switches the text colour
         for (int i = 0; i < length; i++)
            {
            // markupCount counts markup characters and is reset for every draw. A '|' still takes
            // one character width.
            if ('|' == tipText.charAt(i))
               {
               markupCount++;
               advance += TextUtil.charWidth;
               }
            else if ('(' == tipText.charAt(i))
               {
               // A "(" must be followed by a single digit. Anything else makes parseInt throw, and
               // a "(" at the end of the text makes substring throw. The two characters after "("
               // are skipped and never drawn, so no closing character is needed.
               switch (Integer.parseInt(tipText.substring(i + 1, i + 2)))
                  {
                  case 0:
                     color = 16777215;
                     break;
                  case 1:
                     color = 16758139;
                     break;
                  case 2:
                     color = 16711680;
                     break;
                  case 3:
                     color = 3145472;
                     break;
                  case 4:
                     color = 10092339;
                     break;
                  default:
                     color = 16777215;
                     break;
                  }
               i += 2;
               markupCount += 3;
               }
            else
               {
               TextUtil.drawChar(graphics, tipText.charAt(i), textX + advance, textY, 36, 16777215, color);
               advance += TextUtil.charWidth;
               }
            }
         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         // The text moves 2 pixels left per frame. It restarts once it has travelled its full
         // length, measured on the raw string including markup.
         if (-(tipScroll -= 2) >= tipText.length() * TextUtil.charWidth)
            {
            tipScroll = 0;
            }
         }
      }

   public static void startEffect()
      {
      // Any failed condition clears effectActive, so the effect stops rather than staying in its
      // old state.
      if (activeTrigger != null && !World.instance.locked && !Skill.busy)
         {
         if (activeTrigger.type == 0)
            {
            effectId = 263;
            }
         else
            {
            // Trigger types other than 0 and 1 stop the effect and leave effectId as it was.
            if (activeTrigger.type != 1)
               {
               effectActive = false;
               return;
               }
            effectId = 271;
            }
         int index;
         // load the effect animation on first use
         if (effectAnimation == null && (index = TextUtil.indexOf("effect_19", Resource.names)) != -1 && Resource.cache[index] == null)
            {
            Resource.cache[index] = Resource.load(Resource.names[index]);
            (effectAnimation = new Animation()).autoPlay = true;
            effectAnimation.data = Resource.cache[index];
            }
         effectActive = true;
         effectTimer = 0;
         // The effect restarts from action 1 and keeps the current direction. Clearing finished
         // lets it play again after a previous run.
         effectAnimation.setAction(1, effectAnimation.currentDirection, true, true);
         effectAnimation.finished = false;
         return;
         }
      effectActive = false;
      }
   }
