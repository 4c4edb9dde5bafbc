/*
 * Base service client that hands ServiceClient the fixed value 116 with its context, looper and
 * callbacks, plus null as the last argument.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

public abstract class LooperServiceClient extends ServiceClient {
   public LooperServiceClient(Context context, Looper looper, ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
      super(context, looper, 116, callbacks, failedListener, null);
   }
}
