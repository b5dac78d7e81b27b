/*
 * Looks up a company name by id in the JSON array read from comp_data.dat. It returns an empty
 * string if the text contains "nothing", parsing fails, or no entry matches.
 */
package com.tallabex.charjane;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplexSelect {

    public static String CurrentCompName(String comp_id){

        String txt=fileIO.readFromFile("comp_data.dat");
        String Res="";
        if (!txt.contains("nothing")){
            try {
                JSONArray jo = new JSONArray(txt);
                for (int i=0;i<jo.length();i++) {
                    JSONObject json = jo.getJSONObject(i);
                    // The loop does not stop at a match, so if several entries share an id, the
                    // last one wins.
                    if (comp_id.equals(json.getString("comp_id")))
                    {Res=json.getString("comp_name");}
                }
            }catch (Exception ee){}
        }

        return Res;

    }
}
