/*
 * Plays a week's paths through the town from a seeded record: paying rent at a house, hiring a
 * partner, the show's settlement, a promotion, and the recharge screen for a shortfall. Keys go to
 * the canvas as a player's would, and saved() reads back what each step kept.
 */
package game.town;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class ShowIT extends Harness {

    /** Continues the seeded record, pays the rent at the house and waits for the hire screen. */
    HireScreen rentAndHire(int house) throws Exception {
        // Left soft accepts the rent prompt shown on entering the house.
        enterHouse(continueToMap(), house);
        press(LEFT_SOFT);
        waitFor("the hire screen", () -> canvas.scene == 6 && canvas.hireScreen.menuActive);
        return canvas.hireScreen;
    }

    @Test
    public void rentNeedsPopularityThenPaysIntoTheHireScreen() throws Exception {
        seed(2, 0, 1000);
        TownScene town = continueToMap();
        enterHouse(town, 1);
        // House 1 refuses at popularity 0 with a message naming 人气; right soft dismisses it
        // without paying.
        assertTrue(canvas.showMessage);
        assertTrue(canvas.message.indexOf("人气") >= 0);
        press(RIGHT_SOFT);
        assertFalse(canvas.showMessage);

        enterHouse(town, 0);
        assertTrue(canvas.message.indexOf(" 200 ") >= 0);
        press(LEFT_SOFT);
        assertEquals(800, canvas.assets.money);
        waitFor("the hire screen", () -> canvas.scene == 6);
    }

    @Test
    public void aRentShortfallLeavesTheMoney() throws Exception {
        seed(2, 0, 150);
        TownScene town = continueToMap();
        enterHouse(town, 0);
        // With 150 against a rent of 200, confirming opens no prompt, takes nothing and stays in
        // the town.
        press(FIRE);
        assertFalse(canvas.showMessage);
        assertEquals(150, canvas.assets.money);
        frames(30);
        assertEquals(4, canvas.scene);
    }

    @Test
    public void hireChecksPopularityAndMoneyThenStartsTheShow() throws Exception {
        seed(2, 0, 300);
        HireScreen hire = rentAndHire(0);
        // The cursor starts on the first of three partners, so left wraps to 2 and two rights
        // reach 1.
        press(LEFT);
        assertEquals(2, hire.selectedIndex);
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, hire.selectedIndex);
        press(FIVE);
        assertTrue(canvas.showMessage);
        // At popularity 0 the second partner is refused with result 1, and while that message
        // shows, left does not move the cursor.
        assertEquals(1, hire.pendingResult);
        press(LEFT);
        assertEquals(1, hire.selectedIndex);
        press(RIGHT_SOFT);
        assertFalse(canvas.showMessage);

        press(LEFT);
        // After rent, 150 is short of the first partner's fee: result 2 offers recharge on the
        // left soft key and declining keeps the money; 250 is enough.
        canvas.assets.money = 150;
        press(FIVE);
        assertEquals(2, hire.pendingResult);
        assertEquals("充值", canvas.leftLabel);
        press(RIGHT_SOFT);
        assertFalse(canvas.showMessage);
        assertEquals(150, canvas.assets.money);

        canvas.assets.money = 250;
        press(FIVE);
        waitFor("the show", () -> canvas.scene == 7);
        assertEquals(0, canvas.partnerIndex);
    }

    @Test
    public void theShowPaysAndRaisesPopularityThenReturnsToTheTown() throws Exception {
        seed(7, 30, 1400);
        canvas.assets.houseProgress[2][1] = 5;
        canvas.assets.save();
        rentAndHire(2);
        // Left wraps to the third partner, so the income comes from the house's column 7.
        press(LEFT);
        press(FIVE);
        waitFor("the show", () -> canvas.scene == 7 && canvas.transition == 0);
        // The show saves as it starts, so the store already holds the settled week before the
        // result is confirmed.
        Assets record = saved();
        assertEquals(2900, record.money);
        assertEquals(30 + 2 + 5, record.popularity);
        assertEquals(8, record.week);
        assertEquals(2, record.houseProgress[2][0]);
        assertEquals(0, record.houseProgress[2][1]);
        press(FIVE);
        waitForMap();
        assertEquals(1, canvas.townScene.nodeIndex);
        assertEquals(37, canvas.assets.popularity);
    }

    @Test
    public void aPromotionChargesItsFeeAndTakesAWeek() throws Exception {
        seed(3, 10, 500);
        canvas.assets.houseProgress[1][0] = 1;
        canvas.assets.save();
        TownScene town = continueToMap();
        enterHouse(town, 1);
        // With a promotion left at house 1, entering offers a choice of actions first.
        assertTrue(town.choosingAction);
        press(RIGHT);
        press(FIVE);
        assertTrue(canvas.message.indexOf(" 400 ") >= 0);
        press(RIGHT_SOFT);

        enterHouse(town, 1);
        press(LEFT);
        press(FIVE);
        assertTrue(town.promoting);
        // The fee prompt quotes 100; declining leaves it unpaid, then a second confirm and left
        // soft pay it, 500 - 100 = 400.
        press(FIVE);
        assertTrue(canvas.message.indexOf("100") >= 0);
        press(RIGHT_SOFT);
        assertFalse(town.promotionPaid);
        press(FIVE);
        press(LEFT_SOFT);
        assertEquals(400, canvas.assets.money);
        waitFor("the promotion's end", () -> town.promotionDone);
        int attention = canvas.assets.houseProgress[1][1];
        // Attention rises only when the result kind is 1, by attentionGains for the current
        // weatherIndex; otherwise it stays 0.
        assertEquals(town.resultKind == 1 ? GameData.attentionGains[town.weatherIndex] : 0, attention);
        press(FIVE);
        assertFalse(town.promoting);
        // Finishing uses up the one promotion and takes a week: 3 becomes 4.
        assertEquals(0, canvas.assets.houseProgress[1][0]);
        assertEquals(4, canvas.assets.week);
    }

    @Test
    public void rechargeAnswersUnpaidAndAPaidStateCreditsMoneyAndBonus() throws Exception {
        seed(2, 0, 200);
        rentAndHire(0);
        press(FIVE);
        assertEquals("充值", canvas.leftLabel);
        Display display = Display.getDisplay(midlet);
        // Pressed directly rather than with press(), since the billing screen takes the display
        // and the loop stops counting frames, so waiting on frames would time out.
        canvas.keyPressed(LEFT_SOFT);
        waitFor("the billing screen", () -> display.getCurrent() == midlet.screen);
        waitFor("the loop to pause", () -> midlet.suspended);
        Thread.sleep(100);
        long frame = canvas.frameCounter;
        Thread.sleep(200);
        assertEquals(frame, canvas.frameCounter);
        midlet.screen.keyPressed(FIVE);
        waitFor("the game", () -> display.getCurrent() == canvas && !midlet.suspended);
        // Leaving the billing screen by key 5 ends in state 2, which credits nothing, and the hire
        // screen is still current.
        assertEquals(2, midlet.screen.state);
        assertEquals(0, canvas.assets.money);
        frames(3);
        assertEquals(6, canvas.scene);

        // With mode 0 and state 1, returnToScreen credits 2000 to both money and bonus and saves
        // the record.
        midlet.openScreen(0);
        midlet.screen.state = 1;
        midlet.returnToScreen();
        assertEquals(2000, canvas.assets.money);
        assertEquals(2000, saved().bonus);
        assertEquals(2000, saved().money);
        waitFor("the game", () -> display.getCurrent() == canvas);
    }
}
