package cz.cybenex.reader.android.online;

/**
 * Response to a Cybenex call, passed back to the web page as a JavaScript callback.
 *
 */
public class CybenexCallResponse {

    /**
     * Values from here to GOBACK go in the status field, so DONE and ERROR share one number space
     * with these. The error codes below travel in data, which is why RESIZE can reuse 4.
     */
    public static final int NETWORK = 2;
    public static final int NOTIFICATION = 3;

    public static final int APPSTATUS = 5;
    public static final int APPSTATUS_MOVEDTOBACKGROUND = 1;
    public static final int APPSTATUS_MOVEDTOFOREGROUND = 0;

    public static final int DONE = 0;
    public static final int ERROR = 1;
    public static final int DEVICEIDREGISTERED = 6;
    public static final int MEMORYWARNING = 7;
    public static final int GOBACK = 8;

    // predefined error codes
    public static final int ERROR_GENERAL_ERROR = 0;
    public static final int ERROR_OUT_OF_SPACE = 1;
    public static final int ERROR_FILE_NOT_FOUND = 2;
    public static final int ERROR_OUT_OF_MEMORY = 3;
    public static final int ERROR_UNKNOWN_OPERATION = 4;

    public static final int RESIZE = 4;
    protected int id = 0;
    /**
     * A response whose status is never set reports failure.
     */
    protected int status = ERROR;
    protected String data;

    /**
     * Basic constructor of cybenex call response.
     *
     * @param id Cybenex request ID.
     */
    public CybenexCallResponse(int id) {
        this.id = id;
    }

    /**
     * Get request ID.
     *
     * @return int
     */
    public int getId() {
        return this.id;
    }

    /**
     * Set request ID.
     *
     * @param id Set cybenex call message ID.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Get status of the call.
     *
     * @return int
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * Set status of the call.
     *
     * @param status Status code used in callbacks.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Get callback data returned back to the client (i.e. cybenex client reader app).
     *
     * @return Callback data message.
     */
    public String getData() {
        return this.data;
    }

    /**
     * Set callback data which will be returned to the client (i.e. cybenex client reader app).
     *
     * @param data Data message.
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * Set error code.
     *
     * @param errorCode Error code.
     */
    public void setErrorCode(int errorCode) {
        // The code is sent as decimal text in data, and the status is left unchanged.
        this.data = String.valueOf(errorCode);
    }

    /**
     *
     * @return Cybenex callback to the client.
     */
    @Override
    public String toString() {
        // For id 7 with status DONE this yields "javascript:nativeApp.callback(7,0,'<data>');",
        // where data is passed through Utils.escapeData and placed inside single quotes.
        return "javascript:nativeApp.callback(" + this.getId() + "," + this.getStatus() + ",'" + Utils.escapeData(this.getData()) + "');";
    }

}
