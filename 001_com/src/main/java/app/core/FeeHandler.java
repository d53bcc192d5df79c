package app.core;

import com.torbedor.iReader.voice.entity.ClubFeeBean;

/**
 * An order callback that also sees the fee check of the chapter (type 7 tasks) first.
 */
public abstract class FeeHandler implements ActionCancelListener<DownloadResult> {

    /** Handles the fee check result; true when it took care of it and the task stops there. */
    public abstract boolean handleFeeResult(ClubFeeBean feeBean);
}
