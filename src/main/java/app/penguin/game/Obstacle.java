/*
 * Wraps one mesh as an obstacle of kind 0 to 4 and tests whether a point hits it. The constructor
 * poses the mesh for its kind at z -200, hides it, copies its translation into position and then
 * sets the per-kind offset. collidesWith measures the point against position plus offset, with box
 * sizes chosen by kind. update copies the mesh's translation into position and applyPosition
 * copies position back to the mesh. Any other kind gets no pose and never collides.
 */
package app.penguin.game;

import javax.microedition.m3g.Mesh;

public class Obstacle {
    public int kind;
    public float[] position = new float[3];
    private float[] offset = new float[3];
    public Mesh mesh = null;

    /**
     * placeMesh fills position through update; without it, position stays at zero.
     */
    public Obstacle(int kind, Mesh mesh) {
        this.kind = kind;
        this.mesh = mesh;
        placeMesh();
        setOffsets();
    }

    /**
     * Example: a kind 0 mesh at x 0, z -200 gives a centre of x -15, z -190, so a point at x -30,
     * z -195 is inside (15 < 22 and 5 < 10).
     */
    public final boolean collidesWith(float[] pos, Player player) {
        float x = this.position[0] + this.offset[0];
        float z = this.position[2] + this.offset[2];
        switch (this.kind) {
            case 0:
                // The height rule follows the player's jumpSpeed. While it is zero or positive,
                // only y below -10 hits. Once it is negative, any y below 0 hits.
                if (Math.abs(pos[0] - x) < 22.0f && Math.abs(pos[2] - z) < 10.0f && ((pos[1] < -10.0f && player.jumpSpeed >= 0.0f) || (pos[1] < 0.0f && player.jumpSpeed < 0.0f))) {
                    return true;
                }
                return false;
            case 1:
                if (Math.abs(pos[0] - x) < 22.0f && Math.abs(pos[2] - z) < 10.0f && ((pos[1] < -10.0f && player.jumpSpeed >= 0.0f) || (pos[1] < 0.0f && player.jumpSpeed < 0.0f))) {
                    return true;
                }
                return false;
            case 2:
                // Kind 2 is 80 wide either way, but a point with x strictly between -21 and 0
                // never hits. For example, x -10 is inside the width yet returns false.
                if (Math.abs(pos[0] - x) < 80.0f && Math.abs(pos[2] - z) < 10.0f && (!(pos[0] > -21.0f) || !(pos[0] < 0.0f))) {
                    return true;
                }
                return false;
            case 3:
                if (Math.abs(pos[0] - x) < 50.0f && Math.abs(pos[2] - z) < 8.0f) {
                    return true;
                }
                return false;
            case 4:
                if (Math.abs(pos[0] - x) < 50.0f && Math.abs(pos[2] - z) < 8.0f) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * This must be called after the mesh moves, or collidesWith tests a stale position.
     */
    public final void update() {
        this.mesh.getTranslation(this.position);
    }

    private void setOffsets() {
        switch (this.kind) {
            case 0:
                this.offset[0] = -15.0f;
                this.offset[2] = 10.0f;
                return;
            case 1:
                this.offset[0] = 0.0f;
                this.offset[2] = 0.0f;
                return;
            case 2:
                this.offset[0] = 0.0f;
                this.offset[2] = 20.0f;
                return;
            case 3:
                this.offset[0] = 0.0f;
                this.offset[2] = 0.0f;
                return;
            case 4:
                this.offset[0] = 0.0f;
                this.offset[2] = 0.0f;
                return;
            default:
                return;
        }
    }

    private void placeMesh() {
        switch (this.kind) {
            case 0:
                this.mesh.setTranslation(0.0f, -20.0f, -200.0f);
                this.mesh.postRotate(-90.0f, 0.0f, 1.0f, 0.0f);
                break;
            case 1:
                this.mesh.setTranslation(0.0f, -15.0f, -200.0f);
                this.mesh.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
                break;
            case 2:
                this.mesh.setTranslation(0.0f, -20.0f, -200.0f);
                this.mesh.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
                this.mesh.postRotate(180.0f, 0.0f, 0.0f, 1.0f);
                break;
            case 3:
                this.mesh.setTranslation(-50.0f, -20.0f, -200.0f);
                this.mesh.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
                break;
            case 4:
                this.mesh.setTranslation(50.0f, -20.0f, -200.0f);
                this.mesh.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
                break;
        }
        // Once posed, the mesh stays hidden until other code turns its rendering back on.
        this.mesh.setRenderingEnable(false);
        update();
    }

    public final void applyPosition() {
        this.mesh.setTranslation(this.position[0], this.position[1], this.position[2]);
    }
}
