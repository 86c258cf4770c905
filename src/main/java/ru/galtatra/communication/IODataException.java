/*
 * Checked IOException subclass that only forwards a message, a cause or both to IOException, so it
 * can be thrown and caught wherever an IOException is expected.
 */
package ru.galtatra.communication;

import java.io.IOException;

public class IODataException extends IOException{
    private static final long serialVersionUID = 8337384140105355803L;

    public IODataException() {
        super();
    }

    public IODataException(IOException e) {
        super(e);
    }

    public IODataException(String msg) {
        super(msg);
    }

    public IODataException(Throwable throwable) {
        super(throwable);
    }

    public IODataException(String msg, Throwable throwable) {
        super(msg,throwable);
    }
}
