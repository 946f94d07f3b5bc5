import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * Position is 8.8 fixed point, so posX and posY hold pixels times 256. setPosition(10, 0) stores 2560
 * and draw shifts right by 8.
 */
public class MazeActor
{
    static public Pman game;
    static public MazeCanvas view;
    
    static public int cameraX = 0;
    static public int cameraY = 0;
    static public int nextId = 0;
    int index;
    
    // Tile width/height
    int width;
    int height;
    
    // Types of actors
    static public final int NORMAL = 0;
    static public final int FLEE = 1;
    static public final int DEAD = 2;
    static public final int BONUS = 9;
    
    int delay = 0;
    int stepIndex = 1;
    int requestedDir = -1;
    int dir = -1;
    int state = NORMAL;
    int hitIndex;
    
    int waitTimer = 0;
    
    int posX = 0;
    int posY = 0;
    int dirX = 0;
    int dirY = 0;
    int velX = 0; // velocities
    int velY = 0; //
    int speed = 0; // constant speed used to compute velocities
    
    // Position of tile inside sprite map
    int col = 0;
    int row = 0;
    
    int step = 0;
    int frameDelay = 0;
    int delayLeft = 0;
    int endCol = 0;
    boolean active = false;
    boolean loop;
    
    boolean locked;
    
    MazeActor(int w, int h)
    {
        // Indices follow creation order from nextId, which Pman resets so that index equals the
        // ghosts slot.
        index = nextId++;
        width = w;
        height = h;
    }
    
    /**
     * 
     * @param r - row
     * @param c - column
     */
    public void setCell(int r, int c)
    {
        row = r;
        col = c;
    }
    
    public void setRow(int r)
    {
        row = r;
    }
    
    /**
     * 
     * @param delay - in frames
     * @param ec - end column
     */
    public void startAnim(int delay, int ec, boolean loop)
    {
        frameDelay = delay;
        delayLeft = frameDelay;
        endCol = ec;
        step = 1;
        this.loop = loop;
    }
    
    public void reset()
    {
        posX = -width << 8;
        posY = 0;
        hitIndex = -1;
        delay = 0;
        setCell(0,0);
        setSpeed(0);
        setVelocity(0,0);
        startAnim(0,0,false);
        active = false;
        requestedDir = -1;
        state = NORMAL;
        waitTimer = 0;
        stepIndex = 0;
        dir = -1;
    }
    
    /**
     * Sets actor position, while clears less significant bits
     * @param px - position of x coordinate
     * @param py - position of y coordinate
     */
    public void setPosition(int px,	int py)
    {
        posX = px << 8;
        posY = py << 8;
    }
    
    /**
     * Sets actor movement direction
     * @param dx - direction on x axis
     * @param dy - direction on y axis
     */
    public void setVelocity(int dx, int dy)
    {
        dirX = dx;
        dirY = dy;
        
        // Velocity is kept equal to speed times direction, and setSpeed recomputes it the same
        // way, so either may be called first.
        velX = speed * dirX;
        velY = speed * dirY;
    }
    
    /**
     * Sets constant speed and assigns directional velocities
     * @param speed - constant speed
     */
    public void setSpeed(int speed)
    {
        this.speed = speed;
        
        velX = this.speed * dirX;
        velY = this.speed * dirY;
    }
    
    /**
     * Stores in hitIndex the first other active, not dead actor
     * overlapping this one, or -1 if there is none
     */
    public void findCollision()
    {
        hitIndex = -1;
        MazeActor a;
        
        for (int i = 0; i < 6; ++i)
        {
            a = game.ghosts[i];
            // 1024 is 4 pixels in 8.8 fixed point. Only sprites 0 to 5 are checked, and the lowest
            // index wins.
            if (Math.abs(a.posX - posX) < 1024 && Math.abs(a.posY - posY) < 1024
                    && i != this.index && a.active && a.state != MazeActor.DEAD)
                {
                hitIndex = i;
                break;
            }
        }
    }
    
    protected void draw(Graphics g, DirectGraphics dg)
    {
        // If frameDelay is 0 than animation is
        // either paused or displaying one frame only
        if (frameDelay > 0 && --delayLeft == 0)
        {
            delayLeft = frameDelay;

            if (col + step == endCol)
            {
                if (loop)
                    step = -1;
                else 
                    col = -1;
            }
            else if (col + step == -1) // move forward
                step = 1;

            col += step;
        }
        
        // screen position, offset by the shared shift
        int x0 = (this.posX >> 8) + cameraX;
        int y0 = (this.posY >> 8) + cameraY;
        
        // Sprites wholly off screen are skipped. The -8 margin still draws an 8-pixel sprite that
        // is partly visible at the left or top.
        if (x0 < -8 || x0 > view.screenWidth || y0 < -8 || y0 > view.screenHeight)
        	return;
        
        // FLEE actors are not drawn while view.blink is true.
        if (state == MazeActor.FLEE && view.blink)
        	return;

        // set clip area for rendering one frame only
        g.setClip(x0, y0, width, height);

        // draw image template starting from x0 and y0 coordinates
        // subtract starting row and undesired column coordinates
        // before performing frame rendering
        dg.drawImage(view.spriteSheet, x0 - (col << 3),
                y0 - (row << 3), Graphics.LEFT | Graphics.TOP, 0);
    }
}
