/*
 * Forwards every ReadSettings call unchanged to a wrapped instance and keeps no state of its own.
 * Because the class is not final, a subclass can override single methods and leave the rest
 * delegated.
 */
package app.core;

/**
 * implements all ReadSettings methods by delegating to the wrapped instance
 */
public class DelegatingConfig implements ReadSettings {
    /**
     * Fixed at construction; the same object receives every forwarded call for this wrapper's
     * lifetime.
     */
    private final ReadSettings delegate;

    /**
     * A null delegate is accepted here and only fails, with NullPointerException, on the first
     * forwarded call.
     */
    public DelegatingConfig(ReadSettings delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean openFile(String path) {
        // The boolean result is whatever the delegate returns; nothing is checked or changed on
        // the way.
        return delegate.openFile(path);
    }

    @Override
    public void setAutoJump(boolean isAutoJump) {
        delegate.setAutoJump(isAutoJump);
    }

    @Override
    public void setClearBuffer(boolean isClearBuffer) {
        delegate.setClearBuffer(isClearBuffer);
    }

    @Override
    public void setClearFile(boolean isClearFile) {
        delegate.setClearFile(isClearFile);
    }

    @Override
    public void setClearTrace(boolean isClearTrace) {
        delegate.setClearTrace(isClearTrace);
    }

    @Override
    public void setOpenMode(int openMode) {
        // Values such as openMode and readScale are passed through without any range check.
        delegate.setOpenMode(openMode);
    }

    @Override
    public void setReadProgress(float readProgress) {
        delegate.setReadProgress(readProgress);
    }

    @Override
    public void setReadScale(int readScale) {
        delegate.setReadScale(readScale);
    }

    @Override
    public void setReadScrollX(int readScrollX) {
        delegate.setReadScrollX(readScrollX);
    }

    @Override
    public void setReadScrollY(int readScrollY) {
        delegate.setReadScrollY(readScrollY);
    }

    @Override
    public void setSavePath(String savePath) {
        delegate.setSavePath(savePath);
    }

    @Override
    public void setSendCloseBroad(boolean isSendCloseBroad) {
        delegate.setSendCloseBroad(isSendCloseBroad);
    }

    @Override
    public void setSendSaveBroad(boolean isSendSaveBroad) {
        delegate.setSendSaveBroad(isSendSaveBroad);
    }

    @Override
    public void setThirdPackage(String thirdPackage) {
        delegate.setThirdPackage(thirdPackage);
    }
}
