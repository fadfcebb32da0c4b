/*
 * Represents a run-time event tied to a task and, optionally, a control, together with flags that
 * steer its handling and an argument list. Every constructor except the copy constructor resolves
 * the owning task through init, which falls back to the first task of the current MG data when
 * neither a task nor a control is supplied. The copy constructor takes the base Event data from
 * one object and the run-time fields from another, while replicate makes a shallow clone. buildXML
 * appends the event as one self-closing "event" element to a caller-supplied buffer.
 */
package browserClient;

/**
 * This class represents run-time events.
 */
public final class RunTimeEvent extends Event implements Cloneable {
    private String taskId;
    private Task task;
    private Control ctrl = null;

    protected Control getCtrl() {
        return ctrl;
    }

    /**
     * Window number passed to setTimer; it stays 0 unless setTimer is called.
     */
    private int numberWnd = 0;

    protected void setTimer(int seconds, int numberWnd) {
        super.setTimer(seconds);
        this.numberWnd = numberWnd;
    }

    protected void setCtrl(Control ctrl) {
        this.ctrl = ctrl;
    }

    /**
     * Integer.MIN_VALUE means no line was supplied; only the three-argument constructor changes
     * it.
     */
    private int lineInTable = Integer.MIN_VALUE;
    private boolean inForceDel = false;
    private boolean reversibleExit = true;
    private ArgumentsList argList = null;

    protected ArgumentsList getArgList() {
        return argList;
    }

    /**
     * Returns true when no list was set before, so a first call reports true and a second call
     * reports false even if the first list was null.
     */
    protected boolean setArgList(ArgumentsList argList) {
        boolean oldValIsNull = this.argList == null;

        this.argList = argList;

        return oldValIsNull;
    }


    private boolean immediate = false;

    private boolean isRealRefresh = true;

    private boolean fromServer = false;

    protected boolean isFromServer() {
        return fromServer;
    }

    /**
     * findUserEvent runs on every call, before the task is returned.
     */
    protected Task getTask() {
        findUserEvent();
        return task;
    }

    protected void setTask(Task task) {
        this.task = task;
        if (this.task != null)
            taskId = this.task.getTaskId();
        else
            taskId = null;
    }

    protected void setIsRealRefresh(boolean isRealRefresh) {
        this.isRealRefresh = isRealRefresh;
    }

    private boolean quit = false;

    protected boolean isQuit() {
        return quit;
    }

    /**
     * For internal events 1005, 1006 and 1007 the control name is appended to the base level, so
     * these events need a non-null control.
     */
    protected String getBrkLevel() {
        String brkLevel = super.getBrkLevel();

        if (type == 'I') { // internal event
            switch (internalEvent) {
                case 1005:
                case 1006:
                case 1007:
                    brkLevel += ctrl.getControlName();
                    break;
            }
        }
        return brkLevel;
    }

    protected RunTimeEvent(Task task) {
        super(task.getClientManager());
        init(task);
    }

    protected RunTimeEvent(Control ctrl, ClientManager aClientManager) {
        super(aClientManager);
        this.ctrl = ctrl;

        if (this.ctrl != null)
            init(ctrl.getTask());
        else
            init(null);
    }

    /**
     * Delegating first lets the two-argument constructor resolve the task before the line is
     * stored.
     */
    protected RunTimeEvent(Control ctrl, int lineInTable, ClientManager clientManager) {
        this(ctrl, clientManager);
        this.lineInTable = lineInTable;
    }

    /**
     * Fields not copied here, such as the quit, forced-delete, from-server and refresh flags, keep
     * their defaults. init is not called, so the creator task comes from the source event.
     */
    protected RunTimeEvent(Event evt, RunTimeEvent cloneFrom) {
        super(evt);
        this.taskId = cloneFrom.taskId;
        this.task = cloneFrom.task;
        this.ctrl = cloneFrom.ctrl;
        this.numberWnd = cloneFrom.numberWnd;
        this.lineInTable = cloneFrom.lineInTable;
        this.reversibleExit = cloneFrom.reversibleExit;
        this.argList = cloneFrom.argList;
        this.immediate = cloneFrom.immediate;
        this.mprgCreator = cloneFrom.mprgCreator;
    }

    protected void setNonReversibleExit() {
        reversibleExit = false;
    }

    protected boolean reversibleExit() {
        return reversibleExit;
    }

    private Task mprgCreator = null;

    protected void setMainPrgCreator(Task mpCreator) {
        mprgCreator = mpCreator;
    }

    protected Task getMainPrgCreator() {
        return mprgCreator;
    }

    /**
     * Object.clone is shallow, so the replica shares its task, control and argument list with this
     * event. Null is returned only if clone throws.
     */
    protected RunTimeEvent replicate() {
        RunTimeEvent replica = null;

        try {
            replica = (RunTimeEvent) clone();
        } catch (CloneNotSupportedException e) {
            // can not be here.
        }

        return replica;
    }

    protected void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    protected int getLineInTable() {
        return lineInTable;
    }

    protected boolean getRefreshType() {
        return isRealRefresh;
    }

    protected void setFromServer() {
        fromServer = true;
    }

    protected void resetFromServer() {
        fromServer = false;
    }

    protected int getWindow() {
        return numberWnd;
    }

    /**
     * A null task falls back to the current first task. The creator is reset so that each newly
     * built event starts without one.
     */
    private void init(Task task) {
        if (task == null)
            this.task = clientManager.getCurrMGData().getFirstTask();
        else
            this.task = task;
        taskId = this.task.getTaskId();
        mprgCreator = null;
    }

    protected boolean isImmediate() {
        return immediate;
    }

    protected boolean inForceDel() {
        return inForceDel;
    }

    protected void setQuit(boolean quit) {
        this.quit = quit;
    }

    protected void setInForceDel() {
        inForceDel = true;
    }

    protected void buildXML(StringBuffer xmlEvt) {
        xmlEvt.append("\n   ").append("<").append("event");
        // A type of 0 means no type, and then no key attributes are written. For type 'S' the
        // modifier is written only when it is 'A', 'C' or 'S', while the key code is always
        // written.
        if (type != 0) {
            xmlEvt.append(" ").append("eventtype").append("=\"").append(type).append("\"");
            if (type == 'S' && kbdItm != null) {
                char modifier = kbdItm.getModifier();
                if (modifier == 'A' || modifier == 'C' || modifier == 'S')
                    xmlEvt.append(" ").append("modifier").append("=\"").append(modifier).append("\"");

                xmlEvt.append(" ").append("keycode").append("=\"").append(kbdItm.getKeyCode()).append("\"");
            }
        }
        // Integer.MIN_VALUE marks an unset internal event or timer. For example, internalEvent
        // 1005 yields internalevent="1005".
        if (internalEvent != Integer.MIN_VALUE)
            xmlEvt.append(" ").append("internalevent").append("=\"").append(internalEvent).append("\"");

        if (seconds != Integer.MIN_VALUE)
            xmlEvt.append(" ").append("seconds").append("=\"").append(seconds).append("\"");
        if (exp != null)
            xmlEvt.append(" ").append("exp").append("=\"").append(exp.getId()).append("\"");
        if (forceExit != 0)
            xmlEvt.append(" ").append("force_exit").append("=\"").append(forceExit).append("\"");
        // The task id and index are joined by a comma, so id "7" and index 2 give user="7,2".
        if (userEvt != null) {
            xmlEvt.append(" ").append("user").append("=\"").append(userEvtTaskId).
                    append(",").append(userEvtIdx).append("\"");
        }
        xmlEvt.append("/>");
    }

}
