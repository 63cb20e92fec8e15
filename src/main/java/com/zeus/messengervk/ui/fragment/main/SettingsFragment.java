/*
 * Shows three on/off settings (invisibility, notifications and the read-message setting) as
 * checkboxes bound to the app's preference manager, each with an on/off text label. onCreateView
 * loads the stored values into the boxes and labels, and onCheckedChanged writes each change back
 * and updates its label. The read box is stored inverted: checked means isReadMsg is false.
 * Changing invisibility also sets the online updater, and the appearance row only shows a toast.
 */
package com.zeus.messengervk.ui.fragment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zeus.messengervk.MessengerApp;
import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.fragment.base.BaseFragment;

public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    public static final String TAG = SettingsFragment.class.getSimpleName();
    private LinearLayout containerAppearance;
    private TextView notification;
    private TextView invisible;
    private TextView read;
    private CheckBox invisibleCheck;
    private CheckBox notificationCheck;
    private CheckBox readCheck;
    private String checkOn;
    private String checkOff;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        notification = (TextView) rootView.findViewById(R.id.notificationText);
        invisible = (TextView) rootView.findViewById(R.id.invisibleText);
        read = (TextView) rootView.findViewById(R.id.readText);
        invisibleCheck = (CheckBox) rootView.findViewById(R.id.invisibleCheck);
        notificationCheck = (CheckBox) rootView.findViewById(R.id.notificationCheck);
        readCheck = (CheckBox) rootView.findViewById(R.id.readCheck);
        // Listeners are set before the boxes are checked, so each setChecked that changes a box
        // runs onCheckedChanged: it writes the same value back and, for invisibility, sets the
        // online updater. The label it writes is replaced below once checkOn and checkOff are
        // loaded.
        invisibleCheck.setOnCheckedChangeListener(this);
        notificationCheck.setOnCheckedChangeListener(this);
        readCheck.setOnCheckedChangeListener(this);
        invisibleCheck.setChecked(MessengerApp.getInstance().getPrefManager().isInvisible());
        notificationCheck.setChecked(MessengerApp.getInstance().getPrefManager().isNotificationEnabled());
        // Inverted: the box is checked when isReadMsg is false.
        readCheck.setChecked(!MessengerApp.getInstance().getPrefManager().isReadMsg());
        containerAppearance = (LinearLayout) rootView.findViewById(R.id.containerAppearance);
        containerAppearance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No appearance setting is changed; the row only shows a toast.
                Toast.makeText(activity, getResources().getString(R.string.future_function), Toast.LENGTH_SHORT).show();
            }
        });

        // Labels are loaded before setCheckerText uses them below.
        checkOn = getResources().getString(R.string.on);
        checkOff = getResources().getString(R.string.off);
        setCheckerText(invisible, MessengerApp.getInstance().getPrefManager().isInvisible());
        setCheckerText(notification, MessengerApp.getInstance().getPrefManager().isNotificationEnabled());
        // Same inversion as the box: the label reads on when isReadMsg is false.
        setCheckerText(read, MessengerApp.getInstance().getPrefManager().isReadMsg() ? false : true);
        return rootView;
    }

    @Override
    public View setRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.invisibleCheck:
                setCheckerText(invisible, isChecked);
                MessengerApp.getInstance().getPrefManager().setInvisibility(isChecked);
                // The online updater gets the inverse flag: true when invisibility is off, false
                // when it is on.
                MessengerApp.getInstance().getOnlineUpdater().isUpdating(!isChecked ? true : false);
                break;
            case R.id.notificationCheck:
                setCheckerText(notification, isChecked);
                MessengerApp.getInstance().getPrefManager().setNotificationEnabled(isChecked);
                break;
            case R.id.readCheck:
                setCheckerText(read, isChecked);
                // Stored inverted, matching onCreateView: a checked box saves false.
                MessengerApp.getInstance().getPrefManager().setReadMsg(!isChecked ? true : false);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the loaded on or off string; until onCreateView loads them, both are still null.
     */
    private void setCheckerText(TextView checkText, boolean isCheck) {
        if (isCheck) {
            checkText.setText(checkOn);
        } else {
            checkText.setText(checkOff);
        }
    }
}
