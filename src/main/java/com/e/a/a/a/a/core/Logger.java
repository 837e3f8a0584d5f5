package com.e.a.a.a.a.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Класс логгирования событий для отладки
 */
public final class Logger {

  /**
   * LogListener - интерфейс для получения событий логгирования вида
   * onLog(tag, msg) в главном потоке.
   */
  public interface LogListener {
    void onLog(String tag, String message);
    }

  private static Logger instance;
  private String tagPrefix = "";

  private boolean enabled = true;
  private LogListener listener;

  /**
   * verbose gates only debug and warn; enabled gates only info and error.
   */
  boolean verbose = true;

  protected Logger() {

    }

  /**
   * патерн Singleton позволяет работать с единственным экземпляром класса
   */
  public static Logger getInstance() {
    if (instance == null) {
      instance = new Logger();
    }
    return instance;
  }

  public void info(final String tag, final String message) {
    // A null message is dropped here and in every other method.
    if (message == null) {
      return;
    }
    if (!enabled) {
      return;
    }
    Log.d("AcmeLog_" + tag, message);
        if (listener != null) {
      // Posting to the main looper makes onLog run on the UI thread, whichever thread logged.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          listener.onLog(tag, message);
                }
      });
    }
  }

  public void error(String tag, String message) {
    if (message == null) {
      return;
    }
    if (!enabled) {
      return;
    }
    Log.e("AcmeLog_" + tag, message);
  }

  public void debug(final String tag, final String message) {
    if (message == null) {
      return;
    }
    if (!verbose) {
      return;
    }
    Log.d("AcmeLog_" + tag, message);
  }

  public void warn(final String tag, final String message) {
    if (message == null) {
      return;
    }
    if (!verbose) {
      return;
    }
    // warn writes at error level, the same as error.
    Log.e("AcmeLog_" + tag, message);
  }


  /** Same as info; the scanner classes log through this name. */
  public void log(final String tag, final String message) {
    info(tag, message);
  }
}
