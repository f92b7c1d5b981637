// Stand-in for the push core's message bus, for one process: the main and the remote process are
// this process. The host registers the observers; messages reach them as the core would hand them.
package cn.welmenix.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import cn.welmenix.common.observer.MTObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MTCommonPrivatesApi {

  private static final List<MTObserver> observers = new CopyOnWriteArrayList<>();
  private static final Map<String, Handler> handlers = new HashMap<>();
  /** The observer whose dispatchMessage or handleMessage runs on this thread: it queued what it sends. */
  private static final ThreadLocal<MTObserver> current = new ThreadLocal<>();

  public static void register(MTObserver observer) {
    observers.add(observer);
  }

  public static void sendMessageToMainProcess(Context context, int what, Bundle bundle) {
    for (MTObserver observer : observers) {
      if (observer.isSupport(what)) {
        run(observer, () -> observer.dispatchMessage(context, what, bundle));
      }
    }
  }

  public static void sendMessageToRemoteProcess(Context context, int what, Bundle bundle) {
    sendMessageToMainProcess(context, what, bundle);
  }

  public static void sendMessage(Context context, String thread, int what, Bundle bundle) {
    final MTObserver observer = current.get();
    if (observer != null) {
      handler(thread).post(() -> run(observer, () -> observer.handleMessage(context, what, bundle)));
    }
  }

  public static void sendMessageDelayed(Context context, String thread, int what, Bundle bundle, long delay) {
    final MTObserver observer = current.get();
    if (observer != null) {
      handler(thread).postDelayed(
          () -> run(observer, () -> observer.handleDelayMessage(context, what, bundle)), delay);
    }
  }

  private static void run(MTObserver observer, Runnable call) {
    MTObserver before = current.get();
    current.set(observer);
    try {
      call.run();
    } finally {
      current.set(before);
    }
  }

  /** One thread a name, made again when its looper has ended. */
  private static synchronized Handler handler(String thread) {
    Handler handler = handlers.get(thread);
    if (handler == null || !handler.getLooper().getThread().isAlive()) {
      HandlerThread handlerThread = new HandlerThread(thread);
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
      handlers.put(thread, handler);
    }
    return handler;
  }
}
