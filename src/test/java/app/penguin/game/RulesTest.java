/*
 * Checks single rules on a started host by setting fields directly and calling one method, often a
 * private one through call, instead of playing up to it. Each test starts its own host, and
 * stage1Progress[0] is read as the first boss's health.
 */
package app.penguin.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbefen.CrazyPenguin3D.midlet.CrazyPenguin3DMIDlet;

import javax.microedition.m3g.Mesh;

import org.junit.jupiter.api.Test;

/** The rules under the jobs, on the running game: boss hits, coins, scores, stores, locale. */
class RulesTest {

    @Test
    void aDropHitsTheBossOnlyInsideTheSwayRangeAndTheDefeatingHitClampsHealth() {
        GameHost g = GameHost.start();
        g.ownFrames();
        g.newGame();
        g.toBoss(8);
        Player player = (Player) g.get("player");
        Mesh drop = (Mesh) GameHost.field(player, "dropMesh");
        // The drop is shown at z 5 so that only the sway count varies over the first three calls.
        drop.setRenderingEnable(true);
        drop.setTranslation(0.0f, 0.0f, 5.0f);
        float[] health = g.canvas.stage1Progress;

        // Counts 10 and 30 miss and 11 hits, so 11 is inside the accepted range and 10 and 30 are
        // outside; the hit takes 30 to 20.
        g.canvas.platformSwayCount = 10;
        assertFalse(player.checkBoss1Defeated(g.canvas));
        g.canvas.platformSwayCount = 30;
        assertFalse(player.checkBoss1Defeated(g.canvas));
        assertEquals(30.0f, health[0], 0.01f);
        g.canvas.platformSwayCount = 11;
        assertFalse(player.checkBoss1Defeated(g.canvas));
        assertEquals(20.0f, health[0], 0.01f);
        assertEquals(1, g.canvas.platformSwayState, "the hit starts the shake");

        // At z 5.1 the same sway count misses, so the drop's z is checked too, with 5 still
        // inside.
        drop.setTranslation(0.0f, 0.0f, 5.1f);
        assertFalse(player.checkBoss1Defeated(g.canvas));
        assertEquals(20.0f, health[0], 0.01f);
        drop.setTranslation(0.0f, 0.0f, 0.0f);
        // From 5 a 10-point hit would reach -5; the defeating hit must leave exactly 0, return
        // true and put swingState back to stateNormal.
        health[0] = 5.0f;
        assertTrue(player.checkBoss1Defeated(g.canvas));
        assertEquals(0.0f, health[0], 0.01f);
        assertEquals(player.stateNormal, player.swingState);
    }

    @Test
    void coinsCountHealAndScoreOnceEach() {
        GameHost g = GameHost.start();
        g.ownFrames();
        g.newGame();
        Mesh[] coins = (Mesh[]) g.get("coins");
        Player player = (Player) g.get("player");
        ((Mesh) GameHost.field(player, "penguinMesh")).setTranslation(0.0f, 0.0f, 70.0f);
        g.canvas.health = 240;
        int score = g.canvas.score;
        for (int i = 0; i < 4; i++) {
            coins[i].setTranslation(0.0f, 20.0f, 65.0f);
            coins[i].setRenderingEnable(true);
        }
        g.call("checkCoinPickup");
        g.call("checkCoinPickup");
        assertEquals(1, g.canvas.coinCount);
        assertEquals(250, g.canvas.health, "healing stops at the maximum");
        assertEquals(score + 100, g.canvas.score);
    }

    @Test
    void aHighScoreIsInsertedInOrderWithoutDisplacingATie() {
        GameHost g = GameHost.start();
        int[] table = g.canvas.highScores;
        System.arraycopy(new int[]{900, 500, 300, 0, 0}, 0, table, 0, 5);
        // A tied 500 goes after the existing one, at index 2, and the last 0 drops off.
        g.canvas.score = 500;
        assertEquals(Boolean.TRUE, g.call("insertScore"));
        assertArrayEquals(new int[]{900, 500, 500, 300, 0}, table);
        assertEquals(2, g.canvas.highScoreIndex);
        g.canvas.score = 950;
        g.call("insertScore");
        assertArrayEquals(new int[]{950, 900, 500, 500, 300}, table, "the last entry drops off");
        // 300 only ties the last entry, which is not enough to enter.
        g.canvas.score = 300;
        assertEquals(Boolean.FALSE, g.call("insertScore"));
    }

    @Test
    void aShortScoreRecordFailsAndTheStartClearsTheTable() throws Exception {
        GameHost g = GameHost.start();
        // Three records, fewer than five, fail the load, yet the first three are already in the
        // table; a new launch after exit starts with all five zero.
        GameHost.writeStore("Rec", new String[]{"700", "600", "500"});
        assertFalse(g.midlet.loadScores());
        assertEquals(500, g.canvas.highScores[2]);
        CrazyPenguin3DMIDlet.exit();
        assertArrayEquals(new int[5], GameHost.launch().canvas.highScores);
    }

    @Test
    void theSoundSettingReadsZeroAsOffAnyOtherNumberAsOnAndKeepsItOtherwise() throws Exception {
        GameHost g = GameHost.start();
        GameHost.writeStore("Sound", new String[]{"0"});
        assertTrue(g.midlet.loadSound());
        assertFalse(g.canvas.soundPlayer.enabled);
        GameHost.writeStore("Sound", new String[]{"7"});
        assertTrue(g.midlet.loadSound());
        assertTrue(g.canvas.soundPlayer.enabled);
        // A non-number fails the load and keeps the setting; enabled is set false first so that a
        // change would show.
        GameHost.writeStore("Sound", new String[]{"off"});
        g.canvas.soundPlayer.enabled = false;
        assertFalse(g.midlet.loadSound());
        assertFalse(g.canvas.soundPlayer.enabled);
    }

    @Test
    void theAutomaticLanguageFollowsTheLocale() {
        assertEquals("SC", automaticLanguage("zh-CN"));
        assertEquals("TC", automaticLanguage("zh-TW"));
        assertEquals("EN", automaticLanguage("fr-FR"));
    }

    /**
     * Starts a host with the given locale and reads the first language code, which languageIndex 0
     * selects.
     */
    private static String automaticLanguage(String locale) {
        GameHost g = GameHost.start(locale);
        assertEquals(0, g.canvas.languageIndex);
        return ((String[]) g.get("languageCodes"))[0];
    }
}
