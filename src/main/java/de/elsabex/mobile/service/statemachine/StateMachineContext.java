/*
 * Runs a six-state automaton (Inactive, Stopped, Running, WorkingHoursReached,
 * NotificationLimitReached, MaximumWorkLimitReached) that tracks the service's work-time
 * escalation, driven by three triggers: AppStartup, Change and Stop. Each public trigger records
 * its name in the inherited _transition field, dispatches to the current state object, then clears
 * the name. A state change always runs Exit on the old state, sets the new singleton from
 * StateMachine and runs its Entry. Entry actions act on the owner ElsaBexStateMachineContext: they
 * persist the service state, show a notification and raise an alert. Any trigger a state does not
 * handle ends in Default, which throws TransitionUndefinedException.
 */
package de.elsabex.mobile.service.statemachine;

import de.elsabex.mobile.service.Alarm.Alert;
import de.elsabex.mobile.service.ElsaBexService;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

/**
 * This context represents the interface between the state machine and objects interacting with it.
 * 
 * @see ElsaBexStateMachineContextState
 * @see StateMachine
 */
public class StateMachineContext extends FSMContext {
    // -------------------------------------------------------------------------------------------------------------------------

    public StateMachineContext(ElsaBexStateMachineContext owner) {
        // The machine starts in Inactive, but its Entry is not run here; call enterStartState
        // after construction to show the Inactive notification.
        super(StateMachine.Inactive);

        // The owner is only needed once Entry or a transition runs, so setting it after the super
        // call is enough.
        _owner = owner;
    }

    // -------------------------------------------------------------------------------------------------------------------------

    public StateMachineContext(
            ElsaBexStateMachineContext owner, ElsaBexStateMachineContextState initState) {
        // Lets a caller resume from a known state instead of Inactive; as with the other
        // constructor, Entry only runs through enterStartState.
        super(initState);

        _owner = owner;
    }

    // -------------------------------------------------------------------------------------------------------------------------

    @Override
    public void enterStartState() {
        // Runs only the Entry action of whatever state the constructor chose, with no Exit and no
        // transition name set.
        getState().Entry(this);
        return;
    }

    // -------------------------------------------------------------------------------------------------------------------------

    // add custom actions here
    public void AppStartup() {
        // The name is stored so that Default can report which trigger failed, for example "State:
        // StateMachine.Running, Transition: AppStartup".
        _transition = "AppStartup";
        // Only Inactive overrides AppStartup, so calling this from any other state ends in Default
        // and throws.
        getState().AppStartup(this);
        // This reset is skipped if the handler throws, so _transition keeps the failed trigger's
        // name after an exception.
        _transition = "";
        return;
    }

    // -------------------------------------------------------------------------------------------------------------------------

    public void Change() {
        // Change is handled by StateMachine_Default, which all six states extend, so it is
        // accepted in every state as long as the elapsed alert matches one of its branches.
        _transition = "Change";
        getState().Change(this);
        _transition = "";
        return;
    }

    // -------------------------------------------------------------------------------------------------------------------------

    public void Stop() {
        // Stop is accepted in every state, including Stopped itself, which re-runs the Stopped
        // Entry.
        _transition = "Stop";
        getState().Stop(this);
        _transition = "";
        return;
    }

    // -------------------------------------------------------------------------------------------------------------------------

    /**
     * this method is used to actually retrieve the current state the state machine is in
     * 
     * @return the current state
     * @throws StateUndefinedException
     */
    public ElsaBexStateMachineContextState getState() throws StateUndefinedException {
        // Guards the cast below; it fails fast with StateUndefinedException instead of a
        // NullPointerException when no state is set.
        if (_state == null) {
            throw (new StateUndefinedException());
        }

        // The cast holds because every state declared here extends
        // ElsaBexStateMachineContextState.
        return ((ElsaBexStateMachineContextState) _state);
    }

    // -------------------------------------------------------------------------------------------------------------------------

    /**
     * access the class this context belongs to
     * 
     * @return owner
     */
    protected ElsaBexStateMachineContext getOwner() {
        // The state classes reach the service and alarm only through this owner, so it must be set
        // before any transition or Entry runs.
        return _owner;
    }

    // -------------------------------------------------------------------------------------------------------------------------

    /**
     * this property stores the reference to the class this context is working on
     * 
     * @param owner
     */
    public void setOwner(ElsaBexStateMachineContext owner) {
        // Rejecting null here keeps every later getOwner call in the Entry and transition methods
        // from failing with an obscure NullPointerException.
        if (owner == null) {
            throw (new NullPointerException("null owner"));
        }

        _owner = owner;
    }

    // -------------------------------------------------------------------------------------------------------------------------

    private transient ElsaBexStateMachineContext _owner;

    // -------------------------------------------------------------------------------------------------------------------------

    private static final class StateMachine_MaximumWorkLimitReached extends StateMachine_Default {

        // -------------------------------------------------------------------------------------------------------------------------

        private StateMachine_MaximumWorkLimitReached(String name, int id) {
            // Name and id come from the matching StateMachine constant; id 5 identifies this
            // state.
            super(name, id);
        }

        // -------------------------------------------------------------------------------------------------------------------------

        @Override
        protected void Entry(StateMachineContext context) {
            // This is the last escalation step. Change reaches it after cancelling the scheduled
            // alarm, so no further alarm follows it.
            ElsaBexStateMachineContext ctxt = context.getOwner();
            // The service state is still stored as Running, so a later AppStartup takes the
            // Running branches and rebuilds this state from the elapsed alert.
            ctxt.mService.storeServiceState(ElsaBexService.ElsaBexServiceState.Running);
            ctxt.showNotification(Alert.MaximumWorkLimitReached);
            ctxt.mAlarm.raiseExceededAlert(Alert.MaximumWorkLimitReached);
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------

    private static final class StateMachine_NotificationLimitReached extends StateMachine_Default {

        // -------------------------------------------------------------------------------------------------------------------------

        private StateMachine_NotificationLimitReached(String name, int id) {
            // Name and id come from the matching StateMachine constant; id 4 identifies this
            // state.
            super(name, id);
        }

        // -------------------------------------------------------------------------------------------------------------------------

        @Override
        protected void Entry(StateMachineContext context) {
            // Entered after the MaximumWorkLimitReached alarm has been scheduled, which is the
            // next escalation step.
            ElsaBexStateMachineContext ctxt = context.getOwner();
            ctxt.mService.storeServiceState(ElsaBexService.ElsaBexServiceState.Running);
            ctxt.showNotification(Alert.NotificationLimitReached);
            ctxt.mAlarm.raiseExceededAlert(Alert.NotificationLimitReached);
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------

    private static final class StateMachine_WorkingHoursReached extends StateMachine_Default {

        // -------------------------------------------------------------------------------------------------------------------------

        private StateMachine_WorkingHoursReached(String name, int id) {
            // Name and id come from the matching StateMachine constant; id 3 identifies this
            // state.
            super(name, id);
        }

        // -------------------------------------------------------------------------------------------------------------------------

        @Override
        protected void Entry(StateMachineContext context) {
            // Entered after the NotificationLimitReached alarm has been scheduled.
            ElsaBexStateMachineContext ctxt = context.getOwner();
            ctxt.mService.storeServiceState(ElsaBexService.ElsaBexServiceState.Running);
            ctxt.showNotification(Alert.WorkingHoursReached);
            ctxt.mAlarm.raiseExceededAlert(Alert.WorkingHoursReached);
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------

    private static final class StateMachine_Running extends StateMachine_Default {

        // -------------------------------------------------------------------------------------------------------------------------

        private StateMachine_Running(String name, int id) {
            // Name and id come from the matching StateMachine constant; id 2 identifies this
            // state.
            super(name, id);
        }

        // -------------------------------------------------------------------------------------------------------------------------

        @Override
        protected void Entry(StateMachineContext context) {
            // Entered after the WorkingHoursReached alarm has been scheduled. The Running alert is
            // also raised through raiseExceededAlert, the same call the limit states use.
            ElsaBexStateMachineContext ctxt = context.getOwner();
            ctxt.mService.storeServiceState(ElsaBexService.ElsaBexServiceState.Running);
            ctxt.showNotification(Alert.Running);
            ctxt.mAlarm.raiseExceededAlert(Alert.Running);
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------

    private static final class StateMachine_Stopped extends StateMachine_Default {

        // -------------------------------------------------------------------------------------------------------------------------

        private StateMachine_Stopped(String name, int id) {
            // Name and id come from the matching StateMachine constant; id 1 identifies this
            // state.
            super(name, id);
        }

        // -------------------------------------------------------------------------------------------------------------------------

        @Override
        protected void Entry(StateMachineContext context) {
            // Unlike the other states, Stopped raises no alert and stores Stopped, so a later
            // AppStartup takes the Stopped branch.
            ElsaBexStateMachineContext ctxt = context.getOwner();
            ctxt.mService.storeServiceState(ElsaBexService.ElsaBexServiceState.Stopped);
            ctxt.showNotification(Alert.Stopped);
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------

    private static final class StateMachine_Inactive extends StateMachine_Default {

        // -------------------------------------------------------------------------------------------------------------------------

        private StateMachine_Inactive(String name, int id) {
            // Name and id come from the matching StateMachine constant; id 0 identifies the start
            // state.
            super(name, id);
        }

        // -------------------------------------------------------------------------------------------------------------------------

        @Override
        protected void Entry(StateMachineContext context) {
            // Shows only the Inactive notification; nothing is persisted and no alert is raised.
            ElsaBexStateMachineContext ctxt = context.getOwner();
            ctxt.showNotification(Alert.Inactive);
        }

        // -------------------------------------------------------------------------------------------------------------------------

        @Override
        protected void AppStartup(StateMachineContext context) {
            // Rebuilds the state after an app start from two inputs: the persisted service state
            // and the last elapsed alert. Each branch calls equals on the values returned, so
            // neither may be null.
            ElsaBexStateMachineContext ctxt = context.getOwner();

            // restore the state from the stored service state and the last elapsed alert
            if (ctxt.mService.getCurrentServiceState().equals(ElsaBexService.ElsaBexServiceState.Inactive)) {
                // The service was inactive, so the machine moves from Inactive to Inactive again;
                // Exit and Entry both run, which re-shows the Inactive notification.
                context.getState().Exit(context);
                context.setState(StateMachine.Inactive);
                context.getState().Entry(context);
            } else if (ctxt.mService.getCurrentServiceState().equals(ElsaBexService.ElsaBexServiceState.Running) && ctxt.mAlarm.getElapsedAlert().equals(Alert.Running)) {
                // For example, a Running service whose last elapsed alert was Running schedules
                // the WorkingHoursReached alarm and lands in Running, the same result Change gives
                // for that alert.
                context.getState().Exit(context);
                context.clearState();
                try {
                    // If scheduling throws, the finally block still sets and enters Running, and
                    // the exception then propagates to the caller of AppStartup.
                    ctxt.mAlarm.scheduleAlarm(Alert.WorkingHoursReached);
                } finally {
                    context.setState(StateMachine.Running);
                    context.getState().Entry(context);
                }
            } else if (ctxt.mService.getCurrentServiceState().equals(ElsaBexService.ElsaBexServiceState.Running) && ctxt.mAlarm.getElapsedAlert().equals(Alert.WorkingHoursReached)) {
                // Running with elapsed WorkingHoursReached schedules the next step,
                // NotificationLimitReached, then enters WorkingHoursReached.
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.mAlarm.scheduleAlarm(Alert.NotificationLimitReached);
                } finally {
                    context.setState(StateMachine.WorkingHoursReached);
                    context.getState().Entry(context);
                }
            } else if (ctxt.mService.getCurrentServiceState().equals(ElsaBexService.ElsaBexServiceState.Running) && ctxt.mAlarm.getElapsedAlert().equals(Alert.NotificationLimitReached)) {
                // Running with elapsed NotificationLimitReached schedules the final
                // MaximumWorkLimitReached alarm, then enters NotificationLimitReached.
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.mAlarm.scheduleAlarm(Alert.MaximumWorkLimitReached);
                } finally {
                    context.setState(StateMachine.NotificationLimitReached);
                    context.getState().Entry(context);
                }
            } else if (ctxt.mService.getCurrentServiceState().equals(ElsaBexService.ElsaBexServiceState.Running) && ctxt.mAlarm.getElapsedAlert().equals(Alert.MaximumWorkLimitReached)) {
                // This is the final step, so no alarm is scheduled or cancelled here. Change, in
                // contrast, cancels the scheduled alarm in this case.
                context.getState().Exit(context);
                context.clearState();
                context.setState(StateMachine.MaximumWorkLimitReached);
                context.getState().Entry(context);
            } else if (ctxt.mService.getCurrentServiceState().equals(ElsaBexService.ElsaBexServiceState.Stopped)) {
                // A stopped service is restored into Stopped whatever its elapsed alert is; its
                // Entry stores Stopped again and shows the notification.
                context.getState().Exit(context);
                context.setState(StateMachine.Stopped);
                context.getState().Entry(context);
            } else {
                // StateMachine_Default does not override AppStartup, so any other combination,
                // such as Running with an elapsed Stopped alert, reaches Default and throws
                // TransitionUndefinedException.
                super.AppStartup(context);
            }
        }
    }

    /**
     * Holds the Stop and Change handling shared by all six states, since each of them extends this
     * class.
     */
    protected static class StateMachine_Default extends ElsaBexStateMachineContextState {

        // -------------------------------------------------------------------------------------------------------------------------

        protected StateMachine_Default(String name, int id) {
            // Used directly only by the StateMachine.Default instance, with id -1.
            super(name, id);
        }

        // -------------------------------------------------------------------------------------------------------------------------

        @Override
        protected void Stop(StateMachineContext context) {
            context.getOwner();
            // Stop schedules and cancels no alarm; it only leaves the current state and enters
            // Stopped, whose Entry persists Stopped.
            context.getState().Exit(context);
            context.clearState();
            context.setState(StateMachine.Stopped);
            context.getState().Entry(context);
        }

        // -------------------------------------------------------------------------------------------------------------------------

        @Override
        protected void Change(StateMachineContext context) {
            // Escalates by the alarm's last elapsed alert and never by the current state. Each
            // matched branch schedules the next alert and enters the state named after the elapsed
            // one, so the order is Running → WorkingHoursReached → NotificationLimitReached →
            // MaximumWorkLimitReached.
            ElsaBexStateMachineContext ctxt = context.getOwner();
            // For example, elapsed Running schedules WorkingHoursReached and enters Running; when
            // that alarm elapses, the next Change enters WorkingHoursReached and schedules
            // NotificationLimitReached.
            if (ctxt.mAlarm.getElapsedAlert().equals(Alert.Running)) {
                context.getState().Exit(context);
                context.clearState();
                // The try/finally guarantees the machine ends in a set and entered state even if
                // scheduling throws; the exception still reaches the caller afterwards.
                try {
                    ctxt.mAlarm.scheduleAlarm(Alert.WorkingHoursReached);
                } finally {
                    context.setState(StateMachine.Running);
                    context.getState().Entry(context);
                }
            } else if (ctxt.mAlarm.getElapsedAlert().equals(Alert.WorkingHoursReached)) {
                // Elapsed WorkingHoursReached: the next alarm is NotificationLimitReached.
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.mAlarm.scheduleAlarm(Alert.NotificationLimitReached);
                } finally {
                    context.setState(StateMachine.WorkingHoursReached);
                    context.getState().Entry(context);
                }
            } else if (ctxt.mAlarm.getElapsedAlert().equals(Alert.NotificationLimitReached)) {
                // Elapsed NotificationLimitReached: the last alarm in the chain,
                // MaximumWorkLimitReached, is scheduled.
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.mAlarm.scheduleAlarm(Alert.MaximumWorkLimitReached);
                } finally {
                    context.setState(StateMachine.NotificationLimitReached);
                    context.getState().Entry(context);
                }
            } else if (ctxt.mAlarm.getElapsedAlert().equals(Alert.MaximumWorkLimitReached)) {
                // Elapsed MaximumWorkLimitReached ends the chain, so the pending alarm is
                // cancelled instead of a new one being scheduled.
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.mAlarm.cancelScheduledAlarm();
                } finally {
                    context.setState(StateMachine.MaximumWorkLimitReached);
                    context.getState().Entry(context);
                }
            } else {
                // Any other elapsed alert, such as Inactive or Stopped, falls through to the base
                // Change and throws TransitionUndefinedException.
                super.Change(context);
            }
        }

        // -------------------------------------------------------------------------------------------------------------------------

    }

    /**
     * Holds one shared instance per state, so states are compared and switched by reference and
     * carry no per-context data; ids run from 0 to 5, with -1 for Default.
     */
    abstract static class StateMachine {

        // -------------------------------------------------------------------------------------------------------------------------

        public static final StateMachine_Inactive Inactive = new StateMachine_Inactive("StateMachine.Inactive", 0);

        // -------------------------------------------------------------------------------------------------------------------------

        public static final StateMachine_Stopped Stopped = new StateMachine_Stopped("StateMachine.Stopped", 1);

        // -------------------------------------------------------------------------------------------------------------------------

        public static final StateMachine_Running Running = new StateMachine_Running("StateMachine.Running", 2);

        // -------------------------------------------------------------------------------------------------------------------------

        public static final StateMachine_WorkingHoursReached WorkingHoursReached = new StateMachine_WorkingHoursReached("StateMachine.WorkingHoursReached", 3);

        // -------------------------------------------------------------------------------------------------------------------------

        public static final StateMachine_NotificationLimitReached NotificationLimitReached = new StateMachine_NotificationLimitReached("StateMachine.NotificationLimitReached", 4);

        // -------------------------------------------------------------------------------------------------------------------------

        public static final StateMachine_MaximumWorkLimitReached MaximumWorkLimitReached = new StateMachine_MaximumWorkLimitReached("StateMachine.MaximumWorkLimitReached", 5);

        // -------------------------------------------------------------------------------------------------------------------------

        private static final StateMachine_Default Default = new StateMachine_Default("StateMachine.Default", -1);
    }

    /**
     * This class declares every transition of the automaton; undefined transitions fall back to Default
     */
    public abstract static class ElsaBexStateMachineContextState extends State {
        // -------------------------------------------------------------------------------------------------------------------------

        protected ElsaBexStateMachineContextState(String name, int id) {
            // Name and id are passed to the statemap State base; Default uses the name in its
            // error message.
            super(name, id);
        }

        // -------------------------------------------------------------------------------------------------------------------------

        protected void Entry(StateMachineContext context) {
            // Entry and Exit default to no-ops. None of the states here override Exit, so the Exit
            // calls in the transitions currently do nothing.
            return;
        }

        // -------------------------------------------------------------------------------------------------------------------------

        protected void Exit(StateMachineContext context) {
            return;
        }

        // -------------------------------------------------------------------------------------------------------------------------

        protected void AppStartup(StateMachineContext context) {
            // Each trigger defaults to Default, so a state only accepts the triggers it overrides.
            Default(context);
            return;
        }

        // -------------------------------------------------------------------------------------------------------------------------

        protected void Change(StateMachineContext context) {
            // Overridden by StateMachine_Default, which every concrete state extends.
            Default(context);
            return;
        }

        // -------------------------------------------------------------------------------------------------------------------------

        protected void Stop(StateMachineContext context) {
            // Overridden by StateMachine_Default, so this fallback is only reached by a state that
            // does not extend it.
            Default(context);
            return;
        }

        // -------------------------------------------------------------------------------------------------------------------------

        /**
         * This method handles transitions that are not defined for the current state. An exception is thrown if
         * this method is called, indicating the current state the automaton is in can not process a transition.
         * 
         * @param context
         */
        protected void Default(StateMachineContext context) {
            // The message combines the current state name with the _transition value set by the
            // trigger method, for example "State: StateMachine.Stopped, Transition: AppStartup".
            throw (new TransitionUndefinedException("State: " + context.getState().getName() + ", Transition: " + context.getTransition()));
        }

    }
    // -------------------------------------------------------------------------------------------------------------------------

}
