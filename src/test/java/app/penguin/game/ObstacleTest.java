/*
 * Probes Obstacle.collidesWith for kinds 0 to 5 against one Player, making a fresh Obstacle for
 * each point, so a result depends only on the kind, the point and the player, whose jumpSpeed one
 * test changes midway.
 */
package app.penguin.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.m3g.Mesh;

import org.junit.jupiter.api.Test;

/** The collision rule of each obstacle kind, around the box that placeMesh and setOffsets give. */
class ObstacleTest {
    private final Player player = new Player(new Mesh(null, null, null), null, new Mesh(null, null, null));

    private boolean hits(int kind, float x, float y, float z) {
        return new Obstacle(kind, new Mesh(null, null, null)).collidesWith(new float[]{x, y, z}, player);
    }

    @Test
    void blocksHitInsideStrictBoundsBelowTheirHeight() {
        // Kind 0's box centre is x -15, z -190; kind 1's is x 0, z -200.
        assertTrue(hits(0, 6.9f, -11.0f, -181.0f));
        // 6.9 hits and 7.0 misses at the same y, and z -181 hits where -180 misses, so the box
        // must end exactly on x 7 and z -180 with those edges left out.
        assertFalse(hits(0, 7.0f, -11.0f, -190.0f), "an edge misses");
        assertFalse(hits(0, -15.0f, -11.0f, -180.0f), "an edge misses");
        assertFalse(hits(1, 0.0f, -10.0f, -200.0f), "at y -10 a rising player clears it");
        // Kind 1 depends on jumpSpeed as well as y: only after the speed becomes -1 is a hit
        // expected, at y -5 but not at y 0.
        player.jumpSpeed = -1.0f;
        assertTrue(hits(1, 0.0f, -5.0f, -200.0f), "a falling player hits below y 0");
        assertFalse(hits(1, 0.0f, 0.0f, -200.0f));
    }

    @Test
    void kindTwoLeavesAGapBetweenXMinus21AndZero() {
        // x -10 lies in the gap while -21 and 0 both hit, so the gap is open only strictly between
        // them; z -190 is outside kind 2's depth.
        assertFalse(hits(2, -10.0f, 50.0f, -180.0f));
        assertTrue(hits(2, -21.0f, 50.0f, -180.0f));
        assertTrue(hits(2, 0.0f, 50.0f, -180.0f));
        assertTrue(hits(2, 79.0f, 50.0f, -180.0f));
        assertFalse(hits(2, 0.0f, 50.0f, -190.0f));
    }

    @Test
    void laneKindsIgnoreHeightAndOtherKindsNeverHit() {
        assertTrue(hits(3, -50.0f, 500.0f, -200.0f));
        assertTrue(hits(4, 99.0f, -500.0f, -207.9f));
        assertFalse(hits(4, 100.0f, 0.0f, -200.0f));
        assertFalse(hits(3, -50.0f, 0.0f, -208.0f));
        assertFalse(hits(5, 0.0f, -20.0f, -200.0f));
    }
}
