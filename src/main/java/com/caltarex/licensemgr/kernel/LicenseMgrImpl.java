package com.caltarex.licensemgr.kernel;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.StringCaseHashtable;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.licensemgr.interfaces.LicenseMgr;
import com.caltarex.licensemgr.interfaces.LicenseMgrListener;
import com.caltarex.licensemgr.interfaces.ThroughputListener;
import com.caltarex.licensemgr.utils.PeakSettings;
import com.caltarex.licensemgr.utils.PropValueLoader;
import com.caltarex.licensemgr.utils.ThroughputLicense;
import com.caltarex.licensemgr.utils.ThroughputSupport;
import com.caltarex.mgmt.bos.PropValueIF;

import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class manages all about licenses.
 * <p>
 * The user has to ask for a license and to release it when he no more
 * needs it.
 */
public class LicenseMgrImpl implements LicenseMgr
{

  /**
   * CHECK_OK is 1 so that granted policies can be summed in haveLicenseFor.
   */
  private static final int CHECK_FAILED = 0;

  private static final int CHECK_OK = 1;

  private static final int CHECK_INVALID = 2;

  /* Tag indicating that a policy is grant to everybody */
  protected static final Integer FREE_ID = new Integer(1);

  /* Tag indicating that a policy is persistent */
  protected static final Integer PERSISTENT_ID = new Integer(100);

  /* Tag indicating that a policy is a session one */
  private static final Integer SESSION_ID = new Integer(101);

  /*
   * Tag indicating which of the type of policy we want
   */
  protected static final int PERSISTENT_CACHE_TYPE = PERSISTENT_ID.intValue();
  
  protected static final int SESSION_CACHE_TYPE = SESSION_ID.intValue();
  
  /* Nb of allocated License, also used as the next license id */
  private int allocatedCount = 0;

  /* Cache */
  private FastCache cache;

  /* Administration key used as a lock */
  private static final byte[] adminLockKey = "Admin_LicenMgr".getBytes();

  /*
   * Those sufixes will be use to retrieve Licensing Informations from the
   * database
   */
  protected static final String dateSuffix = ".Date";

  protected static final String freeSuffix = ".Free";

  protected static final String tokenSuffix = ".Token";

  protected static final String sessionSuffix = ".Session";

  protected static final String remoteSuffix = ".Remote";

  protected static final String volatileSuffix = ".Volatile";

  protected static final String ipSuffix = ".Ip";

  protected static final String throughputSuffix = ".Throughput";

  protected static final String proxyletSuffix = ".ProxyletDefinition";

  /*
   * nb of retries when waiting for the admin lock, with 100ms between tries
   */
  private static final int maxLockAttempts = 30;

  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSSS");

  /* Prexix used to specify a Token monitored object */
  private static final String tokenPrefix = "C.";

  /* Prexix used to specify a Session monitored object */
  private static final String sessionPrefix = "S.";

  /* Prexix used to specify a Remote monitored object */
  private static final String remotePrefix = "R.";

  /* Prexix used to specify a Throughput monitored object */
  private static final String throughputPrefix = "T.";

  /* Throughput Thread */
  private ThroughputMonitor throughputWorker = null;

  /*
   * Cache of all the stored properties/values
   */
  private Hashtable componentTable = null;

  /* Class to component Id table */
  private StringCaseHashtable classToComponentIdTable = null;

  /* Component id to class */
  private StringCaseHashtable componentIdToClassTable = null;

  /* Connection to LicenseEvent Thread */
  private LicenseEventThread connection = null;

  /* Rule granted for each license id */
  private Hashtable licenseKeys = new Hashtable();

  /* License entries granted for each license id */
  private Hashtable entriesById = new Hashtable();

  /* default application name */
  private static final String defaultAppName = "LicenseMgr";

  /* Trace */
  private Tracer tracer = null;
  
  /* Alarming info */
  private String appName = null;
  private String instanceName = null;
  private String hostname = null;
  
  /* Throughput config */
  private PeakSettings throughputConfig;

  /**
   * Inner private class for thread registry
   */
  private static final class ThreadRegistry
  {
    /**
     * Maps a cache type (FREE_ID, PERSISTENT_ID or SESSION_ID) to its event thread. The map is
     * static, so all managers in the JVM share it.
     */
    private static final Hashtable threads = new Hashtable();

    /* Return or create a thread for a given cache type. */
    private static final LicenseEventThread getOrCreateThread(Integer cacheType,
        Tracer tracer, boolean forCounterCache)
    {
      LicenseEventThread thread = (LicenseEventThread) threads.get(cacheType);
      if (thread == null)
      {
        if (thread != null)
        {
          if (tracer.isEnabled(7))
            tracer.log(7, "Thread not connected anymore. ["
                + cacheType + "]");
          threads.remove(cacheType);
        }
        if (tracer.isEnabled(7))
          tracer.log(7, "Allocating Thread for [" + cacheType + "]");
        thread = new LicenseEventThread(cacheType, tracer, forCounterCache);
        Thread daemon = new Thread(thread);
        // As a daemon, the event thread never keeps the JVM running on its own.
        daemon.setDaemon(true);
        daemon.start();
        threads.put(cacheType, thread);
      }
      return thread;
    }

  }
  
  public LicenseMgrImpl()
  {
    tracer = TracerManager.getThreadTracer();
  }
  
  /**
   * set the hostname for alarming purpose
   * @param hostname
   */
  public void setHostname(String hostname)
  {
    this.hostname = hostname;
  }
  
  /**
   * set the application name for alarming purpose
   * @param appName
   */
  public void setAppName(String appName)
  {
    this.appName = appName;
  }

  /**
   * set the instance name for alarming purpose
   * @param instanceName
   */
  public void setInstanceName(String instanceName)
  {
    this.instanceName = instanceName;
  }

  /**
   * Main method: the client checks if he can launch user software
   * 
   * @return Null if not allowed, else an Int Object.
   */
  public synchronized final Integer haveLicenseFor(String domain,
      String subdomain, LicenseMgrListener listener) throws Exception
  {
    Integer licenseId = null;
    if ((domain == null) || (listener == null))
      throw new Exception("Parameter Domain and Listener are mandatory");

    /* If the Connection is not yet ok : init. */
    if ((connection == null) && (!initialize()))
      return null;

    String rule = null;
    if (subdomain != null)
      rule = domain + "." + subdomain;
    else rule = domain;

    if (tracer.isEnabled(7))
      tracer.log(7, "Checking License for [" + rule + "]");

    // Stays at -1 while no policy has granted anything. That covers no feature keys, no
    // connection, or an exception before the first grant, and any of them ends in a null return
    // below. Each granted policy adds its CHECK_OK of 1, so a rule with Date and Free keys both
    // granted ends with check = 1 + 1 = 2.
    int check = -1;
    /* Allocate a new Id */
    licenseId = new Integer(allocatedCount);
    // The new id is taken from allocatedCount, but the counter only moves once the license is
    // granted. A refused request therefore leaves its id free for the next call: with ids 0 and 1
    // granted, a refused request uses 2 and the following request gets 2 again.
    boolean lock = false;
    try
    {
      if (connection != null)
      {
        Vector database = connection.getFeatureKeys(rule);
        // if no specific privilege (Token or Session)
        // we don't need the lock
        if (database != null)
        {
          // The admin lock is taken only when a Token or Session key is present. Those two
          // policies count cache entries and then create a new one, and the lock keeps every user
          // of the shared cache from doing that count-then-create at the same moment.
          lock = hasTokenOrSessionLicense(rule, database);
        }
        if (lock && !acquireLock())
          return null;

        if ((database == null) || (database.size() == 0))
        {
          if (tracer.isEnabled(3))
            tracer.log(3, "No license for [" + rule + "]");

          if (connection != null)
          { // send a license alarm
            connection.sendAlarm(
                hostname,
                appName==null?defaultAppName:appName,
                instanceName==null?rule:instanceName,
                "No license for this software.");
          }
        }
        else
        {
          Enumeration e = database.elements();
          while (e.hasMoreElements())
          {
            String key = (String) e.nextElement();
            String dbase = connection.getActiveValue(key);

            if (tracer.isEnabled(7))
              tracer.log(7, "Have License policy " + key + "="
                  + dbase);

            /*
             * We check the License policy. If one fails, the whole license
             * is refused.
             */
            int checkPolicy = CHECK_FAILED;
            /* Check if a date policy is needed for this component */
            if (key.equals(rule + dateSuffix))
            {
              checkPolicy = checkDatePolicy(licenseId, rule, key, dbase,
                  listener);
            }
            else if (key.equals(rule + freeSuffix))
            {
              checkPolicy = checkFreePolicy(licenseId, rule, key, dbase,
                  listener);
            }
            else if (key.equals(rule + tokenSuffix))
            {
              checkPolicy = checkTokenPolicy(licenseId, rule, key, dbase,
                  listener);
            }
            else if (key.equals(rule + sessionSuffix))
            {
              checkPolicy = checkSessionPolicy(licenseId, rule, key, dbase,
                  listener);
            }
            else if (key.equals(rule + remoteSuffix))
            {
              checkPolicy = checkRemotePolicy(licenseId, rule, key, dbase,
                  listener);
            }
            else if (key.equals(rule + ipSuffix))
            {
              checkPolicy = checkIpPolicy(licenseId, rule, key, dbase, listener);
            }
            else if (key.equals(rule + volatileSuffix))
            {
              checkPolicy = checkVolatilePolicy(licenseId, rule, key, dbase,
                  listener);
            }
            else if (key.equals(rule + throughputSuffix))
            {
              checkPolicy = checkThroughputPolicy(licenseId, rule, key, dbase,
                  listener);
            }
            else if (key.equals(rule + proxyletSuffix))
            {
              checkPolicy = checkProxyletPolicy(licenseId, rule, key, dbase,
                  listener);
            }
            else
            // Unknow type of policy.
            {
              if (tracer.isEnabled(3))
                tracer
                    .log(3, "Unknow License type [" + key
                        + "]. Please contact your Caltarex support representative.");
            }

            // Only a positive result is a grant. A key with an unknown suffix, or a Remote or
            // Volatile key, leaves checkPolicy at CHECK_FAILED, so one such key refuses the whole
            // rule.
            if (checkPolicy > 0)
            {
              if (tracer.isEnabled(7))
                tracer.log(7, "Granting License type [" + key
                    + "] for LicenseId [" + licenseId + "]");
              if (check < 0)
                check = checkPolicy;
              else check += checkPolicy;
            }
            else
            {
              // Something happened ! Exception or trouble.
              if (tracer.isEnabled(7))
                tracer.log(7, "Refusing License [" + rule + "]");
              // Undoes what the earlier policies of this same loop already granted: watchers are
              // removed and session slots are deleted from the cache.
              releaseLicensesFor(licenseId);
              if (lock)
                this.releaseLock();
              return null;
            }

          } // for each element of database
        } // if database.size!=0
      }
      else
      { // End of if connection !=null
        if (tracer.isEnabled(3))
          tracer.log(3, "Unable to reach License database server.");
      }

    }
    catch (Exception e)
    {
      if (tracer.isEnabled(3))
        tracer.log(3,
            "An exception occured while trying to check license for domain: <"
                + domain + "> subdomain: <" + subdomain + ">", e);
    }
    // no result
    if (check < 0)
    {
      if (tracer.isEnabled(3))
        tracer.log(3, "No license for [" + rule + "]");
      if (lock)
        this.releaseLock();
      return null;
    }

    /* grant Id */
    this.licenseKeys.put(licenseId, rule);
    if (tracer.isEnabled(7))
      tracer.log(7, "Allocating licenseId [" + licenseId + "] for ["
          + rule + "]");
    // Incremented only on success, so allocatedCount equals the number of granted ids.
    allocatedCount++;
    if (lock)
      this.releaseLock();
    return licenseId;
  }

  private final boolean hasTokenOrSessionLicense(String rule, Vector database)
  {
    if (database == null) return false;
    Enumeration e = database.elements();
    while (e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      if (key.equals(rule + tokenSuffix)) return true;
      if (key.equals(rule + sessionSuffix)) return true;
    }
    return false;
  }

  /**
   * This function initializes the connection to the Database.
   * 
   * @return (true means connection ok)
   */
  private final boolean initialize()
  {
    // Called lazily by the public methods while connection is null. It builds a new FastCache on
    // every attempt, and it holds the admin lock while the event thread is attached and the
    // license date is checked.
    boolean ok = false;

    if (tracer.isEnabled(7))
      tracer.log(7, "Initialize ...");

    try
    {
      this.cache = new FastCache();
    }
    catch (FastCacheException e)
    {
      if (tracer.isEnabled(7))
        tracer.log(7,
            "An exception occured during fastcache connection init: "
                + e.getCode());
      return false;
    }

    if (!acquireLock())
      return false;
    
    if (tracer.isEnabled(7))
      tracer.log(7, "Allocating License Thread");
    // One LicenseEventThread per cache type is shared by every LicenseMgrImpl through the static
    // registry. The FREE_ID thread is the one created for the counter cache.
    connection = ThreadRegistry.getOrCreateThread(FREE_ID, tracer, true);
    if (connection != null) //check the license
    {
      // Only FAILED and INVALID stop initialization. CHECK_OK falls through to the normal setup.
      switch(checkLicenseValidity(cache,getPropertyValue("System.LicenseDate"))) 
      { 
        case CHECK_FAILED : 
          if(tracer.isEnabled(4))
            tracer.log(4, "An unexpected error occured while checking your license. Please check your fastcache connection");
          connection = null;
          return false; 
        case CHECK_INVALID : 
          if(tracer.isEnabled(4))
            tracer.log(4, "Your license does not appear to be a valid license. Maybe you installed an old one. Please contact your support team");
          connection = null;
          return false; 
      }
    }
    
    if (connection != null)
    {
      connection.setLicenseMgr(this);
      ok = true;
    }
    this.releaseLock();

    // Runs after the lock is released. It reads its properties through getPropertyValue, which
    // needs connection set.
    this.loadThroughputConfig();

    if (tracer.isEnabled(7))
      tracer.log(7, "Init done.");
    return ok;
  }
  
  /**
   * Compares the license date being loaded with the one stored in the persistent cache and with
   * the encoded "system.tags" property. Returns CHECK_OK, CHECK_FAILED for missing or unreadable
   * data, or CHECK_INVALID when the data contradict each other.
   */
  private static final int checkLicenseValidity(FastCache cache, String licenseDate)
  {
    Tracer tracer = TracerManager.getThreadTracer();
    if(cache==null)
    {
      if(tracer.isEnabled(7))
        tracer.log(7, "No connection to database to check license validity. License validity check failed. Please contact your support team");
      return CHECK_FAILED;
    }
    byte[] val=null;
    Date licenseDateValue=null;
    String decodedTags=null;
    String decodedVal=null;
    PropValueIF property=null;
    if(licenseDate==null)
    {
      if(tracer.isEnabled(4))
        tracer.log(4, "Cannot retrieve license data. License validity check failed. Please contact your support team");
      return CHECK_FAILED;
    }
    String tmpCleanVal=null;
    property=PropValueLoader.loadPublicProperty("System Configuration","system.tags",cache);
    if(property!=null) 
    {
      decodedVal=(String)property.getValue();
      decodedTags=ThroughputSupport.decode(decodedVal);
    }
    try
    {
      val=cache.get(PERSISTENT_CACHE_TYPE,"System.LicenseDate".getBytes());
    }
    catch(FastCacheException ce)
    {
      // Only code -7 is taken as "no stored date yet". Every other cache error counts as a
      // failure.
      if(ce.getCode()==-7)
      {
        // With no stored date the outcome depends on the tags. No property means OK. "NO_TAG"
        // means the dates get written now. Any other tag value means data are missing.
        if(decodedVal==null) //no tags
          return CHECK_OK;
        else if(decodedVal.equals("NO_TAG"))
        {
          updateCreationDates(cache,property,licenseDate);                    
          return CHECK_OK;
        }
        else
        {
          if(tracer.isEnabled(4))
            tracer.log(4, "Some license data are missing. License validity check failed. Please contact your support team");
          return CHECK_INVALID;
        }      
      }
      else
      {
        if(tracer.isEnabled(4))
          tracer.log(4, "A database error occured during license validity check. License validity check failed. Please contact your support team");
        return CHECK_FAILED;
      }
    }
    
    tmpCleanVal=new String(val);
    try
    {
      licenseDateValue=ThroughputSupport.parseDateOrThrow(tmpCleanVal);
    }
    catch(ParseException pe)
    {
      if(tracer.isEnabled(4))
        tracer.log(4, "License data seem to be corrupted. Invalid format. License validity check failed. Please contact your support team");
      return CHECK_FAILED;
    }
    // When real tags exist, the stored date must not be earlier than the date decoded from them.
    if(decodedTags!=null && !"NO_TAG".equals(decodedVal)) //check the crc
    { 
      Date crcDate=null;
      try
      {
        crcDate=ThroughputSupport.parseDateOrThrow(decodedTags);
      }
      catch(ParseException pe)
      {
        if(tracer.isEnabled(4))
          tracer.log(4, "Invalid license data format. License validity check failed. Please contact your support team");
        return CHECK_FAILED;  
      }
      if(licenseDateValue.getTime()<crcDate.getTime())
      {
        if(tracer.isEnabled(4))
          tracer.log(4, "License data are corrupted. License validity check failed. Please contact your support team");
        return CHECK_INVALID;
      }
      return checkLicenseDate(cache,licenseDate,licenseDateValue,property);
    }
    else
      return checkLicenseDate(cache,licenseDate,licenseDateValue,property);
  }

  /**
   * Stored and loaded dates equal means OK. A newer loaded date replaces the stored one and is OK,
   * so a loaded date one day later than the stored one gets written. An older loaded date is
   * rejected as INVALID.
   */
  private static final int checkLicenseDate(FastCache cache, String licenseDate, Date dbaseLicenseDate, PropValueIF property)
  {
    Date loadedDate=null;
    Tracer tracer = TracerManager.getThreadTracer();
    if(licenseDate==null || dbaseLicenseDate==null)
      return CHECK_FAILED;
    try
    {
      loadedDate=ThroughputSupport.parseDateOrThrow(licenseDate);
    }
    catch(ParseException pe)
    {
      if(tracer.isEnabled(4))
        tracer.log(4, "Invalid license format. License validity check failed. Please contact your support team");
      return CHECK_FAILED;
    }
    
    if(loadedDate.getTime()==dbaseLicenseDate.getTime())
      return CHECK_OK;
    else if(loadedDate.getTime()>dbaseLicenseDate.getTime())
    {
      updateCreationDates(cache,property,licenseDate);      
      return CHECK_OK;
    }
    else
    {
      if(tracer.isEnabled(4))
        tracer.log(4, "Invalid license. Maybe you are trying to reuse an old license. License validity check failed. Please contact your support team");
      return CHECK_INVALID;
    }
  }
  
  /**
   * Writes both the plain stored date and the encoded tag property, so the next validity check
   * finds them consistent. Write errors are dropped, so callers still return CHECK_OK.
   */
  public static final void updateCreationDates(FastCache cache, PropValueIF property, String licenseDate)
  {
    try
    {
      cache.update(PERSISTENT_CACHE_TYPE,"System.LicenseDate".getBytes(),licenseDate.getBytes(),0,true);
      if(property!=null)
      {
        property.setValue(ThroughputSupport.encode(licenseDate));
        property.store(cache);
      }
    }
    catch(Exception ex)
    {
      // failures are ignored
    }
  }

  /**
   * Return the value of a given property in the DB. <br>
   * This method is usefull to retrieve stored parameters
   * 
   * @return Null if the propertyName does not exists.
   */
  public final String getPropertyValue(String rule)
  {
    // If the Connection is not yet ok : init.
    if ((connection == null) && (!initialize()))
      return null;

    return connection.getStoredValue(rule);
  }

  /**
   * Return the ComponentId (DB spefic name) that matches with the incoming
   * className. <br>
   * This method is usefull to connect a class within a Dbase componentId.
   * 
   * @return Null if not matched name was found.
   */
  public final String getComponantIdForClassName(String className)
  {
    // componentTable is read once and kept. Both lookup tables are built from it on first use, so
    // later changes in the database are not seen.
    if (className == null) return null;

    // If the Connection is not yet ok : init.
    if ((connection == null) && (!initialize()))
      return null;

    if (this.componentTable == null)
      this.componentTable = connection.getAllValues();

    if (this.componentTable == null) return null;

    if (this.classToComponentIdTable == null)
      this.classToComponentIdTable = this
          .buildClassToComponentIdTable(this.componentTable);
    if (this.classToComponentIdTable == null) return null;

    return (String) this.classToComponentIdTable.get(className);

  }

  /**
   * Private method that builds the class to Component ID table
   * 
   * @return Null if the input table is null.
   */
  private final static StringCaseHashtable buildClassToComponentIdTable(
      Hashtable in)
  {
    // For each key "X.ProxyletDefinition" with value V, maps V to X. An entry
    // "Foo.ProxyletDefinition"="a.b.Bar" makes getComponantIdForClassName("a.b.Bar") return "Foo".
    if (in == null) return null;
    StringCaseHashtable out = new StringCaseHashtable();
    Enumeration e = in.keys();
    while (e.hasMoreElements())
    {
      String componentLessKey = (String) e.nextElement();
      if (!componentLessKey.endsWith(proxyletSuffix)) continue;
      try
      {
        // endsWith guarantees the suffix is present. indexOf cuts at its first occurrence.
        String keyClassName = componentLessKey.substring(0, componentLessKey
            .indexOf(proxyletSuffix));
        String value = (String) in.get(componentLessKey);
        out.put(value, keyClassName);
      }
      catch (Exception exc)
      {
        Tracer tracer = TracerManager.getThreadTracer();
        if (tracer.isEnabled(3))
          tracer.log(7, exc.getMessage());
      }
    }

    return out;
  }

  /**
   * Private method that builds the Component ID to class table
   * 
   * @return Null if the input table is null.
   */
  private final static StringCaseHashtable buildComponentIdToClassTable(
      Hashtable in)
  {
    // The reverse of buildClassToComponentIdTable: maps X to V for each key
    // "X.ProxyletDefinition".
    if (in == null) return null;
    StringCaseHashtable out = new StringCaseHashtable();
    Enumeration e = in.keys();
    while (e.hasMoreElements())
    {
      String componentLessKey = (String) e.nextElement();
      if (!componentLessKey.endsWith(proxyletSuffix)) continue;
      try
      {
        String keyClassName = componentLessKey.substring(0, componentLessKey
            .indexOf(proxyletSuffix));
        String value = (String) in.get(componentLessKey);
        out.put(keyClassName, value);
      }
      catch (Exception exc)
      {
        Tracer tracer = TracerManager.getThreadTracer();
        if (tracer.isEnabled(3))
          tracer.log(7, exc.getMessage());
      }
    }

    return out;
  }

  /**
   * Return the ClassName that matches with the incoming ComponentId. <br>
   * This method is usefull to retrieve the Component Class name, <br>
   * when giving an component ID.
   * 
   * @return Null if not matched name was found.
   */
  public final String getClassNameForComponantId(String componentId)
  {
    if (componentId == null) return null;

    // If the Connection is not yet ok : init.
    if ((connection == null) && (!initialize()))
      return null;

    if (this.componentTable == null)
      this.componentTable = connection.getAllValues();

    if (this.componentTable == null) return null;

    if (this.componentIdToClassTable == null)
      this.componentIdToClassTable = this
          .buildComponentIdToClassTable(this.componentTable);
    if (this.componentIdToClassTable == null) return null;

    return (String) this.componentIdToClassTable.get(componentId);
  }

  /**
   * Method that tries to get a license with the given parameters.
   * 
   * @return True if the license was granted.
   */
  private final boolean grantLicense(Integer licenseId, Integer cacheType,
      String rule, LicenseMgrListener lics, boolean release)
  {
    // Registers the listener on the event thread of the given cache type, then records the entry
    // so releaseLicensesFor can undo it. The release flag decides whether the cache key itself is
    // deleted on release. Any exception gives false.
    LicenseEventThread connection = null;
    try
    {
      /*
       * Get the thread for the given cache type.
       */
      connection = ThreadRegistry.getOrCreateThread(cacheType, tracer, false);

      if (connection == null) return false;

      /* Register the listener for the current key */
      connection.addWatcher(rule, licenseId, lics, 
          hostname,
          appName==null?defaultAppName:appName,
          instanceName==null?rule:instanceName);

      /* Add entry to the Licence treatment */
      addLicenseEntry(cacheType, licenseId, rule, release);
      return true;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  private final void addLicenseEntry(Integer cacheType, Integer licenseId,
      String rule, boolean release)
  {
    Vector list = (Vector) entriesById.get(licenseId);
    if (list == null)
    {
      list = new Vector();
      entriesById.put(licenseId, list);
    }
    if (tracer.isEnabled(7))
      tracer.log(7, "Adding License in List " + rule + " for id "
          + licenseId);
    list.add(new LicenseEntry(cacheType, rule, release));
  }

  /**
   * Removes every watcher recorded for the id, and for release entries also deletes the key from
   * the persistent or session cache. Cache errors are ignored. The whole list for the id is
   * dropped afterwards.
   */
  private final void releaseLicensesFor(Integer licenseId)
  {
    if (tracer.isEnabled(7))
      tracer.log(7, "Removing all for " + licenseId);
    LicenseEventThread connection = null;
    Vector v = (Vector) this.entriesById.get(licenseId);
    if (v != null)
    {
      for (int i = 0; i < v.size(); i++)
      {
        LicenseEntry entry = (LicenseEntry) v.get(i);
        connection = ThreadRegistry.getOrCreateThread(entry.getCacheType(),
            tracer, false);
        if (connection != null)
        {
          connection.removeWatcher(entry.getKey(), licenseId);
        }
        if (entry.isRelease())
        {
          try
          {
            // FREE_ID entries never carry release=true here, so only these two cache types are
            // handled.
            if (entry.getCacheType().compareTo(PERSISTENT_ID)==0)
            {
              cache.remove(PERSISTENT_CACHE_TYPE,entry.getKey().getBytes());
            }
            else if (entry.getCacheType().compareTo(SESSION_ID)==0)
            {
              cache.remove(SESSION_CACHE_TYPE,entry.getKey().getBytes());
            }
          }
          catch (Exception ex)
          {
          }
        }
      }
      this.entriesById.remove(licenseId);
    }
  }

  /**
   * Method that checks the Date Policy.
   * 
   * @return The number of granted accesses.
   */
  private final int checkDatePolicy(Integer licenseId, String rule, String key,
      String dbase, LicenseMgrListener lics)
  {
    // The key itself must still exist in the persistent cache, otherwise the license counts as
    // expired. The stored value in dbase is not used.
    try
    {
      if (tracer.isEnabled(7))
        tracer.log(7, "checkDatePolicy");
      if (cache == null) // no connection
        return CHECK_FAILED;

      /* Check persistent key date */
      if (!cache.check(PERSISTENT_CACHE_TYPE, key.getBytes()))
      {
        if (tracer.isEnabled(3))
          tracer.log(3, "License expired for [" + rule + "]");
        if (connection != null)
        { // send a license alarm
          connection.sendAlarm(
              hostname,
              appName==null?defaultAppName:appName,
              instanceName==null?rule:instanceName,
              "License expired. Date expired.");
        }
        return CHECK_FAILED;
      }

      if (!grantLicense(licenseId, PERSISTENT_ID, key, lics, false))
      {
        return CHECK_FAILED;
      }
      return CHECK_OK;
    }
    catch (Exception e)
    {
    }
    return CHECK_FAILED;
  }

  /**
   * Method that checks the Free Policy.
   * 
   * @return The number of granted accesses.
   */
  private final int checkFreePolicy(Integer licenseId, String rule, String key,
      String dbase, LicenseMgrListener lics)
  {
    if (tracer.isEnabled(7))
      tracer.log(7, "checkFreePolicy");

    // Any value other than "true", in any letter case, refuses the license.
    if (dbase.equalsIgnoreCase("true"))
    {
      if (grantLicense(licenseId, FREE_ID, key, lics, false))
        return CHECK_OK;
    }
    return CHECK_FAILED;
  }

  /**
   * Method that checks the Ip Policy. Possible to test with subnet: an entry
   * ending with a dot grants the license for every address starting with it.
   * 
   * @return The number of granted accesses.
   */
  private final int checkIpPolicy(Integer licenseId, String rule, String key,
      String dbase, LicenseMgrListener lics)
  {
    if (tracer.isEnabled(7))
      tracer.log(7, "checkIpPolicy");

    /* Retrieve allowed IP / nets * */
    try
    {
      StringTokenizer st = new StringTokenizer(dbase, ",");

      /*
       * The entries are checked in the order they are given.
       */
      String ip = InetAddress.getLocalHost().getHostAddress();
      while (st.hasMoreElements())
      {
        String inDatabase = (String) st.nextElement();
        inDatabase = inDatabase.trim();
        if (inDatabase.endsWith("."))
        {
          if (ip.startsWith(inDatabase))
          {
            if (tracer.isEnabled(7))
              tracer.log(7, "Matching network ip [" + inDatabase
                  + "] for filter [" + ip + "]");
            // The first matching entry decides. A failed grant refuses at once, without an alarm
            // and without trying the remaining entries.
            if (grantLicense(licenseId, FREE_ID, key, lics, false))
              return CHECK_OK;
            else return CHECK_FAILED;
          }
        } 
        else
        {
          if (ip.equalsIgnoreCase(inDatabase))
          {
            if (tracer.isEnabled(7))
              tracer.log(7, "Matching host ip [" + inDatabase
                  + "] for filter [" + ip + "]");
            if (grantLicense(licenseId, FREE_ID, key, lics, false))
              return CHECK_OK;
            else return CHECK_FAILED;
          }
        }
      }
    }
    catch (Exception e)
    {
    }

    if (tracer.isEnabled(3))
      tracer.log(3, "[" + rule
          + "] could only be used on the following ip addresses [" + dbase
          + "]");
    if (connection != null)
    { // send a license alarm
      connection.sendAlarm(
          hostname,
          appName==null?defaultAppName:appName,
          instanceName==null?rule:instanceName,
          "No license for this software. Could only be used on the following ip addresses [" + dbase + "]");
    }
    return CHECK_FAILED;
  }

  /**
   * Method that checks the Token Policy.
   * 
   * @return The number of granted accesses.
   */
  private final int checkTokenPolicy(Integer licenseId, String rule, String key,
      String dbase, LicenseMgrListener lics)
  {
    if (tracer.isEnabled(7))
      tracer.log(7, "checkTokenPolicy");
    try
    {
      String tokenKey = tokenPrefix + rule;

      if (tracer.isEnabled(7))
        tracer.log(7, "Searching for " + tokenKey);

      if (cache == null)
      {
        if (tracer.isEnabled(7))
          tracer.log(7, "Unable to reach License database server.");
        return CHECK_FAILED;
      }

      // The value stored under the Token key is the maximum number of tokens ever. Tokens are
      // persistent and are granted with release=false, so this is a lifetime use count. A
      // non-numeric maximum throws NumberFormatException, which the catch below turns into a
      // refusal.
      int shots = cache.listSetup(PERSISTENT_CACHE_TYPE, tokenKey.getBytes(),
          false);
      // Ends the listing as soon as the count is known, since only the count is used.
      cache.listDone();

      if (tracer.isEnabled(7))
        tracer.log(7, "Number of shots=" + shots);
      if (shots >= Integer.parseInt(dbase))
      {
        if (tracer.isEnabled(3))
          tracer.log(3, "Max tries [" + dbase + "] reached for ["
              + rule + "]");
        if (connection != null)
        { // send a license alarm
          connection.sendAlarm(
              hostname,
              appName==null?defaultAppName:appName,
              instanceName==null?rule:instanceName,
              "License expired. Max tries [" + dbase + "] reached.");
        }
        return CHECK_FAILED;
      }

      /* Create the Token */
      String tokenName = tokenKey + "." + Integer.toString(shots);
      if (tracer.isEnabled(7))
        tracer.log(7, "Creating token key=" + tokenName);
      // The new token is named after the current count. With a maximum of 3 and tokens C.rule.0
      // and C.rule.1 present, shots=2 creates C.rule.2, and the next request sees 3 and is
      // refused. The value is the creation time.
      cache.put(PERSISTENT_CACHE_TYPE, tokenName.getBytes(), dateFormat.format(
          new Date()).getBytes(), 0);
      if (grantLicense(licenseId, PERSISTENT_ID, tokenName, lics, false))
        return CHECK_OK;
    }
    catch (Exception e)
    {
    }
    return CHECK_FAILED;
  }

  /**
   * Method that checks the Proxylet Policy.
   * 
   * @return the number of allowed components
   */
  private final int checkProxyletPolicy(Integer licenseId, String rule,
      String key, String dbase, LicenseMgrListener lics)
  {
    // Grants when the key has an active value. No watcher is registered and no entry is recorded,
    // so a release has nothing to undo for this policy.
    if (tracer.isEnabled(7))
      tracer.log(7, "checkProxylet " + key + "/" + dbase);
    if ((connection == null) && (!initialize()))
      return CHECK_FAILED;
    /*
     * Granted when a value is defined for the key
     */
    String value = connection.getActiveValue(key);
    if (value != null)
    return CHECK_OK;

    return CHECK_FAILED;
  }

  private final int checkSessionPolicy(Integer licenseId, String rule,
      String key, String dbase, LicenseMgrListener lics)
  {
    if (tracer.isEnabled(7))
      tracer.log(7, "checkSessionPolicy");
    String sessionKey = sessionPrefix + rule;
    try
    {
      if (tracer.isEnabled(7))
        tracer.log(7, "Searching for " + sessionKey);
      if(cache == null)
        return CHECK_FAILED;
      
      /* Check number of session in cache */
      int sessions = cache.listSetup(SESSION_CACHE_TYPE, sessionKey
          .getBytes(), false);
      cache.listDone();

      // A non-numeric maximum is not a FastCacheException, so it escapes this method and is caught
      // in haveLicenseFor.
      int maxSessions = Integer.parseInt(dbase);
      if (tracer.isEnabled(7))
        tracer.log(7, "Number of active session=" + sessions
            + " Max [" + dbase + "]");
      if (sessions >= maxSessions)
      {
        if (tracer.isEnabled(3))
          tracer.log(3, "Max active session [" + dbase
              + "] reached for [" + rule + "]");
        if (connection != null)
        { // send a license alarm
          connection.sendAlarm(
              hostname,
              appName==null?defaultAppName:appName,
              instanceName==null?rule:instanceName,
              "No license available. Max active sessions [" + dbase + "] reached.");
        }
        return CHECK_FAILED;
      }

      /* if still ok, retieve a slot number */
      int slot = -1;
      // Takes the lowest free slot index below the maximum. With max 2 and slot ".0" present, ".1"
      // is used. The loop ends with slot == maxSessions only when every slot key already exists
      // even though the count was below the maximum.
      String sessionKeySlot = null;
      for (slot = 0; slot < maxSessions; slot++)
      {
        sessionKeySlot = sessionKey + "." + Integer.toString(slot);
        if (!cache
            .check(SESSION_CACHE_TYPE, sessionKeySlot.getBytes()))
          break;
      }
      // no free slot found
      if (slot == maxSessions)
        return CHECK_FAILED;

      /* Create the Left marker */
      cache.put(SESSION_CACHE_TYPE, sessionKeySlot.getBytes(),
          dateFormat.format(new Date()).getBytes(),0);
      // grant access;
      if (grantLicense(licenseId, SESSION_ID, sessionKeySlot, lics,
          true))
        return CHECK_OK;
    }
    catch (FastCacheException e)
    {
    }
    // A session slot is granted with release=true, so releasing the license deletes its key and
    // frees the slot.
    return CHECK_FAILED;
  }

  /**
   * Always refuses, so a rule with a Remote key can never be granted.
   */
  private final int checkRemotePolicy(Integer licenseId, String rule,
      String key, String dbase, LicenseMgrListener lics)
  {
    if (tracer.isEnabled(7))
      tracer.log(7, "checkRemotePolicy");

    return CHECK_FAILED;
  }

  private final int checkTemporaryPolicy(Integer licenseId, String rule,
      String key, String dbase, LicenseMgrListener lics)
  {
    if (tracer.isEnabled(7))
      tracer.log(7, "checkTemporaryPolicy");

    return CHECK_FAILED;
  }

  /**
   * Always refuses, so a rule with a Volatile key can never be granted.
   */
  private final int checkVolatilePolicy(Integer licenseId, String rule,
      String key, String dbase, LicenseMgrListener lics)
  {
    if (tracer.isEnabled(7))
      tracer.log(7, "checkVolatilePolicy");

    return CHECK_FAILED;
  }

  /**
   * Method that checks the Throughput Policy.
   * 
   * @return The number of granted licenses.
   */
  private final int checkThroughputPolicy(Integer licenseId, String rule,
      String key, String dbase, LicenseMgrListener lics)
  {
    // Needs throughputConfig, which loadThroughputConfig sets during initialize only when all four
    // durations are present.
    if (tracer.isEnabled(7))
      tracer.log(7, "checkThroughputPolicy");

    if (throughputConfig == null)
    {
      if (tracer.isEnabled(4))
        tracer.log(4, "No Throughput Data Found");
      return CHECK_FAILED;
    }

    try
    {
      String throughputKey = throughputPrefix + rule;
      if (tracer.isEnabled(7))
        tracer.log(7, "Searching for " + throughputKey);

      if (cache == null)
      {
        if (tracer.isEnabled(4))
          tracer.log(4, "Unable to reach License database server.");
        return CHECK_FAILED;
      }

      // check license status: expired //
      ThroughputLicense license = loadThroughputStatus(rule);
      if (license == null) return CHECK_FAILED;

      int tptPeaks = license.getTolerancePeakCredit();
      int bsPeaks = license.getBusinessPeakCredit();
      int toleranceUsed = license.getBonusCredit();
      // bsUsed is only used for the trace below.
      int bsUsed = license.getValidityPeriod();
      if (tracer.isEnabled(7))
        tracer.log(7, " Number of Business Peaks consumed="
            + bsUsed + "/" + bsPeaks + ". Number of Tolerance Peaks consumed="
            + toleranceUsed + "/" + tptPeaks);

      // Once tolerance credits are exceeded, the request is refused only when the validity key has
      // gone. Otherwise an alarm is sent and the grant goes on.
      if (tptPeaks < toleranceUsed)
      {
        if (isThroughputValidityMissing(rule))
        {
          // no more tries for this license
          if (tracer.isEnabled(4))
            tracer.log(4, "License has expired for [" + rule + "]");
          if (connection != null)
          { // send a license alarm
            connection.sendAlarm(
                hostname,
                appName==null?defaultAppName:appName,
                instanceName==null?rule:instanceName,
                "License expired. Tolerance Peaks credits [" + tptPeaks + "] consumed.");
          }
          return CHECK_FAILED;
        }
        else
        { // send a license alarm that tolerance was used
          if (connection != null)
          {
            connection.sendAlarm(
                hostname,
                appName==null?defaultAppName:appName,
                instanceName==null?rule:instanceName,
                "Tolerance peaks credits consumed for [" + rule + "]");
          }
        }
      }

      String validityKey = rule + "." + "ThroughputValidity";
      // The watcher is placed on rule.ThroughputValidity, the same key whose absence marks the
      // license as over.
      if (!grantLicense(licenseId, PERSISTENT_ID, validityKey, lics, false))
        return CHECK_FAILED;

      // A listener that is not a ThroughputListener is granted without being tracked.
      if (lics == null || !(lics instanceof ThroughputListener))
        return CHECK_OK;

      // schedule the throughput monitor task //
      if (startThroughputFor(licenseId, rule, (ThroughputListener) lics) == 1)
        return CHECK_OK;

      // the monitor task could not be started:
      // release what was granted
      releaseLicensesFor(licenseId);
    }
    catch (Exception e)
    {
    }
    return CHECK_FAILED;
  }

  /**
   * Public method that is called by user when job is over.
   * 
   * @return Nothing.
   */
  public final synchronized void releaseLicenseFor(Integer licenseId)
  {
    if (tracer.isEnabled(7))
      tracer.log(7, "Releasing LicenseId [" + licenseId + "]");

    // If not allocated Id return
    if (licenseId == null) return;
    // Get the administration lock
    if (!acquireLock())
      return;

    // The license is undone under the admin lock. If the lock cannot be had, nothing is released
    // and the call returns silently.
    releaseLicensesFor(licenseId);
    stopThroughputFor(licenseId);

    releaseLock();
  }

  /**
   * Try to acquire a lock on the administration Key. This method returns true
   * when the lock was acquired.
   */
  private boolean acquireLock()
  {
    boolean done = false;
    int lockAttempts = maxLockAttempts;
    FastCacheException ex = null;

    if (tracer.isEnabled(7))
      tracer.log(7, "Try to get the Lock");
    
    // Without a cache no lock can be taken, and every caller treats that as a refusal.
    if(cache == null)
      return false;
    
    try
    {
      // The admin key is created with the value "0" when it is absent, before any attempt to lock
      // it. A put error with code -6 is tolerated and the locking still goes ahead.
      if (!cache.check(PERSISTENT_CACHE_TYPE, adminLockKey))
      {
        // if the administration key does not exists try to create it
        cache.put(PERSISTENT_CACHE_TYPE, adminLockKey, "0".getBytes(), 0);
      }
    }
    catch (FastCacheException fce)
    {
      //we allow this exception
      if(fce.getCode()!=-6)
      {
        tracer.log(3, "Cannot get the lock. Cannot check administration key: "+fce);
        return false;
      }
    }
    
    // lockAttempts starts at 30 and the loop runs while it is >= 0, giving up to 31 tries with a
    // 100 ms pause after each failure, about 3.1 s at most.
    while (lockAttempts >= 0)
    {
      try
      {
        cache.lock(PERSISTENT_CACHE_TYPE, adminLockKey, true);
        if (tracer.isEnabled(7))
          tracer.log(7, "Got the Lock");
        done = true;
        break;
      }
      catch (FastCacheException fex)
      {
        ex = fex;
        --lockAttempts;
        // pause for a few miliseconds
        // and retry to get the lock
        try
        {
          Thread.sleep(100);
        }
        catch (Exception e)
        {
        }
      }
    }

    if (!done)
    {
      if (tracer.isEnabled(3))
        tracer.log(3, "Unable to lock Administration Key: "+ex);
    }

    return done;
  }

  /**
   * Unlock on the admin key
   */
  private final void releaseLock()
  {
    try
    {
      // A failed unlock is only logged.
      cache.lock(PERSISTENT_CACHE_TYPE, adminLockKey, false);
      if (tracer.isEnabled(7))
        tracer.log(7, "Releasing the Lock");
    }
    catch (FastCacheException fex)
    {
      if (tracer.isEnabled(3))
        tracer.log(3, "Unable to unlock Administration Key.");
    }
  }

  /**
   * Any missing or unparsable duration, given as -1, leaves throughputConfig null, and every
   * Throughput policy is then refused.
   */
  private final void loadThroughputConfig()
  {
    long p = -1;
    long period;

    // load poling period //
    period = ThroughputSupport.parseDuration(getPropertyValue("PollingPeriod"));
    if (period == -1) return;

    p = period;

    // load peak period //
    period = ThroughputSupport.parseDuration(getPropertyValue("PeakPeriod"));
    if (period == -1) return;

    long w = period;

    // load time period before blocking //
    int t1 = (int) ThroughputSupport.parseDuration(getPropertyValue("TimeBeforeBlocking"));
    if (t1 == -1) return;

    // load license reset period //
    period = ThroughputSupport.parseDuration(getPropertyValue("LicenseResetPeriod"));
    if (period == -1) return;

    // we need those periods in milli seconds //
    long t2 = period;

    // Polling, peak and reset periods are multiplied by 1000, so a parsed 60 becomes 60000.
    // TimeBeforeBlocking is passed unscaled.
    this.throughputConfig = new PeakSettings(p * 1000, w * 1000, t2 * 1000, t1);
  }

  /**
   * Reads the counters stored under rule.TLC and creates them when they are absent. A stored
   * license date older than the current one resets counters and validity and stores new terms, so
   * service does not break. A current date older than the stored one refuses with null.
   */
  protected ThroughputLicense loadThroughputStatus(String rule)
  {
    if (cache == null)
    {
      if (tracer.isEnabled(7))
        tracer.log(7,
            "Database connection trouble. Cannot retrieve license status");
      return null;
    }

    String tlcKey = rule + "." + "TLC";
    byte[] tlcVal = null;
    // getting the object
    try
    {
      tlcVal = cache.get(PERSISTENT_CACHE_TYPE, tlcKey.getBytes());
    }
    catch (FastCacheException fex)
    {
      // As in checkLicenseValidity, code -7 means the key is absent. Any other error returns null.
      if (fex.getCode() != -7) return null;
    }

    // creating new counters //
    if (tlcVal == null || tlcVal.length == 0)
    {
      // Drop into: ThroughputCounters //
      if (ThroughputLicense.createLicenseKey(rule, cache,
          PERSISTENT_CACHE_TYPE, this) != 1) return null;

      // building license object //
      return ThroughputLicense.loadFromLicenseMgr(this, rule);
    }

    // loading existing counters //
    ThroughputLicense tlc = ThroughputLicense.parse(new String(tlcVal));
    if (tlc == null) return null;

    // check existing license //
    long licCreation = tlc.getLicenseDate();

    Date da = ThroughputSupport.getLicenseDate(this);
    if (da == null) // No creation date found
      return null;

    long t2 = da.getTime();
    if (t2 < licCreation) // license date older than the stored one
      return null;

    // Same license: the stored counters stay in use unless the validity key has been removed.
    if (t2 == licCreation) // same license
    {
      if (isThroughputValidityMissing(rule)) // this license is over
        return null;

      return tlc;
    }

    // still here: the license is to be updated to avoid break in service //
    ThroughputLicense newTlc = ThroughputLicense
        .loadFromLicenseMgr(this, rule);
    if (newTlc == null) return null;

    // dropping a new throughput counter into cache //
    if (ThroughputSupport.initThroughputCounter(rule, cache,
        PERSISTENT_CACHE_TYPE) != 1) return null;

    // dropping new throughout validity terms into cache //
    if (ThroughputSupport.initThroughputValidity(rule, cache,
        PERSISTENT_CACHE_TYPE) != 1) return null;

    // freezing new license info into cache //
    if (newTlc.updateInCache(rule, cache, PERSISTENT_CACHE_TYPE) != 0)
      return null;

    return newTlc;
  }

  private final boolean isThroughputValidityMissing(String rule)
  {
    if (cache == null) return true;
    String validity = rule + "." + "ThroughputValidity";
    byte[] key = validity.getBytes();
    byte[] val = null;
    try
    {
      val = cache.get(PERSISTENT_CACHE_TYPE, key);
    }
    catch (FastCacheException fex)
    {
      // A cache error is reported as missing validity, which callers treat as an expired license.
      return true;
    }

    if (val == null) return true;
    // else
    return false;
  }

  /**
   * Remove a throughout counter from monitoring
   */
  protected synchronized void stopThroughputFor(Integer licenseId)
  {
    if (throughputWorker == null) return;

    throughputWorker.untrack(licenseId);

    // Forgets a monitor that tracks nothing or has stopped, so the next startThroughputFor builds
    // and starts a new one.
    if (!throughputWorker.isTracking() || !throughputWorker.isRunning())
    {
      this.throughputWorker = null;
    }
  }

  /**
   * Add a throughput counter for monitoring and reporting, also launch the
   * throughput monitor thread if necessary.
   */
  protected synchronized int startThroughputFor(Integer licenseId,
      String rule, ThroughputListener lics)
  {
    if (this.throughputWorker == null) throughputWorker = new ThroughputMonitor(
        cache, PERSISTENT_CACHE_TYPE, throughputConfig, this);

    this.throughputWorker.track(licenseId, rule, lics);

    // Starts the monitor thread only when it is not running yet, so one monitor serves all tracked
    // ids.
    if (!this.throughputWorker.isRunning())
    {
      new Thread(this.throughputWorker).start();
    }
    // The only value returned, so callers always see success.
    return 1;
  }

  /**
   * True if a license is required for the given domain
   * 
   * @return If a license is required, then return true
   */
  public final boolean isLicensed(String domain, String subdomain)
  {
    // If the database cannot be reached the answer is "licensed", so an unreachable database never
    // lets software run unlicensed.
    if (domain == null) return false;

    // If the Connection is not yet ok
    // force the connection since
    // we need to know :
    if ((connection == null) && (!initialize()))
      return true;

    String rule = null;
    if (subdomain != null)
      rule = domain + "." + subdomain;
    else rule = domain;

    if (tracer.isEnabled(7))
      tracer.log(7,
          "Checking if a license is required for [" + rule + "]");

    Vector database = connection.getFeatureKeys(rule);
    // Any feature key at all for the rule means a license is needed.
    if ((database == null) || (database.size() == 0))
    {
      if (tracer.isEnabled(7))
        tracer.log(7, "No license required for [" + rule + "]");
      return false;
    }
    else
    {
      if (tracer.isEnabled(7))
        tracer.log(7, "A license is required for [" + rule + "]");
      return true;
    }
  }

  /**
   * Missing alarm data fall back to "localhost", the default application name and an empty
   * instance.
   */
  public void sendAlarm(String message)
  {
    if (connection != null)
    {
      connection.sendAlarm(
          hostname==null?"localhost":hostname,
          appName==null?defaultAppName:appName,
          instanceName==null?"":instanceName,
          message);
    }
  }
  
  public void sendAlarm(String message, int severity)
  {
    if (connection != null)
    {
      connection.sendAlarm(
          hostname==null?"localhost":hostname,
          appName==null?defaultAppName:appName,
          instanceName==null?"":instanceName,
          message, severity);
    }
  }

  /*
   * Inner class that holds a cache type and its corresponding key. This is
   * used to release all the licences associated with a given license id.
   */
  private class LicenseEntry
  {
    /**
     * Entry recorded per grant; release=true only for session slots.
     */
    private Integer cacheType = null;

    private String key = null;

    private boolean release = false;

    LicenseEntry(Integer cacheType, String key, boolean release)
    {
      this.cacheType = cacheType;
      this.key = key;
      this.release = release;
    }

    protected final Integer getCacheType()
    {
      return cacheType;
    }

    protected final String getKey()
    {
      return key;
    }

    protected final boolean isRelease()
    {
      return release;
    }

  }

}
