/*
 * Entry point of the app: the first startApp creates the canvas and shows it, and quit or
 * destroyApp stops sound and ends the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Gamelet extends MIDlet {
   public static Gamelet instance;
   public static GameView canvas;
   public static boolean enabled = false;
   public static String version;

   protected void startApp() {
      // startApp can run again after a pause, and this check keeps the first canvas and its state.
      if(canvas == null) {
         instance = this;
         version = getAppProperty("MIDlet-Version");
         GameState.initCounters();
         canvas = new GameView();
         Display.getDisplay(this).setCurrent(canvas);
      }
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      GameState.stopSound();
      notifyDestroyed();
   }

   public static void quit() {
      instance.destroyApp(true);
   }
}
