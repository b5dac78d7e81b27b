/*
 * Callback that receives the body of a matching SMS.
 */
package com.tallabex.charjane;

public interface SmsListener{
    public void messageReceived(String messageText);
}
