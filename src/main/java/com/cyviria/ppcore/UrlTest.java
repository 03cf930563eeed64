/*
 * Java wrapper around the native "UrlTest" library. Loading the class loads the library,
 * initializes it and starts a single shared loop thread. That thread calls nativeOneClick about
 * every 10 ms while mRun is true. Every native call, whether from an instance method or from the
 * loop, is made while holding the static mMutex, so native work never overlaps. stopThread ends
 * the loop and waits for it, and startThread can start it again afterwards.
 */
package com.cyviria.ppcore;

public class UrlTest {
  public static final int URL_TYPE_TS   = 5;
  public static final int URL_TYPE_M3U8 = 8;
  public static final int URL_TYPE_FLV  = 9;
  public static final int URL_TYPE_FY   = 10;

  private long mNativeContext;
  private native void nativeRelease();
  private native boolean nativeSetup(int type,String file);
  private native int nativeGetDuration();
  private native int nativeGetRate();
  private native static void nativeInit();
  private native static void nativeStartThread();
  private native static void nativeStopThread();
  private native static void nativeOneClick();

  private static Thread    mThread;
  /**
   * Set by startThread and cleared by stopThread; the loop checks it before each step.
   */
  private static boolean   mRun = false;
  /**
   * A one-byte array serving only as the lock object shared by all instances and the loop thread.
   */
  private static byte[]    mMutex = new byte[1];

  static {
    // Load the native library and start the worker thread when the class is initialized
    System.loadLibrary("UrlTest");
    nativeInit();
    startThread();
  }

  public UrlTest(int type, String url) {
    // Holding the lock keeps setup from running during a nativeOneClick step.
    synchronized (mMutex) {
      nativeSetup(type, url);
    }
  }

  public static void startThread() {
    // A repeated call only prints and returns, so this method never starts a second loop.
    if (mRun == true) {
      System.out.println("PPCore Running");
      return;
    }

    mRun = true;
    System.out.println("PPCore Init");
    // Native thread state is started before the Java loop begins calling nativeOneClick.
    nativeStartThread();

    mThread = new Thread() {
      public void run() {
        System.out.println("PPCore Enter");
        while (mRun) {
          // The lock is held for one step only and released during the sleep, so instance calls
          // can get in between steps.
          synchronized (mMutex) {
            nativeOneClick();
          }
          try {
            sleep(10);
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        // Native shutdown runs on the loop thread itself, after mRun goes false.
        nativeStopThread();
        System.out.println("PPCore Exit");
      }
    };
    mThread.setName("PPCore");
    mThread.start();
  }

  public static void stopThread() {
    if (mRun == false) {
      System.out.println("PPCore Not Running");
      return;
    }

    System.out.println("PPCore Quiting");

    mRun = false;
    try {
      // Waits for the current step, the sleep and nativeStopThread to finish.
      mThread.join();
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }

    // Can be true only if join was interrupted before the thread ended.
    if (mThread.isAlive() == true) {
      System.out.println("PPCore Still Running");
    }
    mThread = null;
  }

  @Override
  public void finalize() {
    // Both finalize and release call nativeRelease under the lock.
    synchronized (mMutex) {
      nativeRelease();
    }
  }

  public int getDuration() {
    synchronized (mMutex) {
      return nativeGetDuration();
    }
  }

  public int getRate() {
    synchronized (mMutex) {
      return nativeGetRate();
    }
  }

  public void release() {
    synchronized (mMutex) {
      nativeRelease();
    }
  }
}
