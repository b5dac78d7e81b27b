/*
 * Builds the home grid from two cached files. onCreateView reads the company list and login info,
 * derives the role and whether any company has type 2, and filters the menu keys by them. It then
 * sizes grid columns from the screen width and maps each tapped key to an activity. Last it starts
 * comp_list, which refreshes comp_client_list.dat from the server. The grid already built is not
 * changed, so the new list only affects the menu the next time the view is created.
 */
package com.tallabex.charjane;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing the home menu buttons.
 */
public class ItemFragment extends Fragment {
    /**
     * Raw text of comp_client_list.dat, read in onCreateView before check_sandoogh parses it.
     */
    String comp_client_list="";
    /**
     * Raw text of login_info.dat, read in onCreateView before check_role parses it.
     */
    String role="";
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when the fragment is created without arguments.
     */
    private int mColumnCount = 1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemFragment() {
    }

    /**
     * Stores columnCount under ARG_COLUMN_COUNT in the arguments bundle, so onCreate can read it
     * back when the fragment is recreated.
     */
    @SuppressWarnings("unused")
    public static ItemFragment newInstance(int columnCount) {
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_item_list, container, false);
        comp_client_list = fileIO.readFromFile("comp_client_list.dat");
        role=fileIO.readFromFile("login_info.dat");
        // Each key names both a menu entry and the branch the click handler takes. strvalue holds
        // the drawable for the key at the same index, and the loop below visits the first eight
        // keys.
        final String[] strkey = {"history","messenger","services","join","vam","remains","manage_comp","ServiceMan","","","",};
        Integer[] strvalue = {R.drawable.history, R.drawable.messenger, R.drawable.services,R.drawable.join,R.drawable.vam,R.drawable.remains,R.drawable.manage_comp,R.drawable.elevator_service};
        String rl=check_role();
        boolean ck_sndq=check_sandoogh();
        final List<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
        // Hide menu entries the user's role or companies don't allow
        for (int i = 0; i != 8; i++) {
            // An entry stays unless a rule excludes it. manage_comp needs "admin_comp" in the
            // role, vam and remains need a type-2 company, and ServiceMan needs "Repairman". The
            // role checks are substring matches. For example, role "user" with no type-2 company
            // keeps only history, messenger, services and join.
            if((rl.contains("admin_comp") || !strkey[i].equalsIgnoreCase("manage_comp")) &&
                    (ck_sndq||( !strkey[i].equalsIgnoreCase("vam")&&!strkey[i].equalsIgnoreCase("remains") ))&&
                    (rl.contains("Repairman")||!strkey[i].equalsIgnoreCase("ServiceMan"))) {
                final HashMap<String, Object> prop = new HashMap<String, Object>();
                prop.put("image", strvalue[i]);
                prop.put("menu", strkey[i]);
                values.add(prop);
            }
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The width in dp picks the column count: up to 300 gives 2, up to 500 gives 3, up to 600
        // gives 4 and above 600 gives 5. Each column width is that pixel share minus 20. For
        // example, 1080 px at density 3 is 360 dp, which gives 1080/3-20 = 340 px.
        int dpWidth  = (int)(displaymetrics.widthPixels / displaymetrics.density);
        int w = displaymetrics.widthPixels;
        int wd=0;
        if(dpWidth<=300)
        {
            wd = w/2;
            wd=(wd-20);

        }
        else if(dpWidth>300&&dpWidth<=500)
        {
            wd = w/3;
            wd=(wd-20);
        }
        else if(dpWidth>500&&dpWidth<=600)
        {
            wd = w/4;
            wd=(wd-20);
        }
        else if(dpWidth<=600)
        {
            wd = 0;
        }
        else
        {
            wd=w/5;
            wd=(wd-20);
        }
        GridView grdmenu=(GridView)view.findViewById(R.id.gridViewButtonList);
        grdmenu.setColumnWidth(wd);
        String[] strkeyi = {"image"};
        int[] valueviewi = {R.id.grid_item_image};
        SimpleAdapter listvaluei = new SimpleAdapter(this.getContext(), values,
                R.layout.menu_button, strkeyi, valueviewi);
        grdmenu.setAdapter(listvaluei);
        grdmenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes the filtered values list, not strkey, so the stored menu key is
                // read back from the row.
                String val=values.get(position).get("menu").toString();
                if(val.equals("history"))
                {
                    Intent intent=new Intent(getContext(),HistoryActivity.class);
                    startActivity(intent);

                }
                else if(val.equals("messenger"))
                {
                    Intent intent=new Intent(getContext(),MessengerActivity.class);
                    startActivity(intent);
                }
                else if(val.equals("services"))
                {
                    Intent intent=new Intent(getContext(),ReqsaActivity.class);
                    startActivity(intent);
                }
                else if(val.equals("join"))
                {
                    Intent intent=new Intent(getContext(),joinActivity.class);
                    startActivity(intent);
                }
                else if(val.equals("vam"))
                {
                    Intent intent=new Intent(getContext(),VamActivity.class);
                    startActivity(intent);
                }
                else if(val.equals("remains"))
                {
                    Intent intent=new Intent(getContext(),RemainActivity.class);
                    startActivity(intent);
                }
                else if(val.equals("manage_comp"))
                {
                    Intent intent=new Intent(getContext(),ManageActivity.class);
                    startActivity(intent);
                }
                else if(val.equals("ServiceMan"))
                {
                    Intent intent=new Intent(getContext(),SelectCompForElevatorServiceActivity.class);
                    startActivity(intent);
                }
            }
        });
        JSONObject jo=new JSONObject();
        try{
            // The request body is a single "default_" key with an empty value.
            jo.accumulate("default_","");
            new comp_list().execute(API_Address.client_comp_list,jo);
        }catch (Exception ex){}
        return view;
    }
    /**
     * Returns the "role" string from the login info JSON. It returns an empty string when the read
     * contains "nothing" or the text is not JSON with that key. Callers test the result with
     * contains, so a role naming several roles matches each of them.
     */
    private String check_role()
    {
        String result="";
        if(!role.contains("nothing"))
        {
            try{
                JSONObject jrole=new JSONObject(role);
                result=jrole.getString("role");

            }catch (Exception ex)
            {

            }
        }
        return result;
    }
    /**
     * Posts urls[0] with the body in urls[1] in the background. Network and JSON errors become a
     * false-result reply, so onPostExecute parses one shape.
     */
    private class comp_list extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... urls) {
            String response = "{\"result\":false,\"values\":\"\"}";
            try {
                response = HTTP_Response.HttpPost((String) urls[0], (JSONObject) urls[1]);
            } catch (JSONException e) {
                e.printStackTrace();
                response = "{\"result\":false,\"values\":\"خطا!\"}";

            } catch (IOException e) {

                response = "{\"result\":false,\"values\":\"امکان ارتباط وجود ندارد!\"}";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject rd = new JSONObject(result);
                boolean res = (boolean) rd.get("result");
                String value = rd.getString("values");
                if (res) {
                    fileIO.writeText("comp_client_list.dat", value);

                } else {
                    Toast.makeText(getContext(), value, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {

            }
        }
    }
    /**
     * Returns true as soon as one company's typ contains the character 2, for example "2" or "12".
     * It returns false for an empty array, a read containing "nothing", or any parse error.
     */
    private boolean check_sandoogh()
    {
        boolean result=false;
        if(!comp_client_list.contains("nothing"))
        {
            try{
                JSONArray jarray=new JSONArray(comp_client_list);
                for(int i=0;i<jarray.length();i++)
                {
                    JSONObject j=jarray.getJSONObject(i);
                    String typ=j.getString("typ");
                    if(typ.contains("2")){result=true;break;}
                }
            }catch (Exception ex)
            {

            }
        }
        return result;
    }
}
