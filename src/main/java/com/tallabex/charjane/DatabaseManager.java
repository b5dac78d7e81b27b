/*
 * SQLite helper for sharjane.db with three tables: login_data for session rows, Key_data as a
 * key-value store, and SMSList for messages with an IsSend flag. Every method opens the writable
 * database itself, so callers only construct it with a Context and may call methods in any order.
 * SMS rows can be inserted, listed by IsSend newest first, marked sent by Id, or deleted. Key_data
 * is written with update-then-insert and read by key.
 */
package com.tallabex.charjane;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unused,DefaultFileTemplate")
public class DatabaseManager extends SQLiteOpenHelper
{
    public static final String DB_NAME = "sharjane.db";
    public static final String TBL_NAME = "login_data";
    public static final String TBL_Data= "Key_data";
    public static final String TBL_SMS= "SMSList";

    public DatabaseManager(Context context)
    {

        super(context, DB_NAME, null, 1);
        // Opening the database here makes SQLite create the file and run onCreate at construction,
        // not on the first query.
        SQLiteDatabase db = this.getWritableDatabase();
    }


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TBL_NAME + "(Id INTEGER PRIMARY KEY AutoIncrement , sessionid TEXT , date TEXT)");
        db.execSQL("CREATE TABLE " + TBL_Data + "(Id INTEGER PRIMARY KEY AutoIncrement , key_ TEXT , data TEXT)");
        // Column order matters because GetDataSMSSend reads by index: 0 Id, 1 ServerId, 2
        // PhoneNumber, 3 Message, 4 DateTime, 5 IsSend.
        db.execSQL("CREATE TABLE " + TBL_SMS + "(Id INTEGER PRIMARY KEY AutoIncrement , ServerId TEXT , PhoneNumber TEXT,Message TEXT, DateTime Text, IsSend int)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    // for insert data into database
    public boolean SMSSend_insert(String ServerId , String PhoneNumber, String Message, String DateTime,int IsSend)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ServerId", ServerId);
        values.put("PhoneNumber", PhoneNumber);
        values.put("Message", Message);
        values.put("DateTime", DateTime);
        values.put("IsSend", IsSend);
        // insert returns the new row id, or -1 when the row could not be written.
        long result = db.insert(TBL_SMS, null, values);
        if (result == -1)
        {
            return false;
        }
        return true;
    }
    public ArrayList<HashMap<String, String>>  GetDataSMSSend(String IsSend)
    {


        SQLiteDatabase db = this.getWritableDatabase();
        // The bound text is compared under the column's integer affinity, so "1" matches rows
        // stored as 1. Ordering by the autoincrement Id puts the newest rows first.
        Cursor cr = db.rawQuery("select * from " + TBL_SMS+" where IsSend=? "+"order by id desc"  , new String[]{IsSend});


        ArrayList<HashMap<String, String>> wordList = new ArrayList();


        while (cr.moveToNext())
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Id",cr.getString(0));
            map.put("ServerId",cr.getString(1));
            map.put("PhoneNumber",cr.getString(2));
            map.put("Message",cr.getString(3));
            map.put("DateTime",cr.getString(4));
            // The int column comes back as text, e.g. "0" or "1".
            map.put("IsSend",cr.getString(5));
            wordList.add(map);


        }
        cr.close();

        return wordList;
    }

    public Boolean IsSendSMS(String Id)
    {
        SQLiteDatabase MyDB = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The string "1" is stored as the integer 1 because of the column's affinity, so
        // GetDataSMSSend("1") finds the row afterwards.
        values.put("IsSend", "1");
        // update returns the number of rows changed, so 0 means no row has this Id.
        int res=  MyDB.update(TBL_SMS, values, "Id=?", new String[]{Id});
        if (res==0)
        {
            return false;
        }
        return true;
    }

    public Boolean DeleteSendSMS(String Id)
    {
        SQLiteDatabase MyDB = this.getWritableDatabase();

        int res=MyDB.delete(TBL_SMS, "Id=?", new String[]{Id});
        if (res==0)
        {
            return false;
        }
        return true;
    }

    // for insert data into database
    public void SaveData(String Key,String Data)
    {
        SQLiteDatabase MyDB = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key_", Key);
        values.put("data", Data);
        // key_ has no UNIQUE constraint, so CONFLICT_REPLACE cannot merge rows by key. There stays
        // one row per key only because the insert runs just when this update changed nothing.
        int result=MyDB.update(TBL_Data, values, "key_=?", new String[]{Key});
        if(result==0){
            MyDB.insertWithOnConflict(TBL_Data, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        }
    }
    public String GetData(String Key)
    {
        String Data="";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cr = db.rawQuery("select data from " + TBL_Data+" where key_=?"  , new String[]{Key});
        // If several rows share the key, the last one read wins. With no match, the result stays
        // "".
        while (cr.moveToNext())
        {
            Data=cr.getString(0);
        }
        cr.close();

        return Data;
    }

    // for insert data into database
    public boolean insertData(String sessionid, String date)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sessionid", sessionid);
        values.put("date", date);
        long result = db.insert(TBL_NAME, null, values);

        if (result == -1)
        {
            return false;
        }
        return true;
    }


    // for show data into sqlitedatabase
    public Cursor ShowallData()
    {
        SQLiteDatabase MyDB = this.getWritableDatabase();
        // The caller owns the returned cursor and must close it.
        return MyDB.rawQuery("select * from " + TBL_NAME, null);
    }

    // for delete data from database
    public boolean deleteData(String id)
    {
        SQLiteDatabase MyDB = this.getWritableDatabase();
        // The id is bound rather than concatenated. A count of 0 means no login row had that Id,
        // which gives false.
        long a = MyDB.delete(TBL_NAME, "Id="+"?", new String []{id});

        if(a == 0)
            return false;
        else
            return true;
    }
    public int Comp_insert(String ServerId , String PhoneNumber, String Message, String DateTime,int IsSend)
    {
        return 1;
    }
}
