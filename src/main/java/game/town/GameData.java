/*
 * Holds the town game's constant tables and its shared display settings: hire requirements, house
 * stats, fees, thresholds, shop names and weather texts for promotions, plus the screen size,
 * small system font and panel border and margin values. HireScreen reads the hire table and the
 * layout values.
 */
package game.town;

import javax.microedition.lcdui.Font;

public final class GameData {
    /**
     * Each row is {popularity needed, fee}, indexed by the partner option chosen on the hire
     * screen, which checks popularity before money.
     */
    public static final int[][] hireRequirements = {{0, 200}, {20, 400}, {30, 700}};
    public static final int[][] houseStats = {
        {82, 85, 24, 12, 0, 0, 1200, 1800, 1, 1, 0},
        {15, 60, 24, 12, 10, 1500, 2000, 2600, 1, 1, 1},
        {60, 56, 27, 18, 25, 1700, 2100, 2900, 1, 2, 2},
        {75, 28, 24, 16, 45, 1900, 2200, 2900, 1, 3, 2},
        {24, 26, 27, 20, 70, 2100, 2580, 3200, 1, 4, 3}
    };

    /**
     * Both stay 0 until assigned elsewhere; HireScreen computes all its layout positions from
     * them.
     */
    static int screenWidth = 0;
    static int screenHeight = 0;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Static fields initialise in order, so font is already set here; fontHeight is read once and
     * does not track later font changes.
     */
    static int fontHeight = font.getHeight();
    public static final int[] highlightColors = {16776955, 16758019};
    public static final byte[] panelBorders = {4, 4, 8, 8};
    public static final byte[] panelMargins = {4, 4, 8, 8};

    // Tables built at class load but never read
    static {
        int[][] panelColors = {{15265016, 12634600, 14212848}, {15788025, 14007786, 14931697}};
        int[][] textColors = {{0, 16777215}, {16134668, 16158732}, {3976041, 16777215}};
        String[] guideNames = {"赵一", "钱二", "孙三"};
    }

    // --- Game Data ---
    public static final String[] choiceLabels = {"继续", "退出"};
    public static final int[] rentFees = {200, 400, 700, 1000, 1300};
    public static final int[] levelThresholds = {400, 700, 1000, 1200, 1500};
    public static final String[] shopNames = {"随缘茶社", "吉庆楼", "景福轩", "老荣昌", "天桥剧院"};
    /**
     * Each row is one week's weather: an intro with a %name% placeholder, a success text with %NN%
     * for attention, and a failure text. attentionGains uses the same row index.
     */
    public static final String[][] weatherEvents = {
        {"本周天气：持续晴好\n%name%门前人来人往，视野内未发现城管人员的踪影", "宣传活动很成功，成功吸引到大量观众\n观众关注度：%NN%", "宣传太过投入，被突然出现的城管队员抓个正着，宣传失败"},
        {"本周天气：持续晴好\n%name%门前人流涌动，街角处有两个臂带袖章的人", "宣传活动成功，成功吸引到大量观众\n观众关注度：%NN%", "太糟糕拉，原来带袖章的人是城管队员，宣传失败"},
        {"本周天气：常有大风\n虽然路上风很大，但是%name%门前依然有不少的行人", "宣传活动成功，吸引到较多观众\n观众关注度：%NN%", "一不小心，传单让大风吹跑拉，太倒霉啦"},
        {"本周天气：阴雨绵绵\n天气糟糕，%name%门前的行人明显少了很多", "经过你不懈的努力，也吸引到了部分的观众\n观众关注度:%NN%", "天气实在是太糟糕了，宣传活动没办法展开"}
    };
    /**
     * Audience attention that a successful promotion adds, one for each weatherEvents row.
     */
    public static final int[] attentionGains = {3, 3, 2, 1};
}
