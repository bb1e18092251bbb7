/*
 * Runs a colour puzzle on a triangular grid of cells numbered from 1 at the apex, row by row,
 * where row n holds cells n(n-1)/2+1 through n(n+1)/2. play is the thread body: it resets the
 * static state, loads the row count from a record store, and calls init to size the cell images
 * and lay out the start position. It then loops over pointer, key and command input until Quit or
 * the quit icon, and saves the row count at the end. A move at a cell calls pyram, which mirrors
 * the sub-triangle below the cell and turns the grid, three times over, so the grid ends in its
 * first orientation. Every drawing step uses the static graphics and paint shows buffer, while
 * lastkey is shared with the key handler under the canvas lock.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields, so play, init, checkclick and the drawing methods share
 * it without passing values around.
 */
public class PyramidCanvas extends GameCanvas implements Runnable {
	
	public static Random RNG;
	/**
	 * Off-screen frame: its size sets the cell size, and paint copies it to the screen.
	 */
	public static Image buffer;
	public static PyramidCanvas canvas;
	public static Graphics graphics;
	public static int lastkey;
	public static int heldkey;

	/**
	 * Record store "height", whose record 1 holds the row count as text; it is read at start and
	 * written on quit.
	 */
	public static RecordStore rs;
	/**
	 * Row count, kept in 4..20 by play; at 20 the grid has lastinrow(20) = 210 cells.
	 */
	public static int pyramidheight;
	/**
	 * Time of the last action in milliseconds, cut to int; the loop clears the highlight once more
	 * than 5000 ms have passed since it.
	 */
	public static int lastactiontime;
	/**
	 * Loop counter shared by both loops of rotatepyramid.
	 */
	public static int scratch;
	/**
	 * Cell count, lastinrow(pyramidheight), and also the highest valid index into pyramid.
	 */
	public static int lastnum;
	/**
	 * Command taken from FW.lastcommand at the end of each pass; the Select test early in the next
	 * pass sees this value.
	 */
	public static Command clickedcmd;
	public static Command cmdselect;
	public static Command cmdquit;
	public static Command cmdhelp;
	public static Command cmdback;
	public static int keycode;
	/**
	 * Set to -1 by any arrow key, so the pass redraws and restarts the idle timer once, then
	 * cleared.
	 */
	public static int moved;
	/**
	 * Pointer x, or a code set by checkclick: -1 no press in progress, -2 quit, -3 shuffle, -4
	 * fewer rows, -5 more rows.
	 */
	public static int px;
	/**
	 * Target for rotatepyramid, so that no source cell is overwritten before it has been read.
	 */
	public static int[] newpyramid;
	/**
	 * Top margin that centres the grid vertically when the cell size is limited by width; 0
	 * otherwise.
	 */
	public static int offsety;
	/**
	 * Pointer y; -10 until the first release, then -1 between presses.
	 */
	public static int py;
	/**
	 * Cell colours by index 1..lastnum: 0 white, 1 red, 2 green, 3 blue, matching the images
	 * drawpyramid picks; slot 0 is unused.
	 */
	public static int[] pyramid;
	public static int selected;
	/**
	 * The sel images are the same shapes at half brightness (128), drawn over the highlighted
	 * cell.
	 */
	public static Image selb;
	public static Image selw;
	public static Image selr;
	public static Image selg;
	public static int selectedrow;
	public static Image triw;
	public static Image trir;
	public static Image trig;
	public static Image trib;
	/**
	 * Bounding size of one cell in pixels, set by inittriangles.
	 */
	public static int trianglewidth;
	public static int triangleheight;
	

	public PyramidCanvas(){
	    // Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased.
	    super( false );
	    setFullScreenMode( true );  
	}
	
	
   public void paint(Graphics g){
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    public void run(){
    	try {
			// The whole game runs on this thread; any exception from play ends it without a
			// message.
			play();
		} catch (Exception e) {}
	}
    public synchronized void keyPressed(int keyCode){
    	// lastkey is read and cleared once per loop pass, under this lock so that no key is lost.
    	// heldkey stays set until the key is released.
    	lastkey = keyCode;
    	heldkey = keyCode;
    }
    public void keyReleased(int keyCode){
    	// Any release clears heldkey, so a held '0' shuffle stops when a key goes up.
    	heldkey = 0;
    }
    public void pointerPressed(int x, int y){
    	// Only records the press; the game loop polls Lib_sensor and then calls checkclick.
    	Lib_sensor.x = x;
    	Lib_sensor.y = y;
    	Lib_sensor.state = 1;
    }
    public void pointerReleased(int x, int y){
    	Lib_sensor.state = 0;
    }
    
    
	/*###########################################################################################
	 * Triangle functions
	 *###########################################################################################*/	

   public static Image maketriangle(int r, int g, int b) throws Exception {
      // Draws an upward triangle one pixel row at a time, apex at the top centre of the cell-sized
      // area at the origin, and returns that area as an image. Each call draws over the same area,
      // which inittriangles clears once before the first call.
      int myrow = 0;
   
      int midx = trianglewidth / 2;
      for (myrow = 0; triangleheight >= myrow; myrow++) {
         // half width of the triangle at this row: row / sqrt(3)
         Real halfwidth = new Real(myrow);
         halfwidth.div(new Real("1.732000"));
         // With trianglewidth 60 at row 10, the half width is 5.77, left = trunc(30 - 5.77) = 24
         // and right = trunc(35.77) = 35.
         Real left = new Real(midx);
         left.sub(halfwidth);
         left.trunc();
         Real right = new Real(midx);
         right.add(halfwidth);
         right.trunc();
  
         graphics.setColor(r,g,b);
         graphics.drawLine(left.toInteger(), myrow, right.toInteger(), myrow);
         // A half width of 5.77 leaves 0.77, so the edge pixels of a red 255 triangle get red 197.
         Real edgefrac = new Real(halfwidth);
         edgefrac.frac();
         // edge pixels are shaded by the fractional part of the half width
         Real shader = new Real(r);
         shader.mul(edgefrac);
         shader.trunc();
         Real shadeg = new Real(g);
         shadeg.mul(edgefrac);
         shadeg.trunc();
         Real shadeb = new Real(b);
         shadeb.mul(edgefrac);
         shadeb.trunc();
         graphics.setColor(shader.toInteger(), shadeg.toInteger(), shadeb.toInteger());
         graphics.fillRect(left.toInteger(), myrow, 1, 1);
         graphics.fillRect(right.toInteger(), myrow, 1, 1);
      } 
      return Util.subimage(0,0,trianglewidth,triangleheight);
   }

	/*###########################################################################################
	 * Pyramid functions
	 *###########################################################################################*/	
	
   public static int lastinrow( int rownum ) throws Exception {
      // Triangular number: row n ends at cell n(n+1)/2, so row 3 ends at 6.
      return rownum * (rownum + 1) / 2;
   }
   public static int firstinrow( int rownum ) throws Exception {
      // One past the end of row n-1, so row 3 starts at 3*2/2+1 = 4.
      return (rownum * (rownum - 1) / 2) + 1;
   }
   public static int row( int posit ) throws Exception {
      // solves posit = n * (n + 1) / 2 for n
      Real rowreal = new Real(8 * posit + 1);
      rowreal.sqrt();
      rowreal.sub(new Real(1));
      rowreal.div(new Real(2));
      Real rowfrac = new Real(rowreal);
      rowfrac.frac();
      Real rowtrunc = new Real(rowreal);
      rowtrunc.trunc();
      // A whole root means posit is the last cell of its row; otherwise the row is rounded up. For
      // posit 5, (sqrt(41)-1)/2 = 2.70 gives row 3; for posit 6, (7-1)/2 = 3 exactly, also row 3.
      if (rowfrac.equalTo(new Real(0))) {
         return rowtrunc.toInteger();
      } 
      else {
         return rowtrunc.toInteger() + 1;
      } 
   }
   
   /**
    * Sizes one cell so that pyramidheight cells fit both across and down with equilateral
    * proportions (height = width * 1.732 / 2), then builds the eight cell images.
    */
   public static void inittriangles() throws Exception {
      
      triangleheight = (buffer.getHeight() / pyramidheight);
      trianglewidth = (buffer.getWidth() / pyramidheight);
      Real fitheight = new Real(trianglewidth);
      fitheight.mul(new Real("1.732000"));
      fitheight.div(new Real(2));
      // Width is the limit when the equilateral height is below the space per row. A 240x320
      // buffer with 4 rows gives 60x80; 60*1.732/2 = 51.96, so the height becomes 51 and offsety
      // (320 - 204) / 2 = 58.
      if (fitheight.lessThan(new Real(triangleheight))) {
         fitheight.trunc();
         triangleheight = fitheight.toInteger();
         offsety = (buffer.getHeight() - (triangleheight * pyramidheight)) / 2;
      } 
      else {
         // Otherwise height is the limit and the width shrinks to 2*height/1.732. A 320x240 buffer
         // with 4 rows gives 80x60, and the width becomes trunc(69.28) = 69.
         Real fitwidth = new Real(2 * triangleheight);
         fitwidth.div(new Real("1.732000"));
         fitwidth.trunc();
         trianglewidth = fitwidth.toInteger();
         offsety = 0;
      } 
   
      // Clears the area that maketriangle draws into before the first image is made.
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, trianglewidth, triangleheight);
  
      triw = maketriangle(255, 255, 255);
      trir = maketriangle(255, 0, 0);
      trig = maketriangle(0, 255, 0);
      trib = maketriangle(0, 0, 255);
  
      selw = maketriangle(128, 128, 128);
      selr = maketriangle(128, 0, 0);
      selg = maketriangle(0, 128, 0);
      selb = maketriangle(0, 0, 128);
   }
   
   
   
   /**
    * Redraws the whole frame: each cell in its colour, then the cell numbered highlighted again in
    * its dim form, then the four icons on the top edge. Passing 0 highlights nothing, since cells
    * start at 1.
    */
   public static void drawpyramid( int highlighted ) throws Exception {
      int curpos = 0;
      int curx = 0;
      int cury = 0;
      int myrow = 0;
   
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
      for(curpos = 1; curpos <= lastnum; curpos += 1){
         myrow = row(curpos);
         // Row n starts n*tw/2 left of the image centre, with cells side by side tw apart.
         curx = ((buffer.getWidth() / 2 - myrow * trianglewidth / 2) + (curpos - firstinrow(myrow)) * trianglewidth);
         // With a 240-wide buffer and 60-wide cells, cell 5 in row 3 gets x = 120 - 90 + 60 = 90
         // and y = 2 * triangleheight, plus offsety when drawn.
         cury = (myrow - 1) * triangleheight;
         if ((pyramid[curpos - 0] == 0)) { 
            graphics.drawImage(triw,curx, cury + offsety, Graphics.TOP | Graphics.LEFT);}
         
         else if ((pyramid[curpos - 0] == 1)) { 
            graphics.drawImage(trir,curx, cury + offsety, Graphics.TOP | Graphics.LEFT);}
         
         else if ((pyramid[curpos - 0] == 2)) { 
            graphics.drawImage(trig,curx, cury + offsety, Graphics.TOP | Graphics.LEFT);}
         
         else if ((pyramid[curpos - 0] == 3)) { 
            graphics.drawImage(trib,curx, cury + offsety, Graphics.TOP | Graphics.LEFT);}
         
  
         if ((highlighted == curpos)) { 
            if ((pyramid[curpos - 0] == 0)) { 
               graphics.drawImage(selw,curx, cury + offsety, Graphics.TOP | Graphics.LEFT);}
            
            else if ((pyramid[curpos - 0] == 1)) { 
               graphics.drawImage(selr,curx, cury + offsety, Graphics.TOP | Graphics.LEFT);}
            
            else if ((pyramid[curpos - 0] == 2)) { 
               graphics.drawImage(selg,curx, cury + offsety, Graphics.TOP | Graphics.LEFT);}
            
            else if ((pyramid[curpos - 0] == 3)) { 
               graphics.drawImage(selb,curx, cury + offsety, Graphics.TOP | Graphics.LEFT);}
            
         } 
      } 
   
      // Icons of 11x11 pixels, left to right: a minus at x 0, a plus at x 15, a hook with a dot
      // under it at x 30, and a cross at the right edge. checkclick maps taps on them to fewer
      // rows, more rows, shuffle and quit.
      curx = 0;
      graphics.setColor(111, 111, 111);
      graphics.drawRect(curx, 0 , 10, 10);
      graphics.setColor(255, 255, 255);
      graphics.drawLine(curx + 2,5, curx + 8, 5);
   
      curx += 15;
      graphics.setColor(111, 111, 111);
      graphics.drawRect(curx, 0 , 10, 10);
      graphics.setColor(255, 255, 255);
      graphics.drawLine(curx + 2,5, curx + 8, 5);
      graphics.drawLine(curx + 5,2, curx + 5, 8);
   
      curx += 15;
      graphics.setColor(111, 111, 111);
      graphics.drawRect(curx, 0 , 10, 10);
      graphics.setColor(255, 255, 255);
      graphics.drawLine(curx + 2,2, curx + 8, 2);
      graphics.drawLine(curx + 8,2, curx + 8, 5);
      graphics.drawLine(curx + 8,5, curx + 5, 5);
      graphics.fillRect(curx+5, 8, 1 , 1);
   
      curx = buffer.getWidth() - 11;
      graphics.setColor(111, 111, 111);
      graphics.drawRect(curx, 0 , 10, 10);
      graphics.setColor(255, 255, 255);
      graphics.drawLine(curx + 2,8, curx + 8, 2);
      graphics.drawLine(curx + 2,2, curx + 8, 8);
   }
   
   
   
   /**
    * Swaps cells pairwise from both ends toward the middle. For 4..6 the loop runs to 5, swapping
    * 4 with 6 and 5 with itself. For 7..10 it runs to 8, swapping 7/10 and 8/9, so no pair is
    * swapped back.
    */
   public static void reverseinrow( int first, int last ) throws Exception {
      int curpos = 0;
      int temp = 0;
   
      // reverse the cells first..last
      for(curpos = first; (last - first) / 2 + first >= curpos; curpos += 1){
         temp = pyramid[last - (curpos - first) - 0];
         pyramid[last - (curpos - first) - 0] = pyramid[curpos - 0];
         pyramid[curpos - 0] = temp;
   
      } 
   }
   
   
   
   /**
    * Reverses, row by row, the downward sub-triangle whose apex is posit. k rows below, the
    * segment starts mypos after the row's first cell and ends toend before its last, so it
    * holds k+1 cells. The apex is unchanged.
    */
   public static void mirror( int posit ) throws Exception {
      int curpos = 0;
      int myrow = 0;
      int mypos = 0;
      int toend = 0;
   
      myrow = row(posit);
      mypos = posit - firstinrow(myrow);
      toend = lastinrow(myrow) - posit;
      // With 4 rows and posit 2, mypos is 0 and toend is 1, so row 3 reverses 4..5 and row 4
      // reverses 7..9.
      for(curpos = myrow + 1; pyramidheight >= curpos; curpos += 1){
         reverseinrow(firstinrow(curpos) + mypos, lastinrow(curpos) - toend);
      } 
   }
   
   
   
   /**
    * Turns the whole grid a third of a turn: the apex receives the bottom-left corner, the
    * bottom-left receives the bottom-right, and the bottom-right receives the apex. Returns the
    * index where cell selected now sits, or 0 if selected is not in 1..lastnum.
    */
   public static int rotatepyramid( int selected ) throws Exception {
      int selectedx = 0;
      int myrow = 0;
      int mypos = 0;
      int source = 0;
   
      for(scratch = 1; lastnum >= scratch; scratch += 1){
         myrow = row(scratch);
         mypos = scratch - firstinrow(myrow);
         // The source lies pyramidheight - myrow cells before the end of row pyramidheight -
         // mypos. With 4 rows, cell 1 reads 7, 7 reads 10, 10 reads 1, 2 reads 8, and the centre
         // cell 5 reads itself.
         source = lastinrow(pyramidheight - mypos) - pyramidheight + myrow;
         if ((source == selected)) { 
            selectedx = scratch;}
         
         newpyramid[scratch - 0] = pyramid[source - 0];
      } 
   
      // Copying back only after every source has been read keeps the turn a pure permutation of
      // the cells.
      for(scratch = 1; lastnum >= scratch; scratch += 1){
         pyramid[scratch - 0] = newpyramid[scratch - 0];
      } 
   
      return selectedx;
   }
   
   
   
   /**
    * Mirrors below the cell, then turns the grid and repeats twice using the cell's new index, so
    * the reversal is done in all three directions. Three third-turns put every cell back in place,
    * so the last returned index is not needed. The parameter hides the field of the same name, and
    * the reassignments change only the local.
    */
   public static void pyram( int selected ) throws Exception {
      int selectedx = 0;
   
      mirror(selected);
      selectedx = rotatepyramid(selected);
      mirror(selectedx);
      selected = selectedx;
   
      selectedx = rotatepyramid(selected);
      mirror(selectedx);
      selected = selectedx;
   
      rotatepyramid(selected);
   }
   
   
   
   /**
    * Builds the start layout: corner triangles of pyramidheight/2 rows, blue at the apex, green
    * bottom-left and red bottom-right, with white elsewhere. Each colour is written into the top
    * rows and then turned away; after the three turns, blue, written first, is back at the apex.
    */
   public static void paintpyramid() throws Exception {
      int curpos = 0;
      int chiplastinrow = 0;
   
      Real halfheight = new Real(pyramidheight / 2);
      // pyramidheight / 2 is already whole, so trunc changes nothing; 5 rows give 2 corner rows
      // and chiplastinrow 3.
      halfheight.trunc();
      chiplastinrow = lastinrow(halfheight.toInteger());
      for(curpos = 1; lastnum - 1 >= curpos; curpos += 1){
         pyramid[curpos - 0] = 0;
      } 
   
      for(curpos = 1; chiplastinrow >= curpos; curpos += 1){
         pyramid[curpos - 0] = 3;
      } 
      rotatepyramid(1);
   
      for(curpos = 1; chiplastinrow >= curpos; curpos += 1){
         pyramid[curpos - 0] = 2;
      } 
      rotatepyramid(1);
   
      for(curpos = 1; chiplastinrow >= curpos; curpos += 1){
         pyramid[curpos - 0] = 1;
      } 
      rotatepyramid(1);
   }
   
   
   
   /**
    * lastnum must be set first, because paintpyramid and drawpyramid loop over it.
    */
   public static void init() throws Exception {
      
      lastnum = lastinrow(pyramidheight);
      // Any resize resets the layout and moves the highlight to cell 1.
      selected = 1;
      inittriangles();
      paintpyramid();
      drawpyramid(0);
      canvas.repaint();canvas.serviceRepaints();
  
  
      lastactiontime = (int)System.currentTimeMillis();
   }
   
   
   
   public static void showrules() throws Exception {
      
      // Shows the rules form; cmdback is added to it on each call.
      Display.getDisplay(FW.midlet).setCurrent(FW.rules); 
      FW.current = FW.rules;
  
      FW.current.addCommand(cmdback);
     
      // Force redraw and wait for redraw complete.
      canvas.repaint();canvas.serviceRepaints();
      
      // Blocks the game thread, polling every 100 ms until Back arrives; any other command read
      // here is dropped.
      while ((true)) {
         Thread.sleep(100);
  
         // Clearing FW.lastcommand right after reading makes each command count once.
         clickedcmd = FW.lastcommand;
         FW.lastcommand = null;
         if ((clickedcmd == cmdback)) { 
            break;}
         
      } 
      // Restores the canvas as both the shown screen and FW.current.
      Display.getDisplay(FW.midlet).setCurrent(canvas);
      FW.current = canvas;
   }
   
   
  
   
   public static int isinicon( int iconx ) throws Exception {
      // Returns -1 (all bits set) for true so results combine with "&". The box spans x
      // iconx..iconx+10, y 0..10.
      return (px >= iconx ? -1 : 0) & (px <= (iconx + 10) ? -1 : 0) & (py <= 10 ? -1 : 0);
   }
   
   
   
   /**
    * Maps the tap at px, py to a cell or an icon. A cell hit runs a move at that cell; a miss
    * turns px into one of the negative codes that play acts on later in the same pass.
    */
   public static void checkclick() throws Exception {
      int found = 0;
      int thisrow = 0;
      int pos = 0;
      int x = 0;
      int y = 0;
  
      // Scans from the last cell downward and stops at the first bounding box holding the tap, so
      // on a shared box edge the higher-numbered cell wins; with no match the loop ends at pos 0.
      pos = lastnum;
      do {
  
         thisrow = row(pos);
         x = ((buffer.getWidth() / 2 - thisrow * trianglewidth / 2) + (pos - firstinrow(thisrow)) * trianglewidth);
         y = (thisrow - 1) * triangleheight;
         found = ((px >= x) & (px <= (x + trianglewidth)) & (py >= (y + offsety)) & (py <= (y + triangleheight + offsety))) ? -1 : 0;
         if ((found == 0)) { 
            pos = pos - 1;}
         
      } while ((found == 0) & (pos >= 1));
   
      if ((found != 0)) {
         // Tests the slanted sides using local offsets lx = px - x and ly = py - y - offsety, with
         // triangleheight/1.732 as half the base: (th - ly)/1.732 <= lx <= (th + ly)/1.732. With
         // th 51, ly 0 allows only lx 29.4 and ly 51 allows 0..58.9.
         Real leftedge = new Real(py - y - offsety + triangleheight);
         leftedge.div(new Real("1.732000"));
         found = new Real(px - x).lessEqual(leftedge) ? -1 : 0;
         Real rightedge = new Real(py - y - offsety - triangleheight);
         rightedge.div(new Real("1.732000"));
         rightedge.mul(new Real(-1));
         found &= new Real(px - x).greaterEqual(rightedge) ? -1 : 0;
   
         if ((found != 0)) {
            selected = pos;
            pyram(selected);
            drawpyramid(selected);
            canvas.repaint();canvas.serviceRepaints();
   
  
            lastactiontime = (int)System.currentTimeMillis();
         } 
      } 
      // ~found is nonzero unless found is -1, so the icons are checked after any miss, including a
      // tap inside a box but outside its triangle.
      if ((~found != 0)) {
         if ((isinicon(0) != 0)) { 
            px = -4;}
         
         else if ((isinicon(15) != 0)) { 
            px = -5;}
         
         else if ((isinicon(30) != 0)) { 
            px = -3;}
         
         else if ((isinicon(buffer.getWidth() - 11) != 0)) { 
            px = -2;}
         
      } 
   }


   public static void play() throws Exception{
      // Every field is reset here, so each run of the thread starts from a known state.
      RNG = new Random();
      lastkey = 0;
      heldkey = 0;
      pyramidheight = 0;
      lastactiontime = 0;
      moved = 0;
      selected = 0;
      selw = Image.createImage(1, 1);
      selr = Image.createImage(1, 1);
      selg = Image.createImage(1, 1);
      selb = Image.createImage(1, 1);
      px = 0;
      py = 0;
      triw = Image.createImage(1, 1);
      trir = Image.createImage(1, 1);
      trig = Image.createImage(1, 1);
      trib = Image.createImage(1, 1);
      lastnum = 0;
      scratch = 0;
      selectedrow = 0;
      // 211 slots cover indices 1..210, the cell count at the 20-row limit.
      newpyramid = new int[211];
      pyramid = new int[211];
      // Placeholders until the real commands are made below; clickedcmd starts as a command that
      // no test matches.
      clickedcmd = new Command( "", Command.SCREEN, 1);
      cmdselect = new Command( "", Command.SCREEN, 1);
      cmdquit = new Command( "", Command.SCREEN, 1);
      cmdhelp = new Command( "", Command.SCREEN, 1);
      cmdback = new Command( "", Command.SCREEN, 1);
      keycode = 0;
      offsety = 0;
      trianglewidth = 0;
      triangleheight = 0;
  
  
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
      graphics.setColor(255,255,255);
      graphics.drawString("loading...",(buffer.getWidth() - graphics.getFont().stringWidth("loading..."))/2, 0, Graphics.TOP | Graphics.LEFT);
       
      canvas.repaint();
      canvas.serviceRepaints();
  
      cmdselect = new Command( "Select", Command.OK, 1);
      cmdback = new Command( "Back", Command.OK, 1);
      cmdhelp = new Command( "Help", Command.HELP, 2);
      cmdquit = new Command( "Quit", Command.EXIT, 3);
  
      FW.current.addCommand(cmdhelp);
      FW.current.addCommand(cmdquit);
      FW.current.addCommand(cmdselect);
  
      FW.rules.setTitle("Alden's Pyramid");
      FW.rules.append("Use arrows or 2468 to move pointer; fire, 5 or select option to mirror triangles (in 3 directions).");
      FW.rules.append("Use * and # to change triangle size, 0 to shuffle.");
  
      // A stored value of 4 or less becomes 4, and a record "4" is added.
      rs = RS.open("height");
      pyramidheight = Util.parseInt(RS.read( rs, 1));
  
      if (pyramidheight <= 4) { 
         pyramidheight = 4;
         RS.add( rs, "" + 4);}
      
  
      RS.close( rs);
  
  
      Lib_sensor.init();
      // px -1 means no press is being handled; py -10 marks that no release has happened yet.
      px = -1;
      py = -10;
  
      init();
  
    do {
        if ((Lib_sensor.pointer_state() == 1)){
          // A press is taken only while px is -1, so a held pointer is handled once. Before the
          // first release, py is still -10, and the press then also needs both reported
          // coordinates nonzero.
          if (((px == -1)) && ((py != -10) | ((Lib_sensor.pointer_pressed_x() != 0) & (Lib_sensor.pointer_pressed_y() != 0)))){
            px = Lib_sensor.pointer_pressed_x();
            py = Lib_sensor.pointer_pressed_y();
            checkclick();
          }
        }else if ((px != -1)){
          px = -1;
          py = -1;
          lastactiontime = ((int)System.currentTimeMillis()) - 5001;
        }
      synchronized (canvas) {
        keycode = lastkey;
        lastkey = 0;
      }
      
      // LEFT and RIGHT step within the row and wrap at its ends; in row 3, LEFT from 4 goes to 6.
      if ((keycode != 0 ? canvas.getGameAction(keycode) : 0) == Canvas.LEFT){
        moved = -1;
        selectedrow = row(selected);
        selected = selected - 1;
        if ((selected < firstinrow(selectedrow))){
          selected = lastinrow(selectedrow);
        }
      }
      
      if ((keycode != 0 ? canvas.getGameAction(keycode) : 0) == Canvas.RIGHT){
        moved = -1;
        selectedrow = row(selected);
        selected = selected + 1;
        if ((selected > lastinrow(selectedrow))){
          selected = firstinrow(selectedrow);
        }
      }
      
      // UP keeps the offset in the row above: cell p in row r becomes p - r + 1. A row's last cell
      // has nothing above it, so it wraps to that offset in the bottom row; with 4 rows, cell 3
      // goes to 7 + 1 = 8.
      if ((keycode != 0 ? canvas.getGameAction(keycode) : 0) == Canvas.UP){
        moved = -1;
        selectedrow = row(selected);
        if ((selected == lastinrow(selectedrow))){
          selected = firstinrow(pyramidheight) + (selectedrow - 1);
        }else{
          selected = (selected - selectedrow) + 1;
        }
      }
      
      // DOWN adds r to keep the offset one row lower. From the bottom row, offset k wraps to
      // lastinrow(k + 1), the top of that column; with 4 rows, cell 8 goes to 3.
      if ((keycode != 0 ? canvas.getGameAction(keycode) : 0) == Canvas.DOWN){
        moved = -1;
        selectedrow = row(selected);
        if ((selectedrow == pyramidheight)){
          selected = lastinrow((selected - firstinrow(selectedrow)) + 1);
        }else{
          selected = selected + selectedrow;
        }
      }
      
  
      // An arrow key redraws the highlight once; any index outside 1..lastnum wraps to the other
      // end.
      if ((moved != 0)){
        moved = 0;
        lastactiontime = (int)System.currentTimeMillis();
        if ((selected > lastnum)){
          selected = 1;
        }else if ((selected < 1)){
          selected = lastnum;
        }
        drawpyramid(selected);
  
    			canvas.repaint();canvas.serviceRepaints();
      }
  
      // After 5000 ms idle the highlight is removed, and lastactiontime jumps 60000 ms ahead so
      // this repeats every 65 s rather than every pass. The int cast keeps the low 32 bits of the
      // clock, and int subtraction still gives the right gap.
      if ((((int)System.currentTimeMillis()) - lastactiontime > 5000)){
        drawpyramid(0);
  
    			canvas.repaint();canvas.serviceRepaints();
        lastactiontime = ((int)System.currentTimeMillis()) + 60000;
      }
      
  
        // clickedcmd still holds the command read at the end of the previous pass, so a Select
        // command takes effect one pass later.
        if ((clickedcmd == cmdselect) | ((keycode != 0 ? canvas.getGameAction(keycode) : 0) == Canvas.FIRE)){
          pyram(selected);
          drawpyramid(selected);
    			canvas.repaint();canvas.serviceRepaints();
          lastactiontime = (int)System.currentTimeMillis();
        }
  
  		if ((heldkey == '0') | (px == -3))	{
  			// ">>>" binds tighter than "&", so the mask is 0x7FFFFFFF and clears the sign bit,
  			// giving a start cell in 1..lastnum. heldkey stays set while '0' is held and px stays -3
  			// until release, so the shuffle repeats on every pass while held.
  			pyram((RNG.nextInt() & 0xFFFFFFFF >>> 1) % lastnum+1);
  			drawpyramid(0);
    			canvas.repaint();canvas.serviceRepaints();
  			lastactiontime = ((int)System.currentTimeMillis());
  		}
  
  
        // MIDP key codes for '*', '#' and '0' equal those characters. Overwriting px with the
        // pointer's x drops the -4 code; the row count stays at 4 or more, and init builds a fresh
        // layout.
        if ((keycode == '*') | (px == -4)){
          px = Lib_sensor.pointer_pressed_x();
          pyramidheight = pyramidheight - 1;
          if ((pyramidheight < 4)){
            pyramidheight = 4;
          }
          init();
        }
  
        // Grows by one row up to 20, then rebuilds through init as above.
        if ((keycode == '#') | (px == -5)){
          px = Lib_sensor.pointer_pressed_x();
          pyramidheight = pyramidheight + 1;
          if ((pyramidheight > 20)){
            pyramidheight = 20;
          }
          init();
        }
  
  
      
  
      // check if command has been clicked;
      synchronized (FW.midlet) {
        clickedcmd = FW.lastcommand;
        FW.lastcommand = null;
      }
      if ((clickedcmd == cmdhelp)){
        showrules();
      }
      
      
      // While FW.paused is nonzero, the loop sleeps in one-second steps.
      while (FW.paused != 0) { Thread.sleep(1000); }
     } while (!((clickedcmd == cmdquit) | (px == -2)));
     
  
     // Writes the current row count back to record 1, so the next start uses it.
     rs = RS.open("height");
     RS.set( rs, "" + pyramidheight, 1);
  
     RS.close( rs);
  
     FW.midlet.destroyApp(true);
  
  
  }
  
   
}
