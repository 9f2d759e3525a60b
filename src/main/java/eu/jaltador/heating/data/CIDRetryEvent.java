/*
 * Pairs a CID string with a retry count. Neither field has a constructor argument or setter here,
 * and toString is the only method that reads them.
 */
package eu.jaltador.heating.data;

import java.io.Serializable;

public class CIDRetryEvent implements Serializable
{
    private static final long serialVersionUID = -5710926764073257611L;

    private String cid;
    private int retryCount;

    @Override
    public String toString() {
        return "CIDRetryEvent{" +
                "cid='" + cid + '\'' +
                ", retryCount=" + retryCount +
                '}';
    }
}
