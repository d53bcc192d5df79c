/*
 * Holds a replaceable Bundle together with a flag that starts false and, once setFlag is called,
 * stays true because nothing clears it.
 */
package app.core;

import android.os.Bundle;

public class BundleWrapper {

    private boolean flag;

    private Bundle data;

    public BundleWrapper(Bundle data){
        this.data = data;
    }

    public Bundle getData() {
        return data;
    }

    public boolean isFlag() {
        return  flag;
    }

    public void setFlag() {
        this.flag = true;
    }
    public void setData(Bundle data) {
        this.data = data;
    }


}
