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

  protected void pauseApp()
  {
  }

  protected void destroyApp( boolean unconditional )
  {
  }
}
