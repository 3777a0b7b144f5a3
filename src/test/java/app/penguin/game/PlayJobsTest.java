/*
 * Drives the whole game through the GameHost harness: each test starts a host, takes frame
 * stepping over with ownFrames, then steps frames, sends keys, taps and lifecycle calls, and sets
 * fields or named timers directly to reach a state quickly. Results are read as the canvas's
 * numeric state plus fields fetched by name. The play states 5, 11 and 17 seen here and the
 * numbers 8, 14 and 20 passed to beatWorld are each six apart, one per world.
 */
package app.penguin.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.m3g.Mesh;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 9 to 16: the game itself, its menus, pauses and music. */
class PlayJobsTest {

    /**
     * Common start for the tests that begin in play: a host whose frames the test steps, already
     * in a new game.
     */
    private static GameHost playing() {
        GameHost g = GameHost.start();
        g.ownFrames();
        g.newGame();
        return g;
    }

    private static float[] arm(GameHost g) {
        return ((Player) g.get("player")).getPosition();
    }

    /**
     * Presses the key the canvas maps to the game action, keeps it down for the given frames, then
     * releases it and flushes the host.
     */
    private static void hold(GameHost g, int gameAction, int frames) {
        int code = g.canvas.getKeyCode(gameAction);
        g.display.keyPressed(code);
        g.frames(frames);
        g.display.keyReleased(code);
        g.flush();
    }

    @Test
    void newGameTellsTheStoryThenRunsStageOne() {
        GameHost g = GameHost.start();
        g.ownFrames();
        g.toMenu();
        g.select(0);
        // Eighty frames leave the story up; the test ends it with endStory rather than stepping
        // its full length.
        g.frames(80);
        assertEquals(31, g.state(), "the story screen stays up for 14 s");
        g.endStory();
        assertEquals(5, g.state());
        assertEquals(0, g.canvas.world);

        // The score must fall by exactly the number of frames stepped: s becomes s - 5 after five.
        int score = g.canvas.score;
        g.frames(5);
        assertEquals(score - 5, g.canvas.score, "the score drains one point a frame");
        float x = arm(g)[0];
        // Two frames of LEFT must move the player 7 units toward negative x, within 0.01.
        hold(g, Canvas.LEFT, 2);
        assertEquals(x - 7.0f, arm(g)[0], 0.01f);
        hold(g, Canvas.DOWN, 2);
        // DOWN is checked on the raw position field rather than getPosition, and its y must read
        // 22.
        assertEquals(22.0f, ((float[]) GameHost.field(g.get("player"), "position"))[1], 0.01f);
        g.action(Canvas.FIRE);
        g.frames(3);
        assertTrue(arm(g)[1] > -20.0f, "fire jumps");
    }

    @Test
    void stageClearLeadsToTheBossWhoseDefeatLoadsTheNextWorld() {
        GameHost g = playing();
        // Two coins are enough for the very next frame to reach state 6.
        g.canvas.coinCount = 2;
        g.frames(1);
        assertEquals(6, g.state());
        // Timers are moved back through ago instead of stepping frames: 2500 ms brings the poster,
        // 7001 ms and four frames lead to state 7.
        g.ago("stageClearTime", 2500);
        g.frames(1);
        assertNotNull(g.get("wantedImage"), "the wanted poster shows");
        g.ago("stageClearTime", 7001);
        g.frames(4);
        assertEquals(7, g.state());
        float[] boss = new float[3];
        ((Mesh) g.get("platform")).getTranslation(boss);
        assertTrue(boss[1] < 100.0f, "the boss drops in");
        g.ago("bossIntroTime", 5001);
        g.until(8, 2);

        // Zeroing the score means the 1500 below can come only from the defeat; the loop fires
        // every 20 frames until the first boss health entry changes, and one hit must take exactly
        // 10.
        g.canvas.score = 0;
        float full = g.canvas.stage1Progress[0];
        while (g.canvas.stage1Progress[0] == full) {
            g.action(Canvas.FIRE);
            g.frames(20);
        }
        assertEquals(full - 10.0f, g.canvas.stage1Progress[0], 0.01f);
        g.beatBoss(8);
        assertEquals(1500, g.canvas.score, "the bonus");
        g.ago("bossDefeatTime", 5001);
        g.frames(2);
        // The defeat leads to a story again, and ending it enters world 1 at state 11.
        assertEquals(31, g.state());
        g.endStory();
        assertEquals(11, g.state());
        assertEquals(1, g.canvas.world);
    }

    @Test
    void worldsTwoAndThreeHaveTheirHazardsAndBossThreeStartsTheNextLoop() {
        GameHost g = playing();
        g.beatWorld(8);
        g.leaveBoss();
        // Forty frames into world 2, the itemJumpTicks entries must sum above zero.
        g.frames(40);
        int[] jumps = (int[]) g.get("itemJumpTicks");
        int flying = 0;
        for (int i = 0; i < jumps.length; i++) {
            flying += jumps[i];
        }
        assertTrue(flying > 0, "world 2 items jump");
        Mesh[] items = (Mesh[]) g.get("items");
        float[] at = arm(g);
        // Every item is put on the player's position with swingState at stateNormal; only
        // visibility changes between the two checks, so one shown item must cost exactly 5 health.
        for (int i = 0; i < items.length; i++) {
            items[i].setTranslation(at[0], at[1], at[2]);
            items[i].setRenderingEnable(false);
        }
        Player player = (Player) g.get("player");
        player.swingState = player.stateNormal;
        int health = g.canvas.health;
        g.call("checkItemHits");
        assertEquals(health, g.canvas.health, "hidden items do not hit");
        items[0].setRenderingEnable(true);
        g.call("checkItemHits");
        assertEquals(health - 5, g.canvas.health, "one item hits once");

        g.beatWorld(14);
        g.leaveBoss();
        assertEquals(17, g.state());
        // Two frames into state 17, at least one of the three lane meshes must be shown.
        g.frames(2);
        assertTrue(((Mesh) g.get("leftLane")).isRenderingEnabled() || ((Mesh) g.get("rightLane")).isRenderingEnabled()
                || ((Mesh) g.get("centerLane")).isRenderingEnabled(), "world 3 lane hazards");

        g.beatWorld(20);
        g.leaveBoss();
        // Leaving the third boss on the first loop starts over at state 5 with stage 1 and world
        // 0.
        assertEquals(5, g.state());
        assertEquals(1, g.canvas.stage);
        assertEquals(0, g.canvas.world);
    }

    @Test
    void gameOverShowsItsScreenThenRecordsTheScore() throws Exception {
        GameHost g = playing();
        // With 1 health left, the first obstacle is placed at (15, -20, 48) and shown; one frame
        // must reach state 23 with health 0.
        g.canvas.health = 1;
        Obstacle block = ((Obstacle[]) g.get("obstacles"))[0];
        block.mesh.setTranslation(15.0f, -20.0f, 48.0f);
        block.mesh.setRenderingEnable(true);
        g.frames(1);
        assertEquals(23, g.state());
        assertEquals(0, g.canvas.health);
        g.ago("gameOverTime", 4500);
        g.frames(1);
        assertNotNull(g.get("gameOverCgImage"), "the art swap");
        g.ago("gameOverTime", 12001);
        g.frames(1);
        assertEquals(27, g.state());
        g.ago("endScreenTime", 1001);
        g.frames(1);
        assertEquals(28, g.state());
        // The score must land at index 0 both in highScores and as text in the first of five Rec
        // records.
        assertEquals(0, g.canvas.highScoreIndex);
        assertEquals(Integer.toString(g.canvas.score), GameHost.readStore("Rec", 5)[0]);
        assertEquals(g.canvas.score, g.canvas.highScores[0]);
    }

    @Test
    void beatingBossThreeOnTheThirdLoopWinsAndClosesWithTwoStories() {
        GameHost g = playing();
        // Stage 2 makes this the third loop, given that finishing the first loop leaves stage 1.
        g.canvas.stage = 2;
        g.beatWorld(8);
        g.leaveBoss();
        g.beatWorld(14);
        g.leaveBoss();
        g.beatWorld(20);
        // Here the defeat goes to state 23 with won set instead of to a story; after its timer the
        // world 3 and world 4 stories play before state 27.
        g.ago("bossDefeatTime", 5001);
        g.frames(2);
        assertEquals(23, g.state());
        assertEquals(Boolean.TRUE, g.get("won"));
        g.ago("gameOverTime", 4001);
        g.frames(1);
        assertEquals(31, g.state());
        assertEquals(3, g.canvas.world);
        g.endStory();
        assertEquals(31, g.state());
        assertEquals(4, g.canvas.world);
        g.endStory();
        assertEquals(27, g.state());
        g.ago("endScreenTime", 1001);
        g.frames(1);
        assertEquals(28, g.state());
        assertEquals(g.canvas.score, g.canvas.highScores[0]);
    }

    @Test
    void inGameMenuResumesAndQuitsToTheTitle() {
        GameHost g = playing();
        // Key code 42 opens state 25; FIRE or a tap at (80, 115) resumes to 5, GAME_A reopens it,
        // and a tap at (80, 160) quits to 2.
        g.key(42);
        assertEquals(25, g.state());
        g.action(Canvas.FIRE);
        assertEquals(5, g.state());
        g.action(Canvas.GAME_A);
        assertEquals(25, g.state());
        g.tap(80, 115);
        assertEquals(5, g.state());
        g.canvas.score = 5;
        g.key(42);
        g.tap(80, 160);
        assertEquals(2, g.state());
        // Quitting resets the score to 2000 from the 5 set just before.
        assertEquals(2000, g.canvas.score);
    }

    @Test
    void pausingDuringPlayStopsTheMusicAndComesBackInTheMenu() throws Exception {
        GameHost g = playing();
        g.waitForTrack(2);
        MIDletAccess host = MIDletBridge.getMIDletAccess(g.midlet);
        // pauseApp is called as the platform would; the music need not stop at once, so its state
        // is polled up to 40 times at 50 ms.
        host.pauseApp();
        assertTrue(g.canvas.isTransitioning());
        assertEquals(25, g.state());
        for (int i = 0; i < 40 && g.canvas.soundPlayer.player.getState() == javax.microedition.media.Player.STARTED; i++) {
            GameHost.sleep(50);
        }
        assertTrue(g.canvas.soundPlayer.player.getState() != javax.microedition.media.Player.STARTED);
        // Resuming clears the transition but stays in the menu, so FIRE is still needed to return
        // to play.
        host.startApp();
        assertFalse(g.canvas.isTransitioning());
        assertEquals(25, g.state());
        g.flush();
        g.action(Canvas.FIRE);
        assertEquals(5, g.state());

        javax.microedition.lcdui.Display.getDisplay(g.midlet).setCurrent(new Form("call"));
        // showing the Form queues the canvas's hideNotify behind whatever is queued then
        g.flush();
        // The first flush drains what was already queued, and this one runs the hideNotify.
        g.flush();
        assertTrue(g.canvas.isTransitioning());
        assertEquals(25, g.state());
        javax.microedition.lcdui.Display.getDisplay(g.midlet).setCurrent(g.canvas);
        g.flush();
        assertFalse(g.canvas.isTransitioning());
    }

    @Test
    void musicFollowsTheState() throws Exception {
        GameHost g = GameHost.start();
        g.ownFrames();
        g.toMenu();
        g.waitForTrack(0);
        // -1 is the MMAPI loop count for playing without end, so the title track repeats.
        assertEquals(-1, ((Integer) GameHost.field(g.canvas.soundPlayer.player, "iLoopCount")).intValue());
        g.select(0);
        g.endStory();
        // Tracks must follow play (2), stage clear (1) and leaving stage clear (3).
        g.waitForTrack(2);
        g.canvas.coinCount = 2;
        g.frames(1);
        g.waitForTrack(1);
        g.ago("stageClearTime", 7001);
        g.frames(1);
        g.waitForTrack(3);
    }
}
