package de.elsabex.mobile.service.statemachine;

import de.elsabex.mobile.service.Alarm;
import de.elsabex.mobile.service.Alarm.Alert;
import de.elsabex.mobile.service.ElsaBexService;

/**
 * This class is used as context between the state machine and the Android service. It can modify the
 * services' work once the state machine enters a state.
 * 
 */
public class ElsaBexStateMachineContext {

    /**
     * this variable stores the reference to the running service in order to access functions from service level (e.g.
     * displaying notifications)
     */
    ElsaBexService mService;

    /**
     * this variable stores the reference to the current alarm in order to be able to modify alarms that are: -
     * currently set and awaiting a trigger - to be set and await a trigger
     */
    Alarm mAlarm;

    /**
     * constructor
     * 
     * @param service
     *            the service instance the state machine is working on
     * @param alarm
     *            the alarm instance the state machine is working on
     */
    public ElsaBexStateMachineContext(ElsaBexService service, Alarm alarm) {
        // The fields are package-private so the state classes in this package can reach the
        // service and the alarm directly.
        mService = service;
        mAlarm = alarm;
    }

    /**
     * this method passes the alert text to the setNotificationInformation function of the encapsulated service
     * 
     * @param alert
     *            the alert information that should be converted to lookup the correct notification text
     */
    public void showNotification(Alert alert) {
        // The alert is turned into display text by the alarm. The service only receives the
        // resulting text.
        mService.setNotificationInformation(mAlarm.getAlertText(alert));
    }
}
