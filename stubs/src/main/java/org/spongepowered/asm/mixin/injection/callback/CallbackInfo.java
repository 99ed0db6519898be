// Stand-in for Mixin's CallbackInfo: handed to an injector; a cancellable one may stop the target
// method.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public void cancel() {
        if (!cancellable)
            throw new IllegalStateException("Injector is not cancellable");
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
