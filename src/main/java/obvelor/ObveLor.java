/*
 * Runs query strings against a local SQLite file through a desktop database handler, and returns
 * the replies to a shared TrueGuideLibrary for parsing. The constructor chooses the file name,
 * creates the handler, publishes it in the static sqlitedbdesktop.dbhand and fills the library's
 * name-to-code compression table. initParser must run before get_from_db or PostDBExec, because
 * both read the parser's fields. get_from_db runs one string locally and parses the reply. After a
 * network fetch, PostDBExec replays the sent strings locally, and one of its paths first sends a
 * generated insert to obtain an auto-increment key. State passes between these calls through
 * static handler fields and the skip_db_exec flag.
 */
package obvelor;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import sqlitedblibdesktop.parseMakeExecute;
import sqlitedblibdesktop.sqlitedbdesktop;

import trueguidelibrary.TrueGuideLibrary;

public class ObveLor {
   /**
    * Handler for this instance's file; it is also stored in the static sqlitedbdesktop.dbhand, and
    * the methods below work through that static copy.
    */
   public sqlitedbdesktop dbhand;
   String DBfile;
   /**
    * Prefixed to the file name, so the default "inventory.db" becomes "2_inventory.db".
    */
   String DBVersion = "2";
   /**
    * Copied into the handler by get_from_db; when set, that call returns false without parsing a
    * reply, and the flag is then cleared.
    */
   public boolean skip_db_exec = false;
   /**
    * Stays null until initParser runs; get_from_db reads its Reply_Buff.
    */
   public parseMakeExecute pme = null;
   String  DB_NAME_PATH;
   /**
    * Static, so every instance shares one library object, and each constructor call replaces it.
    */
   static TrueGuideLibrary log;
   /**
    * Holds the key most recently read back in PostDBExec's insert path, as text.
    */
   public String autoIncr=null;
   public String insttype_cur;
   
   /**
    * Replaces log.symbols with a fresh map from table and column names to short codes. log must
    * already be assigned, or the first line throws NullPointerException. The constructor builds
    * the reverse table right after this, so entries added later are not reflected there.
    */
   static void initCompressionTable()
   {
       log.symbols = new ConcurrentHashMap<>();
        log.symbols.put("rating","W");
        log.symbols.put("instdcsid","X");
        log.symbols.put("todayfavactres","Y");
        log.symbols.put("pincode","Z");
        log.symbols.put("pnative","[");
        log.symbols.put("books","1a");
        log.symbols.put("tstudenttbl","I");
        log.symbols.put("talukid","]");
        log.symbols.put("usrname","^");
        log.symbols.put("tparenttbl","K");
        log.symbols.put("rollno","a");
        log.symbols.put("favacter","b");
        log.symbols.put("languages","c");
        log.symbols.put("mail","d");
        log.symbols.put("exdate","{");
        log.symbols.put("pplid","e");
        log.symbols.put("otpdatetime","g");
        log.symbols.put("tparentstudtbl","L");
        log.symbols.put("attserial","h");
        log.symbols.put("instname","|");
        log.symbols.put("password","j");
        log.symbols.put("day","k");
        log.symbols.put("attstat","l");
        log.symbols.put("level","m");
        log.symbols.put("gender","n");
        log.symbols.put("studsubid","o");
        log.symbols.put("tstat","p");
        log.symbols.put("subid","q");
        log.symbols.put("ttids","r");
        log.symbols.put("ntouid","s");
        log.symbols.put("pdisttbl","R");
        log.symbols.put("nfrom","t");
        log.symbols.put("street","u");
        log.symbols.put("lng","v");
        log.symbols.put("psid","w");
        log.symbols.put("movies","1^");
        log.symbols.put("etime","x");
        log.symbols.put("studmarksid","y");
        log.symbols.put("tstudsubtbl","J");
        log.symbols.put("totmarks","1t");
        log.symbols.put("studyingtoday","i");
        log.symbols.put("instclassid","10");
        log.symbols.put("pdepttbl","5");
        log.symbols.put("usrid","11");
        log.symbols.put("we","12");
        log.symbols.put("pstatetbl","Q");
        log.symbols.put("tclasectbl","8");
        log.symbols.put("ntype","13");
        log.symbols.put("cityname","14");
        log.symbols.put("tacademicnotificationtbl","U");
        log.symbols.put("stime","15");
        log.symbols.put("parentid","16");
        log.symbols.put("todayfavsong","17");
        log.symbols.put("count(*)","1");
        log.symbols.put("studid","18");
        log.symbols.put("talukname","1c");
        log.symbols.put("chairpersonname","19");
        log.symbols.put("tinstclasstbl","N");
        log.symbols.put("pcitytbl","S");
        log.symbols.put("countryname","1A");
        log.symbols.put("pclasstbl","6");
        log.symbols.put("deptid","1B");
        log.symbols.put("dreamloc","1C");
        log.symbols.put("secdesc","1D");
        log.symbols.put("psubtbl","7");
        log.symbols.put("roomno","1F");
        log.symbols.put("ttimetbl","C");
        log.symbols.put("classname","1G");
        log.symbols.put("distid","1H");
        log.symbols.put("transid","1I");
        log.symbols.put("tusertbl","M");
        log.symbols.put("perc","1J");
        log.symbols.put("examname","1K");
        log.symbols.put("favmovie","1L");
        log.symbols.put("area","1M");
        log.symbols.put("sports","1N");
        log.symbols.put("ErrorCode","2");
        log.symbols.put("music","1O");
        log.symbols.put("ptaluktbl","T");
        log.symbols.put("type","1P");
        log.symbols.put("texamtbl","D");
        log.symbols.put("pinsttypetbl","4");
        log.symbols.put("tteacherdcsstbl","B");
        log.symbols.put("statusquote","1z");
        log.symbols.put("todayrolemodel","1S");
        log.symbols.put("attdate","1T");
        log.symbols.put("nfromuid","1U");
        log.symbols.put("otp","1V");
        log.symbols.put("examid","1W");
        log.symbols.put("info","1X");
        log.symbols.put("isapproved","1Y");
        log.symbols.put("distname","1Z");
        log.symbols.put("tinstdcstbl","9");
        log.symbols.put("marksobt","1@");
        log.symbols.put("clerkrid","1]");
        log.symbols.put("record","0");
        log.symbols.put("favsong","z");
        log.symbols.put("phint","1b");
        log.symbols.put("tstudmarkstbl","E");
        log.symbols.put("minutes","1d");
        log.symbols.put("address","1E");
        log.symbols.put("ndate","1e");
        log.symbols.put("classid","1f");
        log.symbols.put("livesin","1{");
        log.symbols.put("timetblid","1g");
        log.symbols.put("favlocation","1h");
        log.symbols.put("teacherid","1i");
        log.symbols.put("countryid","1Q");
        log.symbols.put("deptname","1j");
        log.symbols.put("pinsttbl","3");
        log.symbols.put("advid","1k");
        log.symbols.put("todayfavacter","1l");
        log.symbols.put("chairpersonnum","f");
        log.symbols.put("tprincipaltbl","@");
        log.symbols.put("cityid","1n");
        log.symbols.put("epoch","1o");
        log.symbols.put("teacherdcssid","1p");
        log.symbols.put("rolemodel","1m");
        log.symbols.put("status","1q");
        log.symbols.put("description","1r");
        log.symbols.put("stateid","1s");
        log.symbols.put("tattendstat","G");
        log.symbols.put("mobno","1u");
        log.symbols.put("nid","1v");
        log.symbols.put("tattendencetbl","F");
        log.symbols.put("favactres","25");
        log.symbols.put("otptabel","O");
        log.symbols.put("attendid","1x");
        log.symbols.put("lat","1y");
        log.symbols.put("tattperctbl","H");
        log.symbols.put("tteachertbl","A");
        log.symbols.put("typeid","1R");
        log.symbols.put("tclerktbl","V");
        log.symbols.put("todayfavmovie","1[");
        log.symbols.put("dob","1|");
        log.symbols.put("instid","20");
        log.symbols.put("age","21");
        log.symbols.put("statename","22");
        log.symbols.put("attpercid","23");
        log.symbols.put("subname","24");
        log.symbols.put("landmark","1w");
        log.symbols.put("clasecid","26");
        log.symbols.put("ntorole","27");
        log.symbols.put("pcountrytbl","P");
   }
    
    /**
     * Takes the file name from the library, or "inventory.db" when that is empty, then adds the
     * version prefix; for example "school.db" becomes "2_school.db".
     */
    public ObveLor(TrueGuideLibrary obj)
    {
        log = obj;
        if(log.DBfile.isEmpty())
            DBfile = "inventory.db";
        else
            DBfile = log.DBfile;
        DBfile = DBVersion+"_"+DBfile;
        DB_NAME_PATH = DBfile;
        dbhand = new sqlitedbdesktop(DBfile);
        System.out.println("Object in academci-->"+dbhand);
        // Publishing the handler statically means the most recently constructed instance decides
        // which database every method uses.
        sqlitedbdesktop.dbhand = dbhand;
        if(log != null)
        {
            log.isstandalone = true;
        }
        // The forward table has to be filled before the reverse table is derived from it, hence
        // this order.
        initCompressionTable();
        if(log != null)
        {
            log.initReverseCompressionTable();
        }
        
    }

/**
 * Places the academic schema text on the shared handler, then asks the handler to create it in
 * this instance's file; the handler's result is returned unchanged.
 */
public boolean CreateAcademicSchema()
{
    sqlitedbdesktop.dbhand.schema = DBTables.AcademicSchema;
    boolean check = sqlitedbdesktop.dbhand.CreateDBAcademicSchema(DB_NAME_PATH);
    System.out.println("Create Schema Check-->"+check);
    return check; 
}

 /**
  * Creates the parser and shares it through the static field, so the handler and this class read
  * the same Reply_Buff and tablename.
  */
 public  void initParser(TrueGuideLibrary log)
{ 
        
        pme = new parseMakeExecute();
        sqlitedbdesktop.pme = pme;
     
}
    /**
     * Removes the database file when present; no other field or handler state is changed here.
     */
    public void resync_db()
    {
        File f = new File(DB_NAME_PATH);
        System.out.println("Deleting "+DB_NAME_PATH);
        System.out.println("exists="+f.exists());
        if(f.exists())
           f.delete();
    }
    public  boolean get_from_db_v2(String tlvStr)
    {
        return false;
       
    }
    /**
     * Runs one string through the shared handler and, on success, feeds the reply to the library's
     * parser. A ClassNotFoundException or SQLException is logged and leaves ret false. error_code
     * is reset first, so the value printed afterwards comes from this call alone.
     */
    public  boolean get_from_db(String tlvStr)
    {
        log.error_code = 0;
        sqlitedbdesktop.dbhand.skip_db_exec = skip_db_exec;
        System.out.println("get_from_db-->"+" tlvStr="+tlvStr+" skip_db_exec="+sqlitedbdesktop.dbhand.skip_db_exec);
        
        boolean ret = false;
        try 
        {
           ret = sqlitedbdesktop.dbhand.get_from_db(tlvStr);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("Academic Lib recv buff-->"+pme.Reply_Buff+" boolean check-->"+ret+" error code-->"+log.error_code);
       
        // In skip mode the handler is only prepared, so the result is false regardless of ret, and
        // both flags are cleared so the next call executes normally.
        if(skip_db_exec)
            {
               
                sqlitedbdesktop.dbhand.skip_db_exec = false;
                skip_db_exec=false;
                return false; 
            }
        // Marking the data as local tells PostDBExec's network branches not to run for it. Copying
        // the reply into rcv_buff before parseRcvBuff lets GetValuesFromTbl read its columns
        // afterwards.
        if(ret)
        {
        
            log.iSNetWorkFetch = false;
            log.rcv_buff = pme.Reply_Buff;
            try 
            {
              log.parseRcvBuff();

            } catch (UnsupportedEncodingException ex)
            {
                  Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
            }
            // count_query is set by SetcountQuery. Each row's count is checked; for example values
            // "3" and "0" turn ret false at the second row.
            if(sqlitedbdesktop.count_query)
            {
                // a zero count in any row marks the query as failed
               List countLst = log.GetValuesFromTbl(sqlitedbdesktop.pme.tablename+".1_count(*)");
                for(int k = 0;k < countLst.size();k++)
                {
                    if(countLst.get(k).toString().equals("0"))
                    {
                        ret = false;
                        break;
                    }
                }
                countLst = null;
                sqlitedbdesktop.count_query=false;
            }
        }
          
        
       
        // Reset on the normal return path too, so skip mode never outlives a single call.
        sqlitedbdesktop.dbhand.skip_db_exec = false;
        skip_db_exec=false;
        return ret;
    }

     /**
      * Arms the zero-count check for the next get_from_db. It is cleared only after a successful
      * parse, so a call that returns false leaves it armed for the following one.
      */
     public void SetcountQuery()
    {
        sqlitedbdesktop.count_query=true;
    }
    
    /**
     * Chooses one of three paths. A network select reply is stored through the handler. A
     * non-empty key string replays each sent segment and inserts it with a fetched key. An empty
     * string replays each sent segment as-is. With no network fetch or a null string, it returns
     * false.
     */
    public boolean PostDBExec(String tlvstr)
    {
        System.out.println("log.sentTlvStr="+log.sentTlvStr+"Operation="+sqlitedbdesktop.pme.operation);
       
        boolean check = true;
        String senttlv = log.sentTlvStr;
      
        // A select whose reply came from the network is handed to the handler's PostDBExec; an
        // exception turns check false.
        if(sqlitedbdesktop.dbhand.isSelectOperation() && log.iSNetWorkFetch)
        {
            System.out.println("Select to insert operation rcv buff="+tlvstr);
            
            try {
                check = sqlitedbdesktop.dbhand.PostDBExec(tlvstr);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
                check = false;
            } catch (SQLException ex) {
                Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
                check = false;
            }
        }
        
        else if(log.iSNetWorkFetch && tlvstr != null && !tlvstr.isEmpty() )
        {
            sqlitedbdesktop.keyStr = tlvstr;
            String[] splitTlv  = senttlv.split("~");
            System.out.println("splitTlv size="+splitTlv.length);
            for(int i = 0;i<splitTlv.length;i++)
            {
                sqlitedbdesktop.dbhand.skip_db_exec = true;
                System.out.println("populating for splitted[:"+i+"]"+splitTlv[i]);
                try {
                    sqlitedbdesktop.dbhand.get_from_db(splitTlv[i]);
                } catch (ClassNotFoundException ex) {
                    Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
                } catch (SQLException ex) {
                    Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
                }
                sqlitedbdesktop.dbhand.skip_db_exec = false; 
                try 
                {
                    check = sqlitedbdesktop.dbhand.PostDBExec(splitTlv[i]);
                } catch (ClassNotFoundException ex) {
                    Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
                } catch (SQLException ex) {
                    Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
                }
                
                 
        // The delimiter chooses the operation code: "\\." gives 507 and "\\^" gives 702; with any
        // other delimiter ttype stays -1.
        int ttype = -1;
        
        if(log.delim.equals("\\."))
            ttype = 507;
        if(log.delim.equals("\\^"))
            ttype = 702;
        
        // send the generated insert to obtain the auto-increment value of the new row
         try {
            // Sends the handler's newTlv through the library; an IOException ends the whole method
            // with false.
            log.performFulloperation(ttype,sqlitedbdesktop.newTlv.length(),sqlitedbdesktop.newTlv);
           
            } catch (IOException ex) {
                Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
         
        System.out.println("Sending 507 newTLV="+sqlitedbdesktop.newTlv);
        
        System.out.println("tlvstr=>"+tlvstr);
        // Reads the key column named by tlvstr from the parsed reply. An empty or null result ends
        // the method with false, and later segments are not processed.
        List valLst = log.GetValuesFromTbl(tlvstr);
        if(valLst == null || valLst.size()==0)
        {
            System.out.println("value ="+tlvstr+" list"+valLst);
            
            return false;
        }
         autoIncr = valLst.get(0).toString();
         System.out.println("autoIncr-------------------------"+autoIncr);
         String[] splitKeyTlv = null;
         if(log.delim.equals("\\."))
            splitKeyTlv  = tlvstr.split("\\.");
        
         if(log.delim.equals("\\^"))
            splitKeyTlv  = tlvstr.split("\\^");
         
         // key column name is the last '_' part of the column segment
         String[] colTbl = splitKeyTlv[1].split("_");
         String insertSeg = "";
         if(log.delim.equals("\\."))
            insertSeg = splitKeyTlv[0] +"." +colTbl[colTbl.length-1]+"#'" + autoIncr + "'&"+splitTlv[i];
         
         if(log.delim.equals("\\^"))
            insertSeg = splitKeyTlv[0] +"^" +colTbl[colTbl.length-1]+"#'" + autoIncr + "'&"+splitTlv[i];
         
          System.out.println("autoIncr="+autoIncr+" insertSeg="+insertSeg);
        System.out.println("insert query formed======="+insertSeg);
        try {
                // Only an exception from this call makes the method return false; otherwise check
                // keeps the value from this segment's PostDBExec.
                sqlitedbdesktop.dbhand.get_from_db(insertSeg);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            } catch (SQLException ex) {
                Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
            }
        }
        
        else if(log.iSNetWorkFetch && tlvstr != null && tlvstr.isEmpty())
        {
            sqlitedbdesktop.dbhand.skip_db_exec = false;
            String[] splitTlv  = senttlv.split("~");
            for(int i = 0;i<splitTlv.length;i++)
            {
                try {
                    System.out.println("splitTlv="+splitTlv[i]);
                    sqlitedbdesktop.dbhand.get_from_db(splitTlv[i]);
                } catch (ClassNotFoundException ex) {
                    Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
                    check = false;
                } catch (SQLException ex) {
                    Logger.getLogger(ObveLor.class.getName()).log(Level.SEVERE, null, ex);
                    check = false;
                }
            }
        }
        else
            check = false;
        // Clears skip mode on the paths that reach the end.
        sqlitedbdesktop.dbhand.skip_db_exec = false;
        
        return check;
    }
    /**
     * Builds a sample of four "~"-joined selects, sets up the shared library through the
     * constructor, then prints the lengths and text of a compressed string and its decoding.
     */
    public static void main(String[] args)
    {
        String tlvStr = "pclasstbl.1_classname#?&pclasstbl.1_classid_?#='1'~pclasstbl.1_classname#?&pclasstbl.1_classid_?#='2'~pclasstbl.1_classname#?&pclasstbl.1_classid_?#='3'~pclasstbl.1_classname#?&pclasstbl.1_classid_?#='3'";
        
        TrueGuideLibrary log = new TrueGuideLibrary();
        new ObveLor(log);
        // Fills the forward table again with a new map; the reverse table built in the constructor
        // is not rebuilt here.
        initCompressionTable();
        String compressed = log.compressData(tlvStr);
         // The string that is printed and decoded below is this literal, not the compressData
         // result from the line above.
         compressed = "0#1&A.1_]#5&A.2_1I#1&A.3_x#1&A.4_14#5";
        
        System.out.println("len= "+compressed.length()+"compressed="+compressed);
        System.out.println("len= "+tlvStr.length()+"tlvStr=    "+tlvStr);
        String uncomp = log.uncompressData(compressed);
        
        System.out.println("len= "+uncomp.length()+"uncomp    ="+uncomp);
        
        
    }
}
