/*
 * Holds SMS_List, a plain row for one SMS record with every column kept as a String.
 */
package com.tallabex.charjane;

public class Class_Models {

    static public class SMS_List    {
        public String Id;
        public String ServerId;
        public String PhoneNumber;
        public String Message;
        public String DateTime;
        public String IsSend;
    }

}
