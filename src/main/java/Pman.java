/*
 * Runs a maze-chase game as a MIDlet. The constructor builds six 8x8 actors and points their
 * shared static links at this object and its canvas, and startApp loads the stored high score and
 * starts GameLoop on its own thread. Each pass of GameLoop handles the case for the current state,
 * repaints, checks the pause key and then sleeps out the rest of a 50 ms frame. Timed sequences
 * count passes in tick, which is reset to 0 or 1 on each state change. pauseApp and resumeState
 * save and restore both state and tick, and the loop ends once state drops to STATE_QUIT.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Pman extends MIDlet implements CommandListener
{
	private Display display;
	private GameLoop loop;

	// Game states
	public static final int STATE_QUIT	  	 = 0;
	public static final int STATE_PLAY 	 	 = 1;
	public static final int STATE_SUCCESS    = 2;
	public static final int STATE_NEW_ROUND  = 3;
	public static final int STATE_DIE        = 4;
	public static final int STATE_CONTINUE_1 = 5;
	public static final int STATE_CONTINUE_2 = 6;
	public static final int STATE_NEWGAME    = 7;
	public static final int STATE_PAUSE      = 10;

	/**
	 * The platform thread writes this through pauseApp and startApp, and GameLoop writes it on
	 * every change. The loop keeps running for any value above STATE_QUIT, including STATE_PAUSE.
	 */
	int state;
	int saved_state;

	public MazeCanvas view;

	MazeActor player; // represents pacman
	MazeActor spare;
	MazeActor fruit;

	public static final int MAX_SPRITES = 16;
	/**
	 * Slot 0 is the player and slot 5 the fruit. STATE_SUCCESS switches off slots 1 to 5 together.
	 */
	MazeActor[] ghosts = new MazeActor[MAX_SPRITES];

	/**
	 * At 50 ms a frame, tick counts about 20 per second, so a wait of 50 ticks lasts about 2.5 s
	 * when frames finish on time.
	 */
	private final int frameMillis = 50; // msec per frame
	/**
	 * Stays 5000 when the record store holds no record or loading fails.
	 */
	int hi_score = 5000;

	int shownScore;
	/**
	 * Points for the next fleeing actor caught, doubled after each catch, so a bet of 200 pays
	 * 200, 400, 800 and then 1600.
	 */
	int bet;
	int score;
	int tick;
	int saved_tick;
	int level;  // game level
	int round;
	int lives;
	int shownLives;
	int extra;
	boolean new_hi;
	boolean extraLifeGiven;

	/**
	 * Both tables are indexed by level capped at 3, so level 0 pays 200 with popup column 0, and
	 * levels 3 and 4 pay 1000 with column 5.
	 */
	private int[] bonus = { 200, 500, 700, 1000 };
	private int[] bon_col = { 0, 2, 3, 5 };

	/**
	 * Minimal inicialization and creation of sprite objects
	 */
	public Pman() 
	{
		// Create main view object
		display = Display.getDisplay(this);
		view = new MazeCanvas(display,this);
		
		// Initialize actors
		MazeActor.game = this;
		// Indices must match ghosts slots because findCollision skips i == index, so the counter
		// restarts here and slot 0 gets index 0.
		MazeActor.nextId = 0;
		MazeActor.view = view;
		
		// Only slots 0 to 5 are created, and findCollision and the loops over ghosts 1 to 5 never
		// touch the rest of MAX_SPRITES.
		for (int i = 0; i < 6; ++i)
			ghosts[i] = new MazeActor(8, 8);
		
		player = ghosts[0];

		fruit = ghosts[5];
	}

	/**
	 * From this point when game becomes visible on device screen
	 */
	public void startApp() 
	{
		// The platform calls startApp again to resume after pauseApp. The loop still runs, so
		// only the saved state comes back.
		if (loop != null)
		{
			resumeState();
			return;
		}

		// Starting in STATE_CONTINUE_1 makes the first loop pass build the title screen.
		state = STATE_CONTINUE_1;
		// Retrieve game highscore from persistent storage
		loadHiScore();

		// Make main view current in device display
		display.setCurrent(view);

		// Create and start game loop in a separate thread
		(loop = new GameLoop(this)).start();
	}
	
	/**
	 * Opening with true creates the store when it is missing. Record 1 holds one big-endian int.
	 * Any exception is swallowed and leaves the default hi_score in place.
	 */
	private void loadHiScore()
	{
		try
		{
			RecordStore db;
			db = RecordStore.openRecordStore("pmanHiScore", true);
			
			// If record store is newly created or empty
			if (db.getNextRecordID() == 1 )
			{
				db.closeRecordStore();
				return;
			}
			
			byte [] rec;
			rec = db.getRecord(1);
			
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(rec) );
			
			hi_score = dis.readInt();
			dis.close();
			db.closeRecordStore();
		}
		catch (Exception e) {  }
	}
	
	public void saveHiScore()
	{
		try
		{
			RecordStore db;
			db = RecordStore.openRecordStore("pmanHiScore", true);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeInt(hi_score);
			
			dos.close();
			byte rec[] = baos.toByteArray();
			
			// A next ID of 1 means no record was ever added, so addRecord creates the first
			// record, which gets ID 1. Later saves overwrite that same record.
			if (db.getNextRecordID() == 1)
				db.addRecord(rec, 0, rec.length);
			else 
				db.setRecord(1, rec, 0, rec.length);
				
			db.closeRecordStore();
		}
		catch (Exception e) { }
	}

	public void pauseApp() 
	{
		// Saving tick lets resumeState restart a timed sequence at the same frame. No case handles
		// STATE_PAUSE, so the loop only idles while paused.
		// A second pause, such as the platform's while the game is paused, keeps the first's state.
		if (state == STATE_PAUSE)
			return;

		saved_state = state;
		saved_tick = tick;
		state = STATE_PAUSE;
	}

	/**
	 * Puts back the state and frame count saved by pauseApp, so a timed sequence continues from
	 * the frame where it stopped.
	 */
	public void resumeState()
	{
		state = saved_state;
		tick = saved_tick;
	}

	public void destroyApp(boolean arg0)
	{
	}
	
	public void commandAction(Command c, Displayable d)
	{

	}
	
	/**
	 * Ends the MIDlet. GameLoop calls this after its loop exits.
	 */
	public void quit()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Handles the game logic
	 */
	public static class GameLoop extends Thread
	{
		private final Pman game;

		public GameLoop(Pman g) { game = g; }

		public void run()
		{
			long elapsed; // frame rendering time in msecs
			int ofs;

			while (game.state > STATE_QUIT)
			{
				elapsed = System.currentTimeMillis();

				switch(game.state)
				{
					case STATE_PLAY:
					{
						if (game.player.hitIndex > -1)
						{
							if (game.ghosts[game.player.hitIndex].state == MazeActor.FLEE)
							{
								game.ghosts[game.player.hitIndex].state = MazeActor.DEAD;
								// Column 11 of the sprite row is shown for a DEAD actor.
								game.ghosts[game.player.hitIndex].col = 11;
								game.score += game.bet;
								// Popup column for the points just won: a bet of 200 gives 0, 400
								// gives 1, 800 gives 4, and any other value gives 6.
								ofs = (game.bet == 200 ? 0 : game.bet == 400 ? 1 :
									game.bet == 800 ? 4 : 6);
								game.view.showPopup(0, ofs, 10);
								game.bet <<= 1;
							}
							else if (game.ghosts[game.player.hitIndex].state == MazeActor.BONUS)
							{
								game.view.fruitTimer = 0;

								game.score += game.bonus[(game.level < 4) ? game.level : 3];
								game.fruit.active = false;
								// Clearing hitIndex and deactivating the fruit keeps the same
								// bonus from being scored again on the next frame.
								game.player.hitIndex = -1;
								game.view.showPopup(0, game.bon_col[(game.level < 4) ? game.level : 3], 10);
							}
							else if (game.ghosts[game.player.hitIndex].state == MazeActor.NORMAL)
							{
								// tick goes back to 0 so that STATE_DIE runs its first-frame
								// setup.
								game.tick = 0;
								game.state = STATE_DIE;
							}
						}

						game.view.repaint();

						// Key code -7 during play leaves the round and goes back to the title
						// screen.
						if (game.view.lastKey == -7)
							game.state = STATE_CONTINUE_1;

					} break; // -- case STATE_PLAY

					case STATE_SUCCESS:
					{
						// The post-increment tests the old value, so this branch runs only on the
						// first frame and tick is 1 afterwards.
						if (game.tick++ == 0)
						{
							for (int i = 1; i < 6; ++i)
								game.ghosts[i].active = false;

							// posY is 8.8 fixed point, so posY >> 8 gives the player's pixel row, which
							// is moved 8 pixels toward row 61.
							game.view.showPopupAt(1, 1, 40, 50, (game.player.posY >> 8) > 61 ?
									(game.player.posY >> 8) - 8 : (game.player.posY >> 8) + 8);

							game.view.drawScorePanel(-50);
						}
						else if (game.tick < 40 && !game.view.tall)
							game.view.panelY = (game.view.panelY + 25 < game.view.screenHeight / 2 ?
									game.view.panelY + 5 : game.view.panelY);
						else if (game.view.panelY < game.view.screenHeight && !game.view.tall)
							game.view.panelY += 5;
						else if (!game.view.tall || (game.view.tall && game.tick > 80))
						{
							// The level is capped at 4, while round keeps counting.
							game.level = (game.level < 4 ? game.level + 1 : game.level);

							++game.round;

							game.tick = 0;
							game.state = STATE_NEW_ROUND;
						}

						game.view.repaint();

					} break; // -- case STATE_SUCCESS

					case STATE_NEW_ROUND:
					{
						game.view.repaint();

						// The level loads on the first frame. Play starts when tick reaches 50,
						// which is about 2.5 s later.
						if (game.tick++ == 0)
						{
							game.view.showPopupAt(1, 0, 50, 50, 64);
							game.view.loadLevel();
						}
						else if (game.tick == 50)
						{
							game.tick = 0;
							game.state = STATE_PLAY;
						}
					} break; // -- case STATE_NEW_ROUND

					case STATE_DIE:
					{
						if (game.tick++ == 0)
						{
							// A frameDelay of 0 stops MazeActor.draw from stepping the column, so
							// the cells set below are shown as they stand.
							game.player.frameDelay = 0;
							game.view.drawScorePanel(-50);
						}

						game.view.repaint();

						if (game.tick < 20)
						{
							// Ticks 1 to 19 cycle the row by tick mod 4. For example, tick 4 sets
							// cell (1,3), tick 5 row 2, tick 6 row 0 and tick 7 row 3.
							if (game.tick % 4 == 0)
								game.player.setCell(1, 3);
							else if (game.tick % 4 == 1)
								game.player.setRow(2);
							else if (game.tick % 4 == 2)
								game.player.setRow(0);
							else if (game.tick % 4 == 3)
								game.player.setRow(3);

							if (game.tick == 15)
							{
								// The popup column is 5 minus the lives left, so losing the second
								// of three lives leaves 1 and shows column 4.
								--game.lives;
								game.view.showPopupAt(1, 5 - game.lives, (game.lives > 0 ?
										35 : 50), 50, (game.player.posY >> 8) > 61 ?
												(game.player.posY >> 8) - 8 : (game.player.posY >> 8) + 8);
							}
						}
						else if (game.tick < 28)
							game.player.setCell((game.tick >> 1) - 10, 5);
						else if (game.tick == 28)
							game.player.active = false;
						else if (game.tick == 50)
						{
							// With lives left, tick is reset here, so the branches for ticks above
							// 50 only run after the last life is lost.
							if (game.lives > 0)
							{
								game.view.resetPositions();
								game.tick = 0;
								game.state = STATE_PLAY;
							}
							else if (game.score > game.hi_score || game.new_hi)
							{
								game.view.showPopupAt(1, 6, 45, 50, (game.player.posY >> 8) > 61 ?
										(game.player.posY >> 8) - 8 : (game.player.posY >> 8) + 8);
							}
						}
						else if (game.tick > 50 && game.tick < 100 && !game.view.tall)
							game.view.panelY = (game.view.panelY + 25 < game.view.screenHeight / 2 ?
									game.view.panelY + 5 : game.view.panelY);
						else if (game.tick > 100 && game.view.panelY < game.view.screenHeight && !game.view.tall)
							game.view.panelY += 5;
						else if (game.tick > 100)
						{
							// The game-over panel rises until tick 100 and then slides down off
							// screen. After that the score is stored if it beat the record, and
							// the game returns to the title.
							if (game.score > game.hi_score || game.new_hi)
							{
								game.hi_score = game.score;
								game.saveHiScore();
							}

							game.tick = 0;
							game.state = STATE_CONTINUE_1;
							game.view.redrawAll = true;

							game.view.repaint();
						}

					} break;

					case STATE_CONTINUE_1:
					{
						// Runs for one frame. It parks the player and the camera at -10, off the
						// left edge, and clears lastKey so that an earlier key press cannot start
						// a game.
						game.view.scrollX = game.view.scrollY = 0;

						game.player.setPosition(-10, 0);
						game.view.setCamera(-10, 0);
						game.view.clearMaze();
						game.view.drawHighScores();
						game.view.lastKey = -100;
						game.state = STATE_CONTINUE_2;
						game.tick = 1;
						game.view.repaint();
						game.player.requestedDir = -1;

					} break; // -- case STATE_CONTINUE

					case STATE_CONTINUE_2:
					{
						// On screens that are not tall, the 90x49 title box is centred. A 128x128
						// screen gives offsets of 19 and 39.
						int ofsX = 0, ofsY = 0;

						if (game.view.tall)
						{
							ofsX = 10;
							ofsY = 36; 
						} else {
							ofsX = (game.view.screenWidth - 90) >> 1;
							ofsY = (game.view.screenHeight - 49) >> 1;
						}

						game.view.mazeGraphics.setColor(0xffffff);

						// Ticks 1 to 24 open the title image from its middle outward. When the
						// stored tick is 10, the clip starts at ofsY+15 and is 19 rows tall. Ticks
						// 50 to 94 open the image's lower half sideways, and ticks 136 to 180 do
						// the same with popupImage. After 220 the cycle restarts.
						if (game.tick++ < 25)
						{
							game.view.mazeGraphics.setClip(ofsX, ofsY + (25 - game.tick), 89,
									(game.tick << 1) - 1);

							game.view.mazeDirect.drawImage(game.view.titleImage, ofsX, ofsY, Graphics.TOP | Graphics.LEFT, 0);

							if (game.tick < 25)
							{
								game.view.mazeGraphics.drawLine(ofsX, ofsY + (25 - game.tick),
												ofsX + 89, ofsY + (25 - game.tick));
								game.view.mazeGraphics.drawLine(ofsX, ofsY + (23 + game.tick),
												ofsX + 89, ofsY + (23 + game.tick));
							}
						}
						else if (game.tick > 49 && game.tick < 95)
						{
							game.view.mazeGraphics.setClip(ofsX + (94 - game.tick), ofsY,
									(game.tick - 48) << 1, 49);

							game.view.mazeDirect.drawImage(game.view.titleImage, ofsX, ofsY - 49, Graphics.TOP | Graphics.LEFT, 0);

							if (game.tick < 92)
							{
								game.view.mazeGraphics.drawLine(ofsX + (94 - game.tick), ofsY,
										ofsX + (94 - game.tick), ofsY + 49);
								game.view.mazeGraphics.drawLine(ofsX + (47 + (game.tick - 50)), ofsY,
										ofsX	+ (47 + (game.tick - 50)), ofsY + 49);
							}
						}
						else if (game.tick > 135 && game.tick < 181)
						{
							game.view.mazeGraphics.setClip(ofsX + (180 - game.tick), ofsY,
									(game.tick - 135) << 1, 49);

							game.view.mazeDirect.drawImage(game.view.popupImage, ofsX, ofsY, Graphics.TOP | Graphics.LEFT, 0);

							if (game.tick < 180)
							{
								game.view.mazeGraphics.drawLine(ofsX + (180 - game.tick), ofsY,
										ofsX + (180 - game.tick), ofsY + 49);
								game.view.mazeGraphics.drawLine(ofsX + (45 + (game.tick - 136)), ofsY,
										ofsX + (45	+ (game.tick - 136)), ofsY + 49);
							}
						}
						else if (game.tick > 220)
							game.tick = 1;

						// A requested direction of 2 starts a new game just as key code -6 does.
						if (game.player.requestedDir != 2)
						{
							if (game.view.lastKey == -6)
							{
								game.state = STATE_NEWGAME;
								game.tick = 0;
							}
							else if (game.view.lastKey == -7)
								game.state = STATE_QUIT;
						}
						else 
						{
							game.state = STATE_NEWGAME;
							game.tick = 0;
						}

						game.view.repaint();

					} break; // -- case STATE_CONTINUE_2

					case STATE_NEWGAME:
					{
						game.score = 0;
						game.shownScore = -1;
						game.lives = 3;
						game.shownLives = -1;
						game.level = 0;

						game.view.lastKey = -100;
						game.round = 1;
						game.new_hi = false;
						game.extraLifeGiven = false;
						game.view.redrawAll = true;
						game.tick = 0;
						game.state = STATE_NEW_ROUND;
						game.view.clearMaze();
						// Limits maze drawing to a 110x122 area starting at the origin.
						game.view.mazeGraphics.setClip(0, 0, 110, 61 << 1);

						game.view.repaint();

					} break;
				}

				// This check runs after the switch every frame. Resetting view.lastKey to -100 makes one
				// value toggle pause once, and only STATE_PLAY and STATE_SUCCESS can be paused.
				if (game.view.lastKey == -6)
				{
					if (game.state == STATE_PAUSE)
						game.resumeState();
					else if (game.state == STATE_PLAY || game.state == STATE_SUCCESS)
						game.pauseApp();
					game.view.lastKey = -100;
				}

				// A frame that took 50 ms or longer gets no sleep, so the game slows down and does
				// not skip frames.
				elapsed = System.currentTimeMillis() - elapsed;

				try {
					if (elapsed < game.frameMillis)
						Thread.sleep(game.frameMillis - elapsed);
				} catch(Exception e) { }
			}

			game.quit();
		}
	}
}
