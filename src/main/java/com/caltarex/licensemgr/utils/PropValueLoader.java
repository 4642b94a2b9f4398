/*
 * Builds a property object for a module and name by reading FastCache database 4 under the key
 * "/module/name". The key and value bytes are passed to the (byte[], byte[]) constructor of a
 * class loaded by name, and the result is cast to PropValueIF.
 */
package com.caltarex.licensemgr.utils;

import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.PropValueIF;

import java.lang.reflect.Constructor;

public class PropValueLoader 
{
    final public static String PROP_VALUE_CLASS_NAME = "com.caltarex.mgmt.bos.PropValue";
    public static PropValueIF loadPublicProperty(String module, String name, FastCache cache) 
    {
        String className = PROP_VALUE_CLASS_NAME;
        Class c = null;
        Constructor cons = null;
        PropValueIF element = null;
        Object[] params = null;
        try
        {
            c = Class.forName(className);
            cons = c.getConstructor(new Class[]{byte[].class, byte[].class});
            params = new Object[2];
            byte[] key = ("/" + module + "/" + name).getBytes();
            // A missing entry returns null. Any exception from class loading, the cache or the
            // constructor is logged at tracer level 4 when that level is enabled, and also yields
            // null.
            byte[] value = cache.get(4, key);
            if(value == null)
            {
                return null;
            }
            params[0] = key;
            params[1] = value;
            element = (PropValueIF)cons.newInstance(params);
            return element;
        }
        catch(Exception e)
        {
            if (TracerManager.getThreadTracer().isEnabled(4)) {
                TracerManager.getThreadTracer().log(4, "An exception occured while trying to retrieve public property");
            }
        }
        return null;
    }
}
