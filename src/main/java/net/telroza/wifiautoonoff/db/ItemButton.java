/*
 * TextView that carries an on/off flag separate from its text; AtAdapter sets it with its label
 * and reads it to pick whether a click switches a schedule off or on.
 */
package net.telroza.wifiautoonoff.db;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ItemButton extends TextView {

    /**
     * Starts false until enableBtn or setBtnIsOn sets it.
     */
    private boolean btnIsOn;

    public ItemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemButton(Context context) {
        super(context);
    }

    public void enableBtn(){
        btnIsOn = true;
    }

    public void disableBtn(){
        btnIsOn = false;
    }

    public boolean isBtnIsOn() {
        return btnIsOn;
    }

    public void setBtnIsOn(boolean btnIsOn) {
        this.btnIsOn = btnIsOn;
    }
}
