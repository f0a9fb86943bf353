/*
 * Keeps one WAV Player per resource, all built in the constructor, and plays at most one of them
 * per instance. playAt stops the current one, then starts the chosen player only when the static
 * flags active and soundAllowed are both set. A player that fails to build stays null, so that
 * sound stays silent.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// The sound player: one javax.microedition.media Player per sound resource; a host without audio stays silent
public class SoundPlayer {
   public static boolean active = false;
   public static boolean ready = false;
   public static boolean soundAllowed = true;
   private Player[] players;
   private int current = -1;
   private String priority;

   public SoundPlayer(MIDlet midlet, Object listener, String[] files, int type, boolean prefetch) {
      players = new Player[files.length];

      for(int i = 0; i < files.length; ++i) {
         try {
            players[i] = Manager.createPlayer(ResourceLoader.getResourceStream(files[i]), "audio/x-wav");
         } catch (Throwable e) {
            players[i] = null;
         }
      }

   }

   public void setPriority(String spec) {
      priority = spec;
   }

   public void playAt(int index, int loopCount) {
      stop();
      // index must be a valid slot whenever both flags are set, since this check runs outside the
      // try.
      if(active && soundAllowed && players[index] != null) {
         try {
            players[index].setLoopCount(loopCount);
            players[index].start();
            // current is set only after start succeeds, so stop never touches a player that failed
            // to start.
            current = index;
         } catch (Throwable e) {
            ;
         }
      }
   }

   public void stop() {
      if(current >= 0) {
         try {
            players[current].stop();
         } catch (Throwable e) {
            ;
         }
      }

      current = -1;
   }

   public void close() {
      stop();

      for(int i = 0; i < players.length; ++i) {
         try {
            // Null slots throw here and are skipped by the catch.
            players[i].close();
         } catch (Throwable e) {
            ;
         }
      }
   }

   public static void vibrate(int ms) {
      try {
         Display.getDisplay(Gamelet.instance).vibrate(ms);
      } catch (Throwable e) {
         ;
      }
   }
}
