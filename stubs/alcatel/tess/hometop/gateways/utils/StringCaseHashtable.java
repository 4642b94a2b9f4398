/*
 * Stand-in for the Alcatel StringCaseHashtable, written from its callers in
 * this project: a Hashtable whose String keys match whatever their case.
 */
package alcatel.tess.hometop.gateways.utils;

import java.util.Hashtable;

public class StringCaseHashtable extends Hashtable {

    private static Object fold(Object key) {
        return (key instanceof String) ? ((String) key).toLowerCase() : key;
    }

    public synchronized Object put(Object key, Object value) {
        return super.put(fold(key), value);
    }

    public synchronized Object get(Object key) {
        return super.get(fold(key));
    }
}
