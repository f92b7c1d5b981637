// Stand-in for the push core's observer: what the core's message bus calls on a part.
package cn.welmenix.common.observer;

import android.content.Context;
import android.os.Bundle;

public abstract class MTObserver {

  public abstract String[] getThreadName();

  public abstract boolean isSupport(int what);

  /** Called on the sender's thread. */
  public abstract void dispatchMessage(Context context, int what, Bundle bundle);

  /** Called on the observer's thread for what it queued with sendMessage. */
  public void handleMessage(Context context, int what, Bundle bundle) {
  }

  /** Called on the observer's thread for what it queued with sendMessageDelayed. */
  public void handleDelayMessage(Context context, int what, Bundle bundle) {
  }
}
