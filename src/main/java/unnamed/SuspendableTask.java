package unnamed;

import ads_mobile_sdk.TaskHandle;

public interface SuspendableTask extends TaskSource {
    TaskHandle getTask();

    default Object runSuspending(SuspendBlock block, Resumption continuation) {
        Object result = block.invoke(getTask(), continuation);
        // Pass the suspension marker through; otherwise the call has completed.
        return result == SuspendMarkers.suspended() ? result : UnitValue.INSTANCE;
    }
}
