package app.penguin.game;

import java.util.Random;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

/**
 * Penguin mesh driven by up/down, jump and sideways input. It also releases a drop mesh during
 * jumps, which is checked against the canvas's left, center and right targets.
 */
public class Player {
    static boolean verticalSpeed = true;
    public boolean raising = false;
    public boolean lowering = false;
    private boolean grounded = true;
    private float[] position = {0.0f, 30.0f, 130.0f};
    private Mesh penguinMesh = null;
    private float tilt = -30.0f;
    private int jumpFrame = 0;
    private float pendulumAngle = 0.0f;
    private float pendulumDirection = 1.0f;
    private boolean swingReady = true;
    private long pauseStart = 0;
    private boolean inPause = false;
    private int dropState = 3;
    private Mesh dropMesh = null;
    public float jumpSpeed = 0.0f;
    public float yDropOffset = 0.0f;
    private int dropFrame = 0;
    private final int stateIdle = 0;
    private final int stateActive = 1;
    private final int stateRecover = 2;
    private final int stateDropped = 3;
    public final int stateHurt = 0;
    public final int stateHang = 1;
    public final int stateNormal = 2;
    public int swingState = stateNormal;
    private int swingDir = 1;
    private long swingStart = 0;
    private PenguinCanvas canvas = null;
    private Group group = null;
    private boolean isRotated = false;
    private Random random = new Random(25565L);
    public boolean jumping;
    public boolean movingLeft;
    public boolean movingRight;

    public Player(Mesh penguinMesh, PenguinCanvas canvas, Mesh dropMesh) {
        this.penguinMesh = penguinMesh;
        this.dropMesh = dropMesh;
        this.penguinMesh.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        this.penguinMesh.postRotate(180.0f, 0.0f, 0.0f, 1.0f);
        this.penguinMesh.setTranslation(0.0f, -20.0f, 70.0f);
        this.canvas = canvas;
    }

    /**
     * Returns a new array each call, so callers may change it freely.
     */
    public final float[] getPosition() {
        float[] currentPos = new float[3];
        this.penguinMesh.getTranslation(currentPos);
        return currentPos;
    }

    /**
     * A hit needs the drop visible, its z at 5 or less, and leftWingCount strictly between the
     * level's low and high bounds. It returns true only when this hit takes health to 0 or below,
     * which clamps health at 0, sets swingState to stateNormal and skips initLeftWingSway. Other
     * hits and misses still call initLeftWingSway.
     */
    public final boolean checkBoss2Defeated(PenguinCanvas canvas) {
        if (this.dropMesh.isRenderingEnabled()) {
            float[] pos = new float[3];
            this.dropMesh.getTranslation(pos);
            if (canvas.leftWingCount < canvas.boss2RangeMax[canvas.stage] && canvas.leftWingCount > canvas.boss2RangeMin[canvas.stage] && pos[2] <= 5.0f) {
                canvas.stage2Progress[canvas.stage] = canvas.stage2Progress[canvas.stage] - canvas.boss2HitDamage[canvas.stage];
                canvas.leftSwayState = canvas.leftSwayStart;
                if (canvas.stage2Progress[canvas.stage] <= 0.0f) {
                    canvas.stage2Progress[canvas.stage] = 0.0f;
                    this.swingState = stateNormal;
                    return true;
                }
            }
        }
        canvas.initLeftWingSway();
        return false;
    }

    /**
     * Same rules as checkBoss2Defeated, using the boss 3 fields and initRightWingSway.
     */
    public final boolean checkBoss3Defeated(PenguinCanvas canvas) {
        if (this.dropMesh.isRenderingEnabled()) {
            float[] pos = new float[3];
            this.dropMesh.getTranslation(pos);
            if (canvas.rightWingCount < canvas.boss3RangeMax[canvas.stage] && canvas.rightWingCount > canvas.boss3RangeMin[canvas.stage] && pos[2] <= 5.0f) {
                canvas.stage3Progress[canvas.stage] = canvas.stage3Progress[canvas.stage] - canvas.boss3HitDamage[canvas.stage];
                canvas.rightSwayState = canvas.rightSwayStart;
                if (canvas.stage3Progress[canvas.stage] <= 0.0f) {
                    canvas.stage3Progress[canvas.stage] = 0.0f;
                    this.swingState = stateNormal;
                    return true;
                }
            }
        }
        canvas.initRightWingSway();
        return false;
    }

    /**
     * Same rules as checkBoss2Defeated, using the boss 1 fields and initPlatformSway.
     */
    public final boolean checkBoss1Defeated(PenguinCanvas canvas) {
        if (this.dropMesh.isRenderingEnabled()) {
            float[] pos = new float[3];
            this.dropMesh.getTranslation(pos);
            if (canvas.platformSwayCount < canvas.boss1RangeMax[canvas.stage] && canvas.platformSwayCount > canvas.boss1RangeMin[canvas.stage] && pos[2] <= 5.0f) {
                canvas.stage1Progress[canvas.stage] = canvas.stage1Progress[canvas.stage] - canvas.boss1HitDamage[canvas.stage];
                canvas.platformSwayState = canvas.platformSwayStart;
                if (canvas.stage1Progress[canvas.stage] <= 0.0f) {
                    canvas.stage1Progress[canvas.stage] = 0.0f;
                    this.swingState = stateNormal;
                    return true;
                }
            }
        }
        canvas.initPlatformSway();
        return false;
    }

    public final synchronized void update() {
        switch (this.swingState) {
            case stateHurt:
                this.swingStart = System.currentTimeMillis();
                // Java's % keeps the dividend's sign, so a negative draw gives direction 1 and
                // 0..9 gives -1.
                this.swingDir = this.random.nextInt() % 10;
                if (this.swingDir < 0) {
                    this.swingDir = 1;
                } else {
                    this.swingDir = -1;
                }
                this.swingState = stateHang;
                return;
            case stateHang:
                long elapsed = System.currentTimeMillis() - this.swingStart;
                // The penguin turns 20 degrees about Y once during the first 200 ms and turns back
                // on the first call after that.
                if (elapsed < 200) {
                    if (!this.isRotated) {
                        this.penguinMesh.postRotate(this.swingDir * 20.0f, 0.0f, 1.0f, 0.0f);
                        this.isRotated = true;
                        return;
                    }
                    return;
                } else if (this.isRotated) {
                    this.penguinMesh.postRotate(this.swingDir * -20.0f, 0.0f, 1.0f, 0.0f);
                    this.isRotated = false;
                    this.swingState = stateNormal;
                    return;
                } else if (elapsed >= 2000 || this.isRotated) {
                    return;
                } else {
                    // Reached only when the penguin never turned, that is, when the first call came
                    // after 200 ms but before 2000 ms.
                    reset();
                    this.isRotated = false;
                    this.swingState = stateNormal;
                    return;
                }
            case stateNormal:
                // Undoes a turn left in place when the state was set to stateNormal mid-swing, as
                // the checkBoss*Defeated methods do.
                if (this.isRotated) {
                    this.penguinMesh.postRotate(this.swingDir * -20.0f, 0.0f, 1.0f, 0.0f);
                    this.isRotated = false;
                    System.out.println(268);
                }
                return;
            default:
                return;
        }
    }

    /**
     * The angle is in radians and each step moves it 0.2, with the swing written into t. Starting
     * from 0 it pauses, then climbs 0.2 per call to about 3.0, past the 2.967 turn point, where it
     * pauses again. A null t does nothing.
     */
    public final void applyTitleCamera(Transform t) {
        if (t != null) {
            float radius = 90.0f;
            float[] pos = new float[3];
            this.penguinMesh.getTranslation(pos);
            t.postTranslate(radius * ((float) Math.cos(this.pendulumAngle)), 20.0f, 10.0f);
            t.postRotate(((float) Math.toDegrees(this.pendulumAngle)) + 90.0f, 0.0f, 1.0f, 0.0f);
            // Turn around at 10 and 170 degrees (in radians)
            if (this.pendulumAngle < 0.17453292) {
                this.pendulumDirection = 1.0f;
                this.inPause = true;
            }
            if (this.pendulumAngle > 2.9670596) {
                this.pendulumDirection = -1.0f;
                this.inPause = true;
            }
            // swingReady doubles as "pause timer not started". The angle is held, though t still
            // gets the current angle, until more than 4000 ms pass. Then one step moves it out of
            // the end zone.
            if (this.inPause) {
                if (this.swingReady) {
                    this.swingReady = false;
                    this.pauseStart = System.currentTimeMillis();
                }
                if (!this.swingReady && System.currentTimeMillis() - this.pauseStart > 4000) {
                    this.swingReady = true;
                    this.inPause = false;
                    this.pendulumAngle += 0.2f * this.pendulumDirection;
                    return;
                }
                return;
            }
            this.pendulumAngle += 0.2f * this.pendulumDirection;
        }
    }

    /**
     * An M3G node can have only one parent, so both meshes leave the old group before joining the
     * new one. The drop starts hidden.
     */
    public final void attachTo(Group group) {
        if (this.group != null) {
            this.group.removeChild(this.penguinMesh);
            this.group.removeChild(this.dropMesh);
            this.group = null;
        }
        group.addChild(this.penguinMesh);
        group.addChild(this.dropMesh);
        this.dropMesh.setRenderingEnable(false);
        this.group = group;
    }

    /**
     * dropState values: 0 places the drop at the penguin and shows it, 1 falls, 2 hides, 3 rests.
     * Only state 3 lets updateCamera start a new drop.
     */
    public final void updateBossFight() {
        switch (this.dropState) {
            case 0:
                float[] pos = new float[3];
                this.penguinMesh.getTranslation(pos);
                this.dropMesh.setTranslation(pos[0], pos[1], pos[2]);
                this.dropMesh.setRenderingEnable(true);
                this.dropState = 1;
                this.dropFrame = 0;
                return;
            case 1:
                float[] pos2 = new float[3];
                this.dropMesh.getTranslation(pos2);
                // The per-frame y change is 4f - f²/2. Frames 0..8 give 0, 3.5, 6, 7.5, 8, 7.5, 6,
                // 3.5, 0, so the drop rises 42 before falling. Each frame it also moves 5 in -z
                // and tilts another 30 degrees.
                this.yDropOffset = (this.dropFrame * 4.0f) + ((this.dropFrame * -1.0f * this.dropFrame) / 2.0f);
                pos2[1] = pos2[1] + this.yDropOffset;
                this.dropFrame++;
                this.dropMesh.setTranslation(pos2[0], pos2[1], pos2[2] - 5.0f);
                this.dropMesh.postRotate(-30.0f, 1.0f, 0.0f, 0.0f);
                // The fall ends once y goes below -8.
                if (pos2[1] < -8.0f) {
                    this.dropState = 2;
                    return;
                }
                return;
            case 2:
                this.dropMesh.setRenderingEnable(false);
                this.dropState = 3;
                return;
            default:
                return;
        }
    }

    public final Transform updateCamera(boolean swingLevel) {
        // Raising keeps y at most 30 and tilt at least -30. Lowering keeps y at least 0 and tilt
        // at most 0.
        if (this.raising) {
            this.position[1] += 4.0f;
            this.tilt -= 4.0f;
            this.position[1] = Math.min(this.position[1], 30.0f);
            this.tilt = Math.max(this.tilt, -30.0f);
        }
        if (this.lowering) {
            this.position[1] -= 4.0f;
            this.tilt += 4.0f;
            this.position[1] = Math.max(this.position[1], 0.0f);
            this.tilt = Math.min(this.tilt, 0.0f);
        }
        float[] pos = new float[3];
        this.penguinMesh.getTranslation(pos);
        if (this.jumping) {
            if (this.grounded) {
                this.grounded = false;
            }
            // The per-frame y change is 4.5f - 0.8f². From the rest height -20, the penguin
            // reaches 3.5 after frame 5 and turns down at frame 6. It passes -30 on frame 9 (y
            // -45.5) and snaps back to -20, so a jump spans 10 updates.
            this.jumpSpeed = (this.jumpFrame * 4.5f) + ((this.jumpFrame * -1.6f * this.jumpFrame) / 2.0f);
            pos[1] = pos[1] + this.jumpSpeed;
            this.jumpFrame++;
            if (pos[1] < -30.0f) {
                pos[1] = -20.0f;
                this.jumpFrame = 0;
                this.jumping = false;
                this.grounded = true;
            }
            // A drop starts only on swing levels, once the jump is descending, and only when no
            // drop is in flight.
            if (swingLevel && this.jumpSpeed < 0.0f && this.dropState == 3) {
                this.dropState = 0;
            }
        } else {
            // Sideways input is ignored mid-jump.
            if (this.movingLeft) {
                pos[0] = pos[0] - 3.5f;
            }
            if (this.movingRight) {
                pos[0] = pos[0] + 3.5f;
            }
        }
        // x is clamped to -25..25 every frame, jumps included.
        pos[0] = Math.max(-25.0f, Math.min(pos[0], 25.0f));
        this.penguinMesh.setTranslation(pos[0], pos[1], pos[2]);
        // The returned transform comes from position and tilt, not from the arm mesh. A new one is
        // built on every call.
        Transform t = new Transform();
        t.postTranslate(this.position[0], this.position[1], this.position[2]);
        t.postRotate(this.tilt, 1.0f, 0.0f, 0.0f);
        return t;
    }

    /**
     * Moves only the penguin; jump state and frame counters are left as they are.
     */
    public final void reset() {
        this.penguinMesh.setTranslation(0.0f, -20.0f, 70.0f);
    }
}
