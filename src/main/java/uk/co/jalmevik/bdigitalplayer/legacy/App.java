/*
 * The player's process. It makes the one Engine on first use, after Net.install has set up the
 * service addresses, and starts it once. An uncaught error is handed to the engine's crash record
 * before the handler that was there already. It also notes in the log when the player comes back
 * on screen after being left for another app.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import android.app.Application;
import android.content.Context;

/** The application: holds the process's one Engine. */
public final class App extends Application {
  /** The running application, set as the process starts. */
  private static App current;
  /** Net.install appends the bases, so it runs once. */
  private static boolean netInstalled;

  private Engine engine;
  private boolean started;
  private boolean visible;
  /** Set when the player left the screen, until the next resume notes its return. */
  private boolean left;

  @Override public void onCreate() {
    super.onCreate();
    current = this;
  }

  /** The process's engine, made on first use. */
  static synchronized Engine engine(Context context) {
    final App app = (App) context.getApplicationContext();
    if (app.engine == null) {
      if (!netInstalled) {
        netInstalled = true;
        Net.install(app);
      }
      final Engine engine = new Engine(app);
      app.engine = engine;
      final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
        engine.recordCrash(error);
        if (before != null) before.uncaughtException(thread, error);
      });
    }
    return app.engine;
  }

  /** Starts the engine, once per process. */
  static void startOnce(Engine engine) {
    synchronized (App.class) {
      if (current.started) return;
      current.started = true;
    }
    engine.start();
  }

  /** Whether the player is on screen. */
  static synchronized void setVisible(boolean shown) {
    if (current.visible && !shown) current.left = true;
    current.visible = shown;
  }

  /** Called on every resume: one note when the player is back after another app. */
  static void noteStaffReturned() {
    final Engine engine;
    synchronized (App.class) {
      if (!current.left || current.engine == null) return;
      current.left = false;
      engine = current.engine;
    }
    engine.reportNote("Player is back on screen after another app was opened");
  }
}
