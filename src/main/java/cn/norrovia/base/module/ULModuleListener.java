/*
 * Callbacks that let a module follow its host Activity: creation with its saved state, touches,
 * results of started activities, the back key, and the later stages through which the module is
 * finished, released and reset.
 */
package cn.norrovia.base.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * The Activity's life-cycle and input, for a module that follows them.
 */
public interface ULModuleListener {
    void onCreate(Bundle savedInstanceState);

    void onPrepare();

    void onTouchEvent(MotionEvent ev);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();

    void onDestroyView();

    void onFinish();

    void onRelease();

    void onReset();
}
