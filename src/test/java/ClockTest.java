import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs myApp in MicroEmulator, headless, in this JVM, and drives its canvas as the host does. The
 * emulator's state is static, so one MIDlet serves all tests: they run in name order, each leaving
 * the state the next one starts from, and exit comes last. Colours are the placeholder art's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClockTest {
   /**
    * The centre (88, 110) is the pivot step1 uses.
    */
   static final int W = 176, H = 220;
   static final int STAGE0_BG = 0x204080, STAGE1_BG = 0x306020, MINUTE_DOT = 0x008000;
   static final int BUTTON3 = 0xC0C0C0, EXIT = 0xC00000, EXIT_FOCUSED = 0xFF8080;
   static final int[] ICON_SELECTED = { 0xFFC000, 0xC0FF00, 0x00FFC0 };
   static final int[] ICON = { 0x806000, 0x608000, 0x008060 };
   /**
    * Raw key codes for keyPressed; the tests use them as the directions and fire.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

   static MIDlet midlet;
   static Display display;
   static Canvas canvas;

   interface Probe<T> {
      T get() throws Throwable;
   }

   @BeforeClass
   public static void startMIDlet() throws Throwable {
      // test-classes is on the app class path so the resources step5 writes there are found; the
      // thread is a daemon so the emulator cannot keep the JVM alive.
      Thread host = new Thread(() -> Headless.main(new String[] { "--appclasspath", "target/classes", "--appclasspath", "target/test-classes", "myApp" }));
      host.setDaemon(true);
      host.start();
      midlet = waitFor(MIDletBridge::getCurrentMIDlet);
      display = Display.getDisplay(midlet);
      canvas = (Canvas) waitFor(display::getCurrent);
   }

   @Test
   public void step1ClockShowsStageZeroAndTheMinuteHand() throws Throwable {
      waitFor(() -> {
         int[] screen = screen();
         // Pivot at the centre of stage 0's 160x160 dial; 45 px out only the minute hand reaches.
         double a = Math.toRadians(180 - Calendar.getInstance().get(Calendar.MINUTE) * 6);
         // Screen y grows downward, so minute 0 gives a = 180° and the point (88, 65), above the
         // pivot; minute 15 gives a = 90° and (133, 110).
         int x = (int) Math.round(88 + 45 * Math.sin(a)), y = (int) Math.round(110 + 45 * Math.cos(a));
         boolean hand = false;
         // A 3x3 window absorbs the rounding of the hand's end point; waitFor retries if the
         // minute turns between reading the clock and painting.
         for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
               hand |= pixel(screen, x + dx, y + dy) == MINUTE_DOT;
         return pixel(screen, 2, 2) == STAGE0_BG && hand;
      });
   }

   @Test
   public void step2AnyKeyOpensTheBandForAWhile() throws Throwable {
      key("keyPressed", '1');
      key("keyReleased", '1');
      waitForPixel(4, 110, 0x000000);
      waitForPixel(88, 110, BUTTON3);
      waitForPixel(4, 110, STAGE0_BG);
   }

   @Test
   public void step3HashThreeTimesOpensTheMenu() throws Throwable {
      tap('#', '#', '1', '#');
      // After '#', '#', '1', '#' the count is 1, so the band must still show button 3 rather than
      // the menu.
      Thread.sleep(400);
      assertEquals("another key restarts the count", BUTTON3, pixel(screen(), 88, 110));
      // These two make three in a row.
      tap('#', '#');
      waitForPixel(88, 108, ICON[1]);
      waitForPixel(88, 138, EXIT);
      assertEquals(ICON_SELECTED[0], pixel(screen(), 48, 108));
   }

   @Test
   public void step4BrowseWrapsAndMovesTheFocus() throws Throwable {
      // Icons sit at x = 48, 88 and 128; LEFT from the first wraps to the third.
      press(LEFT, 128, 108, ICON_SELECTED[2]);
      assertEquals(ICON[0], pixel(screen(), 48, 108));
      press(DOWN, 88, 138, EXIT_FOCUSED);
      assertEquals("no icon is selected", ICON[2], pixel(screen(), 128, 108));
      press(UP, 88, 138, EXIT);
      assertEquals(ICON_SELECTED[2], pixel(screen(), 128, 108));
   }

   @Test(timeout = 30000)
   public void step5KeyHeldDownFiresOnceAndResourcesLoadWithinTheBuffer() throws Throwable {
      key("keyPressed", RIGHT);
      waitForPixel(48, 108, ICON_SELECTED[0]);
      // The wait that follows gives a wrongly accepted repeat time to move the selection.
      key("keyPressed", RIGHT); // a repeated press without a release
      Thread.sleep(400);
      assertEquals(ICON_SELECTED[0], pixel(screen(), 48, 108));
      key("keyReleased", RIGHT);

      // Loaded through the MIDlet's class loader; the test's own loader does not have the class.
      Class<?> loader = Class.forName("ResourceLoader", true, midlet.getClass().getClassLoader());
      MethodHandle read = MethodHandles.publicLookup()
            .findStatic(loader, "readResource", MethodType.methodType(byte[].class, String.class));
      assertNull(read.invoke("/missing"));
      // The buffer holds 16000 bytes: a resource that fills it loads whole, a larger one fails.
      Files.write(Paths.get("target/test-classes/fits"), new byte[16000]);
      Files.write(Paths.get("target/test-classes/toolarge"), new byte[16001]);
      assertEquals(16000, ((byte[]) read.invoke("/fits")).length);
      assertNull(read.invoke("/toolarge"));
   }

   @Test
   public void step6FireOnAnIconLoadsThatStage() throws Throwable {
      press(Canvas.KEY_NUM6, 88, 108, ICON_SELECTED[1]);
      press(FIRE, 2, 2, STAGE1_BG);
      waitForPixel(88, 200, STAGE1_BG); // the band has closed
   }

   @Test
   public void step7PauseStopsTicksAndDrawingAndResumeIsClean() throws Throwable {
      tap('#', '#', '#');
      waitForPixel(88, 138, EXIT);
      method(canvas, "hideNotify").invoke();
      key("keyPressed", RIGHT);
      Thread.sleep(400);
      // A new mutable image starts white, so white at (2, 2) means paint drew nothing while
      // hidden.
      assertEquals("nothing is drawn", 0xFFFFFF, pixel(screen(), 2, 2));
      method(canvas, "showNotify").invoke();
      Thread.sleep(400);
      // The selection is still the second icon, chosen in step6.
      assertEquals("the key pressed while hidden is dropped", ICON_SELECTED[1], pixel(screen(), 88, 108));
      key("keyReleased", RIGHT);

      // The host's own pause and resume, as when its window is minimised and restored.
      MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
      host.pauseApp();
      host.startApp();
      screen(); // runs after the events that startApp made the host queue
      press(LEFT, 48, 108, ICON_SELECTED[0]);
      // Resuming must keep the same canvas current, not create a new one.
      assertSame(canvas, display.getCurrent());
      assertEquals("one canvas thread", 1, canvasThreads());
   }

   @Test
   public void step8ExitEndsTheLoopAndDestroysTheMIDlet() throws Throwable {
      press(DOWN, 88, 138, EXIT_FOCUSED);
      key("keyPressed", FIRE);
      // A null context means the host has destroyed the MIDlet.
      waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null && canvasThreads() == 0);
   }

   static int canvasThreads() {
      int count = 0;
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
         for (StackTraceElement frame : stack)
            if (frame.getClassName().equals("ClockCanvas") && frame.getMethodName().equals("run"))
               count++;
      return count;
   }

   /** Presses a key, waits for its effect on the screen, then releases it. */
   static void press(int code, int x, int y, int rgb) throws Throwable {
      key("keyPressed", code);
      waitForPixel(x, y, rgb);
      key("keyReleased", code);
   }

   /** Keys whose effect comes in keyPressed itself, so the release may follow at once. */
   static void tap(int... codes) throws Throwable {
      for (int code : codes) {
         key("keyPressed", code);
         key("keyReleased", code);
      }
   }

   static void key(String name, int code) throws Throwable {
      method(canvas, name, int.class).invoke(code);
   }

   /**
    * The MIDlet's classes come from the emulator's class loader. Method handles reach them; core
    * reflection would, after some calls, define its accessors in that loader, which refuses them.
    */
   static MethodHandle method(Object target, String name, Class<?>... parameters) throws Throwable {
      return MethodHandles.publicLookup()
            .findVirtual(target.getClass(), name, MethodType.methodType(void.class, parameters)).bindTo(target);
   }

   /**
    * Paints the canvas into an image on the host's event thread, after the paints it has queued, so
    * that this paint and the canvas thread's never share the canvas's static Graphics at once.
    */
   static int[] screen() throws Throwable {
      Image image = Image.createImage(W, H);
      MethodHandle paint = method(canvas, "paint", Graphics.class);
      CountDownLatch done = new CountDownLatch(1);
      // The finally block releases the waiter even if paint throws. That exception reaches the
      // host's event thread, not this one, which then reads an unpainted image.
      display.callSerially(() -> {
         try {
            paint.invoke(image.getGraphics());
         } catch (Throwable e) {
            throw new RuntimeException(e);
         } finally {
            done.countDown();
         }
      });
      assertTrue("the host paints", done.await(20, TimeUnit.SECONDS));
      int[] rgb = new int[W * H];
      image.getRGB(rgb, 0, W, 0, 0, W, H);
      return rgb;
   }

   static int pixel(int[] screen, int x, int y) {
      // getRGB returns ARGB; the alpha byte is masked off so colours compare as plain 0xRRGGBB.
      return screen[y * W + x] & 0xFFFFFF;
   }

   static void waitForPixel(int x, int y, int rgb) throws Throwable {
      waitFor(() -> pixel(screen(), x, y) == rgb);
   }

   /** Polls until the probe gives something other than null or false; fails after 20 s. */
   static <T> T waitFor(Probe<T> probe) throws Throwable {
      long end = System.currentTimeMillis() + 20000;
      T value;
      // Any non-null value other than Boolean.FALSE ends the wait, so probes may return either a
      // flag or the object awaited.
      while ((value = probe.get()) == null || Boolean.FALSE.equals(value)) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
      return value;
   }
}
