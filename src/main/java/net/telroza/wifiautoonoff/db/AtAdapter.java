/*
 * Fills each row of the schedule list from an Alarms-table cursor and lets the row's button switch
 * that schedule on or off. newView inflates a row and stores an AtHolder as its tag, and bindView
 * reads the row's service, day, time and enabled columns into that holder and wires the button. A
 * click posts a Runnable that flips IS_ENABLED through DB and cancels or creates the alarms. It
 * then swaps in a freshly queried cursor so every row is rebound from the new data. The button's
 * own on/off flag, set during binding, decides which way a click goes.
 */
package net.telroza.wifiautoonoff.db;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import net.telroza.wifiautoonoff.AlarmService;
import net.telroza.wifiautoonoff.ConnectivityTM;
import net.telroza.wifiautoonoff.R;
import net.telroza.wifiautoonoff.reciever.ServiceReciever;

public class AtAdapter extends ResourceCursorAdapter {

    /**
     * Replaced by a new DB on every bind, so a click Runnable uses whichever instance was bound
     * last; this works because all DB objects share one static database handle.
     */
    private DB db;
    private Context context;
    private String onButton;
    private String offButton;
    private String emptyChar = " ";
    /**
     * Holds the cursor fetched by the last updateCursor call, so the next refresh can close it.
     */
    Cursor cursor;
    private static final String TAG = "ServiceReciever";


    public AtAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
        super(context, layout, c, autoRequery);
        this.context = context;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // Saved because the cursor is shared by all rows; by click time it may sit on another row,
        // and the handler must move it back here before reading this row's times.
        final int pos = cursor.getPosition();
        db = new DB(context);
        offButton = context.getString(R.string.item_button_off);
        onButton = context.getString(R.string.item_button_on);

        String service = "";

        // Creating Boolean array for selected/unselected services
        boolean wifi, md, bt;
        if (cursor.getInt(cursor.getColumnIndex(DB.WIFI)) > 0) wifi = true;
        else wifi = false;
        if (cursor.getInt(cursor.getColumnIndex(DB.MOBILEDATA)) > 0)
            md = true;
        else md = false;
        if (cursor.getInt(cursor.getColumnIndex(DB.BLUETOOTH)) > 0)
            bt = true;
        else bt = false;
        // Order is Wi-Fi, mobile data, Bluetooth; this array is handed unchanged to AlarmService
        // when the schedule is switched on.
        final boolean[] cService = {wifi, md, bt};


        // Creating Boolean array for selected/unselected days
        boolean sun, mon, tue, wed, thu, fri, sat;
        if (cursor.getInt(cursor.getColumnIndex(DB.SUNDAY)) > 0) sun = true;
        else sun = false;
        if (cursor.getInt(cursor.getColumnIndex(DB.MONDAY)) > 0) mon = true;
        else mon = false;
        if (cursor.getInt(cursor.getColumnIndex(DB.TUESDAY)) > 0) tue = true;
        else tue = false;
        if (cursor.getInt(cursor.getColumnIndex(DB.WEDNESDAY)) > 0) wed = true;
        else wed = false;
        if (cursor.getInt(cursor.getColumnIndex(DB.THURSDAY)) > 0) thu = true;
        else thu = false;
        if (cursor.getInt(cursor.getColumnIndex(DB.FRIDAY)) > 0) fri = true;
        else fri = false;
        if (cursor.getInt(cursor.getColumnIndex(DB.SATURDAY)) > 0) sat = true;
        else sat = false;
        // Index 0 is a filler false so that Sunday is index 1 and Saturday index 7, the same
        // numbering java.util.Calendar uses for DAY_OF_WEEK.
        final boolean[] weekDays = {false, sun, mon, tue, wed, thu, fri, sat};


        // The label lists mobile data, then Wi-Fi, then Bluetooth, each but Bluetooth followed by
        // a space; with mobile data and Bluetooth set it reads "<md> <bt>".
        if (md) service += context.getString(R.string.at_item_md) + emptyChar;
        if (wifi) service += context.getString(R.string.at_item_wifi) + emptyChar;
        if (bt) service += context.getString(R.string.at_item_bt);

        // The tag is always an AtHolder because newView sets one on every row it creates.
        final AtHolder atHolder = (AtHolder) view.getTag();
        atHolder.serviceTX.setText(service);
        atHolder.offTimeTX.setText(cursor.getString(cursor.getColumnIndex(DB.TIME_OFF)));

        // An empty TIME_ON means the schedule has no switch-on time, so the hint and any text left
        // from a recycled row are cleared and the field shows blank.
        if (cursor.getString(cursor.getColumnIndex(DB.TIME_ON)).isEmpty()) {
            atHolder.onTimeTX.setHint("");
            atHolder.onTimeTX.setText("");
        } else {
            atHolder.onTimeTX.setText(cursor.getString(cursor.getColumnIndex(DB.TIME_ON)));
        }


        String days = "";
        // Days are appended Sunday first, each followed by a space; Monday and Friday give "<mon>
        // <fri> " with a trailing space, and no days give an empty label.
        if (sun) days = context.getString(R.string.sun_checkbox) + emptyChar;
        if (mon) days += context.getString(R.string.mon_checkbox) + emptyChar;
        if (tue) days += context.getString(R.string.tue_checkbox) + emptyChar;
        if (wed) days += context.getString(R.string.wed_checkbox) + emptyChar;
        if (thu) days += context.getString(R.string.thu_checkbox) + emptyChar;
        if (fri) days += context.getString(R.string.fri_checkbox) + emptyChar;
        if (sat) days += context.getString(R.string.sat_checkbox) + emptyChar;
        atHolder.daysTX.setText(days);


        // The schedule's atid, not the _id row key, is what DB matches in switchOn, switchOff and
        // the Pending table.
        final int atId = cursor.getInt(cursor.getColumnIndex(DB.ID_AT));

        boolean isEn;
        if (cursor.getInt(cursor.getColumnIndex(DB.IS_ENABLED)) > 0) isEn = true;
        else isEn = false;
        // Both branches set the flag and the text, which matters for recycled rows that still show
        // the previous row's state.
        if (isEn) {
            buttonIsEn(context, atHolder);
        } else buttonIsDis(context, atHolder);

        final Handler handler = ConnectivityTM.getMainHandler();

        atHolder.serviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repositions the shared cursor so the Runnable reads TIME_OFF and TIME_ON from
                // this row.
                cursor.moveToPosition(pos);
                // Re-fetches the writable database into the shared static handle in case another
                // DB instance closed it since binding.
                db.open();
                // The toggle runs later on ConnectivityTM's handler, not inside the click
                // callback.
                handler.post(itemButtonAction(atHolder, cursor, atId, context, cService, weekDays));
            }
        });
    }


    /**
     * When the button flag is on, the Runnable clears IS_ENABLED, cancels this schedule's pending
     * alarms and the periodical ones, and shows the off state. Otherwise it sets IS_ENABLED and
     * builds an AlarmService from the row's times, service flags and days. Either way updateCursor
     * then requeries so the list matches the database.
     */
    @NonNull
    private Runnable itemButtonAction(final AtHolder atHolder, final Cursor cursor, final int atId, final Context context, final boolean[] cService, final boolean[] weekDays) {
        return new Runnable() {
            @Override
            public void run() {
                if (atHolder.serviceBtn.isBtnIsOn()) {
                    db.switchOff(atId);
                    buttonIsDis(context, atHolder);
                    Toast.makeText(context, R.string.alarm_canceled, Toast.LENGTH_SHORT).show();
                    // getPiRequestCode also deletes those Pending rows, so the request codes are
                    // gone from the table once cancelled.
                    AlarmService.cancelAlarm(context, db.getPiRequestCode(atId));
                    AlarmService.cancelAlarm(context, ServiceReciever.listPiPeriodical);
                    updateCursor();
                } else {
                    if (!atHolder.serviceBtn.isBtnIsOn()) {
                        db.switchOn(atId);
                        buttonIsEn(context, atHolder);
                        Toast.makeText(context, R.string.alarm_started, Toast.LENGTH_SHORT).show();
                        // The cursor is read here, so it must still be on this row; the click
                        // handler moved it there just before posting.
                        new AlarmService(context, atId, cService, cursor.getString(cursor.getColumnIndex(DB.TIME_OFF)), cursor.getString(cursor.getColumnIndex(DB.TIME_ON)), weekDays);
                        updateCursor();
                    }
                }
            }
        };
    }


    /**
     * Keeps the button's flag, label and colour in step; the flag alone is what the next click
     * checks.
     */
    private void buttonIsDis(Context context, AtHolder atHolder) {
        atHolder.serviceBtn.disableBtn();
        atHolder.serviceBtn.setText(offButton);
        atHolder.serviceBtn.setTextColor(context.getResources().getColor(R.color.atBackground));
    }

    private void buttonIsEn(Context context, AtHolder atHolder) {
        atHolder.serviceBtn.enableBtn();
        atHolder.serviceBtn.setText(onButton);
        atHolder.serviceBtn.setTextColor(context.getResources().getColor(R.color.itemTxtButton));
    }

    /**
     * Requeries all schedules so the toggled row is rebound with its new IS_ENABLED;
     * notifyDataSetChanged makes the list redraw.
     */
    private void updateCursor() {
        Cursor newCursor = db.fetchAllFromAlarmTable();
        swapCursor(newCursor);
        // The cursor that the last toggle fetched is closed; the loader closes the ones it loads.
        if (cursor != null) cursor.close();
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View atView = inflater.inflate(R.layout.at_layout, null);
        AtHolder atHolder = new AtHolder();
        atHolder.serviceTX = (TextView) atView.findViewById(R.id.service_text);
        atHolder.offTimeTX = (TextView) atView.findViewById(R.id.off_time);
        atHolder.onTimeTX = (TextView) atView.findViewById(R.id.on_time);
        atHolder.daysTX = (TextView) atView.findViewById(R.id.days_text);
        atHolder.serviceBtn = (ItemButton) atView.findViewById(R.id.at_button);
        // bindView depends on this tag to reach the child views without another findViewById.
        atView.setTag(atHolder);
        return atView;
    }

    /**
     * Caches one row's child views; newView fills it once and bindView reuses it every time the
     * row is recycled.
     */
    public static class AtHolder {
        TextView serviceTX;
        TextView offTimeTX;
        TextView onTimeTX;
        TextView daysTX;
        ItemButton serviceBtn;
    }
}
