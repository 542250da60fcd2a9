/*
 * Entities come from a fixed pool that must be filled by setUnit after allocate; spawn reuses the
 * first slot that is not alive, sets it up and appends it to a singly linked list starting at
 * head. Each frame, move applies the velocity one axis at a time and asks blocked whether the box
 * there hits blocking tiles or units, and draw advances the animation and draws the current frame.
 * Subclasses supply reset, update and the tile and unit rules that blocked calls. The type table
 * read by load gives each type its sprite and box, so it is needed before any spawn.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The base of every unit: the pool and the list of live entities, animation, motion and
 * collision. Positions are pixels; fixedX and fixedY hold them with 8 fraction bits.
 */
public abstract class Entity {
    /**
     * First live entity; spawn order is kept, except that takeLead moves one entity to the front.
     */
    static Entity head;
    private static Entity[] pool;
    // Per entity type: sprite index, box width, box height.
    private static byte[][] typeTable;
    Entity nextEntity;
    private boolean alive;
    boolean active;
    boolean visible;
    boolean enabled;
    int id;
    int type;
    int dir;
    Sprite sprite;
    int posX;
    int posY;
    int fixedX;
    int fixedY;
    int stepX;
    int stepY;
    private int velocityX;
    private int velocityY;
    int animSpeedX;
    int animSpeedY;
    /**
     * -1 means no path target, so move does not try to snap.
     */
    private int pathX = -1;
    private int pathY;
    int frame;
    private int anim;
    private int frameTimer;
    boolean animDone;
    int holdTime;
    boolean reverse;
    private boolean paused;
    /**
     * Box as x1, y1, x2, y2 in pixels, with its bottom centre at the position.
     */
    final int[] bounds = new int[4];
    final int[] area = new int[4];
    /**
     * Two x, y pairs, kept in step with the position and the current frame by syncPoints.
     */
    final int[] waypoints = new int[4];
    private final short[] points = new short[4];
    private boolean started;
    boolean ofLevel;
    boolean solid;
    boolean blocksUnits;
    boolean collides;
    boolean passThrough;
    boolean triggersEvents;
    /**
     * Cleared at the start of each move that has velocity, then built from mergeFlags on tiles and
     * getUnitBonus on units.
     */
    int collisionFlags;

    public abstract void reset();

    public abstract void update();

    public abstract int getEffectCode(int x, int y);

    public abstract int mergeFlags(int cell, int priority, int tileFlags, int flagType, int currentFlags);

    public abstract int getUnitBonus(Entity other);

    public static void allocate(int count, int unused) {
        // Every slot must be set by setUnit before spawn, which reads each slot's alive flag; head
        // is cleared, so any earlier list is dropped.
        pool = new Entity[count];
        head = null;
    }

    public static void setUnit(int index, Entity unit) {
        pool[index] = unit;
    }

    public static void load(DataInputStream stream) throws Exception {
        // The count is an unsigned byte, so up to 255 types of three bytes each.
        typeTable = new byte[stream.readByte() & 0xff][3];
        for (int i = 0; i < typeTable.length; i++) {
            stream.readFully(typeTable[i]);
        }
    }

    public static int spriteIndex(int type) {
        return typeTable[type][0];
    }

    public static Entity spawn(int type, int dir, int x, int y) {
        return spawn(type, dir, x, y, null);
    }

    // A level record is {type, dir, id, x, y, flags, four points, area x1, y1, x2, y2}; flag 1
    // starts a trigger at once.
    static Entity spawn(int type, int dir, int x, int y, short[] record) {
        Entity entity = null;
        // The first slot not alive is taken; the loop stops once one is found.
        for (int i = 0; entity == null && i < pool.length; i++) {
            if (!pool[i].alive) {
                entity = pool[i];
            }
        }
        entity.type = type;
        // Without a level record the id is the type, so findById with that type can find it.
        entity.id = record != null ? record[2] : type;
        entity.started = record != null && (record[5] & 1) != 0;
        // Whether a level was loaded at spawn time is kept on the entity.
        entity.ofLevel = Stage.levelLoaded;
        for (int i = 0; i < 4; i++) {
            entity.points[i] = record != null ? record[6 + i] : 0;
            entity.area[i] = record != null ? record[10 + i] : 0;
        }
        entity.sprite = GameCanvas.sprites[spriteIndex(type)];
        entity.anim = -1;
        entity.active = true;
        entity.visible = true;
        entity.paused = false;
        entity.reverse = false;
        // settle clears any path and velocity; setDirection with flags 15 (1|2|4|8) then restarts
        // the animation and takes both velocities from it.
        entity.settle();
        entity.setFixedPosition(x << 8, y << 8, true);
        entity.setDirection(dir, 15);
        // The first step is the velocity in whole pixels: 384 (1.5 pixels in fixed point) gives 1.
        entity.stepX = entity.velocityX >> 8;
        entity.stepY = entity.velocityY >> 8;
        // The entity is linked in before the subclass's reset runs, so reset sees it placed,
        // animated and in the list.
        entity.setAlive(true);
        entity.reset();
        return entity;
    }

    public final void setAlive(boolean live) {
        // Nothing changes when the state is the same, so an entity already in the list is not
        // linked twice.
        if (live == alive) {
            return;
        }
        alive = live;
        if (live) {
            nextEntity = null;
            if (head == null) {
                head = this;
            } else {
                // Walks to the tail, so appending costs one step per live entity.
                Entity last = head;
                while (last.nextEntity != null) {
                    last = last.nextEntity;
                }
                last.nextEntity = this;
            }
        } else if (head == this) {
            head = nextEntity;
        } else {
            // The unlinked entity keeps its link, so a walk that stands on it goes on past it.
            for (Entity e = head; e != null; e = e.nextEntity) {
                if (e.nextEntity == this) {
                    e.nextEntity = nextEntity;
                    break;
                }
            }
        }
    }

    final boolean isAlive() {
        return alive;
    }

    public final void activate() {
        active = true;
    }

    // The party leader goes to the front of the list: it moves before the others each frame.
    public final void takeLead() {
        if (head != this) {
            setAlive(false);
            // alive is set back directly instead of through setAlive, which would append at the
            // tail instead of the front.
            alive = true;
            nextEntity = head;
            head = this;
        }
    }

    public final boolean isStarted() {
        return started;
    }

    public static Entity findById(int id) {
        for (Entity e = head; e != null; e = e.nextEntity) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    /**
     * The first match in list order is returned.
     */
    public static Entity findByType(int type, int dir) {
        for (Entity e = head; e != null; e = e.nextEntity) {
            if (e.type == type && e.dir == dir) {
                return e;
            }
        }
        return null;
    }

    public final void spawnEffect(int type, int dir, boolean unused) {
        spawn(type, dir, posX, posY);
    }

    // Picks animation anim of the sprite (0 when it has none of that number). Flags: 1 and 2
    // restart it even when it is the current one, unless 0x400 is set; 4 and 8 take its x and y
    // velocity.
    public final void setDirection(int anim, int flags) {
        dir = anim;
        // An animation number out of range plays animation 0, but dir keeps the number asked for.
        int picked = anim >= 0 && anim < sprite.anims.length ? anim : 0;
        // With flags 15 the animation restarts even when it is the same one; with 0x404 it keeps
        // running and only the x velocity is taken.
        if (picked != this.anim || (flags & 3) != 0 && (flags & 0x400) == 0) {
            this.anim = picked;
            frame = -1;
            frameTimer = 0;
            animDone = false;
        }
        short[] steps = sprite.anims[picked];
        // A reversed entity moves the other way along x.
        animSpeedX = reverse ? -steps[0] : steps[0];
        animSpeedY = steps[1];
        if ((flags & 4) != 0) {
            velocityX = animSpeedX;
        }
        if ((flags & 8) != 0) {
            velocityY = animSpeedY;
        }
        syncPoints();
    }

    public final void setReverse(boolean flip, int flags) {
        reverse = flip;
        setDirection(dir, flags);
    }

    public final void setPaused(boolean pause) {
        paused = pause;
    }

    public final void stop() {
        velocityX = 0;
        velocityY = 0;
    }

    public final void setVelocityX(int velocity) {
        velocityX = velocity;
    }

    public final void setVelocityY(int velocity) {
        velocityY = velocity;
    }

    // Stands still where it is.
    public final void settle() {
        stop();
        pathX = -1;
        stepX = 0;
        stepY = 0;
    }

    // Walks straight to (x, y) at speed pixels a frame.
    public final void startPath(int x, int y, int speed, int unused) {
        pathX = x;
        pathY = y;
        int angle = Util.angle(x - posX, y - posY, true);
        velocityX = Util.polarX(speed << 8, angle);
        velocityY = Util.polarY(speed << 8, angle);
    }

    public final void moveTo(int x, int y, boolean stop) {
        if (stop) {
            settle();
        }
        setFixedPosition(x << 8, y << 8, stop);
    }

    public final void setFixedPosition(int x, int y, boolean unused) {
        fixedX = x;
        fixedY = y;
        posX = x >> 8;
        posY = y >> 8;
        byte[] box = typeTable[type];
        // Box centred on posX with its bottom at posY: posX 50, posY 80 and a 10 by 20 box give
        // 45, 60, 55, 80.
        bounds[0] = posX - (box[1] >> 1);
        bounds[1] = posY - box[2];
        bounds[2] = bounds[0] + box[1];
        bounds[3] = posY;
        syncPoints();
    }

    // The points travel with the entity: its own (from the level) plus its frame's.
    private void syncPoints() {
        // The frame being shown, read from the animation's frame and duration pairs; -1 before the
        // first draw or when the animation has no frames.
        int shown = anim < 0 || frame < 0 || sprite.anims[anim].length <= 2 ? -1 : sprite.anims[anim][2 + (frame << 1)];
        for (int i = 0; i < 4; i++) {
            // Even indexes are x and odd ones y; the frame's point is added to the first pair
            // only.
            waypoints[i] = ((i & 1) == 0 ? posX : posY) + points[i] + (shown >= 0 && i < 2 ? sprite.points[(shown << 1) + i] : 0);
        }
    }

    // The pointer is on this entity.
    public final boolean isUnderPointer() {
        return Util.contains(bounds, InputState.pointerX + Stage.viewX, InputState.pointerY + Stage.viewY);
    }

    // One frame of motion; a colliding entity does not go into blocking tiles or past units that
    // stop it.
    final void move() {
        int oldX = posX;
        int oldY = posY;
        // Within one step of the target on both axes the entity snaps onto it, and moveTo with
        // stop set clears the path and velocity.
        if (pathX >= 0 && Math.abs(pathX - posX) <= Math.abs(velocityX >> 8) && Math.abs(pathY - posY) <= Math.abs(velocityY >> 8)) {
            moveTo(pathX, pathY, true);
        }
        if (velocityX != 0 || velocityY != 0) {
            collisionFlags = 0;
            // The axes are tried one at a time, so an entity blocked along one can still slide
            // along the other.
            if (!blocked(fixedX + velocityX, fixedY)) {
                setFixedPosition(fixedX + velocityX, fixedY, false);
            }
            if (!blocked(fixedX, fixedY + velocityY)) {
                setFixedPosition(fixedX, fixedY + velocityY, false);
            }
        }
        // The whole pixels actually moved this frame, which can be less than the velocity when
        // blocked.
        stepX = posX - oldX;
        stepY = posY - oldY;
    }

    private boolean blocked(int x, int y) {
        // The entity is moved to the probe position so bounds describe it there, then put back;
        // setFixedPosition also brings bounds and the points back.
        int oldX = fixedX;
        int oldY = fixedY;
        setFixedPosition(x, y, false);
        boolean blocked = false;
        // The box edges are sampled every 16 pixels, and the far edge is always sampled: x 0 to 40
        // gives 0, 16, 32, 40, and after 40 the step of 1 ends the loop.
        for (int tx = bounds[0]; tx <= bounds[2]; tx = tx < bounds[2] ? Math.min(tx + 16, bounds[2]) : tx + 1) {
            for (int ty = bounds[1]; ty <= bounds[3]; ty = ty < bounds[3] ? Math.min(ty + 16, bounds[3]) : ty + 1) {
                int code = getEffectCode(tx, ty);
                // Tile flags 8 and 16 are each passed to mergeFlags, but only 8 makes the move
                // blocked.
                for (int flag = 8; flag <= 16; flag <<= 1) {
                    if ((code & flag) != 0) {
                        collisionFlags = mergeFlags(Stage.cellAt(tx, ty), Stage.tileAt(0, tx, ty), code, flag, collisionFlags);
                    }
                }
                blocked |= (code & 8) != 0;
            }
        }
        // A unit blocks only when it is visible, overlaps and getUnitBonus gives a nonzero value,
        // which is also merged into the flags.
        for (Entity e = head; collides && e != null; e = e.nextEntity) {
            int bonus;
            if (e != this && e.visible && Util.overlaps(bounds, e.bounds) && (bonus = getUnitBonus(e)) != 0) {
                collisionFlags |= bonus;
                blocked = true;
            }
        }
        setFixedPosition(oldX, oldY, false);
        // An entity that does not collide is never blocked, though its tile flags are still
        // gathered.
        return blocked && collides;
    }

    // Draws at its position plus (dx, dy), and moves its animation on by one frame.
    public final void draw(Graphics g, int dx, int dy) {
        if (anim >= 0 && !paused) {
            short[] steps = sprite.anims[anim];
            // The number of frames: the length less the two velocity values, halved.
            int count = steps.length - 2 >> 1;
            // Right after a restart frame is -1, so the first draw shows frame 0 without counting
            // time.
            if (frame < 0) {
                frame = 0;
                frameTimer = 0;
            } else if (count > 0 && ++frameTimer >= steps[3 + (frame << 1)] + (frame == count - 1 ? holdTime : 0)) {
                frameTimer = 0;
                if (++frame >= count) {
                    frame = 0;
                    animDone = true;
                }
            }
            syncPoints();
        }
        drawArrow(g, posX + dx, posY + dy);
    }

    // Draws the current frame at a screen point.
    public final void drawArrow(Graphics g, int x, int y) {
        if (anim >= 0 && sprite.anims[anim].length > 2) {
            // Frame -1 is drawn as the first frame.
            sprite.drawSprite(g, sprite.anims[anim][2 + (Math.max(frame, 0) << 1)], x, y, reverse);
        }
    }
}
