/*
 * Runs a tile puzzle on a 10×9 grid of 12-pixel tiles, drawn on a full-screen canvas. A timer task
 * ticks every 30 ms. On each tick it advances the main and split blobs, the level animation and
 * the disband, then repaints. Key presses, pointer taps and scripted demo keys all end up in
 * checkkey, which either drives the menu or moves a blob according to the current mode (normal,
 * split or block move). Much of the state is static and shared by the inner blob and menu classes
 * and by the timer task: blob, sblob, splitblock, counter, levelnumber and demo. The task locks
 * the canvas, as do keyPressed and pointerPressed, so input and ticks never interleave. The
 * highest reached level is stored as a single byte in a record store.
 */
package pack;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class game extends FullCanvas {
    /**
     * Pending tap movement set by pointerPressed and used up one step per tick by
     * processToTargetMovement; -1 means no tap move is pending.
     */
    int targetDir = -1;
    int targetSteps = 0;

    /**
     * Sound files indexed by the e* event constants passed to sound.play; the eGliding slot holds
     * null, and eWarp and eIntro name the same file.
     */
    private static final String[] SSOUNDFNAMES =
    {"/move.mmf", null, "/disband.mmf", "/error.mmf", "/split.mmf", "/mirror.mmf"
    ,"/balloon.mmf", "/warp.mmf", "/splitc.mmf", "/levelend.mmf", "/warp.mmf" };


  public static final int
        eMove=0,
        eGliding=1,
        eDisband=2,
        eFailure=3,
        eSplash=4,
        eMirror=5,
        eBallonsplash=6,
        eWarp=7,
        eSplitcomplete=8,
        eLevelend=9,
        eIntro=10;

  /**
   * Screen phase: 0 fades the logo, 1 slides the title in, 2 is play and menu, and 3 is the end
   * screen reached after level 55.
   */
  private int state=0;

  /**
   * ARGB colour whose alpha byte drops by 0x10 on each logo frame painted in state 0.
   */
  private int fade=0xff000000;
  private Image logos;
  /**
   * Number of ticks of counter the logo stays before the title image replaces it.
   */
  private int ELOLOGOTIME=16;
  /**
   * Tick count incremented by AnimationTask and used as the modulus for every animation speed;
   * startdemo and RunDemo reset it.
   */
  protected static int counter=0;

  private final String // texts
        SMENU = "Menu",
        SQUIT = "Close",
        SRESUME = "Resume",
        SCHOOSE = "Select",
        SOFF = "off",
        SON = "on",
        SBACK = "back",
        SFINI = "Hurray, You got it!";

  /**
   * Menu labels indexed by cmenu.selected; a null entry is skipped by select() and not drawn by
   * PaintEntries.
   */
  private final String SMALL[] = {"Restart","New Game","Level: ","Sound ",null,"Credits","Exit"};
  // demo text
  private final String SDEMO1[] = {
      "Clear the Level! Aaron can dis~mantle a pair of blocks, when it is positioned in the same row or in the same column. "+
      "Press '5' once to split Aaron. Choose the match~ing block with the copy of Aaron. After choosing the matching block, press again. "+
      "After Aaron leaves the blocks, both of them will dis~mantle. Some pairs are not positioned in the same row or column. "+
      "Move one of the blocks to empower Aaron to dis~mantle it. Press '1' and then you can move the block. "+
      "To get back to the normal mode, press '1' again. After clear~ing all blocks, to win the level, Aaron has to re~turn to the start~ing block. ",
      "There are blocks, which are crumbl~ing after Aaron walk~ing on them. Watch out, that your way back won't be destroyed. "+
      "If you make a mistake, it may hap~pen that the level can't be solved any more. Use the Options menu to select 'Restart level'. ",
      "Aaron is skidding on ice and can't stop. Before he enters the frozen sur~face, be sure that he can reach a stable block. ",
      "Use a teleporter to beam Aaron directly to the next tele~porter. Find the inter~connections of the tele~porters! "+
      "Look out! Aaron can be trapped if he is beamed to a tele~porter with no other block along~side. ",
      "Hit the balloons with the arrows. Clear the block which inhibits the arrow's way to make the arrow loose off. "+
      "To clear the level, all blocks must be dis~mantled and all balloons must be hit by an arrow. ",
      "Mirrors deflect arrows. Use them to hit balloons which can't be directly hit by an arrow. ",
      "There are different mirrors to deflect the arrows in different directions. Check them out! "+
      "On every balloon you will find a print of a small arrow. Balloons can only be busted when hit from the direction indicated. ",
      "You can move a mirror block like any other mov~able block. This can be neces~sary to make an arrow hit the balloon. "
  };


  private final Command
        CMD_MENU = new Command(SMENU, Command.OK, 0),
        CMD_QUIT = new Command(SQUIT, Command.BACK, 0),
        CMD_QUIT2 = new Command(SQUIT, Command.OK, 0),
        CMD_RESUME = new Command(SRESUME, Command.BACK, 0),
        CMD_CHOOSE = new Command(SCHOOSE, Command.OK, 0),
        CMD_BACK = new Command(SBACK, Command.BACK, 0);

  /**
   * Key codes are resolved once through getKeyCode, so the scripted demo keys go through the same
   * getGameAction path in checkkey as real keys; K1 is compared to the raw key code instead.
   */
  private final int
        MENTRIES=7, // entries in main menu

        KUP=getKeyCode(Canvas.UP), KRIGHT=getKeyCode(Canvas.RIGHT),
        KDOWN=getKeyCode(Canvas.DOWN), KLEFT=getKeyCode(Canvas.LEFT),
        KFIRE=getKeyCode(Canvas.FIRE), K1=KEY_NUM1;
  /**
   * Page count of each demo text, filled by CountDemoPages and read as PDEMO[levelnumber-1] in
   * PaintDemo.
   */
  private int PDEMO[];
  /**
   * demopos indexes the current demomove row and is even whenever a key is due; demotimer is the
   * number of ticks to wait, measured from the last scripted key.
   */
  public int demopos=0, demotimer=0;
  /**
   * Current demo text page; PaintDemo wraps it into 0..pages-1 in both directions.
   */
  private int demotextpos=0;
  /**
   * demorefresh asks PaintDemo to redraw the text box, and PaintDemo clears it once drawn.
   */
  protected static boolean demo = false, demorefresh=false;
  // demo commands: pairs of key code and frames to wait before the next key
  public int demomove[][] =
  {
      { KRIGHT,50, KRIGHT,5, KUP,10, KFIRE,10, KRIGHT,10, KFIRE,10,KRIGHT,20, KRIGHT,10, KFIRE,20,
        KDOWN,10, KDOWN,10, KFIRE,20, KRIGHT,10, K1,10, KLEFT,10, KLEFT,10,KFIRE,20,
        KDOWN,10, KDOWN,10, KFIRE,10, KDOWN,10, KLEFT,10, KLEFT,10, KLEFT,100},

      {KUP,50,
         KRIGHT,10,KRIGHT,10,KRIGHT,10,KRIGHT,10,KRIGHT,10,KRIGHT,10, KRIGHT,10,
         KDOWN,10,KDOWN,10, KLEFT,10,KLEFT,10, KFIRE,20,
         KUP,10,KUP,10, KFIRE,10, KLEFT,10,KLEFT,10,KLEFT,10,KLEFT,10,KLEFT,10,KUP,100},

      {KRIGHT,50,
       KUP,20,KLEFT,50,KRIGHT,40,KLEFT,70,
       K1,20,KDOWN,10,KRIGHT,10,KRIGHT,10,KRIGHT,10,K1,10, KRIGHT,20, KFIRE,20,
       KUP,10,KUP,10,KFIRE,20, KLEFT,100},

      {KRIGHT,50,
       KUP,20,
       KDOWN,20,KLEFT,10,KDOWN,10,KDOWN,10,
       KUP,50,
       KFIRE,20, KLEFT,20, KFIRE,10, KLEFT,20, KDOWN,10, KRIGHT,10, KUP,10, KUP,100
      },

      {KRIGHT,50,
       KRIGHT,5,KRIGHT,5, KRIGHT,5,KRIGHT,5,KRIGHT,5,KRIGHT,5,
       KRIGHT,10, KRIGHT,20,
       KDOWN,10,
       KLEFT,5,KLEFT,5, KLEFT,5,KLEFT,10,KLEFT,5,KLEFT,5,KLEFT,5, KLEFT,20,
       KUP,100
      },
      {KUP,50,
        KRIGHT,10, KRIGHT,10, KDOWN,20, KLEFT,20, KLEFT,10,
        KUP,100
      },
      {KUP, 50,
       KRIGHT,10, KRIGHT,10, KDOWN,20, KUP,30, KLEFT,10, KLEFT,100
      },
      {KUP,50,
       KDOWN,10, K1, 20, KDOWN,10, KRIGHT,5, KRIGHT,5, KRIGHT,10, KRIGHT,5, KRIGHT,5,
       KRIGHT,10, KUP,10, KRIGHT,10, KRIGHT,5, KRIGHT,10,
       K1,10, KUP,10, KLEFT,5, KLEFT,5, KLEFT,5, KLEFT,10, KLEFT,10, KLEFT,10,KLEFT,5,
       KDOWN,20,KUP,20, KLEFT,20, KLEFT,100}
  };
  /**
   * Each IM* pair is an x,y origin inside the sprite sheet all; drawing clips to one cell and
   * shifts the sheet by that origin plus frame times cell width, so only that frame shows.
   */
  private final int IMBLOB[]={84,24}, IMEYES[]={0,36};
  private final int IMSPLASH[][]={{60,36},{66,36},{72,36},{78,36}};
  private final int IMSTARS[]={20,36}, IMLEVEND[]={132,24};
  public static final int IMBAL[]={60,12}, IMDIS[]={168,12},IMVER[][]={{228,12},{0,44}},
                        IMQUEST[]={0,24}, IMWARP[]={120,12},IMARROW[]={12,12},
                        IMDISBAND[][]={{24,24},{12,44}},IMBLANK[]={0,12};

  public static boolean isgliding=false;
  /**
   * Current level, 1..55; demo levels are loaded from levelnumber+55.
   */
  protected static int levelnumber=1;
  /**
   * Loaded from and saved to the record store; it caps the level chooser in the menu.
   */
  private int maxlevel=1; // max. achieved level
  /**
   * volume is kept within 0..maxvolume by select().
   */
  public static boolean soundon=true; public static int volume=3; private int maxvolume=5;
  /**
   * Set after a teleport so the blob standing on the destination WARP tile does not jump straight
   * back; the main blob's next successful move clears it.
   */
  private boolean // warp between teleport tiles
      warped;
  private Mindpanic midlet;
  /**
   * Values stored in level.actlevel. Normal mode may walk on anything except BLANK, and block-move
   * mode may enter only BLANK.
   */
  protected static final int // block ids
  BLANK=160,NORM=186,FINI=184,DISBAND=182,WARP=180,ICEBLOCK=178,
  QUESTIONMARK=196,
  VERTMIRROR=192,HORIZMIRROR=194,EXCLAMATIONMARK=198;

  /**
   * Also used as the blobtype of the two blobs, so MODE_NORMAL marks the main blob and MODE_SPLIT
   * the split blob.
   */
  private static final int // blobmode
  MODE_NORMAL=0, MODE_SPLIT=1, MODE_BLOCKMOVE=2;

  /**
   * blinkspeed is the number of idle ticks per eye frame; level_end_speed is the number of ticks
   * per level-end frame.
   */
  private static int // counter=blinkspeed -> 1 blink
    blinkspeed=4, level_end_speed=4;
  private boolean
    splitcomplete; // has a matching pair been selected?
  private boolean
    loadnextlevel,  // load the next level (after level end anim)
    startlevelend;  // start level end anim
  /**
   * Index into level_end_anim; LoadLevel sets it to level_end_count (one past the end), and
   * winning resets it to 0.
   */
  private int
    anim_level_end;
  /**
   * 15 frames of a 16-pixel sprite; at 4 ticks each and a 30 ms period, the level-end animation
   * lasts about 1.8 s before loadnextlevel is set.
   */
  private static final int
    level_end_anim[] = {0,1,2,3,4,5,6,5,4,5,6,5,4,5,6},
    level_end_count = level_end_anim.length;

  private int mode; // MODE_NORMAL...
  /**
   * While false, checknextkey keeps moving a stopped blob in its current direction, so holding a
   * key walks on; keyReleased and the synthetic key paths set it back to true.
   */
  private boolean keyreleased=true;

  /**
   * The turnspeed values are counter moduli for the body-turn frames in each mode, and
   * turnspeednormalwait is a 1-in-n random turn per tick. titlepos starts at -128 and rises 4 px
   * per paint, so the title needs 32 paints, and keys are ignored until it reaches 0.
   */
  private int
    turnspeednormal=4,
    turnspeedblock=2,
    turnspeedsplit=3,
    titlepos=-128,
    turnspeednormalwait=30;
  private boolean stop=true;

  /**
   * Timer period in milliseconds.
   */
  private int gamespeed=30;

  /**
   * Shared with SoundPlayer, which receives it in the constructor.
   */
  protected Timer Time=new Timer();

  private Random rand;

  public levels level;
  private SoundPlayer sound;

  protected Timer randtimer;


  /**
   * For each direction (0 up, 1 down, 2 right, 3 left, as read by GetEyePosition) two eye offsets
   * {x,y} from the blob's top-left pixel.
   */
  private static final byte[][][] LookEyePos={{{1,0},{6,0}},{{6,8},{1,8}},{{8,1},{8,6}},{{0,6},{0,1}}};

  /**
   * Tile pair {x1,y1,x2,y2} being compared or disbanded; it starts at (BLOCK_X,BLOCK_Y), outside
   * the grid, so no tile matches it until it is set.
   */
  protected static int[] splitblock;
  private static final String EXT = ".png";

  /**
   * Any size change forces the whole level to be marked for redraw.
   */
  public void sizeChanged(int w,int h) {
    level.SetInvalid();
  }

  /**
   * Turns a tap into a straight move of the active blob. Example: blob at (2,3) and tap at (64,40)
   * give targetX=(64-4)/12=5 and targetY=(40-1)/12=3, so the tap is in the same row, to the right,
   * 3 steps.
   */
  public synchronized void pointerPressed(int x, int y) {
      if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())
          return;
      // we are in menu -> no extended key pressed handling
      if (menu.menustate != 0)
          return;
      if (demo) // no touch control in demo
          return;
      // In split mode taps steer the split blob; otherwise they steer the main blob.
      baseblob mover = mode == MODE_SPLIT ? sblob : blob;
      int blockX = mover.blobblockx,
              blockY = mover.blobblocky,
              targetX = (x - START_X) / TILE_X,
              targetY = (y - START_Y) / TILE_Y;
      // True when both coordinates differ (diagonal) or both match (the blob's own tile).
      if ((targetX != blockX) == (targetY != blockY)) {
          // diagonal or same block -> no movement
          targetDir = -1;
          return;
      }
      // in same column or row
      if (targetX != blockX) {
          // move in x direction
          targetSteps = Math.max(targetX, blockX) - Math.min(targetX, blockX);
          if (targetX < blockX)
              targetDir = Canvas.LEFT;
          else
              targetDir = Canvas.RIGHT;
      } else {
          // move in y direction
          targetSteps = Math.max(targetY, blockY) - Math.min(targetY, blockY);
          if (targetY < blockY)
              targetDir = Canvas.UP;
          else
              targetDir = Canvas.DOWN;
      }
  }

  /**
   * Called once per tick before the blobs animate. It sends one synthetic direction key only when
   * the active blob has stopped, so a 3-step tap becomes three successive moves.
   */
  public void processToTargetMovement() {
      if (demo || menu.menustate != 0)
          return;
      if (targetDir == -1 || targetSteps == 0)
          return;
      // steps left or tapped during the level-end animation are dropped, as keys are ignored then
      if ((startlevelend) && !(loadnextlevel) && state!=3) {
          targetDir = -1;
          return;
      }
      // move only when blob stopped
      if (!(mode == MODE_SPLIT ? sblob : blob).blobstopped)
          return;
      checkkey(this.getKeyCode(targetDir));
      // checkkey leaves keyreleased false after a move, so without this reset checknextkey would
      // keep walking past the target.
      keyreleased = true;
      --targetSteps;
  }
  
  /**
   * Logs the path and rethrows, so each caller decides whether a missing image is fatal.
   */
  protected static Image LoadPic(String path) throws IOException {
        try {
            return Image.createImage(path);
        }
        catch (IOException ioe) {
            System.err.println("Failed loading image "+path+"! ");
            throw ioe;
        }
    }

    /**
     * Failures are only logged, leaving all or trans unassigned.
     */
    public void LoadImages(){
        try{
            all = LoadPic("/all.png");
            trans = LoadPic("/trans.png");
        } catch (IOException ioe){
            System.err.println("Failed loading images! ");
        }
    }

    /**
     * Rebuilds the playfield for levelnumber. The task flag is cleared first, so ticks that start
     * meanwhile return without touching the half-built state.
     */
    private void LoadLevel(){
        bRunAnimationTask = false;
        try {
            Thread.sleep(50);
        } catch (Exception ex) {
        }

        loadnextlevel=false;
        startlevelend=false;
        targetDir=-1;
        anim_level_end = level_end_count;
        level.enddisband();
        sblob.paintstar=true;
        splitcomplete=false;
        mode=MODE_NORMAL;
        if (!demo)
          level.LoadLevel(levelnumber);
        else
          level.LoadLevel(levelnumber+55);
        // Puts the main blob on the FINI tile, facing up; the column is i-j*BLOCK_X, so i=47 gives
        // row 4, column 7. If there are several FINI tiles, the last one wins.
        for(int i=0;i<BLOCK_X*BLOCK_Y;i++){
          if (level.actlevel[i]==FINI){
            int j=i/BLOCK_X;
            blob.setblob(i-j*BLOCK_X,j,Canvas.UP);
          }
        }
        level.SetInvalid();
        menu.painted=false;

        bRunAnimationTask = true;
    }

    /**
     * Reads the first byte of record 1 of the "puzzle" store; any RecordStoreException, including
     * a missing store, falls back to level 1.
     */
    private void loaddata() {
        RecordStore recordstore=null;
        try {
            recordstore = RecordStore.openRecordStore("puzzle", false);
            byte[] data = recordstore.getRecord(1);
            maxlevel = data[0];
            recordstore.closeRecordStore();
        }
        catch (RecordStoreException recordstoreexception) {
            maxlevel = 1;
        }
    }
    /**
     * Deletes the whole store and recreates it with one record, so loaddata finds the value again
     * in record 1 of a fresh store; errors are ignored.
     */
    private void savedata(int levelvalue) {
        RecordStore recordstore = null;

            try {
                RecordStore.deleteRecordStore("puzzle");
            }catch (RecordStoreException recordstoreexception1) {}
            try {
                byte[] data = new byte[1];
                data[0] = (byte)levelvalue;
                recordstore = RecordStore.openRecordStore("puzzle",true);
                recordstore.addRecord(data, 0, data.length);
                recordstore.closeRecordStore();
            }
            catch (RecordStoreException recordstoreexception2) {}
    }



      /**
       * Won when the main blob rests on a FINI tile and no tile with an even value remains in the
       * ranges up to 118, 170..176 or DISBAND. For example, a remaining 40 blocks the win, while
       * 41 does not.
       */
      private boolean levelfinished()
  {
    if (!blob.blobstopped) return false;
    if (level.actlevel[blob.blobblocky*BLOCK_X+blob.blobblockx]!=FINI) return false;
    for(int i=0;i<BLOCK_X*BLOCK_Y;i++)
    {
        int j=level.actlevel[i];
        if ((j<=118) || (j>=170 && j<=176) || j==DISBAND)
            if((j%2) == 0)
                return false;
    }
    return true;
  }

  /**
   * Two different tiles match when both are below BLANK and equal after values of 80 or more are
   * reduced by 80, so 12 and 92 match.
   */
  private boolean compareblocks(int pos[]){
    if ( (pos[0]==pos[2]) && (pos[1]==pos[3]) ) return false;
    int a=level.actlevel[pos[1]*BLOCK_X+pos[0]],b=level.actlevel[pos[3]*BLOCK_X+pos[2]];
    if ( (a>=BLANK) || (b>=BLANK) ) return false;
    if (a>=80) a-=80;
    if (b>=80) b-=80;
    if (a==b) return true;
    return false;
  }



  /**
   * Movable tiles are 0..38, FINI, and 188..194, which includes both mirror ids.
   */
  private boolean blockmoveallowed(int block){
    if ( (block>=0) && (block<=38) ) return true;
    if ( (block==FINI) ) return true;
    if ( (block>=188) && (block<=194) ) return true;
    return false;
  }

  /**
   * The tile lifted in block-move mode. PaintBlob draws it under the blob, and it is written back
   * under the blob when the mode ends.
   */
  private int movemodeblocktype;

  /**
   * The lifted tile is replaced by BLANK, so the carrying blob moves over BLANK tiles only (see
   * mainblob.blockallowed) and later drops the tile where it stands.
   */
  private void switchtoblockmode(){
    movemodeblocktype=level.actlevel[blob.blobblocky*BLOCK_X+blob.blobblockx];
    if (blockmoveallowed(movemodeblocktype)){
      level.actlevel[blob.blobblocky*BLOCK_X+blob.blobblockx]=BLANK;
      splitcomplete=false;
      mode=MODE_BLOCKMOVE;
    }
  }

  /**
   * The split blob starts on the main blob's tile, and that row and column become its allowed
   * lines in splitblob.blockallowed.
   */
  private void switchtosplitmode(){
    mode=MODE_SPLIT;
    sblob.mainblobblockx=blob.blobblockx;
    sblob.mainblobblocky=blob.blobblocky;
    sblob.setblob(blob.blobblockx,blob.blobblocky,blob.dir);
    sblob.splashanim=0;
    sblob.splashnow=true;
    sound.play(eSplash);
  }

    /**
     * Soft commands are cleared while the demo runs; a replay (newdemo false) keeps the page the
     * player is reading.
     */
    public void startdemo(boolean newdemo){
      setCommand(0,null);
      setCommand(1,null);

      demo = true;
      demopos = 0;
      demotimer = 0;
      counter = 0;
      LoadLevel();
      demorefresh = true;
      if (newdemo) {
        demotextpos = 0;
      }
    }

    /**
     * Reloads the same levelnumber as a playable level (not +55), drops any queued key and closes
     * the menu.
     */
    public void enddemo()
    {
      demo=false;
      LoadLevel();
      state=2;
      blob.nextkey=0;
      menu.changemenumode(0);
    }

    /**
     * Central input dispatcher for real, tapped and scripted keys. The end screen restarts at
     * level 1; otherwise only state 2 is handled, and the menu takes priority over moving the
     * blobs.
     */
    public void checkkey(int keyCode){

    // all levels done?
    if (state==3) {levelnumber=1;LoadLevel();state=2;return;}

    if (state!=2) return;

    // Sentinel kept when getGameAction rejects the key code, so no action below matches.
    int k=-100000;
        try{
            k = getGameAction(keyCode);
        }
        catch(IllegalArgumentException ex){}

    // After the level-end animation, any key advances. Level 55 leads to the end screen; a new
    // maximum is saved; levels below 9 open their demo first.
    if (loadnextlevel&&(!demo)){
      if (levelnumber==55){
        state=3;
      }  else {
        levelnumber++;
        if (maxlevel<levelnumber){
            maxlevel=levelnumber;
            savedata(maxlevel);
        }
        if (levelnumber < 9)
            startdemo(true);
        else
            LoadLevel();
      }
      return;
    }

        // The right soft key goes from credits back to the list, and from the list closes the
        // menu.
        if(keyCode == KEY_SOFTKEY2){
            if(menu.menustate==0) return;
            if(menu.menustate==2) return;
            if(menu.menustate==3){menu.changemenumode(1);return;}
            if(menu.menustate==1){
                menu.endmenu();
                return;
            }
        }

    // Fire acts like the select soft key while a menu is open.
    if (keyCode==KEY_SOFTKEY1 || (menu.menustate!=0 && k==Canvas.FIRE) ){
      // Exit confirmation; the midlet is told to end.
      if (menu.menustate==2){
        demo = false;
        midlet.notifyDestroyed();
      }

      // Opens the menu with the current level preselected in the level chooser.
      if (menu.menustate==0){
        menu.selected_level=levelnumber;
        menu.startmenu(false);
        return;
      }
      if (menu.menustate==3){menu.changemenumode(1);return;}
      // Runs the entry, then closes the menu unless it switched to credits.
      menu.execute();
      if (menu.menustate!=3) menu.endmenu();
      return;
    }
    else menu.select(k);
    // While a menu is open, keys never reach the blobs.
    if (menu.menustate!=0) return; // menu to be selected
    if ((mode==MODE_NORMAL) || (mode==MODE_BLOCKMOVE)){
      // A move pressed while the blob is sliding is queued and taken when it stops.
      if ( (k==Canvas.UP) || (k==Canvas.DOWN) || (k==Canvas.RIGHT) || (k==Canvas.LEFT) ){
        // A key pressed while the blob slides is queued in nextkey and taken by checknextkey once
        // it stops.
        if (!blob.blobstopped) blob.nextkey=k;
        else blob.setblobblock(k);
        keyreleased=false;
      }
    }
    else {
      if ( (k==Canvas.UP) || (k==Canvas.DOWN) || (k==Canvas.RIGHT) || (k==Canvas.LEFT) ){
        if (!sblob.blobstopped) sblob.nextkey=k;
        else if (sblob.setblobblock(k)) keyreleased=true;
        keyreleased=false;
      }
    }
    // Mode changes: in normal mode, 1 lifts a block and FIRE splits. In split mode, FIRE compares
    // the two tiles and returns to normal, and 1 lifts the main blob's tile. In block-move mode, 1
    // drops the block and FIRE drops it and splits.
    switch(mode){
      case MODE_NORMAL:
        if (keyCode==K1) switchtoblockmode();
        if (k==Canvas.FIRE) switchtosplitmode();
        break;
      case MODE_SPLIT:
        if (k==Canvas.FIRE){
          sblob.splashanim=0;
          sblob.splashnow=true;
          splitblock[0]=blob.blobblockx;
          splitblock[1]=blob.blobblocky;
          splitblock[2]=sblob.blobblockx;
          splitblock[3]=sblob.blobblocky;
          splitcomplete=compareblocks(splitblock);
          if (splitcomplete) sound.play(eSplash);
          else sound.play(eFailure);
          // Returns to normal whether or not the tiles matched; a match only leaves splitcomplete
          // set.
          mode=MODE_NORMAL;
        }
        if (keyCode==K1){
          sblob.splashanim=0;
          sblob.splashnow=true;
          switchtoblockmode();
        }
        break;
      case MODE_BLOCKMOVE:
        if (keyCode==K1) {mode=MODE_NORMAL;level.actlevel[blob.blobblocky*BLOCK_X+blob.blobblockx]=movemodeblocktype;}
        if (k==Canvas.FIRE){
          mode=MODE_SPLIT;
          level.actlevel[blob.blobblocky*BLOCK_X+blob.blobblockx]=movemodeblocktype;
          switchtosplitmode();
        }
        break;
    }
    // The disband starts once the main blob stands on neither tile of the matched pair. Example:
    // pair (2,3),(5,3) with the blob moving from (2,3) to (2,4).
    if (splitcomplete) {
        if ( (
          blob.blobblockx != splitblock[0] ||
          blob.blobblocky != splitblock[1]
        ) &&
        (
          blob.blobblockx != splitblock[2] ||
          blob.blobblocky != splitblock[3]
        )) {
            splitcomplete = false;
            level.startdisband(true);
        }
    }
  }

  /**
   * keys holds the last six key codes, shifted left on each press. After the sequence matches,
   * shifting stops, so the match and maxlevel=55 repeat on every later press.
   */
  public synchronized void keyPressed(int keyCode) {
    super.keyPressed(keyCode);

    // key sequence 9-2-1-6-1-2 unlocks all levels
    if(keys[0] == '9' && keys[1] == '2' && keys[2] == '1' && 
       keys[3] == '6' && keys[4] == '1' && keys[5] == '2')
    {
        maxlevel = 55;
    } else {
        keys[0] = keys[1];
        keys[1] = keys[2];
        keys[2] = keys[3];
        keys[3] = keys[4];
        keys[4] = keys[5];
        keys[5] = keyCode;
    }
    
    // Keys are ignored while the title slides in and during the level-end animation until the next
    // level can be loaded; on the end screen any key goes on.
    if (titlepos!=0) return;
    if ((startlevelend) && !(loadnextlevel) && state!=3) return;
    // The first key after the title opens the startup menu.
    if (state==1){
      menu.startmenu(true);
      state=2;
      return;
    }
    // In a demo, direction keys page through the text. Any other key ends the demo, but only once
    // demopos is past 2, that is after the first two scripted keys.
    if (demo){
     try{
        //handle control keys
        switch (getGameAction(keyCode)) {
            case Canvas.RIGHT:
              demotextpos++;
              demorefresh=true;
              break;
            case Canvas.DOWN:
              demotextpos++;
              demorefresh=true;
              break;
             case Canvas.LEFT:
              demotextpos--;
              demorefresh=true;
              break;
            case Canvas.UP: demotextpos--;demorefresh=true;break;
            default: if (demopos>2){demorefresh=false;enddemo();}
         }
      }
      catch(IllegalArgumentException ex){}
      return;
    }

    checkkey(keyCode);
  }
  /**
   * Stops the hold-to-walk behaviour in checknextkey.
   */
  public void keyReleased(int keyCode) {
    keyreleased=true;
  }

  /**
   * Copies chars from startindex up to endindex, which is clamped to the length; startindex is not
   * clamped.
   */
  private String substring(String src, int startindex, int endindex){
    String   tmp = "";
    if (endindex>src.length()) endindex=src.length();
    for (int p=startindex;p<endindex;p++)
      tmp=tmp+src.charAt(p);
    return tmp;
  }


  /**
   * Scans from the end down to index 1. The rightmost space or '~' is taken first, but any '.'
   * overrides it with the index after it, and the leftmost period wins. Returns 0 if none is
   * found; "ab cd~ef" gives 5.
   */
  private int lastsignpos(String src){
    int ret=0;
    for (int p=src.length()-1;p>0;p--){
      if (ret==0) if (src.charAt(p)==' ') ret=p;
      if (ret==0) if (src.charAt(p)=='~') ret=p;
      if (src.charAt(p)=='.') ret=p+1;
    }
    return ret;
  }

  /**
   * Returns src without any occurrence of sign.
   */
  private String RemoveSign(String src,char sign){
    String tmp="";
    for (int p1=0;p1<src.length();p1++)
      if (src.charAt(p1)!=sign) tmp=tmp+src.charAt(p1);
    return tmp;
  }

    // count the text pages of each demo text
  private void CountDemoPages() {
      int textpos = 52,
              linelength = 18,
              lines = 5,
              startpos = 0;
      PDEMO = new int[8];
      int pos=0;
    int value;
    for(int i=0; i<8;i++ ) {
        String name = SDEMO1[i];
        boolean finish=false;
        value=0;
          startpos = 0;
        do {
          pos = startpos;
          if ((value % lines) == lines - 1)
              pos += linelength - 5;
          else
              pos += linelength;

          // The remaining text fits on this line, so it is the last one.
          if (pos > name.length() - 1) {
              pos = name.length();
              finish = true;
          }
          // extract line
          String line = substring(name, startpos, pos);

          // get last sign position
          int p2 = lastsignpos(line);
          // get substring till last sign position
          String line2 = substring(line, 0, p2);

          if (p2 < line.length()) {
              if (line.charAt(p2) == '~') {
                  line2 = line2 + "-";
              }
          }
          line2 = RemoveSign(line2, '~');
          // move stringpointer relative to the start of the line just read
          startpos = p2 + 1 + startpos;

          value++;
        }
        while (!finish);
        PDEMO[i] = value/lines;
        if ((value%lines)!=0) PDEMO[i]++;
    }
  }
    /**
     * Draws one 5-line page of the current level's demo text, and only when demorefresh is set.
     * Earlier pages' lines are still computed to find the start position, but i-- reuses the slot.
     * For page 1, the first 5 lines are overwritten.
     */
    private void PaintDemo(Graphics g) {
        int textpos = 52,
                linelength = 18,
                lines = 5,
                startpos = 0;
        String[] str = new String[lines];
        int i;

        if (demorefresh) {
            demorefresh = false;
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            // Clears the screen below y=49 before drawing the text box.
            g.fillRect(0, 49, 128, getHeight()-1-48);
            g.fillRoundRect(2, textpos, getWidth()-4, getHeight()-48-2, 10,10);
            g.setColor(255, 255, 255);
            g.drawRoundRect(2, textpos, getWidth()-4, getHeight()-48-2-5, 10, 10);
            g.setFont(menu.fnt);
            int pos;
            int value = 0;//number of lines, counted
            int linecount = PDEMO[levelnumber - 1];
            if (demotextpos > linecount - 1)
                demotextpos = 0;
            if (demotextpos < 0)
                demotextpos = linecount - 1;

            // The line widths follow the same value%lines pattern as CountDemoPages, so the page
            // counts agree.
            String name = SDEMO1[levelnumber - 1];
            for (i = 0; i < lines; i++) {
                pos = startpos;
                if ((value % lines) == lines - 1)
                    pos += linelength - 5;
                else
                    pos += linelength;
                if (pos > name.length())
                    pos = name.length();
                // extract line
                String line = substring(name, startpos, pos);
                // get last sign position
                int p2 = lastsignpos(line);
                // get substring till last sign position
                str[i] = substring(line, 0, p2);

                if (p2 < line.length()) {
                    if (line.charAt(p2) == '~') {
                        str[i] += "-";
                    }
                }
                str[i] = RemoveSign(str[i], '~');
                // move stringpointer relative to the start of the line just read
                startpos = p2 + 1 + startpos;

                if (value < demotextpos * lines)
                    i--;
                value++;
            }
            for (i = 0; i < lines; i++) {
                g.drawString(str[i], 8, textpos + 3 + 10 * i, Graphics.LEFT|Graphics.TOP);
            }
            int linevalue = demotextpos + 1;
            g.setColor(0, 255, 0);
            // Page counter such as "2/3", right-aligned on the last line in green.
            g.drawString(linevalue + "/" + linecount, getWidth() - 4, textpos + 3 + 10*(lines-1), Graphics.TOP|Graphics.RIGHT);
        }
    }


    /**
     * Paints the end screen, the playfield, the demo text or the menu, then the logo and title
     * phases.
     */
    public void paint(Graphics g){
    // End screen: the message is split after its comma and centred on two lines, giving "Hurray,"
    // and " You got it!". It is drawn once, on the paint where loadnextlevel is still set.
    if (state==3){
      int p1=0,p2=0;
      g.setClip(0,0,getWidth(),getHeight());
      if (loadnextlevel){
        g.drawImage(logos,0,0, Graphics.TOP|Graphics.LEFT);
        g.setFont(menu.fnt);
        g.setColor(0,255,0);
        p1 = SFINI.indexOf(',')+1;
        p2 = SFINI.indexOf(',')+1;
        String finistr1 = substring(SFINI,0,p1);
        String finistr2 = substring(SFINI,p2,SFINI.length());
        p1 = getWidth() / 2 - menu.fnt.stringWidth(finistr1) / 2;
        p2 = getWidth() / 2 - menu.fnt.stringWidth(finistr2) / 2;
        g.drawString(finistr1, p1, 100, Graphics.LEFT|Graphics.TOP);
        g.drawString(finistr2, p2, 110, Graphics.LEFT|Graphics.TOP);
        loadnextlevel=false;
      }
      return;
    }


    // The playfield is drawn when no menu is open, or when the menu asks for its background to be
    // repainted.
    if (((menu.menustate==0) || menu.refreshback) && state==2){
      if (menu.refreshback){
        menu.refreshback=false;
        level.SetInvalid();
      }
      // Pixel position rounded to a tile with a 2 px bias; blobx=14 gives (14+2-4)/12=1.
      int blobblockx=(blob.blobx+2-START_X)/TILE_X,
      blobblocky=(blob.bloby+2-START_Y)/TILE_Y;
      level.SetInvalid3x3(blobblockx,blobblocky);
      level.SetInvalid3x3(sblob.blobblockx,sblob.blobblocky);
      if (menu.startup) {
          g.drawImage(logos, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
          level.PaintLevel(g, this);
          if (mode==MODE_SPLIT) sblob.PaintBlob(g);
          if (sblob.splashnow) sblob.PaintSplash(g);
          if (splitcomplete) {
            if ((sblob.staranim==0) && (sblob.paintstar)){
             // nextInt()%12/2 gives star offsets between -5 and 5 px; they are re-rolled only when
             // the star cycle is at frame 0 and paintstar allows it.
             sblob.starpos1x = rand.nextInt()%TILE_X/2;
             sblob.starpos1y = rand.nextInt()%TILE_Y/2;
             sblob.starpos2x = rand.nextInt()%TILE_X/2;
             sblob.starpos2y = rand.nextInt()%TILE_Y/2;
             sblob.paintstar=false;
            }
            if (sblob.staranim==sblob.STAR_COUNT-1) sblob.paintstar=true;
            int x = START_X+splitblock[0]*TILE_X + sblob.starpos1x,
              y=START_Y+splitblock[1]*TILE_Y + sblob.starpos1y;
            g.setClip(x, y, 8, 8);
            g.drawImage(all, x-IMSTARS[0]-sblob.staranim*8,
                        y-IMSTARS[1], Graphics.TOP | Graphics.LEFT);
            x = START_X+splitblock[2]*TILE_X + sblob.starpos2x;
            y = START_Y+splitblock[3]*TILE_Y + sblob.starpos2y;
            g.setClip(x, y, 8, 8);
            g.drawImage(all, x-IMSTARS[0]-sblob.staranim*8,
                        y-IMSTARS[1], Graphics.TOP | Graphics.LEFT);
            level.SetInvalid3x3(splitblock[0],splitblock[1]);
            level.SetInvalid3x3(splitblock[2],splitblock[3]);
          }
          if (startlevelend){
            // The 16×16 level-end sprite is shifted up and left by TILE_X/4 = 3 px to centre it on
            // the 12 px tile.
            int v = TILE_X/4;
            g.setClip(blob.blobx - v, blob.bloby - v, 16, 16);
            g.drawImage(all, blob.blobx-v-IMLEVEND[0]-level_end_anim[anim_level_end]*16,
                        blob.bloby-v-IMLEVEND[1], Graphics.TOP | Graphics.LEFT);
          } else blob.PaintBlob(g);

          // Sparkle on the carried block, with its offset re-rolled whenever the star frame is 0.
          if (mode==MODE_BLOCKMOVE){
            if ((sblob.staranim==0)){
             blob.starx=rand.nextInt()%TILE_X/2;
             blob.stary=rand.nextInt()%TILE_Y/2;
             sblob.paintstar=false;
            }
            if (sblob.staranim==sblob.STAR_COUNT-1) sblob.paintstar=true;
            int x = blob.blobx+blob.starx,
              y=blob.bloby+blob.stary;
            g.setClip(x, y, 8, 8);
            g.drawImage(all, x-IMSTARS[0]-sblob.staranim*8,
                        y-IMSTARS[1], Graphics.TOP | Graphics.LEFT);
          }

      }
    }

    // The demo text is drawn instead of the menu.
    if (demo) { PaintDemo(g); return; }

    menu.PaintMenu(g);

    // Logo phase: shown until counter reaches ELOLOGOTIME, then replaced by the title image and
    // state 1.
    if (state==0) {
        if (counter < ELOLOGOTIME) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(logos, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(fade);
            fade -= 0x10000000;
        }
        else
        {
          logos=null;
          try{
              logos=LoadPic("/title.png");
          }catch(IOException i){}
          state=1;
          counter=0;
        }
    }

    // The title slides down 4 px per paint until titlepos reaches 0.
    if (state==1){
        if (titlepos!=0) {
          titlepos+=4;
          g.drawImage(logos,0,titlepos, Graphics.TOP|Graphics.LEFT);
        }
    }
  }

/**
 * Static so the inner blob classes, the menu and AnimationTask reach the same two blobs.
 */
protected static mainblob blob;
protected static splitblob sblob;

/**
 * Shared movement of both blobs. A move sets the target tile at once, then baseanim shifts the
 * pixels 2 px per tick, so one tile takes 6 ticks; checknextkey treats the blob as stopped when
 * pixel and tile positions agree.
 */
abstract public class baseblob{

  protected int blobtype, dir=Canvas.DOWN, nextkey=0, timenotmoved=0,
    randblinktime=100;
  protected boolean blobstopped=true;
  protected int blobblockx, blobblocky, blobx, bloby, eye[]=new int[4],
    blobanim, eyeanim;
  protected final int blob_anim_count=4, eye_anim_count=4;


  public baseblob(){
  }

  /**
   * Writes both eye pixel positions (x1,y1,x2,y2) into a for the given direction; other values
   * leave a unchanged.
   */
  protected void GetEyePosition(int a[],int dir){
    switch (dir){
      case Canvas.LEFT:  a[0]=blobx+LookEyePos[3][0][0];
                      a[1]=bloby+LookEyePos[3][0][1];
                      a[2]=blobx+LookEyePos[3][1][0];
                      a[3]=bloby+LookEyePos[3][1][1];
                      break;
      case Canvas.RIGHT: a[0]=blobx+LookEyePos[2][0][0];
                      a[1]=bloby+LookEyePos[2][0][1];
                      a[2]=blobx+LookEyePos[2][1][0];
                      a[3]=bloby+LookEyePos[2][1][1];
                      break;
      case Canvas.UP:    a[0]=blobx+LookEyePos[0][0][0];
                      a[1]=bloby+LookEyePos[0][0][1];
                      a[2]=blobx+LookEyePos[0][1][0];
                      a[3]=bloby+LookEyePos[0][1][1];
                      break;
      case Canvas.DOWN:  a[0]=blobx+LookEyePos[1][0][0];
                      a[1]=bloby+LookEyePos[1][0][1];
                      a[2]=blobx+LookEyePos[1][1][0];
                      a[3]=bloby+LookEyePos[1][1][1];
                      break;
    }
  }

  /**
   * Snaps tile and pixel position together with no slide, as used for level start, split start and
   * warps.
   */
  protected void setblob(int newblockx,int newblocky,int newdir){
    blobblockx=newblockx;
    blobblocky=newblocky;
    blobx=START_X+TILE_X*newblockx;
    bloby=START_Y+TILE_Y*newblocky;
    GetEyePosition(eye,newdir);
    dir=newdir;
  }

  abstract boolean blockallowed(int newblockx,int newblocky);

  /**
   * Tries one tile step in newdir and returns whether it was allowed. The facing direction changes
   * even when the step is refused.
   */
  protected boolean setblobblock(int newdir){
    boolean blblock;
    int newblockx=blobblockx,newblocky=blobblocky;
    switch(newdir){
      case Canvas.UP:    newblocky--;
                      break;
      case Canvas.DOWN:  newblocky++;
                      break;
      case Canvas.LEFT:  newblockx--;
                      break;
      case Canvas.RIGHT: newblockx++;
                      break;
      default: return false;
    }
    blblock=blockallowed(newblockx,newblocky);
    if (blblock){
      if (blobtype==MODE_NORMAL) warped=false;
      // Split blob: landing on a tile that matches the main blob's tile, other than the main
      // blob's own tile, plays a splash and speeds up the spin as a hint.
      if (blobtype==MODE_SPLIT){
        int blockfrom, blockto;
        blockfrom = blob.blobblockx + blob.blobblocky*BLOCK_X;
        blockto = newblockx + newblocky*BLOCK_X;
        blockfrom = level.actlevel[blockfrom];
        blockto = level.actlevel[blockto];
        if ( (blockfrom < BLANK)
          &&(blockto < BLANK) &&
          !((blob.blobblockx==newblockx)&&(blob.blobblocky==newblocky))){
          if (
              ((blockfrom >= 80)?
              blockfrom - 80 :
              blockfrom) ==
              ((blockto >= 80)?
              blockto - 80 :
              blockto)
              )
          {
            sblob.splashanim=0;
            sblob.splashnow=true;
            sound.play(eSplash);
            sblob.turnfast=true;
          }
        }
        else sblob.turnfast=false; // surface of main blob
      }
      if (
          ((blobtype==MODE_NORMAL) || (blobtype==MODE_SPLIT)) &&
          !((blobblockx==newblockx)&&(blobblocky==newblocky))
          ) sound.play(eMove);

        // Leaving a DISBAND tile with the main blob ends any running disband and starts a new one
        // for the tile being left.
        if ((level.actlevel[blobblocky*BLOCK_X+blobblockx] == DISBAND) && (blobtype==MODE_NORMAL)){
            if (level.disbandit){
              level.enddisband();
            }  
          splitblock[0]=blob.blobblockx;
          splitblock[1]=blob.blobblocky;
            level.startdisband(false);
        }

          // Only the tile changes here; baseanim moves the pixels toward it.
          blobblockx=newblockx;
          blobblocky=newblocky;
      }
      dir=newdir;
    return blblock;
  }


  /**
   * Recomputes blobstopped, handles teleports, then starts the next move if one is queued or a key
   * is held.
   */
  protected void checknextkey(){
    // The blob counts as stopped when its pixel position equals its tile's origin.
    blobstopped=((START_X+blobblockx*TILE_X - blobx == 0) &&
                 (START_Y+blobblocky*TILE_Y - bloby == 0));
    if ((blobstopped) && (level.actlevel[blobblocky*BLOCK_X+blobblockx]==WARP) && !warped && (blobtype==MODE_NORMAL)){
      warped=true;
      int i=blobblocky*BLOCK_X+blobblockx;
      // Teleports go to the next WARP tile in row-major order, wrapping round. With warps at 15
      // and 62, 15 goes to 62 and 62 to 15.
      do {
        i++;
        if (i==BLOCK_X*BLOCK_Y) i=0;
      } while (!(level.actlevel[i]==WARP));
      setblob(i % BLOCK_X, i / BLOCK_X,dir);
      sound.play(eWarp);
    }

    // A queued key is used first; otherwise a held key keeps the blob going in dir.
    if ((blobstopped) && (!keyreleased || (nextkey!=0))){
      if (nextkey!=0) {
        if (setblobblock(nextkey)) blobstopped = false;
        nextkey=0;
      }
      else if (setblobblock(dir)) blobstopped = false;
    }
  }


  /**
   * Moves the blob 2 px toward its tile and animates its body and eyes. Moving resets the idle
   * time and rolls a blink delay of 50+nextInt()%80, which can range from -29 to 129.
   */
  protected void baseanim(){
    if (!blobstopped){
      timenotmoved=0;
      eyeanim=0;
      randblinktime=50+rand.nextInt()%80;
      switch(dir){
        case Canvas.UP:
                      bloby-=2;
                      break;
        case Canvas.DOWN:
                      bloby+=2;
                      break;
        case Canvas.LEFT:
                      blobx-=2;
                      break;
        case Canvas.RIGHT:
                      blobx+=2;
                      break;
      }
      if (counter%turnspeednormal==0) blobanim=(blobanim<blob_anim_count-1)?++blobanim:0;
    }

    // turn head maybe

    if (rand.nextInt()%turnspeednormalwait==0) blobanim=(blobanim<blob_anim_count-1)?++blobanim:0;

    //blink:

    if ((timenotmoved>randblinktime)&&(dir==Canvas.UP || dir==Canvas.DOWN)){
      // Blinking only while facing up or down. The eyes close frame by frame, randblinktime=-1
      // marks the opening phase, and a new delay is rolled when they are open again.
      if (randblinktime>0){
        if (eyeanim<eye_anim_count-1){
          if (timenotmoved%blinkspeed==0) eyeanim++;
        }  else
          randblinktime=-1;
      } else {
        if (eyeanim>0){
          if (timenotmoved%blinkspeed==0) eyeanim--;
        } else {
        timenotmoved=0;
        randblinktime=1+rand.nextInt()%100;
        }
      }
    }


    GetEyePosition(eye,dir);
  }

  /**
   * Both blobs freeze while the level-end animation runs.
   */
  protected void AnimBlob(){
    if (!startlevelend){
      checknextkey();
      baseanim();
    }
  }

  abstract void PaintBlob(Graphics g);

}


class mainblob extends baseblob {

  protected int starx=0,stary=0;

  mainblob(){
    super();
  }

  /**
   * In block-move mode the carried tile is drawn first, at sheet x = movemodeblocktype*6, so NORM
   * (186) is at 1116; then the body and the two eyes are drawn.
   */
  protected void PaintBlob(Graphics g){
    if (mode==MODE_BLOCKMOVE){
      g.setClip(blobx,bloby,TILE_X,TILE_Y);
      g.drawImage(all,blobx-movemodeblocktype*12/2,
                      bloby, Graphics.TOP|Graphics.LEFT);
    }
      g.setClip(blobx,bloby,TILE_X,TILE_Y);
      g.drawImage(all,blobx-IMBLOB[0]-blobanim*12,
                      bloby-IMBLOB[1], Graphics.TOP|Graphics.LEFT);
      g.setClip(eye[0],eye[1],5,5);
      g.drawImage(all,eye[0]-IMEYES[0]-eyeanim*5,
                      eye[1]-IMEYES[1], Graphics.TOP|Graphics.LEFT);
      g.setClip(eye[2],eye[3],5,5);
      g.drawImage(all,eye[2]-IMEYES[0]-eyeanim*5,
                      eye[3]-IMEYES[1], Graphics.TOP|Graphics.LEFT);
  }

  /**
   * Off-grid steps fail with the failure sound. Normal mode refuses BLANK tiles and the two tiles
   * being disbanded; block-move mode accepts only BLANK, without a sound.
   */
  protected boolean blockallowed(int newblockx,int newblocky){
    int nextmap = BLANK;
    boolean allowmove = false;
    if ((newblockx<0)||(newblockx>BLOCK_X-1)||(newblocky<0)||(newblocky>BLOCK_Y-1)){
        sound.play(eFailure);
        return allowmove;
    }
    else nextmap = level.actlevel[newblocky*BLOCK_X+newblockx];
    switch(mode){
      case MODE_NORMAL:
        if ( level.disbandit && (
              ((newblockx==splitblock[0]) && (newblocky==splitblock[1]))
              ||
              ((newblockx==splitblock[2]) && (newblocky==splitblock[3]))
        )){
          return false;
        }
        if (nextmap != BLANK){
          allowmove = true;
        }
        break;
      case MODE_BLOCKMOVE:if (nextmap==BLANK) {
               allowmove=true;
             }
    }
    if (!allowmove && mode==MODE_NORMAL) sound.play(eFailure);
    return allowmove;
  }

  protected void AnimBlob(){
    super.AnimBlob();
    // On a win, progress is saved, the end animation starts and the blob stops animating for this
    // tick.
    if (!startlevelend && levelfinished()){
      // Progress is saved as soon as the level is won, unless a demo is running or it was the last.
      if ((levelnumber>=maxlevel) && (levelnumber<55) && !demo) savedata(levelnumber+1);
      anim_level_end = 0;
      startlevelend=true;
      sound.play(eLevelend);
      return;
    }
    if ((mode==MODE_BLOCKMOVE) && (counter%turnspeedblock==0))
        blobanim=(blobanim<blob_anim_count-1)?++blobanim:0;
    if ((mode==MODE_SPLIT) && (counter%turnspeedsplit==0))
        blobanim=(blobanim<blob_anim_count-1)?++blobanim:0;
    // While the tile under the main blob is ICEBLOCK, a move in the current direction is requested
    // on each tick.
    if((level.actlevel[blobblockx+blobblocky*BLOCK_X]==ICEBLOCK)) setblobblock(dir);

  }


}


/**
 * The split blob may go anywhere on the grid, but only along the main blob's row or column,
 * whatever the tiles.
 */
class splitblob extends baseblob{

  int mainblobblockx, mainblobblocky;
  /**
   * Offset pairs for four splash particles; particle n in frame f reads entries f*2+6n and
   * f*2+6n+1, so the 24 values cover 4 particles × 3 frames × x,y.
   */
  private final int splashanimmask[]= { -1,-1,-3,-2,-3,-1, 1,6, -1,8, -1,7, 7,0, 9,-1,
                                  12,0, 8,6, 10,8, 13,7  };
  protected final int BLOB_SPLASH_COUNT = 3;
  protected boolean splashnow=false;
  protected int splashanim=0;
  private final int SPLASHSPEED=3;
  private boolean turnfast=false;
  protected int starpos1x=0,starpos1y=0, starpos2x=0, starpos2y = 0;
  private final int STAR_COUNT=5;
  protected int staranim=0;
  private final int STARSPEED=2;
  protected  boolean paintstar=false,forward=true;
  protected boolean splashstars=false;


  splitblob(){
    super();
  }

  protected void PaintBlob(Graphics g){
    g.setClip(blobx,bloby,TILE_X,TILE_Y);
      g.drawImage(all,blobx-IMBLOB[0]-blobanim*12,
                      bloby-IMBLOB[1], Graphics.TOP|Graphics.LEFT);
      g.setClip(eye[0],eye[1],5,5);
      g.drawImage(all,eye[0]-IMEYES[0]-eyeanim*5,
                      eye[1]-IMEYES[1], Graphics.TOP|Graphics.LEFT);
      g.setClip(eye[2],eye[3],5,5);
      g.drawImage(all,eye[2]-IMEYES[0]-eyeanim*5,
                      eye[3]-IMEYES[1], Graphics.TOP|Graphics.LEFT);
  }

  boolean blockallowed(int newblockx,int newblocky){
    if ((newblockx<0)||(newblockx>BLOCK_X-1)||(newblocky<0)||(newblocky>BLOCK_Y-1)) return false;
    if ((newblockx!=mainblobblockx) && (newblocky!=mainblobblocky)) return false;
    return true;
  }



  /**
   * The splash frame advances every 3 ticks and the splash ends after frame 2. The star frame
   * ping-pongs between 0 and 4 every 2 ticks.
   */
  protected void AnimBlob(){
    super.AnimBlob();
    if (turnfast){
     if (counter%turnspeedblock==0) blobanim=(blobanim<blob_anim_count-1)?++blobanim:0;
    } else {
     if (counter%turnspeedsplit==0) blobanim=(blobanim<blob_anim_count-1)?++blobanim:0;
    }
    if ((counter%BLOB_SPLASH_COUNT==0)) if (splashanim<SPLASHSPEED-1)
      splashanim++;
    else {
      splashnow=false;
      splashstars=false;
      splashanim=0;
    }
    if ((counter%STARSPEED==0)){
      if (sblob.staranim==STAR_COUNT-1) sblob.forward=false;
      else if (sblob.staranim==0) sblob.forward=true;
      if (sblob.forward) sblob.staranim++;
      else sblob.staranim--;
    }
  }

  /**
   * Draws the four particles as 6×6 splash cells (24 px per frame) or 8×8 star cells (8 px per
   * frame) and marks each particle's tile through SetInvalid3x3.
   */
  protected void PaintSplash(Graphics g){
    int x=blobx+splashanimmask[splashanim*2], y=bloby+splashanimmask[splashanim*2+1],w,h;
    if (splashstars){
      g.setClip(x, y, 8, 8);
      w=IMSTARS[0]+splashanim*8;h=IMSTARS[1];
    } else {
      g.setClip(x, y, 6, 6);
      w=IMSPLASH[0][0]+splashanim*24;h=IMSPLASH[0][1];
    }
    g.drawImage(all,x-w,
                        y-h,Graphics.TOP|Graphics.LEFT);
      level.SetInvalid3x3((x-START_X)/TILE_X,(y-START_Y)/TILE_Y);
    x=blobx+splashanimmask[splashanim*2+6]; y=bloby+splashanimmask[splashanim*2+7];
    if (splashstars){
      g.setClip(x, y, 8, 8);
      w=IMSTARS[0]+splashanim*8;h=IMSTARS[1];
    } else {
      g.setClip(x, y, 6, 6);
      w=IMSPLASH[1][0]+splashanim*24;h=IMSPLASH[1][1];
    }
    g.drawImage(all,x-w,
                        y-h,Graphics.TOP|Graphics.LEFT);
      level.SetInvalid3x3((x-START_X)/TILE_X,(y-START_Y)/TILE_Y);
    x=blobx+splashanimmask[splashanim*2+12]; y=bloby+splashanimmask[splashanim*2+13];
    if (splashstars){
      g.setClip(x, y, 8, 8);
      h=IMSTARS[1];w=IMSTARS[0]+splashanim*8;
    } else {
      g.setClip(x, y, 6, 6);
      h=IMSPLASH[2][1];w=IMSPLASH[2][0]+splashanim*24;
    }
    g.drawImage(all,x-w,
                        y-h,Graphics.TOP|Graphics.LEFT);
      level.SetInvalid3x3((x-START_X)/TILE_X,(y-START_Y)/TILE_Y);
    x=blobx+splashanimmask[splashanim*2+18]; y=bloby+splashanimmask[splashanim*2+19];
    if (splashstars){
      g.setClip(x, y, 8, 8);
      w=IMSTARS[0]+splashanim*8;h=IMSTARS[1];
    } else {
      g.setClip(x, y, 6, 6);
      w=IMSPLASH[3][0]+splashanim*24;h=IMSPLASH[3][1];
    }
    g.drawImage(all,x-w,
                        y-h,Graphics.TOP|Graphics.LEFT);
      level.SetInvalid3x3((x-START_X)/TILE_X,(y-START_Y)/TILE_Y);
  }
}

    /**
     * Border widths filled at the left and right edges by PaintMenu.
     */
    private static final int EXT_LEFT = 4, EXT_RIGHT = 4;

/**
 * Menu overlay. menustate 0 is closed, 1 the entry list, 2 the Close/back command pair (where
 * select exits), and 3 the credits.
 */
class cmenu{


    private boolean startup=true; // start menu
    private boolean painted=false; // have we already painted?
    private boolean refreshback=false;

    private Font fnt = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    private int selected=0, // selected menu entry
                selected_level;
    private final int START_MENU[]={10,115},START_QUIT[]={60,115},START_BACK[]={10,10};

      /**
       * START gives the y of each menu row, one per SMALL entry.
       */
      private final int START_FONT_X=25,START[] = {16,28,40,52,64,76,88},BACK_WIDTH = 110,BACK_HEIGHT=93;
        protected int menustate=0;

      cmenu(){

      }

    /**
     * With startup set, paint shows the logo behind the menu instead of the level.
     */
    private void startmenu(boolean startup){
        menustate=1;
        selected_level=levelnumber;
        painted=false;
        this.startup=startup;
        if (!startup) refreshback=true;
      }
      private void endmenu(){
        setCommand(0,null);
        setCommand(1,null);
        changemenumode(0);
        level.SetInvalid();
        startup=false;
    }

    /**
     * Entries: 0 restarts the current level, 1 starts a new game at level 1, 2 loads the chosen
     * level, 3 and 4 just close, 5 shows credits and 6 exits. Levels below 9 open with their demo.
     */
    private void execute()
    {
        switch(selected)
        {
          case 0: if (levelnumber<9)
                    startdemo(true);
                  else
                    LoadLevel();
                  changemenumode(0);
                  break;
          case 1: levelnumber=1;
                  startdemo(true);
                  changemenumode(0);
                  break;
          case 2: levelnumber=selected_level;
                  if (levelnumber<9)
                  {
                    LoadLevel();
                    startdemo(true);
                  }
                  else
                    LoadLevel();
                  changemenumode(0);
                  break;
          case 3: changemenumode(0);break;
          case 4: changemenumode(0);break;
          case 5: changemenumode(3);break;
          case 6: midlet.notifyDestroyed();break;
        }
    }

    /**
     * Any mode change forces the background and entries to be redrawn.
     */
    private void changemenumode(int mode){
      menustate=mode;
      painted=false;
      refreshback=true;
    }


    /**
     * Up and down wrap around and skip null entries. Left and right edit the sound, level and
     * volume rows. With maxlevel 12, LEFT at level 1 gives 12 and RIGHT at 12 gives 1.
     */
    private void select(int gameAction)
    {
        if (menustate==0) return;
        if (gameAction==Canvas.DOWN)
        {
          selected=(selected<MENTRIES-1)?++selected:0;
          while (SMALL[selected]==null)
          {
            selected++;if (selected>MENTRIES-1) selected=0;
          }
        }
        if (gameAction==Canvas.UP)
        {
          selected=(selected>0)?--selected:MENTRIES-1;
          while (SMALL[selected]==null)
          {
            selected--;
            if (selected<0) selected=MENTRIES-1;
          }
        }
        if ( (selected==3) && ((gameAction==Canvas.LEFT) || (gameAction==Canvas.RIGHT) ) ){
          soundon=!soundon;
          sound.activateSound(soundon);
          changemenumode(1);
        }
        if (selected==2){
          if (gameAction==Canvas.LEFT)
          {
              selected_level=(selected_level>1)?--selected_level:maxlevel;
              changemenumode(1);
          }
          if (gameAction==Canvas.RIGHT){
              selected_level=(selected_level < maxlevel)?++selected_level:1;
              changemenumode(1);
          }
        }
        if (selected==4){
          if (gameAction==Canvas.LEFT){
            volume=(volume>0)?--volume:0;
            sound.setVolume(volume);
            changemenumode(1);
          }
          if (gameAction==Canvas.RIGHT){
            volume=(volume<maxvolume)?++volume:maxvolume;
            sound.setVolume(volume);
            changemenumode(1);
          }
        }
    }

    /**
     * Draws the credits in state 3, or the entry list with the selected row in green and the
     * current value appended.
     */
    private void PaintEntries(Graphics g){
      if (menustate==3){
        g.setFont(fnt);
        g.setColor(205,230,170);
        g.drawString("programmed by:",21,START[0]+0,0);
        g.drawString("Alex Sample, ",21,START[1]+0,0);
        g.drawString("Robin Example",21,START[2]+0,0);
        g.drawString("Graphics by:",21,START[3]+0,0);
        g.drawString("Kim Placeholder",21,START[4]+0,0);
        g.drawString("(c) 2003 Sampleware",21,START[5]+0,0);
      }
      else
      if (menustate==1){
        g.setFont(fnt);
          for(int i=0;i<MENTRIES;i++)
          {
            if (i==selected) g.setColor(0,255,0);
            else g.setColor(205,230,170);
            String s=SMALL[i];
            if (s!=null) switch(i){
              case 2:s+=String.valueOf(selected_level);break;
              case 3:if (soundon) s+=SON; else s+=SOFF;break;
              case 4:s+=String.valueOf(volume);break;
            }
            if (s!=null) g.drawString(s, START_FONT_X,START[i],0);
          }
      }
    }

      /**
       * The border and box are drawn only once per change, guarded by painted. The soft commands
       * follow menustate, and with the menu closed it returns before drawing the box.
       */
      public void PaintMenu(Graphics g){

        g.setClip(0, 0, getWidth(), getHeight());
        if (!painted) {
          g.fillRect(0,0,getWidth(),1);
          g.fillRect(0,0,EXT_LEFT,getHeight());
          g.fillRect(EXT_LEFT+getWidth()-(EXT_LEFT+EXT_RIGHT),0,EXT_RIGHT,getHeight());
        }

      if (!painted){
        g.setFont(fnt);
        g.setColor(0);
        g.setColor(200,200,230);

        painted=true;


        if (!startup) {
            if (menustate==0 && demo)
            {
              setCommand(0,null);
              setCommand(1,null);
            }
            else if (menustate==0)
            {
              setCommand(0,CMD_MENU);
              setCommand(1,null);
              return;
            }
        }
        if (menustate==1){
          setCommand(0,CMD_CHOOSE);
          setCommand(1,CMD_RESUME);
        }
        if (menustate==2){
          setCommand(0,CMD_QUIT2);
          setCommand(1,CMD_BACK);
          return;
        }


      g.setColor(0xbb5555aa);
      g.fillRoundRect(START_BACK[0],START_BACK[1],BACK_WIDTH,BACK_HEIGHT,15,15);
      g.setColor(200,200,200);
      g.drawRoundRect(START_BACK[0],START_BACK[1],BACK_WIDTH,BACK_HEIGHT,15,15);

      }

      PaintEntries(g);

    }
}




    /**
     * Per tick: step the level-end animation, whose last frame sets loadnextlevel for the next
     * key. If no menu is open, run tap movement, both blobs, the level animation and the disband.
     * Then repaint, age the idle counters, feed the demo and flush sounds.
     */
    static class AnimationTask extends TimerTask 
    {
        private final game outer;
    
        public AnimationTask(game outer)
        {
            this.outer = outer;
        }
    
        public void run() 
        {
            synchronized (outer) { // keys and taps wait for the tick
            if (!game.bRunAnimationTask)
                return;
            counter++;
            if (outer.startlevelend && (counter%level_end_speed==0)){
              if (outer.anim_level_end<level_end_count-1) outer.anim_level_end++;  
              else outer.loadnextlevel=true;
            }
            if (outer.menu.menustate==0){
          	    outer.processToTargetMovement();
        	    blob.AnimBlob();
        	    sblob.AnimBlob();
        	    outer.level.AnimLevel();
        	    outer.level.rundisband();
            }
            outer.repaint();
            blob.timenotmoved++;
            sblob.timenotmoved++;
            outer.RunDemo();
          outer.sound.startPlayingAll();
            }
    	}
    }

    /**
     * When counter reaches demotimer, feeds the next scripted key and reads the wait after it;
     * counter is reset so each wait counts from that key. A row {KRIGHT,50,…} presses right at
     * once and waits 50 ticks. When the row runs out, startdemo(false) replays it.
     */
    private void RunDemo(){
    if (demo) // demo mode?
      if (counter>=demotimer)
        {
          menu.menustate=0;
          if (demopos==demomove[levelnumber-1].length) startdemo(false);
          checkkey(demomove[levelnumber-1][demopos]);
          keyreleased=true;
          demopos++;
          demotimer=demomove[levelnumber-1][demopos];
          demopos++;
          counter=0;
         }
    }



      /**
       * The playfield spans 10×12 = 120 px by 9×12 = 108 px from (4,1).
       */
      public static final int START_X = 4;
      public static final int START_Y = 1;
      public static final int TILE_X = 12;
      public static final int TILE_Y = 12;
      public static final int BLOCK_X = 10;
      public static final int BLOCK_Y = 9;

      public static Image all;

          /**
           * Cleared by LoadLevel while it rebuilds the level; ticks return early while it is
           * false.
           */
          public static boolean bRunAnimationTask = true;
          
        public Image trans;

      /**
       * The order of setup matters. Demo pages are counted before any demo text is painted. Sound
       * exists before levels, and the blobs, splitblock and menu exist before LoadLevel uses them.
       * The saved level is read before play starts there, and the timer starts last so the first
       * tick sees complete state.
       */
      public game(Mindpanic m){
          midlet = m;
          keys=new int[6];
          try { logos = LoadPic("/elo_logo.png"); } catch (IOException ex){};
          CountDemoPages();
          LoadImages();
          this.sound = new SoundPlayer(SSOUNDFNAMES, Time);
          level = new levels(sound);
          blob = new mainblob();
          sblob = new splitblob();
          blob.blobtype=MODE_NORMAL; sblob.blobtype=MODE_SPLIT;
          splitblock=new int[4];
          splitblock[0]=BLOCK_X;splitblock[1]=BLOCK_Y;splitblock[2]=BLOCK_X;splitblock[3]=BLOCK_Y;
          rand = new Random();
          menu = new cmenu();

          loaddata();

          levelnumber = maxlevel;

          LoadLevel();

          Time.schedule(new AnimationTask(this),0,gamespeed);
          repaint();
      }

    /**
     * The last six key codes, used by keyPressed.
     */
    int keys[];

    public cmenu menu;
    int actRepaintLine;

}
