/*
 * Binder interface with one callback that delivers a List and may throw RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface ListCallback extends IInterface {
   void onListResult(List list) throws RemoteException;
}
