import javax.microedition.midlet.MIDlet;

// The MIDlet the host starts: it makes the game's one GameCanvas, which runs everything else.
public final class GameMIDlet extends MIDlet
{
  private GameCanvas canvas;

  protected void startApp()
  {
    if ( canvas == null )
    {
      canvas = new GameCanvas( this );
    }
  }

  // MicroEmulator's pause (its window iconified) calls only pauseApp, not the canvas's
  // hideNotify that a phone sends when the game is hidden, so the canvas is told here.
  protected void pauseApp()
  {
    if ( canvas != null )
    {
      canvas.hideNotify();
    }
  }

  protected void destroyApp( boolean unconditional )
  {
  }
}
