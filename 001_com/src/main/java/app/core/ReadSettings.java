/*
 * Contract for opening a file by path and setting how it is shown: open mode, saved progress,
 * scale and scroll position, clearing options, close and save broadcast flags, a save path and a
 * third-party package name. Four numbered mode constants, 0 to 3, are defined.
 */
package app.core;

public interface ReadSettings {
    int MODE_ZERO = 0;
    int MODE_ONE = 1;
    int MODE_TWO = 2;
    int MODE_THREE = 3;

    boolean openFile(String path);

    void setAutoJump(boolean autoJump);

    void setClearBuffer(boolean clearBuffer);

    void setClearFile(boolean clearFile);

    void setClearTrace(boolean clearTrace);

    void setOpenMode(int openMode);

    void setReadProgress(float readProgress);

    void setReadScale(int readScale);

    void setReadScrollX(int readScrollX);

    void setReadScrollY(int readScrollY);

    void setSavePath(String savePath);

    void setSendCloseBroad(boolean sendCloseBroad);

    void setSendSaveBroad(boolean sendSaveBroad);

    void setThirdPackage(String thirdPackage);
}
