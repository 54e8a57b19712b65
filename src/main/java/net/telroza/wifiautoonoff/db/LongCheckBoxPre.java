/*
 * CheckBoxPreference that also implements View.OnLongClickListener; its constructors pass straight
 * to the superclass. Its onLongClick returns true, which reports a long click on any view it is
 * registered with as consumed and does nothing else.
 */
package net.telroza.wifiautoonoff.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

public class LongCheckBoxPre extends CheckBoxPreference implements View.OnLongClickListener {
    private static final String TAG = "ServiceReciever";


    /**
     * That four-argument superclass constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LongCheckBoxPre(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public LongCheckBoxPre(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LongCheckBoxPre(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongCheckBoxPre(Context context) {
        super(context);
    }

    @Override
    public boolean onLongClick(View v) {

        return true;
    }
}
