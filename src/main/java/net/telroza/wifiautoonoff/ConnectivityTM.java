/*
 * Lists the stored connectivity tasks and lets the user add, edit or delete them. Each task pairs
 * an off time and an on time with a set of weekdays and the Wi-Fi, mobile data and Bluetooth
 * switches. A CursorLoader with id 0 reads the alarm table through DB in the background and swaps
 * the result into the AtAdapter, and every change calls forceLoad on that loader to refresh the
 * list. Add and edit inflate the same dialog layout and bind its widgets into shared fields, and
 * OK writes the row through DB and schedules it by constructing an AlarmService. Deleting cancels
 * the stored pending-intent request codes through AlarmService before the rows are removed.
 */
package net.telroza.wifiautoonoff;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import net.telroza.wifiautoonoff.db.AtAdapter;
import net.telroza.wifiautoonoff.db.DB;
import net.telroza.wifiautoonoff.db.MyTimePicker;
import net.telroza.wifiautoonoff.db.Tools;

public class ConnectivityTM extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Request codes that okButton switches on: this one inserts a new row under a random id, while
     * CODE_EDIT updates an existing row.
     */
    public static final int CODE_ADD_NEW = 30;
    public static final int CODE_EDIT = 40;
    /**
     * Item id of the single context-menu entry, matched in onContextItemSelected.
     */
    private static final int CM_DELETE_ID = 1;
    private static final String TAG = "ServiceReciever";
    /**
     * Size of the service flag array built in okButton, in the order Wi-Fi, mobile data,
     * Bluetooth.
     */
    public static final int SERVICE_COUNT = 3;
    /**
     * Eight slots rather than seven, so Saturday can sit at index 7.
     */
    public static final int WEEKDAYS_COUNT = 8;
    public static final String MY_PAYPAL_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";

     /**
      * Static handler created in onCreate and set back to null in onDestroy, so getMainHandler
      * returns null outside that span.
      */
     public static Handler mainHandler;
     public static Handler getMainHandler() {
        return mainHandler;
     }
     private Thread t ;

    /**
     * Holds the row cursor of the last item clicked for editing, and is closed in onDestroy if
     * set.
     */
    private Cursor cursor;
    private AlertDialog.Builder builder;
    private FloatingActionButton floatingActionButton;
    private Context ctx;
    private DB db;
    private AtAdapter atAdapter;
    private ListView listATView;

    boolean is24HrView = true;
    boolean isRunning = true;
    //------------------------------------------------------------------------------------------------------
    // put New task activity item as Global Variable to init Dialog on demand
    private View tvNewTA;
    /**
     * These fields always refer to the most recently opened dialog, and okButton reads them only
     * when OK is pressed.
     */
    private TextView timeToOff, timeToOn;
    private CheckBox checkWifi, checkMD, checkBT, checkMON, checkTUE, checkWED, checkTHU, checkFRI, checkSAT, checkSUN;
    //-----------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ctm);

        listATView = (ListView) findViewById(R.id.listAT);
        ctx = this;
        db = new DB(ctx);
        mainHandler = new Handler();

        // The cursor field is still null here, so the list starts empty until the loader delivers
        // its first result in onLoadFinished.
        atAdapter = new AtAdapter(ctx, R.layout.at_layout, cursor, true);
        // Registering the list makes a long press open the context menu built in
        // onCreateContextMenu.
        registerForContextMenu(listATView);
        listATView.setAdapter(atAdapter);
        listATView.setOnItemClickListener(editItemList());

        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        floatingActionButton.setImageResource(R.drawable.sol_0);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ctx, "Yeah minigame", Toast.LENGTH_SHORT).show();

                startActivity(new Intent(ctx, MiniGame.class));
            }
        });

        animateFab();
        // Loader id 0 is the same id that the okButton, delete and delete-all paths fetch to call
        // forceLoad.
        getSupportLoaderManager().initLoader(0, null, this);
    }


    /**
     * Cycles the floating button through five images, one every 500 ms, for at most 30 rounds
     * (about 75 seconds). Each image change is posted with runOnUiThread because the view must be
     * changed on the UI thread.
     */
    private void animateFab(){
        t=new Thread() {
            @Override
            public void run() {
                // isRunning is checked only at the start of a round, so a round already in
                // progress finishes its five frames after onPause clears the flag.
                for(int i = 0; i < 30 && isRunning ; i++){
                    try {

                        // XXX fab flashy
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                floatingActionButton.setImageResource(R.drawable.sol_1);
                            }
                        });
                        sleep(500);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                               floatingActionButton.setImageResource(R.drawable.sol_2);
                            }
                        });

                        sleep(500);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                               floatingActionButton.setImageResource(R.drawable.sol_3);
                            }
                        });
                        sleep(500);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                floatingActionButton.setImageResource(R.drawable.sol_0);
                            }
                        });
                        sleep(500);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                               floatingActionButton.setImageResource(R.drawable.sol_4);
                            }
                        });

                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    @Override
    protected void onPause() {
        db.close();
        // Clearing the flag stops the button animation thread at the start of its next round.
        isRunning = false;
        super.onPause();
    }

    @NonNull
    private AdapterView.OnItemClickListener editItemList() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                builder = new AlertDialog.Builder(ctx);
                LayoutInflater inflater = LayoutInflater.from(ctx);
                tvNewTA = inflater.inflate(R.layout.activity_new_at, null);
                initDialogItem();
                boolean isEn;
                // The item is read as a Cursor, and its columns are taken from the row it
                // currently points at.
                cursor = (Cursor) parent.getItemAtPosition(position);
                int atId = cursor.getInt(cursor.getColumnIndex("atid"));
                // The enabled state is not shown in the dialog; it is passed to okButton so that
                // editing reschedules alarms only for enabled tasks.
                if (cursor.getInt(cursor.getColumnIndex("isEnabled")) > 0)
                    isEn = true;
                else
                    isEn = false;
                timeToOff.setText(cursor.getString(cursor.getColumnIndex("timeOff")));
                timeToOn.setText(cursor.getString(cursor.getColumnIndex("timeOn")));
                // Flags are stored as integers, and any value above zero counts as checked.
                checkWifi.setChecked(cursor.getInt(cursor.getColumnIndex("wifi")) > 0);
                checkMD.setChecked(cursor.getInt(cursor.getColumnIndex("mobiledata")) > 0);
                checkBT.setChecked(cursor.getInt(cursor.getColumnIndex("bluetooth")) > 0);
                checkSUN.setChecked(cursor.getInt(cursor.getColumnIndex("sunday")) > 0);
                checkMON.setChecked(cursor.getInt(cursor.getColumnIndex("monday")) > 0);
                checkTUE.setChecked(cursor.getInt(cursor.getColumnIndex("tuesday")) > 0);
                checkWED.setChecked(cursor.getInt(cursor.getColumnIndex("wednesday")) > 0);
                checkTHU.setChecked(cursor.getInt(cursor.getColumnIndex("thursday")) > 0);
                checkFRI.setChecked(cursor.getInt(cursor.getColumnIndex("friday")) > 0);
                checkSAT.setChecked(cursor.getInt(cursor.getColumnIndex("saturday"))> 0);

                timeToOff.setOnClickListener(timerDialog(timeToOff));
                timeToOn.setOnClickListener(timerDialog(timeToOn));

                builder.setPositiveButton(R.string.dialog_ok_button, okButton(CODE_EDIT, atId, isEn));

                builder.setNegativeButton(R.string.dialog_cancel_button, dialogDismiss());
                builder.setView(tvNewTA);
                builder.create().show();
            }
        };
    }


    // set new task alarm
    public void addNewAlarmTask(View view) {
        builder = new AlertDialog.Builder(ctx);
        tvNewTA = LayoutInflater.from(ctx).inflate(R.layout.activity_new_at, null);

        initDialogItem();

        timeToOff.setOnClickListener(timerDialog(timeToOff));
        timeToOn.setOnClickListener(timerDialog(timeToOn));

        // New tasks always start enabled, and 0 is a placeholder atid because the add path
        // generates its own id.
        builder.setPositiveButton(R.string.dialog_ok_button, okButton(CODE_ADD_NEW, 0, true));

        builder.setNegativeButton(R.string.dialog_cancel_button, dialogDismiss());
        builder.setView(tvNewTA);
        builder.create().show();
    }

    @NonNull
    private DialogInterface.OnClickListener dialogDismiss() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }


    @Override
    protected void onDestroy() {
        if (this.cursor != null)
            this.cursor.close();
        db.close();
        mainHandler = null;
        super.onDestroy();
    }

    /**
     * On Lollipop and later the view is made invisible but still takes up its space.
     * initDialogItem uses this to hide the mobile data checkbox.
     */
    private void checkSDKVER(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    //Set at button, custom the FnCode as u want
    @NonNull
    private DialogInterface.OnClickListener okButton(final int requestcode, final int atId, final boolean isEnable) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // index 0 is unused so that indexes match Calendar day numbers
                boolean[] wd = new boolean[WEEKDAYS_COUNT];
                wd[0] = false;
                // For example, a checked Monday box sets wd[2], matching Calendar.MONDAY, which is
                // 2.
                wd[1] = checkSUN.isChecked();
                wd[2] = checkMON.isChecked();
                wd[3] = checkTUE.isChecked();
                wd[4] = checkWED.isChecked();
                wd[5] = checkTHU.isChecked();
                wd[6] = checkFRI.isChecked();
                wd[7] = checkSAT.isChecked();
                // for service filter
                boolean[] cService = new boolean[SERVICE_COUNT];
                    cService[0] = checkWifi.isChecked();
                    cService[1] = checkMD.isChecked();
                    cService[2] = checkBT.isChecked();
                switch (requestcode) {
                    case CODE_ADD_NEW:
                        // The random id becomes the row's atid and is also passed to AlarmService,
                        // so later edits and deletes can find the alarm by that id.
                        int idAT = Tools.randomValue();
                        db.addRecToAlarmTable(idAT,
                                timeToOff.getText().toString(),timeToOn.getText().toString(),true,
                                checkSUN.isChecked(),checkMON.isChecked(),checkTUE.isChecked(),
                                checkWED.isChecked(),checkTHU.isChecked(),checkFRI.isChecked(), checkSAT.isChecked(),
                                checkWifi.isChecked(),checkMD.isChecked(), checkBT.isChecked());
                        new AlarmService(ctx,idAT ,cService,timeToOff.getText().toString(),
                                timeToOn.getText().toString(),wd);
                        break;
                    case CODE_EDIT:
                        if(isEnable){
                            // The old alarm is cancelled by the request code stored for this atid
                            // before the replacement is scheduled. A disabled task skips both
                            // steps and only has its row updated.
                            AlarmService.cancelAlarm(ctx, db.getPiRequestCode(atId));
                            new AlarmService(ctx,atId , cService,
                                    timeToOff.getText().toString(),
                                    timeToOn.getText().toString(),wd);
                        }
                        db.update(atId
                                ,timeToOff.getText().toString()
                                ,timeToOn.getText().toString()
                                ,checkSUN.isChecked()
                                ,checkMON.isChecked()
                                ,checkTUE.isChecked()
                                ,checkWED.isChecked()
                                ,checkTHU.isChecked()
                                ,checkFRI.isChecked()
                                ,checkSAT.isChecked()
                                ,checkWifi.isChecked()
                                ,checkMD.isChecked()
                                ,checkBT.isChecked());
                        break;
                }
                // Reloading after either branch makes the list show the inserted or changed row.
                getSupportLoaderManager().getLoader(0).forceLoad();
            }
        };
    }

    @NonNull
    private View.OnClickListener timerDialog(final TextView timer) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                int hour = c.getTime().getHours();
                int minut = c.getTime().getMinutes();
                final MyTimePicker tpd = new MyTimePicker(ctx, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hour = "", s = "";
                        if (hourOfDay < 10)
                            hour = "0";
                        if (minute < 10)
                            s = "0";
                        // Hours and minutes below 10 get a leading zero, so 7 and 5 give "07:05"
                        // and 14 and 3 give "14:03".
                        timer.setText(hour + hourOfDay + ":" + s + minute);
                    }
                }, hour, minut, is24HrView);
                tpd.show();
            }
        };
    }

    //------------------------------------------ Override option menu------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.timerOnMenu:
                startActivity(new Intent(this.ctx, TimerTM.class));
                break;
            // Opens the donation URL with ACTION_VIEW in whatever app handles it.
            case R.id.donate:          
            	// donate option
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MY_PAYPAL_URL)));
                break;
            case R.id.settings:
                Toast.makeText(getApplicationContext(), getString(R.string.settings), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, PreferenceTM.class));
                break;
            case R.id.deleteAll:
                String toastAllDeleted = getString(R.string.toast_all_deleted);
                // All stored request codes are cancelled before the rows are deleted, so no
                // scheduled alarm is left behind for a task that no longer exists.
                AlarmService.cancelAlarm(ctx, db.getAllPiRequestCode());
                db.deleteAll();
                getSupportLoaderManager().getLoader(0).forceLoad();
                Toast.makeText(this.getApplicationContext(), toastAllDeleted, Toast.LENGTH_SHORT)
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------

    //------------------------------------------- CONTEXTMENU---------------------------------------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CM_DELETE_ID, 0, R.string.context_delete_item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CM_DELETE_ID:
                // The position moves the adapter cursor to read the atid column, which both the
                // cancel and the delete use.
                AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int itemPosition = acmi.position;
                Cursor cursor = atAdapter.getCursor();
                cursor.moveToPosition(itemPosition);
                // The alarm is cancelled by the row's stored request code before deleteRec removes
                // the row.
                AlarmService.cancelAlarm(ctx, db.getPiRequestCode(cursor.getInt(cursor.getColumnIndex("atid"))));
                db.deleteRec(cursor.getInt(cursor.getColumnIndex("atid")));
                getSupportLoaderManager().getLoader(0).forceLoad();
                break;
        }
        return super.onContextItemSelected(item);
    }
    //----------------------------------------------------------------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each load goes through DB instead of a content provider, so forceLoad is the only way
        // changes reach the list.
        return new MyCursorLoader(this, db);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands in the new cursor without closing the old one.
        atAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter from the cursor when the loader is reset.
        atAdapter.swapCursor(null);
    }

    /**
     * A static nested class, so it holds no reference to the activity; it gets only the context
     * passed to CursorLoader and the DB instance.
     */
    static class MyCursorLoader extends CursorLoader {
        private DB dbOperator;

        public MyCursorLoader(Context context, DB dbOperator) {
            super(context);
            this.dbOperator = dbOperator;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread and returns every row of the alarm table.
            return dbOperator.fetchAllFromAlarmTable();
        }
    }

    // init new task activity
    private void initDialogItem(){
        timeToOff = (TextView) tvNewTA.findViewById(R.id.timeStart);
        timeToOn = (TextView) tvNewTA.findViewById(R.id.timeEnd);
        checkWifi = (CheckBox) tvNewTA.findViewById(R.id.checkWifi);
        checkMD = (CheckBox) tvNewTA.findViewById(R.id.checkMD);
        checkBT = (CheckBox) tvNewTA.findViewById(R.id.checkBT);
        checkMON = (CheckBox) tvNewTA.findViewById(R.id.check_MON);
        checkTUE = (CheckBox) tvNewTA.findViewById(R.id.checkTUE);
        checkWED = (CheckBox) tvNewTA.findViewById(R.id.checkWED);
        checkTHU = (CheckBox) tvNewTA.findViewById(R.id.checkTHU);
        checkFRI = (CheckBox) tvNewTA.findViewById(R.id.checkFRI);
        checkSAT = (CheckBox) tvNewTA.findViewById(R.id.checkSAT);
        checkSUN = (CheckBox) tvNewTA.findViewById(R.id.checkSUN);
        checkSDKVER(checkMD);
    }

}
