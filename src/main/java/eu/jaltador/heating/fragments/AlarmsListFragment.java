/*
 * Shows the user's alarms as a list split into unread and read sections, with each alarm's
 * creation time shifted using settings for its controller. A fresh fragment starts a chain of bus
 * events: the alarms response loads controllers, the controllers load time-zone parameters, and
 * those build alarmSettings and draw the list. A restored fragment rebuilds alarmSettings from the
 * saved controllers and parameters and draws at once. Alarms are marked read one at a time through
 * the detail dialog or all at once through markAllRead. The success event updates the local unread
 * flags and redraws. The email-notification switch goes through OnOffDialogFragment and is stored
 * via SharedPrefsHelper.
 */
package eu.jaltador.heating.fragments;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import eu.jaltador.heating.R;
import eu.jaltador.heating.adapters.NotificationsAdapter;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.Alarm;
import eu.jaltador.heating.data.Controller;
import eu.jaltador.heating.data.CuTimeZones;
import eu.jaltador.heating.data.NotificationsListItem;
import eu.jaltador.heating.data.SystemParameters;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetAlarmsResp;
import eu.jaltador.heating.data.response.GetCurrentUserResp;
import eu.jaltador.heating.data.response.SetAlarmStatusReadResp;
import eu.jaltador.heating.util.AppUtils;
import eu.jaltador.heating.util.DialogUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;
import eu.jaltador.heating.util.ThrottledToast;
import eu.jaltador.heating.util.TimeUtils;
import eu.jaltador.heating.util.model.ControllerGroup;
import eu.jaltador.heating.util.model.ValueHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class AlarmsListFragment extends BaseFragment implements NotificationsAdapter.NotificationClickListener,
        OnOffDialogFragment.OnOffListener, MessageDialogFragment.MessageDialogListener {

    /**
     * Request codes given to the dialogs and handed back in their callbacks, so each callback can
     * tell which dialog answered.
     */
    private static final int REQUEST_DETAIL_DIALOG = 1;
    private static final int REQUEST_MARK_EMAIL_NOTIFICATION_DIALOG = 2;

    /**
     * Starts as the list from the fragment arguments and is replaced by the server's list when
     * getAlarmsSuccess arrives.
     */
    private ArrayList<Alarm> alarms;
    /**
     * Controllers and system parameters are kept only so alarmSettings can be rebuilt after a
     * state restore.
     */
    private ArrayList<Controller> controllers;
    private ArrayList<SystemParameters> systemParameters;
    /**
     * Keyed by controller CID; stays null until the load chain finishes or state is restored, and
     * the code treats non-null as "ready to draw".
     */
    private HashMap<String, Pair<String, Boolean>> alarmSettings;

    private RecyclerView alarmsList;
    private ProgressBar progressBar;

    /**
     * The alarm last opened in the detail dialog; a single-alarm read result marks this alarm as
     * read.
     */
    private Alarm selectedAlarm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarms_list_fragment_layout, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.notifications_progress);

        alarmsList = (RecyclerView) view.findViewById(R.id.list_alarm_unread_read);
        alarmsList.setHasFixedSize(false);
        alarmsList.setItemAnimator(new DefaultItemAnimator());

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        alarmsList.setLayoutManager(layoutManager);

        // The restore branch sends no requests and relies on the saved lists; the fresh branch
        // shows the spinner until onSystemParametersTimeZoneLoaded hides it.
        if (savedInstanceState != null) {
            alarms = (ArrayList<Alarm>) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_ALARMS");
            controllers = (ArrayList<Controller>) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_CONTROLLERS");
            systemParameters = (ArrayList<SystemParameters>) savedInstanceState.getSerializable("eu.jaltador.heating.STATE_PARAMETERS");
            alarmSettings = AppUtils.buildControllerStates(systemParameters, controllers);
        } else {
            alarms = (ArrayList<Alarm>) getArguments().getSerializable("eu.jaltador.heating.ARG_ALARM_LIST");
            progressBar.setVisibility(View.VISIBLE);
            requestAlarms();
            requestCurrentUser();
        }

        // On a fresh start alarmSettings is still null here, so drawing waits for the end of the
        // load chain.
        if (alarmSettings != null) {
            progressBar.setVisibility(View.GONE);
            displayContent();
        }

        return view;
    }

    /**
     * Rebuilds the adapter from scratch on each call, so it is also the refresh path after read
     * states change.
     */
    private void displayContent() {
        Logger.debug("displayContent()");
        ArrayList<NotificationsListItem> unreadAlarms = new ArrayList<>();
        ArrayList<NotificationsListItem> readAlarms = new ArrayList<>();

        for (Alarm alarm : alarms) {
            Pair<String, Boolean> setting = alarmSettings.get(alarm.getController().getCID());

            String timestamp;
            // An alarm whose controller CID has no entry, or whose entry has a null part, gets an
            // empty timestamp instead of a shifted one.
            if (setting == null || setting.first == null || setting.second == null) {
                timestamp = "";
            } else {
                timestamp = TimeUtils.addHoursToTime(alarm.getCreatedAt(), setting.first, setting.second);
            }

            // Each alarm lands in exactly one section, chosen by its current unread flag.
            if (alarm.isUnread()) {
                unreadAlarms.add(new NotificationsListItem(alarm, timestamp));
            } else {
                readAlarms.add(new NotificationsListItem(alarm, timestamp));
            }
        }

        final NotificationsAdapter notificationsAdapter = new NotificationsAdapter(
                getActivity(),
                getActivity().getString(R.string.text_unread_alarms_header),
                unreadAlarms,
                getActivity().getString(R.string.text_read_alarms_header),
                readAlarms,
                this,
                alarmSettings);

        alarmsList.setAdapter(notificationsAdapter);
    }

    @Override
    public void onNotificationClicked(NotificationsListItem item) {
        // Remembered so the dialog's button callback knows which alarm to mark read.
        selectedAlarm = item.getAlarm();

        final MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(
                getActivity().getString(R.string.title_alarm),
                selectedAlarm.getMessageText(), getActivity().getString(R.string.btn_ok));

        messageDialogFragment.setCancelable(true);
        DialogUtils.showDialogFragmentWithTarget(
                getActivity(),
                messageDialogFragment,
                "eu.jaltador.heating.TAG_ALARM_DETAIL_DIALOG",
                this,
                REQUEST_DETAIL_DIALOG);
    }

    @Override
    public void onMessageButtonPressed(int requestCode, int buttonId) {
        // Only button 0 from the detail dialog acts. An already-read alarm sends nothing. For an
        // unread one, the local flag changes only when setAlarmStatusReadSuccess arrives.
        if (requestCode == REQUEST_DETAIL_DIALOG && buttonId == 0) {
            if (selectedAlarm != null) {
                if (selectedAlarm.isUnread()) {
                    Logger.debug("Move message to read section");
                    final ArrayList<Integer> selectedIds = new ArrayList<>();
                    selectedIds.add(selectedAlarm.getId());
                    dataStore.setAlarmStatusRead(selectedIds, "eu.jaltador.heating.TAG_SET_ALARM_STATUS_READ");
                } else {
                    Logger.debug("Already read alarm");
                }
            }
        }
    }

    @Override
    public void onMessageCanceled(int requestCode) {
        Logger.debug("onMesssageDialogFragmentCanceled");
    }

    /**
     * Does nothing when alarms are not loaded or none is unread. Otherwise it sends the ids of
     * every alarm, read ones included, and shows the spinner until the success or failure event.
     */
    public void markAllRead() {
        if (alarms == null || !hasUnreadAlarms()) return;

        final ArrayList<Integer> selectedIds = new ArrayList<>();
        for (Alarm alarm : alarms) {
            selectedIds.add(alarm.getId());
        }

        dataStore.setAlarmStatusRead(selectedIds, "eu.jaltador.heating.TAG_ALARM_ACTIVITY_MARK_ALL_READ");
        progressBar.setVisibility(View.VISIBLE);
    }

    private boolean hasUnreadAlarms() {
        boolean hasUnread = false;
        for (Alarm alarm : alarms) {
            if (alarm.isUnread()) {
                hasUnread = true;
                break;
            }
        }

        return hasUnread;
    }
    @Override
    public void onDialogCancelled(int requestCode) {

    }

    private void requestAlarms() {
        dataStore.getAlarms("eu.jaltador.heating.TAG_MAIN_ACTIVITY_GET_ALARMS");
    }

    private void loadControllers() {
        dataStore.loadControllers("eu.jaltador.heating.TAG_NOTIFICATION_ACTIVITY_LOAD_CONTROLLERS");
    }

    /**
     * Any option text other than the "alarm off" label counts as enabling email notifications.
     */
    @Override
    public void onOptionSelected(int requestCode, String option) {
        if (requestCode == REQUEST_MARK_EMAIL_NOTIFICATION_DIALOG) {
            final boolean isChecked = !option.equalsIgnoreCase(getContext().getString(R.string.text_alarm_off));
            dataStore.enableEmailNotifications(getContext(), isChecked, "eu.jaltador.heating.TAG_ALARM_ACTIVITY_EMAIL_NOTIFICATIONS");
        }
    }

    public static AlarmsListFragment newInstance(final ArrayList<Alarm> alarms) {
        final AlarmsListFragment fragment = new AlarmsListFragment();

        final Bundle args = new Bundle();
        args.putSerializable("eu.jaltador.heating.ARG_ALARM_LIST", alarms);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Passes the negated stored setting as initialDisable, so the dialog opens with the current
     * state selected.
     */
    public void showEmailDialog() {
        final OnOffDialogFragment dialog = OnOffDialogFragment.newInstance("Email notification", !SharedPrefsHelper.isEmailNotificationsEnabled(getContext()));
        DialogUtils.showDialogFragmentWithTarget(
                getActivity(),
                dialog,
                "eu.jaltador.heating..TAG_ALARM_ACTIVITY_EMAIL_NOTIFICATIONS_DIALOG",
                this,
                REQUEST_MARK_EMAIL_NOTIFICATION_DIALOG);
    }

    /**
     * The reply is handled in onGetCurrentUserSuccess, which stores the server's email flag that
     * showEmailDialog later reads.
     */
    public void requestCurrentUser() {
        dataStore.getCurrentUser();
    }

    /**
     * alarmSettings is not saved; onCreateView rebuilds it from the saved controllers and
     * parameters.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("eu.jaltador.heating.STATE_ALARMS", alarms);
        outState.putSerializable("eu.jaltador.heating.STATE_CONTROLLERS", controllers);
        outState.putSerializable("eu.jaltador.heating.STATE_PARAMETERS", systemParameters);
    }

    @Subscribe
    public void getAlarmsSuccess(GetAlarmsResp result) {
        alarms = result.getAlarms();
        loadControllers();
    }

    @Subscribe
    public void onGetAlarmsFailure(ErrorResp resp) {
        Logger.debug("onRequestFailed");

        if (resp != null && "eu.jaltador.heating.TAG_MAIN_ACTIVITY_GET_ALARMS".equals(resp.getTag())) {
            if (alarms != null) {
                loadControllers();
            } else {
                Toast.makeText(getActivity(), getString(R.string.err_failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Subscribe
    public void onControllersLoaded(ControllerGroup result) {
        // Controller groups from other requests carry a different group name and are ignored.
        if (result == null || !result.getGroupName().equals("eu.jaltador.heating.TAG_NOTIFICATION_ACTIVITY_LOAD_CONTROLLERS")) {
            return;
        }

        controllers = result.getControllers();

        dataStore.loadCuTimeZones(getContext(), "eu.jaltador.heating.TAG_LOAD_TIME_ZONES");
    }

    @Subscribe
    public void onSystemParametersTimeZoneLoaded(CuTimeZones result) {
        if (result != null) {
            systemParameters = result.getParameters();

            alarmSettings = AppUtils.buildControllerStates(result.getParameters(), controllers);

            progressBar.setVisibility(View.GONE);
            displayContent();
        }
    }

    @Subscribe
    public void onGetCurrentUserSuccess(GetCurrentUserResp resp) {
        SharedPrefsHelper.setEmailNotificationsEnabled(getContext(), resp.isNotificationEmail());
    }

    @Subscribe
    public void onEmailNotificationSettingsSetSuccess(ValueHolder valueHolder) {
        // The success holder carries the request tag, which is how this result is told apart from
        // other ValueHolder events.
        if (valueHolder.getValue().equalsIgnoreCase("eu.jaltador.heating.TAG_ALARM_ACTIVITY_EMAIL_NOTIFICATIONS")) {
            ThrottledToast.makeThrottled(getContext(), "Settings updated", Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onFailure(ErrorResp resp) {
        if ("eu.jaltador.heating.TAG_ALARM_ACTIVITY_EMAIL_NOTIFICATIONS".equalsIgnoreCase(resp.getTag())) {
            Logger.debug("getEmailNotificationsFailed");

            AppUtils.showErrors(getContext(), resp.getErrors());
        }
        if ("eu.jaltador.heating.TAG_CREATE_ACCOUNT_FAILED".equalsIgnoreCase(resp.getTag())) {
            Logger.debug("getCurrentUserFailed");

            AppUtils.showErrors(getContext(), resp.getErrors());
        }
    }

    @Subscribe
    public void requestFailure(ErrorResp resp) {
        if ("eu.jaltador.heating.TAG_SET_ALARM_STATUS_READ".equalsIgnoreCase(resp.getTag())) {
            Logger.debug("setAlarmStatusRead failure");
            AppUtils.showErrors(getActivity(), resp.getErrors());
        }
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void setAlarmStatusReadSuccess(SetAlarmStatusReadResp result) {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        Logger.debug("setAlarmStatusReadSuccess");

        // a "mark all read" result must update every alarm, even after a single alarm was opened before
        if ("eu.jaltador.heating.TAG_ALARM_ACTIVITY_MARK_ALL_READ".equalsIgnoreCase(result.getTag())) {

            if (alarms != null) {
                for (Alarm alarm : alarms) {
                    if (alarm.isUnread()) {
                        alarm.setUnread(false);
                    }
                }
            }
        } else if (selectedAlarm != null) {
            selectedAlarm.setUnread(false);
        }

        // Before the load chain ends there are no settings to list with; the chain draws the list.
        if (alarmSettings != null) {
            displayContent();
        }
    }
}
