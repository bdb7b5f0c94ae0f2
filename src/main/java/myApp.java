import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class myApp extends MIDlet {

   public void pauseApp() {
   }

   public static ClockCanvas canvas;

   public static Display display;

   public static boolean started = false;

   public myApp() {
      instance = this;
      display = Display.getDisplay(instance);
   }

   public void destroyApp(boolean unconditional) {
   }

   /**
    * Called from the canvas thread once its loop ends.
    */
   static public void shutdown() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }


   public void startApp() {
      // startApp runs again after a pause. The canvas and its thread are created only once.
      if (canvas == null) {
         canvas = new ClockCanvas(display);
      }
      // Setting the canvas that is already current makes the host hide it again after showing
      // it, which would stop the clock on resume.
      if (display.getCurrent() != canvas)
         display.setCurrent(canvas);
      if (!started) {
         new Thread(canvas).start();
         started = true;
      }
   }

   static public myApp instance;

}
