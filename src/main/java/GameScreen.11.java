import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主游戏画面类 - Main game screen class.
 */
public class GameScreen implements Runnable, CommandListener {

    // ============================================================================
    // 动画精灵资源
    // ============================================================================

    private static Sprite playerSprite;

    private static Sprite[] sprites;

    // ============================================================================
    // 游戏状态标志
    // ============================================================================

    private static boolean loaded = false;

    /**
     * 为 true 时不绘制画面.
     */
    public boolean isActive;

    public static boolean ready = false;

    public int scrollOffset2;

    public int[] highScores;

    // ============================================================================
    // 物品和技能系统
    // ============================================================================

    public static ItemList bagItems = new ItemList();

    private static ItemList[] innerSlots = new ItemList[4];

    public static ItemList[] enemySlots = new ItemList[4];

    private static ItemList[] activeGroups = null;

    /**
     * 当前选中标签 - Currently selected tab.
     */
    public static int currentTab = 0;

    private Image[] icons = new Image[5];

    public int animFrame2;

    // ============================================================================
    // 屏幕坐标和帧索引
    // ============================================================================

    /**
     * 屏幕水平中心坐标 - Horizontal center coordinate.
     */
    public static int centerX = GameCanvas.screenWidth >> 1;

    /**
     * 屏幕垂直中心坐标 - Vertical center coordinate.
     */
    public static int centerY = GameCanvas.screenHeight >> 1;

    /**
     * 背景帧索引(默认11).
     */
    public static int bodyFrame = 11;

    public static int coinCount;

    // ============================================================================
    // 游戏状态
    // ============================================================================

    public static Item actionHandler = null;

    private static boolean animating;

    private static byte difficulty;

    private static int effectFrame;

    public static Sprite backgroundSprite;

    public static Sprite effectSprite;

    public static Sprite cursorSprite;

    private static Sprite cursorSprite2;

    private static boolean isLoaded;

    public static boolean confirmed = false;

    // ============================================================================
    // 字体配置
    // ============================================================================

    public static final Font smallFont;

    public static byte fontHeight;

    // ============================================================================
    // 页面和模式状态
    // ============================================================================

    /**
     * 购买提示类型 (1..3).
     */
    private static int mode;

    private static boolean hasWeapon;

    private int pageIndex = 0;

    public boolean needsRedraw;

    // ============================================================================
    // 关卡和进度
    // ============================================================================

    public static byte bossLevel;

    private static byte lastLevel;

    /**
     * 提示文本 - Prompt text.
     */
    public static String bannerText;

    private static byte goldTier;

    private static byte messageType;

    private static boolean hasBackup;

    // ============================================================================
    // 屏幕信息
    // ============================================================================

    /**
     * 屏幕宽度 - Screen width.
     */
    public int screenWidth;

    /**
     * 屏幕高度 - Screen height.
     */
    public int screenHeight;

    public byte displayY;

    public boolean autoplay;

    // ============================================================================
    // 画面状态
    // ============================================================================

    /**
     * 画面状态 - Screen state.
     * <p>
     * 控制当前显示的画面类型。
     * </p>
     */
    private static byte currentScene;

    /**
     * 上次显示Y坐标 - Last display Y coordinate.
     */
    private int lastDisplayY;

    // ============================================================================
    // 物品对象
    // ============================================================================

    /**
     * 当前物品 - Current item.
     */
    public static Item currentItem;

    private static Item comparedItem;

    private static int iconOffsetX;

    private static int iconOffsetY;

    private static int damageOffsetX;

    private static int damageOffsetY;

    public static boolean isPlayingBgm;

    /**
     * 效果激活标志 - Effect active flag.
     */
    private static boolean effectActive;

    /**
     * 进度条进度 - Progress bar value.
     */
    private static int bannerTimer;

    private static int bannerFrame2;

    /**
     * 按 {@link #mainCursor} 显示的文本.
     */
    private static final String[] labels2;

    // ============================================================================
    // 菜单光标
    // ============================================================================

    public static int mainCursor;

    public static int confirmCursor;

    public static int packCursor;

    /**
     * 渲染游戏场景.
     *
     * <p>该方法根据当前画面状态 ({@link #currentScene}) 绘制不同的界面。</p>
     *
     * @param graphics Graphics对象，用于绘制游戏图形
     * @see #currentScene
     */
    public final void renderScene(Graphics graphics) {
        // Returns before any drawing, so no scene, hint or effect overlay is painted while this
        // flag is set.
        if (isActive) {
            return;
        }

        // 获取当前Y坐标
        int displayY = this.displayY;

        // Scene 15 skips the shared row pass, so the quit prompt is drawn over a screen that has
        // no rows under it; every other scene gets rows first and the switch draws on top.
        if (currentScene != 15) {
            // The row pass returns the next free y coordinate, and the scene cases may overwrite
            // it before it is cached in lastDisplayY.
            displayY = drawRows(graphics);
        }

        // 重置绘图颜色(白色)
        graphics.setColor(-1);

        // 根据不同的画面状态绘制不同的画面
        switch (currentScene) {
            case 0:
            case 24:
            case 36:
            case 37:
            case 39:
            case 40:

                if (autoplay) {
                    paintScene(graphics);

                } else {
                    // 动画处理

                    if (1 == GameScreen.playerSprite.getAction() && GameScreen.playerSprite.finished) {
                        GameScreen.playerSprite.play(14, 0, true, true);
                    }
                    if (3 == GameScreen.playerSprite.getAction() && GameScreen.playerSprite.finished) {
                        GameScreen.playerSprite.play(4, 0, true, true);
                    }
                    // 绘制玩家精灵
                    GameScreen.playerSprite.draw(graphics, 0, 0, false, false, false);
                    // 在随机位置绘制装饰精灵
                    if (1 != GameScreen.playerSprite.getAction()) {
                        for (int i = 0; i < GameScreen.sprites.length; i++) {
                            // A coordinate of 0 means the sprite has not been placed yet, so a
                            // sprite whose random position really was 0 gets moved again on the
                            // next frame.
                            if (0 == GameScreen.sprites[i].posX) {
                                GameScreen.sprites[i].posX = TextRenderer
                                        .randomInt(0, GameCanvas.screenWidth);
                            }
                            if (0 == GameScreen.sprites[i].posY) {
                                GameScreen.sprites[i].posY = TextRenderer
                                        .randomInt(0, GameCanvas.screenHeight);
                            }
                            GameScreen.sprites[i].draw(graphics, GameScreen.sprites[i].posX,
                                    GameScreen.sprites[i].posY, false, false, false);

                            // Each frame randomInt(0, 50) equals 4 for about one draw in fifty
                            // (assuming an exclusive upper bound), so on average a decoration
                            // jumps to a new spot about every fifty frames even if its animation
                            // is not done.
                            if (TextRenderer.randomInt(0, 50) == 4) {
                                GameScreen.sprites[i].finished = true;

                            }
                            // A finished sprite is moved but its finished flag is never cleared
                            // here, so it keeps jumping every frame until the sprite itself resets
                            // the flag.
                            if (GameScreen.sprites[i].finished) {
                                GameScreen.sprites[i].posX = TextRenderer
                                        .randomInt(0, GameCanvas.screenWidth);
                                GameScreen.sprites[i].posY = TextRenderer
                                        .randomInt(0, GameCanvas.screenHeight);
                            }
                        }
                    }
                }
                break;

            case 2: // 绘制提示文本
                // The text is anchored at its top, so it starts at the vertical centre and runs
                // downward instead of being centred on it.
                graphics.drawString(GameScreen.bannerText, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                break;

            case 3:
            case 4:
            case 27:
            case 28:
            case 29:
            case 31:
            case 38: {

                // 绘制背景精灵
                Sprite.drawFrame(backgroundSprite.frameSet, graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, bodyFrame, -1, 0, false, false);

                // 绘制技能槽
                drawSkillSlots(enemySlots, graphics);

                // 绘制物品信息
                drawItemInfo(graphics);

                // This y value is only cached and is not used to draw; the gold digits below pass
                // 245 on their own.
                displayY = 245; // 设置Y坐标
                String text = new StringBuffer().append("").append(PlayerData.gold).toString();
                Resources.drawDigits(graphics, backgroundSprite.frameSet, 70, text, 90, 245,
                        1, 5);

                // 动画处理
                if (animating) {
                    // 绘制背景精灵
                    backgroundSprite.draw(graphics, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1, false, false, false);

                    // 显示动画数字
                    if (currentItem != null && currentScene == 3) {
                        String text1 = new StringBuffer().append("")
                                .append(currentItem.value * currentItem.level / 2)
                                .toString();
                        Resources.drawDigits(graphics, backgroundSprite.frameSet, 70, text1,
                                (GameCanvas.screenWidth >> 1) + GameScreen.iconOffsetX,
                                (GameCanvas.screenHeight >> 1) + GameScreen.iconOffsetY,
                                1, 5);
                    }
                }

                // Scenes 29 and 4 draw the effect and music frames instead of the item comparison.
                if (currentScene != 29 && currentScene != 4) {
                    if (currentScene == 28) {
                        // activeGroups is null until something assigns it, and coinCount has to be
                        // a valid index into the selected tab's list, so entering scene 28 before
                        // both are set throws.
                        Item item = (Item) activeGroups[currentTab].get(coinCount);
                        // The null check is on currentItem, but the fields read below belong to
                        // item, the entry at coinCount.
                        if (currentItem != null) {
                            switch (GameScreen.difficulty) {
                                case 2: {
                                    // 显示攻击和防御力
                                    int x = GameScreen.centerX - 10;
                                    int y = GameScreen.centerY - 28;

                                    // The values are recomputed every frame so the attack and
                                    // defense shown match the item's current state.
                                    item.updateValues(false);
                                    String text1 = new StringBuffer().append("")
                                            .append(item.attackPower).toString();
                                    Resources.drawDigits(graphics, backgroundSprite.frameSet, 70,
                                            text1, x, y, 1, 5);
                                    // 绘制防御力文本
                                    displayY = GameScreen.centerY - 10;
                                    String text2 = new StringBuffer().append("")
                                            .append(item.defensePower).toString();
                                    Resources.drawDigits(graphics, backgroundSprite.frameSet, 70,
                                            text2, x, displayY, 1, 5);
                                    break;
                                }

                                case 3: {
                                    int x1 = GameScreen.centerX - 10;
                                    displayY = GameScreen.centerY - 10;

                                    // 显示对比物品第一个未填充槽位的数值
                                    if (comparedItem != null) {
                                        int index = 0;
                                        // Finds the first slot that is not filled and shows its
                                        // level-table value. Slot index i reads column i + 22, so
                                        // the tables need at least 22 + slotFilled.length columns.
                                        // If every slot is filled, the old displayValue is shown.
                                        while (index < comparedItem.slotFilled.length) {
                                            if (comparedItem.slotFilled[index]) {
                                                index++;
                                                continue;
                                            }
                                            // Group 0 reads table A; every other group reads table
                                            // B.
                                            if (comparedItem.group == 0) {
                                                comparedItem.displayValue = Item.levelTableA[comparedItem.tier][index
                                                        + 22];
                                            } else {
                                                comparedItem.displayValue = Item.levelTableB[comparedItem.tier][index
                                                        + 22];
                                            }
                                            break;
                                        }
                                        String text3 = new StringBuffer().append("")
                                                .append(comparedItem.displayValue).toString();
                                        Resources.drawDigits(graphics, backgroundSprite.frameSet,
                                                70, text3, x1, displayY, 1,
                                                5);
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    }
                } else {

                    // While background music is flagged, the fixed frame 181 replaces the effect
                    // frame, and the scene 29 item details are not drawn.
                    if (GameScreen.isPlayingBgm) {

                        Sprite.drawFrame(backgroundSprite.frameSet, graphics,
                                GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 181, -1,
                                0, false, false);

                    } else if (!GameScreen.effectActive) {
                        // 绘制效果帧
                        Sprite.drawFrame(backgroundSprite.frameSet, graphics,
                                GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                                effectFrame, -1, 0, false, false);

                        // Item details appear only once the effect has reached frame 23, so they
                        // show after the animation has played rather than during it.
                        if (currentScene == 29 && effectFrame == 23) {
                            drawItemDetails(graphics, enemySlots);
                        }
                    }
                }
                break;
            }

            case 5:
            case 6:
            case 30:
            case 41: {
                // 绘制背景
                Sprite.drawFrame(backgroundSprite.frameSet, graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, bodyFrame, -1, 0, false, false);

                // 绘制物品信息
                drawItemInfo(graphics);

                // 绘制技能槽
                drawSkillSlots(innerSlots, graphics);

                // 显示数值动画
                if (animating) {
                    if (GameScreen.currentItem != null) {
                        backgroundSprite.draw(graphics, GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight >> 1, false, false, false);

                        String text;
                        // For group 3 the shown value drops as level goes up: value 5 at level 2
                        // shows 40, and at level 10 or above it shows 0 or a negative number.
                        if (3 == GameScreen.currentItem.group) {
                            text = new StringBuffer().append("")
                                    .append(GameScreen.currentItem.value
                                            * (10 - GameScreen.currentItem.level))
                                    .toString();
                        } else {
                            text = new StringBuffer().append("")
                                    .append(GameScreen.currentItem.value).toString();
                        }
                        Resources.drawDigits(graphics, backgroundSprite.frameSet, 70, text,
                                (GameCanvas.screenWidth >> 1) + GameScreen.damageOffsetX,
                                (GameCanvas.screenHeight >> 1) + GameScreen.damageOffsetY,
                                1, 5);
                    }

                }
                // Scene 41 with a weapon shows the effect frame plus the inner-slot details;
                // without one it shows only the background animation.
                if (41 == currentScene) {
                    if (hasWeapon) {
                        Sprite.drawFrame(backgroundSprite.frameSet, graphics,
                                GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                                effectFrame, -1, 0, false, false);
                        drawItemDetails(graphics, innerSlots);
                    } else {
                        // 绘制背景
                        backgroundSprite.draw(graphics, GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight >> 1, false, false, false);
                    }
                }

                Graphics gfx = graphics;
                // Only scene 6 gets past this check, because 29 never reaches this case; the other
                // scenes here keep the screen as drawn above.
                if (currentScene != 29 && currentScene != 6) {
                    break;
                }

                Sprite.drawFrame(backgroundSprite.frameSet, gfx, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, effectFrame, -1, 0, false, false);
                break;
            }

            case 11:
                if (autoplay) {
                    Sprite.drawFrame(backgroundSprite.frameSet, graphics, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1, 23, -1, 0, false, false);
                }
                displayY = drawRows(graphics);
                break;

            case 12:
                if (autoplay) {
                    Sprite.drawFrame(backgroundSprite.frameSet, graphics, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1, 23, -1, 0, false, false);
                }
                displayY = drawRows(graphics);
                break;

            case 15:
                // 绘制退出确认画面
                TextRenderer.drawText(graphics, "是否退出游戏？", centerX, centerY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, 16777215);
                if (playerSprite != null) {
                    Sprite.drawFrame(playerSprite.frameSet, graphics, 15, GameCanvas.screenHeight - 10,
                            71, -1, 0, false, false);
                }
                break;

            case 17:
                // The colour is set, but the draw below dereferences a null reference, so this
                // case throws a NullPointerException whenever scene 17 is rendered.
                graphics.setColor(851712);
                // 此处的 Resources 对象恒为 null
                ((Resources) null).drawImage(graphics,
                        (screenWidth >> 1) - ((Resources) null).width / 2,
                        screenHeight - ((Resources) null).height - 10);
                break;

            case 20:
            case 34: {
                Graphics gfx = graphics;
                backgroundSprite.draw(gfx, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                        false, false, false);

                int clipWidth = 110;
                // Each bar's x starts at 110 and moves up to 45 pixels right as progress goes from
                // 0 to 100: progress 40 gives 110 + 1800/100 = 128.
                if (Session.progressA != 0) {
                    clipWidth += (45 * Session.progressA) / 100;

                }
                // 第一条进度
                Sprite.drawFrame(backgroundSprite.frameSet, gfx, clipWidth,
                        (GameCanvas.screenHeight >> 1) - 16, 175, -1, 0, false, false);
                clipWidth = 110;
                if (Session.progressB != 0) {
                    clipWidth += (45 * Session.progressB) / 100;
                }
                // 第二条进度
                Sprite.drawFrame(backgroundSprite.frameSet, gfx, clipWidth,
                        (GameCanvas.screenHeight >> 1) + 15, 175, -1, 0, false, false);
                break;
            }

            case 23:
                Sprite.drawFrame(backgroundSprite.frameSet, graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, bodyFrame, -1, 0, false, false);
                drawSkillSlots(enemySlots, graphics);
                drawItemInfo(graphics);
                break;

            case 25: {
                Graphics gfx = graphics;
                graphics.setColor(16711680);
                // mainCursor indexes labels2 directly, so it must stay inside that array's bounds.
                gfx.drawString(labels2[mainCursor], GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                Sprite.drawFrame(backgroundSprite.frameSet, gfx, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, 176, -1, 0, false, false);
                // The highlight steps 21 pixels per menu row. The -35 + 35 cancels out, so x stays
                // at the centre, and row 0 sits at centre - 35.
                backgroundSprite.draw(gfx, (GameCanvas.screenWidth >> 1) - 35 + 35,
                        (GameCanvas.screenHeight >> 1) - 45 + 10 + 21 * mainCursor, false, false, false);
                break;
            }

            case 26:
                backgroundSprite.draw(graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, false, false, false);
                break;

            case 32:
                if (autoplay) {
                }
                break;

            case 33:
                graphics.drawString("请选择您需要的武器", screenWidth >> 1, (screenHeight >> 1) - 30,
                        Graphics.HCENTER | Graphics.TOP);
                // The five icons are centred as one strip using icon 0's width for the whole
                // strip, so this assumes all icons are the same width and none of the five are
                // null.
                for (int index = 0; index < 5; index++) {
                    graphics.drawImage(icons[index],
                            ((screenWidth - icons[index].getWidth() * 5) >> 1)
                                    + index * icons[index].getWidth(),
                            screenHeight >> 1, 0);
                }
                break;

            case 42:
                backgroundSprite.draw(graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, false, false, false);
                break;

            case 43: {
                Graphics gfx = graphics;
                graphics.setColor(16711680);
                Sprite.drawFrame(backgroundSprite.frameSet, gfx, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, 184, -1, 0, false, false);
                // The confirm highlight steps 45 pixels per option, starting at centre - 12.
                backgroundSprite.draw(gfx, (GameCanvas.screenWidth >> 1) - 35 + 35,
                        (GameCanvas.screenHeight >> 1) - 45 + 33 + 45 * confirmCursor, false, false, false);
                break;
            }

            case 44:
                drawPanel(graphics);
                break;

            case 45:
                drawPopup(graphics);
                break;

            case 46: {
                Graphics gfx = graphics;
                int lineY = centerY - 50;
                if (backgroundSprite != null) {
                    Sprite.drawFrame(backgroundSprite.frameSet, gfx, centerX, centerY, 182, 0, 0,
                            false, false);
                    // The backgroundSprite guard covers only the frame and the two decorative
                    // pieces; the text still draws when it is null.
                    Sprite.drawPiece(gfx, backgroundSprite.frameSet, 590, 0, centerX - 80,
                            centerY + 60, false, false);
                    Sprite.drawPiece(gfx, backgroundSprite.frameSet, 595, 0, centerX + 70,
                            centerY + 60, false, false);
                }
                TextRenderer.drawText(gfx, "满级神器大礼包", centerX, lineY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, Palette.colors[1]);
                lineY += TextRenderer.lineHeight + 5;
                // packCursor selects one of the pack's description pairs, offset 20 and 25 in
                // Item.descriptions, so it has to stay under 5 for the two ranges not to overlap.
                TextRenderer.drawText(gfx, Item.descriptions[20 + packCursor], centerX, lineY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, Palette.colors[5]);
                lineY += TextRenderer.lineHeight;
                TextRenderer.drawText(gfx, Item.descriptions[25 + packCursor], centerX, lineY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, Palette.colors[5]);
                lineY += TextRenderer.lineHeight + 5;
                TextRenderer.drawText(gfx, "极品史诗级魂石5颗", centerX, lineY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, Palette.colors[3]);
                lineY += TextRenderer.lineHeight;
                // Two line heights are added, which leaves one blank line before the confirm
                // prompt.
                lineY += TextRenderer.lineHeight;
                TextRenderer.drawText(gfx, "确定购买？", centerX, lineY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, Palette.colors[1]);
                break;
            }

            case 47:
                if (backgroundSprite != null) {
                    Sprite.drawFrame(backgroundSprite.frameSet, graphics, centerX, centerY, 102, 0, 0,
                            false, false);
                }
                break;

            case 48:
                drawPopup(graphics);
                break;

            case 49:
                Sprite.drawFrame(backgroundSprite.frameSet, graphics, centerX,
                        centerY, 182, 0, 0, false, false);
                TextRenderer.drawText(graphics, "存档已存在", centerX,
                        centerY - TextRenderer.lineHeight,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, Palette.colors[1]);
                TextRenderer.drawText(graphics, "是否覆盖???", centerX, centerY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, Palette.colors[1]);
                TextRenderer.drawText(graphics, "覆盖", centerX - 65,
                        centerY + 70, Graphics.HCENTER | Graphics.BOTTOM, 0,
                        Palette.colors[1]);
                TextRenderer.drawText(graphics, "返回", centerX + 67,
                        centerY + 70, Graphics.HCENTER | Graphics.BOTTOM, 0,
                        Palette.colors[1]);
                break;

            case 50:
                Sprite.drawFrame(backgroundSprite.frameSet, graphics, centerX,
                        centerY, 182, 0, 0, false, false);
                TextRenderer.drawText(graphics, "商城未开启！", centerX, centerY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, Palette.colors[1]);
                TextRenderer.drawText(graphics, "确定", centerX - 70,
                        centerY + 70, Graphics.HCENTER | Graphics.BOTTOM, 0,
                        Palette.colors[1]);
                TextRenderer.drawText(graphics, "返回", centerX + 70,
                        centerY + 70, Graphics.HCENTER | Graphics.BOTTOM, 0,
                        Palette.colors[1]);
                break;

            case 52: {
                Sprite.drawFrame(backgroundSprite.frameSet, graphics, centerX,
                        centerY, 182, 0, 0, false, false);
                // 根据模式显示不同的购买提示
                String text = "";
                String text1 = "";
                if (mode == 1) {
                    text = "您已购买了神器";
                    text1 = "无需再次购买";
                } else if (mode == 2) {
                    text = "100级为满级";
                    // The remaining levels are computed as 100 minus the current level: level 73
                    // shows 27.
                    text1 = new StringBuffer().append("您能再升")
                            .append(100 - PlayerData.level).append("级").toString();
                } else if (mode == 3) {
                    text = "您等级已满";
                    text1 = "无法再购买等级";
                }
                // 绘制提示文本
                TextRenderer.drawText(graphics, text, centerX, centerY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, Palette.colors[1]);
                // 绘制说明文本
                TextRenderer.drawText(graphics, text1, centerX,
                        centerY + TextRenderer.lineHeight,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, Palette.colors[1]);
                // 绘制确定
                TextRenderer.drawText(graphics, "确定", centerX - 70,
                        centerY + 70, Graphics.HCENTER | Graphics.BOTTOM, 0,
                        Palette.colors[1]);
                // 绘制返回
                TextRenderer.drawText(graphics, "返回", centerX + 70,
                        centerY + 70, Graphics.HCENTER | Graphics.BOTTOM, 0,
                        Palette.colors[1]);
                break;
            }

            default:
                break;
        }

        // 更新Y坐标缓存
        this.lastDisplayY = displayY;

        // ============================================================
        // 渲染提示和效果
        // ============================================================
        Skill.renderHint(graphics);

        // This overlay runs after the scene and hint, so it covers everything drawn before it.
        Graphics gfx = graphics;
        // 特效激活时显示
        if (effectActive) {
            // 绘制特效背景
            Sprite.drawFrame(backgroundSprite.frameSet, gfx, GameCanvas.screenWidth >> 1,
                    GameCanvas.screenHeight >> 1, 179, -1, 0, false, false);
            // 绘制角色精灵
            if (GameScene.current != null && null != GameScene.current.player) {
                Sprite.drawFrame(GameScene.current.player.frameSet, gfx,
                        GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 20,
                        bannerFrame2, -1, 0, false, false);
            }
            // 进度未满时只绘制进度条
            if (bannerTimer <= 100) {
                int barY = GameCanvas.screenHeight - 100;
                int barWidth = GameCanvas.screenWidth - 100;
                // The bar is half of the screen width minus 100 and is centred: on a 240-wide
                // screen it is 70 wide, starting at x 85.
                barWidth >>= 1;

                TextRenderer.drawProgress(gfx, GameCanvas.screenWidth - barWidth >> 1, barY,
                        barWidth, 5, 16777215, 16711680, bannerTimer);
                return;
            }
            // 首次进入时加载 effect_19 图片
            if (cursorSprite2 == null) {
                int frameIndex = TextRenderer.indexOf("effect_19", Resources.names);
                if (frameIndex != -1 && Resources.images[frameIndex] == null) {
                    Resources.images[frameIndex] = Resources.loadImage(Resources.names[frameIndex]);
                    cursorSprite2 = new Sprite();
                    cursorSprite2.visible = true;
                    cursorSprite2.frameSet = Resources.images[frameIndex];
                    cursorSprite2.play(1, cursorSprite2.action, true, true);
                }
            } else {
                cursorSprite2.draw(gfx, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                        false, false, false);
            }
        }
    }

}
