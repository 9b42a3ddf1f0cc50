/*
 * Keeps either a Hashtable of String pairs or a raw byte array as the single record of a named RMS
 * record store, and reads it back. Saving opens the store with creation allowed. Loading opens it
 * without creation and yields an empty table or null unless exactly one record exists. Methods
 * that open a store close it in finally and ignore close failures; other exceptions are printed,
 * not thrown.
 */
package shm.mobile.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * This class is mostly a collection of utility functions for using
 * the record store.
 */
public class ShRecordStore
{
  /**
   * A missing store makes the open throw, so the table comes back empty, as it does when the store
   * holds any count of records but one.
   */
  public static Hashtable loadHashtable(String s)
  {
    Hashtable memory = new Hashtable();
    RecordStore rs=null;
    try
    {
      rs = RecordStore.openRecordStore(s,false);
      RecordEnumeration re=rs.enumerateRecords(null,null,false);
      if(re.numRecords()!=1)
      {
        return memory;
      }
      byte[] raw=re.nextRecord();
      if(raw==null){throw new NullPointerException();}

      DataInputStream in=new DataInputStream(new ByteArrayInputStream(raw));
      while(true)
      {
        // On a ByteArrayInputStream, available counts the unread bytes, so the loop stops at the
        // record's end; a truncated pair throws, and the pairs already read are kept.
        if(in.available()==0)break;
        String key=in.readUTF();
        String value=in.readUTF();
        memory.put(key,value);
      }

      in.close();
    }catch(Exception e)
    {
      System.err.println("Store name: "+s);
      e.printStackTrace();
    }
    finally{
      try
      {
        rs.closeRecordStore();
      }catch(Exception e)
      {
      }
    }
    return memory;
  }

  public static void saveHashtable(String s,Hashtable memory)
  {
    RecordStore rs=null;
    try
    {
      rs = RecordStore.openRecordStore(s,true);
      RecordEnumeration re=rs.enumerateRecords(null,null,false);
      
      ByteArrayOutputStream bos=new ByteArrayOutputStream();
      DataOutputStream out=new DataOutputStream(bos);
      // Each pair is written as key then value with writeUTF; a value that is not a String fails
      // the cast before addRecord, leaving the old records untouched.
      Enumeration e=memory.keys();
      while(e.hasMoreElements())
      {
        String key=(String)(e.nextElement());
        out.writeUTF(key);
        out.writeUTF((String)memory.get(key));
      }
      byte[] raw=bos.toByteArray();
      rs.addRecord(raw,0,raw.length);
      // Clearing old records keeps the store to the single record loadHashtable requires. They
      // go only once the new one is stored; re does not list it.
      for(int i=0;i<re.numRecords();i++)
        rs.deleteRecord(re.nextRecordId());
    }catch(Exception e)
    {
      e.printStackTrace();
    }
    finally{
      try
      {
        rs.closeRecordStore();
      }catch(Exception e)
      {
      }
    }
  }

  public static void saveData(String s,byte[] data,int start,int length)
  {
    RecordStore rs=null;
    try
    {
      rs = RecordStore.openRecordStore(s,true);
      //delete any old records
      RecordEnumeration re=rs.enumerateRecords(null,null,false);
      // Unlike saveHashtable, old records are deleted before the new one is added, so a failed add
      // leaves the store empty.
      for(int i=0;i<re.numRecords();i++) rs.deleteRecord(re.nextRecordId());

      rs.addRecord(data,start,length);
    }catch(Exception e)
    {
      e.printStackTrace();
    }
    finally{
      try
      {
        rs.closeRecordStore();
      }catch(Exception e)
      {
      }
    }

  }

  /**
   * Returns the single record's bytes, or null when the store is missing or holds any count of
   * records but one.
   */
  public static byte[] loadData(String s)
  {
    byte[] raw=null;
    RecordStore rs=null;
    try
    {
      rs=RecordStore.openRecordStore(s,false);
      RecordEnumeration re=rs.enumerateRecords(null,null,false);
      if(re.numRecords()!=1) return null;
      raw=re.nextRecord();
      if(raw==null){throw new NullPointerException();}
    }catch(Exception e)
    {
      System.err.println("Store name: "+s);
      e.printStackTrace();
    }
    finally{
      try
      {
        rs.closeRecordStore();
      }catch(Exception e)
      {
      }
    }
    return raw;
  }

  public static void deleteData(String s)
  {
    try{
      // Deleting a store that is missing or still open throws, which is only printed.
      RecordStore.deleteRecordStore(s);
    }catch(Exception e)
    {
      System.err.println("Store name: "+s);
      e.printStackTrace();
    }
  }
}
