/*
 * Sends client messages to the application server over HTTP and feeds the replies back into the
 * client. init must run once first: it resolves serverUrl from the applet's document base and the
 * current MGData, and caches the events manager that supplies the context and session values
 * written into each request. callAppServer and sendMonitorOnly build XML through the client
 * manager, scramble or unscramble it when the client runs scrambled, and both go through
 * sendMsgToSrvr, which posts the form-encoded body and reads the whole reply. Under a Microsoft
 * JVM the constructor looks up a policy engine by reflection so that each post can first assert a
 * system permission.
 */
package browserClient;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class Server implements ConstInterface {
    private String serverUrl = null;
    private boolean isIE = true;
    private boolean isMS_JVM = false;
    /**
     * Shared work buffer; sendMonitorOnly and sendMsgToSrvr each replace it with a new instance
     * before use, so its content never carries over from an earlier call.
     */
    private StringBuffer buffer = new StringBuffer(1000);
    /**
     * Taken from the GUI manager on the first send; if the reader rejects it, it is replaced by
     * 8859_1 for this and every later send.
     */
    private String charset  = null;
    /**
     * Read chunk for the reply: each read takes up to 10000 characters.
     */
    private char[] chrArray = new char[10000];
    // clients
    private final ClientManager clientManager;
    private final GUIManager guiManager;
    private EventsManager eventsManager;
    private FlowMonitorQueue flowMonitor;
    /**
     * declarations for dynamic call to PolicyEngine
     */
    private Class PolicyEngine = null;
    /**
     * The reflected assertPermission(PermissionID) method and the PermissionID.SYSTEM field passed
     * to it; both stay null outside a Microsoft JVM or when the lookup fails, and sendMsgToSrvr
     * then skips the assertion.
     */
    private java.lang.reflect.Method PolicyEngineMethod = null;
    private java.lang.reflect.Field PolicyEngineField = null;

    protected Server(ClientManager clMgr) {
        // save and cache clients
        clientManager = clMgr;
        guiManager = clientManager.getGUIManager();
        // optimize PolicyEngine management
        try {
            // Any other vendor returns here, leaving isMS_JVM false and the reflection fields
            // null; a lookup failure after this point is only logged.
            if (!java.lang.System.getProperty("java.vendor").
                    startsWith("Microsoft")) {
                return;
            }
            isMS_JVM = true;
            PolicyEngine = Class.forName("com.ms.security.PolicyEngine");
            if (PolicyEngine == null) {
                return;
            }
            Class paramTypes[] = {Class.forName("com.ms.security.PermissionID")};
            PolicyEngineMethod = PolicyEngine.getMethod("assertPermission", paramTypes);
            PolicyEngineField = paramTypes[0].getField("SYSTEM");
        } catch (Exception e) {
            clientManager.writeDevToLog("com.ms.security.PolicyEngine not found");
        }
    }

    protected void sendMonitorOnly() {
        MGDataTable mgDataTab = clientManager.getMgDataTab();
        // Nothing is sent while there is no first MGData or while it is aborting.
        if ((mgDataTab == null) || (mgDataTab.getMGData(0) == null)
                || mgDataTab.getMGData(0).isAborting()) {
            return;
        }

        // flowMonitor must have been set through setFlowMonitor before this runs.
        if (!flowMonitor.isEmpty()) {
            buffer = new StringBuffer(1000);
            // Unscrambled, the header and monitor XML follow the opening tag directly; scrambled,
            // the whole body is built first and scrambled, and only the opening tag and the
            // closing xml tag stay in clear text.
            if (!clientManager.isScrambled()) {
                buffer.append(MG_TAG_OPEN);
                buildMonitorMessage(buffer);
            } else {
                buildMonitorMessage(buffer);
                String temp = XMLparser.scramble(buffer.toString());
                buffer = new StringBuffer(1000);
                buffer.append(MG_TAG_OPEN + temp);
            }
            buffer.append("</" + "xml" + ">");
            clientManager.writeQcToLog("\nMESSAGE TO SERVER: (size = " + buffer.length()
                    + ")\n" + buffer.toString());
            // The server's reply to a monitor-only message is discarded.
            sendMsgToSrvr(buffer.toString());
        }
    }

    protected void setFlowMonitor(FlowMonitorQueue flowMonitor) {
        this.flowMonitor = flowMonitor;
    }

    private String getUrlSuffix(boolean hasData) {
        // Gives APPNAME=<encoded system>&CTX=<context id>; with data it ends in &DATA= so the
        // caller appends the encoded message. eventsManager comes from init, so this needs init to
        // have run.
        String ret = "APPNAME=" + URLEncoder.encode(clientManager.getEnvironment().getSystem()) + "&CTX=" + eventsManager.getContextId();
        if (hasData == true) {
            ret += "&SESSION=" + eventsManager.getSessionCount() + "&DATA=";
        }
        return ret;
    }

    public boolean get_isMS_JVM() {
        return isMS_JVM;
    }

    private void buildMonitorMessage(StringBuffer buffer) {
        clientManager.appendHeaderXML(buffer);
        flowMonitor.buildXML(buffer);
    }

    /**
     * Same call with no expression passed on to initData.
     */
    protected void callAppServer(boolean show_msg) {
        callAppServer(show_msg ,null);
    }


    protected void callAppServer(boolean show_msg , Expression expression) {
        Task task;
        // The window that is current before the call gets the busy cursor and is the one whose
        // cursor is reset at the end, even if initData changes the current window.
        int currWnd = guiManager.getCurrWnd();
        guiManager.displayImmediate();
        guiManager.setCursorNow(true, currWnd);
        String res;
        // With show_msg no XML is built, so the request carries no SESSION or DATA parameter.
        String data = show_msg ? null : clientManager.buildXML(null);
        clientManager.writeQcToLog("\nMESSAGE TO SERVER: (size = " + (data == null ? 0 : data.length()) + ")\n" + data);
        res = sendMsgToSrvr(data);
        clientManager.writeQcToLog("\nREPLY FROM SERVER: (size = " + (res == null ? 0 : res.length()) + ")\n" + res);

        if (res != null) {
            // An empty reply goes to initData without unscrambling; a null reply skips initData
            // entirely.
            if (clientManager.isScrambled() && res.length() > 0) {
                res = unScramble(res);
            }
            clientManager.initData(res, guiManager.getCurrWnd(), true, true, null, expression);
        }
        // Every task is redrawn after the reply; the finally block restores the window that was
        // current after initData and clears the busy cursor even when a refresh throws.
        int oldCurrWnd = guiManager.getCurrWnd();
        try {
            MGDataTable mgDataTab = clientManager.getMgDataTab();
            mgDataTab.startTasksIteration();
            while ((task = mgDataTab.getNextTask()) != null) {
                task.refreshDisplay(false);
            }
        } finally {
            guiManager.setCurrWnd(oldCurrWnd);
            guiManager.setCursorNow(false, currWnd);
        }
    }

    public String buildUrl(String data) {
        // data must not be null. Example: empty data gives serverUrl?APPNAME=...&CTX=...;
        // non-empty data adds &SESSION=n&DATA= followed by the URL-encoded data.
        if (data.length() > 0) {
            data = "?" + getUrlSuffix(true) + URLEncoder.encode(data);
        } else {
            data = "?" + getUrlSuffix(false);
        }

        data = serverUrl + data;
        return data;
    }

    protected String getServerURL() {
        return serverUrl;
    }

    protected void init(boolean isIE, Applet applet) {
        this.isIE = isIE;
        // serverUrl is only set here, so a second call throws Error.
        if (serverUrl != null) {
            throw new Error("Multiple call to Server.init() is not allowed");
        }
        serverUrl = getServerUrl(applet);
        eventsManager = clientManager.getEventsManager();
    }

    private String getServerUrl(Applet applet) {
        String ret = null;
        MGData currMGData = clientManager.getCurrMGData();
        URL aURL = null;
        boolean isValidHost = false;
        aURL = applet.getDocumentBase();
        int portNum = aURL.getPort();
        String httpReq = currMGData.getHttpReq();
        ret = httpReq;
        String portStr = "";
        // getPort returns -1 when the document base has no explicit port, and then no :port part
        // is added.
        boolean isPortSupplied = portNum != -1;
        if (isPortSupplied) {
            portStr = ":" + portNum;
        }
        if ((aURL == null) || (aURL.getHost().length() == 0)) {
            isValidHost = false;
        } else {
            isValidHost = true;
        }
        // An empty host falls back to the fixed loopback requester URL.
        if (isValidHost == false) {
            ret = "http://127.0.0.1/scripts/mgrqispi93.dll";
        } else {
            // build the Url according to applet DocumentBase
            if (ret.substring(0, 4).equalsIgnoreCase("http")) {
                // already an absolute URL
            } else {
                ret = aURL.getProtocol() + "://"
                        + aURL.getHost() + portStr;
                // A separator is added only when neither side supplies one, so no double slash is
                // produced.
                if (!ret.endsWith("/") && !httpReq.startsWith("/")) {
                    ret += "/";
                }
                ret += httpReq;
            }
        }
        return ret;
    }

    /**
     * build and send the message to the server,
     * display error dialog if server not reachable
     * @param msg String the message to send
     * @return String the message received from the server
     */
    private String sendMsgToSrvr(String msg) {
        URL myUrl;
        URLConnection conn= null;
        String response = null;
        InputStream istr= null;
        InputStreamReader iSRd=null;
        BufferedReader bufReader=null;
        DataOutputStream dataMsg = null;
        if (serverUrl == null) {
            clientManager.writeErrorToLog("in clientManager.sendMsgToSrvr() unknown server");
            return null;
        }
        if (charset == null) {
            charset = guiManager.getCharset();
        }
        try {
            // Only an IE host on a Microsoft JVM with the method found asserts the SYSTEM
            // permission; a failure there is ignored and the request goes ahead.
            if (isIE && isMS_JVM && PolicyEngineMethod != null) {
                try {
                    Object [] args = {PolicyEngineField.get(null)};
                    PolicyEngineMethod.invoke(PolicyEngine, args);
                } catch (Exception ex) {
                    // ignored: continue without the asserted permission
                }
            }
            myUrl= new java.net.URL(serverUrl);
            conn = myUrl.openConnection();
            // The request is a POST: the form-encoded parameters, including the encoded message as
            // DATA, are written to the body rather than to the URL.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setAllowUserInteraction(true);
            URLConnection.setDefaultAllowUserInteraction(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

            dataMsg = new DataOutputStream(conn.getOutputStream());
            String urlSuffix = getUrlSuffix(msg!=null);
            if (msg!=null) {
                urlSuffix += java.net.URLEncoder.encode(msg);
            }


            clientManager.writePerfToLog(">>> Calling server");
            long start = java.lang.System.currentTimeMillis();

            dataMsg.writeBytes(urlSuffix);
            dataMsg.flush();

            // The body is flushed and closed before the reply is read; the access is then recorded
            // with the current session count.
            dataMsg.close();
            guiManager.writeServerAccess(eventsManager.getSessionCount());
            int numRead = 0;
            try {
                iSRd = new InputStreamReader(conn.getInputStream(),charset);
            } catch( UnsupportedEncodingException ex) {
                // fall back to ISO-8859-1 when the charset is not supported
                charset = "8859_1";
                // The fallback charset is stored in the field, so later sends use it directly.
                iSRd = new InputStreamReader(conn.getInputStream(),charset);
            }
            bufReader = new BufferedReader(iSRd);
            buffer = new StringBuffer(1000);
            // Reads the reply to end of stream in chunks of at most chrArray.length characters.
            while((numRead = bufReader.read(chrArray)) != -1) {
                buffer.append(chrArray, 0, numRead);
            }
            clientManager.writePerfToLog("<<<<Call server completed (" + (java.lang.System.currentTimeMillis() - start) + ")");
            response = buffer.toString();
            // A reply longer than five characters that begins with <html in any case is an error
            // page and is thrown as an Error carrying the page.
            if (response.length() > 5 && response.substring(0, 5).equalsIgnoreCase("<html")) {
                throw new Error(response);
            }
            return response;
        }
        catch(IOException e) {
            // Connection and I/O failures become an Error whose message is an HTML body naming
            // serverUrl and the exception text.
            String msg1 = e.getMessage();
            String msg2="<BODY><H1>The requester is unreachable</H1>";
            msg2+="<H2>Check the validity of the following URL:</H2><P>";
            msg2+= serverUrl;
            msg2+= "<BR>";
            msg2+=msg1;
            msg2+="</P></BODY>";
            throw new Error(msg2);
        }
        finally {
            // Close failures are ignored, so they do not replace the returned reply or the Error
            // being thrown.
            try {
                if(bufReader!=null) bufReader.close();
                if (iSRd != null) iSRd.close();
                if (istr != null) istr.close();
            } catch(java.io.IOException ef) {

            }
        }
    }

    private String unScramble(String data) {
        // Text up to the end of the first MG_TAG_OPEN and from the last '<' stays in clear; only
        // the range between, passed to the parser as pos to endPos - 1, is unscrambled, so a
        // trailing closing tag survives intact.
        int pos = data.indexOf(ConstInterface.MG_TAG_OPEN) + ConstInterface.MG_TAG_OPEN.length();
        String head = data.substring(0, pos);
        int endPos = data.lastIndexOf("<");
        String tail = data.substring(endPos);
        String ret = clientManager.getXMLParser().unScramble(data, pos, endPos - 1);
        ret = head + ret + tail;
        return ret;
    }

}
