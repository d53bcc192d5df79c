/*
 * Click listener that carries integer flag constants 1 through 10. onClick itself receives only
 * the clicked view, not a flag.
 */
package app.core;

import android.view.View;

public interface ShelfActionClickListener {
    int FLAG_A = 4;
    int FLAG_B = 5;
    int FLAG_C = 6;
    int FLAG_D = 7;

    int FLAG_E = 8;
    int FLAG_F = 9;
    int FLAG_G = 10;

    int FLAG_ONE = 1;
    int FLAG_TWO = 2;
    int FLAG_THREE = 3;
    void onClick(View v);
}
