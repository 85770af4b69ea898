/*
 * A single-settlement promise: the first resolve or reject wins and later calls are ignored.
 * Handlers added before settling are queued and run in order, resolve or reject handlers first and
 * finish handlers after; handlers added after settling run at once with the stored outcome, or are
 * dropped when they do not match it.
 */
package digital.layers.Portal.Async;

import java.util.ArrayList;

public class Promise<T> {
    private T mResult;
    private final boolean mSent;
    private boolean mFinished;
    private boolean mResolved;
    private Exception mError;

    private final ArrayList<FinishHandler<T>> mFinishHandlers = new ArrayList<>();
    private final ArrayList<RejectHandler<T>> mRejectHandlers = new ArrayList<>();
    private final ArrayList<ResolveHandler<T>> mResolveHandlers = new ArrayList<>();

    public Promise() {
        mSent = false;
        mFinished = false;
        mResolved = false;
        mError = null;
    }

    /**
     * After a rejection the handler is neither run nor stored.
     */
    public Promise<T> addResolveHandler(ResolveHandler<T> handler) {
        if (this.isResolved()) {
            handler.onResolve(this, mResult);
        } else if (!this.isFinished()) {
            mResolveHandlers.add(handler);
        }

        return this;
    }

    public Promise<T> addRejectHandler(RejectHandler<T> handler) {
        if (this.isRejected()) {
            handler.onReject(this, mError);
        } else {
            if (!this.isFinished()) {
                mRejectHandlers.add(handler);
            }
        }

        return this;
    }

    public Promise<T> addFinishHandler(FinishHandler<T> handler) {
        if (this.isFinished()) {
            // After a rejection this passes false and a null result, matching what reject gives
            // queued finish handlers.
            handler.onFinish(this, mResolved, this.getResult());
        } else if (!this.isFinished()) {
            mFinishHandlers.add(handler);
        }

        return this;
    }

    public T getResult() {
        return mResult;
    }

    public boolean hasHandler() {
        return !mResolveHandlers.isEmpty() || !mRejectHandlers.isEmpty() || !mFinishHandlers.isEmpty();
    }

    public boolean isFinished() {
        return mFinished;
    }

    public boolean isSent() {
        return false;
    }

    /**
     * mResolved is set only by resolve, so a finished promise that was not resolved was rejected.
     */
    public boolean isRejected() {
        return mFinished && !mResolved;
    }

    public boolean isResolved() {
        return mFinished && mResolved;
    }

    public void resolve(T result) {
        if (this.isFinished()) {
            return;
        }

        // State is set before handlers run, so a handler that calls resolve or reject again is
        // ignored and one that adds handlers gets them run immediately.
        mResult = result;

        mFinished = true;
        mResolved = true;

        for (ResolveHandler<T> handler: mResolveHandlers) {
            handler.onResolve(this, result);
        }

        for (FinishHandler<T> handler: mFinishHandlers) {
            handler.onFinish(this, true, result);
        }
    }

    public void reject(Exception error) {
        if (this.isFinished()) {
            return;
        }

        // mResult is never set here, so finish handlers and getResult see null.
        mFinished = true;
        mError = error;

        for (RejectHandler<T> handler: mRejectHandlers) {
            handler.onReject(this, error);
        }

        for (FinishHandler<T> handler: mFinishHandlers) {
            handler.onFinish(this, false, null);
        }
    }

    public interface FinishHandler<T> {
        void onFinish(Promise<T> sender, boolean isResolved, Object result);
    }

    public interface RejectHandler<T> {
        void onReject(Promise<T> sender, Exception error);
    }

    public interface ResolveHandler<T> {
        void onResolve(Promise<T> sender, Object result);
    }
}
