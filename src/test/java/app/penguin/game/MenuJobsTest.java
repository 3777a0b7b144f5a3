/*
 * Each test starts the MIDlet through GameHost, drives it with keys, taps, commands and painted
 * frames, then reads canvas fields by reflection and the "Lan", "Rec" and "Sound" record stores.
 * GameHost.start ends any MIDlet an earlier test left running and empties every store, so no test
 * sees another's saved settings. GameHost.launch starts the MIDlet again but keeps the stores,
 * which is how the tests check that a setting survives an exit. Screens are told apart by the
 * canvas state number, with 3 as the menu.
 */
package app.penguin.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalbefen.CrazyPenguin3D.midlet.CrazyPenguin3DMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.m3g.Mesh;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 8: the start and the main menu's entries. */
class MenuJobsTest {

    @Test
    void startReadsTheStoresLoadsTheSceneAndShowsTheTitle() throws Exception {
        GameHost.start().until(2, 10);
        // The first run is ended before the stores are written, so the relaunch reads these values
        // instead of ones the running MIDlet would save over them.
        CrazyPenguin3DMIDlet.exit();
        GameHost.writeStore("Lan", new String[]{"3"});
        GameHost.writeStore("Rec", new String[]{"900", "500", "300", "200", "100"});
        GameHost.writeStore("Sound", new String[]{"0"});
        GameHost g = GameHost.launch();

        assertEquals(3, g.canvas.languageIndex);
        assertArrayEquals(new int[]{900, 500, 300, 200, 100}, g.canvas.highScores);
        // The MIDlet's own timer paints the frames.
        for (int i = 0; i < 60 && g.state() != 2; i++) {
            GameHost.sleep(50);
        }
        assertEquals(2, g.state());
        assertFalse(g.canvas.soundPlayer.enabled);
        assertNotNull(g.get("musicThread"));
        assertNotNull(((Mesh[]) g.get("coins"))[0]);
        assertNotNull(g.get("titleImage"));
        float[] before = new float[3];
        float[] after = new float[3];
        ((Mesh[]) g.get("groundTiles"))[0].getTranslation(before);
        g.frames(1);
        ((Mesh[]) g.get("groundTiles"))[0].getTranslation(after);
        // A ground tile's z grows across one painted frame, so the scene keeps moving while the
        // title shows.
        assertTrue(after[2] > before[2], "the scene scrolls behind the title");
    }

    @Test
    void mainMenuSlidesInWrapsAndSelects() {
        GameHost g = GameHost.start();
        g.until(2, 10);
        // Key '1' leaves the title for the menu, but the menu is still sliding in, so the DOWN
        // below is ignored.
        g.key('1');
        assertEquals(3, g.state());
        g.action(Canvas.DOWN);
        assertEquals(0, g.get("menuSelection"), "keys wait until the menu has slid in");
        while (g.canvas.menuY != g.canvas.menuTargetY) {
            g.frames(1);
        }
        // From entry 0, UP wraps to the last entry, 6, and DOWN wraps back to 0.
        g.action(Canvas.UP);
        assertEquals(6, g.get("menuSelection"));
        g.action(Canvas.DOWN);
        assertEquals(0, g.get("menuSelection"));
        g.select(3);
        assertEquals(28, g.state());
        g.action(Canvas.FIRE);
        // After FIRE, a tap at 90,230 both picks entry 4 and opens its screen, state 26.
        g.tap(90, 230);
        assertEquals(4, g.get("menuSelection"));
        assertEquals(26, g.state());
    }

    @Test
    void languageCyclesAppliesAndIsKept() throws Exception {
        GameHost g = GameHost.start();
        g.toMenu();
        g.action(Canvas.DOWN);
        // Entry 1 holds the language: LEFT from index 0 wraps to 3, then three RIGHTs go 3, 0, 1,
        // 2.
        g.action(Canvas.LEFT);
        assertEquals(3, g.canvas.languageIndex);
        g.action(Canvas.RIGHT);
        g.action(Canvas.RIGHT);
        g.action(Canvas.RIGHT);
        assertEquals(2, g.canvas.languageIndex);
        assertEquals(0, g.canvas.appliedLanguage, "the choice waits for confirmation");
        g.action(Canvas.FIRE);
        g.frames(1);
        assertEquals(2, g.canvas.appliedLanguage);
        assertEquals("SC", ((String[]) g.get("languageCodes"))[0]);
        assertNotNull(g.get("menu01Image"), "the localized art is loaded again");

        // The tap sets index 1 and applies it at once, with no FIRE, so the codes change straight
        // away.
        g.tap(180, 165);
        assertEquals(1, g.canvas.languageIndex);
        assertEquals("TC", ((String[]) g.get("languageCodes"))[0]);
        // Exiting writes the index to "Lan", and a relaunch reads it back.
        CrazyPenguin3DMIDlet.exit();
        assertEquals("1", GameHost.readStore("Lan", 1)[0]);
        assertEquals(1, GameHost.launch().canvas.languageIndex);
    }

    @Test
    void soundTogglesTheMusicAndIsKept() throws Exception {
        GameHost g = GameHost.start();
        g.toMenu();
        // The music thread must be playing track 0 before entry 2 is chosen, or the stop could not
        // be seen.
        g.waitForTrack(0);
        g.select(2);
        assertFalse(g.canvas.soundPlayer.enabled);
        assertTrue(g.canvas.soundPlayer.player.getState() != Player.STARTED);
        // The cursor stays on entry 2, so FIRE turns the sound back on and the track starts again.
        g.action(Canvas.FIRE);
        assertTrue(g.canvas.soundPlayer.enabled);
        assertEquals(Player.STARTED, g.canvas.soundPlayer.player.getState());

        g.select(0);
        g.until(31, 5);
        g.endStory();
        // In play, key 42 followed by DOWN and FIRE turns the sound off and shows state 29.
        g.key(42);
        g.action(Canvas.DOWN);
        g.action(Canvas.FIRE);
        assertFalse(g.canvas.soundPlayer.enabled);
        assertEquals(29, g.state(), "the SAVING notice shows");
        g.frames(1);
        assertEquals(29, g.state());
        // The notice holds over a frame until savingTime is moved back 201 ms; the next frame then
        // leaves it for state 25.
        g.ago("savingTime", 201);
        g.frames(1);
        assertEquals(25, g.state());
        CrazyPenguin3DMIDlet.exit();
        assertEquals("0", GameHost.readStore("Sound", 1)[0]);
        GameHost again = GameHost.launch();
        // The relaunch paints one frame before the sound setting read from "Sound" is checked.
        again.frames(1);
        assertFalse(again.canvas.soundPlayer.enabled);
    }

    @Test
    void highScoresOpenAndCloseByKeyOrTap() {
        GameHost g = GameHost.start();
        g.toMenu();
        g.select(3);
        assertEquals(28, g.state());
        g.action(Canvas.LEFT);
        assertEquals(3, g.state());
        g.select(3);
        // LEFT, key '8' and a tap at 10,10 each close state 28 back to the menu.
        g.key('8');
        assertEquals(3, g.state());
        g.select(3);
        g.tap(10, 10);
        assertEquals(3, g.state());
    }

    @Test
    void helpStepsThroughThreePagesAndCloses() {
        GameHost g = GameHost.start();
        g.toMenu();
        g.select(4);
        assertEquals(26, g.state());
        g.action(Canvas.DOWN);
        g.action(Canvas.DOWN);
        g.action(Canvas.DOWN);
        assertEquals(2, g.get("helpPage"));
        g.action(Canvas.UP);
        assertEquals(1, g.get("helpPage"));
        // A tap turns one page on, and a tap on page 2 closes help.
        g.tap(10, 10);
        assertEquals(2, g.get("helpPage"));
        g.tap(10, 10);
        assertEquals(3, g.state());
        g.select(4);
        // FIRE closes help even from its first page.
        g.action(Canvas.FIRE);
        assertEquals(3, g.state());
    }

    @Test
    void aboutOpensAndClosesByKeyOrTap() {
        GameHost g = GameHost.start();
        g.toMenu();
        g.select(5);
        assertEquals(30, g.state());
        g.action(Canvas.RIGHT);
        assertEquals(3, g.state());
        g.select(5);
        // RIGHT, key '5' and a tap at 10,10 each close state 30 back to the menu.
        g.key('5');
        assertEquals(3, g.state());
        g.select(5);
        g.tap(10, 10);
        assertEquals(3, g.state());
    }

    @Test
    void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        GameHost g = GameHost.start();
        g.until(2, 10);
        // The exit command ends the MIDlet from the title, with no menu needed.
        g.display.commandAction((Command) g.get("exitCommand"), g.canvas);
        assertNull(CrazyPenguin3DMIDlet.instance);

        g = GameHost.start();
        g.toMenu();
        // The settings are set directly on the canvas so that choosing entry 6 must save them to
        // the stores on the way out.
        g.canvas.languageIndex = 3;
        g.canvas.soundPlayer.enabled = false;
        g.select(6);
        assertNull(CrazyPenguin3DMIDlet.instance);
        assertEquals("3", GameHost.readStore("Lan", 1)[0]);
        assertEquals("0", GameHost.readStore("Sound", 1)[0]);
        // The host goes on ending the MIDlet's threads after it is gone.
        GameHost.sleep(1000);
    }
}
