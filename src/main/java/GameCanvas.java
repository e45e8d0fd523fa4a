/*
 * Runs the game on a canvas. The constructor builds the GameScreen controller, starts a thread and
 * shows the canvas; the thread's loop calls the controller's update, repaints, then sleeps out the
 * rest of a 50 ms frame, so the game runs at about 20 frames a second. Key callbacks turn presses
 * into bits of the static GameState.keys mask.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable
{
  private final Thread gameThread; 
  private final GameScreen gameController;
  public Font plainFont;
  public Font boldFont;
  public Font titleFont;

  
  public GameCanvas(MIDlet midlet) 
  {
    // titleFont is built the same as plainFont.
    this.plainFont   = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    this.boldFont    = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM ); 
    this.titleFont   = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    this.gameController = new GameScreen(midlet, this);
    // The controller is assigned before the thread starts, so run sees it set. The thread starts
    // before setCurrent, so updates can begin before the canvas is shown.
    this.gameThread = new Thread ( this );
    this.gameThread.start();
    Display.getDisplay(midlet).setCurrent(this);       
  }

  public final void hideNotify() 
  {
    // Every hide pauses the controller, and showNotify does not undo that.
    this.gameController.pause();
    System.out.println( "hideNotify" );
  }

  public final void showNotify() 
  {
    System.out.println( "showNotify" );
  }

  public final void run()
  {
    try
    {
      // gameThread is final, so this test stays true for the thread the constructor started. The
      // loop ends when wait is interrupted, and the catch below drops that exception.
      while ( this.gameThread == Thread.currentThread() )
      {
        long frameStart = System.currentTimeMillis();        
        
        if ( this.gameController != null )
        {
          this.gameController.update();
          // Up to eleven extra updates per frame while mode is 30 and pauseTimer is 0; the test is
          // repeated each pass, so the burst stops once either changes.
          for (int i = 0; i < 11; ++i)
          {
            if (this.gameController.mode == 30 && this.gameController.pauseTimer == 0)
              this.gameController.update();
          }          
        }
        repaint();
        // serviceRepaints waits for paint to finish, so the time measured next covers drawing as
        // well as updates.
        serviceRepaints();
        
        // A 30 ms frame sleeps 20 ms. A 60 ms frame gives -10, which becomes 5 ms, so the loop
        // still yields.
        int sleepTime = 50 - (int) ( System.currentTimeMillis() - frameStart );

        if ( sleepTime <= 0 )
        {
          sleepTime = 5;
        }

        synchronized ( this )
        {
          wait( sleepTime );
        }
      }
    }
    catch ( InterruptedException e )
    {
    }
  }

  protected final void keyPressed( int keyCode )
  {
    int gameAction;

    System.out.println("keyPressed: "+keyCode);

    // Codes -7 and -6 are matched as raw codes before getGameAction. They set bits 6 and 5, and -7
    // also calls onSoftKeyRight.
    switch ( keyCode )
    {
      case -7:

        GameState.keys |= 0x40;
        gameController.onSoftKeyRight();
        return;
      case -6:
        GameState.keys |= 0x20;
        return;

      default:

        // getGameAction gives 0 for keys with no game action; the raw code is then used so the
        // KEY_NUM cases can still match.
        if ( ( gameAction = getGameAction( keyCode ) ) == 0 )
        {
          gameAction = keyCode;
        }
        switch ( gameAction )
        {
          case Canvas.UP:
          case Canvas.KEY_NUM2:

            // Each direction press clears the opposite bit first, so presses never leave up (bit
            // 2) with down (bit 3), or left (bit 0) with right (bit 1).
            GameState.keys &= ~( 1 << 3 );
            GameState.keys |= ( 1 << 2 );
            return;

          case Canvas.LEFT:
          case Canvas.KEY_NUM4:
            GameState.keys &= ~( 1 << 1 );
            GameState.keys |= ( 1 << 0 );
            return;

          case Canvas.RIGHT:
          case Canvas.KEY_NUM6:
            GameState.keys &= ~( 1 << 0 );
            GameState.keys |= ( 1 << 1 );
            return;

          case Canvas.DOWN:
          case Canvas.KEY_NUM8:
            GameState.keys &= ~( 1 << 2 );
            GameState.keys |= ( 1 << 3 );
            return;

          case Canvas.FIRE:
          case Canvas.KEY_NUM5:
            GameState.keys |= ( 1 << 4 );
            return;
        }
    }
  }

  /**
   * Clears only the bit of the released key; other keys leave keys unchanged.
   */
  public final void keyReleased( int keyCode )
  {
    int gameAction;

    if ( ( gameAction = getGameAction( keyCode ) ) == 0 )
    {
      gameAction = keyCode;
    }
    switch ( gameAction )
    {
      case Canvas.UP :
      case Canvas.KEY_NUM2:
        GameState.keys &= ~( 1 << 2 );
        return;

      case Canvas.LEFT:
      case Canvas.KEY_NUM4:
        GameState.keys &= ~( 1 << 0 );
        return;

      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
        GameState.keys &= ~( 1 << 1 );
        return;

      case Canvas.DOWN:
      case Canvas.KEY_NUM8:
        GameState.keys &= ~( 1 << 3 );
        return;

      case Canvas.FIRE:
      case Canvas.KEY_NUM5:
        GameState.keys &= ~( 1 << 4 );
        return;
    }
  }

  public final void paint( final Graphics g )
  {
    if ( this.gameController != null )
    {
      this.gameController.paintScreen( g );
    }
  }

}
