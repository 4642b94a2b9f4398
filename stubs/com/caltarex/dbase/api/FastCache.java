/*
 * Stand-in for Caltarex's FastCache client, written from its callers in this
 * project. It talks to the FastCache database stand-in
 * (com.caltarex.dbase.server.FastCacheServer) at the system properties
 * fastcache.host (default localhost) and fastcache.port (default 7070).
 * Requests from several threads are serialized on one connection; events come
 * on a second connection, so a thread may wait in getEvent() meanwhile.
 */
package com.caltarex.dbase.api;

import com.caltarex.dbase.server.FastCacheServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

public class FastCache {

    /** An entry of a listing, or an event on a key. */
    public static class Entry {
        private final byte[] key;
        private final int event;

        Entry(byte[] key, int event) {
            this.key = key;
            this.event = event;
        }

        public byte[] getKey() {
            return key;
        }

        public int getEvent() {
            return event;
        }
    }

    private static final int NOT_REACHED = -24;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    /* Entries kept by listSetup for listEntries */
    private final Vector listed = new Vector();

    private int listenType;
    private int listenMask;
    private byte[] listenKey;
    private volatile Socket eventSocket;
    private volatile DataInputStream events;

    public FastCache() throws FastCacheException {
        socket = open();
        try {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch (IOException e) {
            throw new FastCacheException(NOT_REACHED);
        }
    }

    private static Socket open() throws FastCacheException {
        try {
            return new Socket(System.getProperty("fastcache.host", "localhost"),
                    Integer.getInteger("fastcache.port", 7070).intValue());
        } catch (IOException e) {
            throw new FastCacheException(NOT_REACHED);
        }
    }

    /* Sends one request and returns the values of the answer. */
    private static Vector call(DataInputStream in, DataOutputStream out, int op, int type, byte[] key,
            byte[] value, int arg, boolean flag) throws FastCacheException {
        int status;
        Vector result = new Vector();
        try {
            out.writeInt(op);
            out.writeInt(type);
            FastCacheServer.write(out, key);
            FastCacheServer.write(out, value);
            out.writeInt(arg);
            out.writeBoolean(flag);
            out.flush();
            status = in.readInt();
            for (int n = in.readInt(); n > 0; n--)
                result.add(FastCacheServer.read(in));
        } catch (IOException e) {
            throw new FastCacheException(NOT_REACHED);
        }
        if (status < 0)
            throw new FastCacheException(status);
        return result;
    }

    private synchronized Vector call(int op, int type, byte[] key, byte[] value, int arg, boolean flag)
            throws FastCacheException {
        return call(in, out, op, type, key, value, arg, flag);
    }

    public byte[] get(int type, byte[] key) throws FastCacheException {
        return (byte[]) call(FastCacheServer.GET, type, key, null, 0, false).get(0);
    }

    /** ttl: 0 never expires, up to 30 days seconds from now, above a time in seconds since the epoch. */
    public void put(int type, byte[] key, byte[] value, int ttl) throws FastCacheException {
        call(FastCacheServer.PUT, type, key, value, ttl, false);
    }

    public void update(int type, byte[] key, byte[] value, int ttl, boolean create) throws FastCacheException {
        call(FastCacheServer.UPDATE, type, key, value, ttl, create);
    }

    public void remove(int type, byte[] key) throws FastCacheException {
        call(FastCacheServer.REMOVE, type, key, null, 0, false);
    }

    public boolean check(int type, byte[] key) throws FastCacheException {
        return call(FastCacheServer.CHECK, type, key, null, 0, false).size() > 0;
    }

    public void lock(int type, byte[] key, boolean lock) throws FastCacheException {
        call(FastCacheServer.LOCK, type, key, null, 0, lock);
    }

    /** Counts the entries whose key starts with prefix (null: all), kept for listEntries when keep is set. */
    public synchronized int listSetup(int type, byte[] prefix, boolean keep) throws FastCacheException {
        Vector keys = call(FastCacheServer.LIST, type, prefix, null, 0, false);
        listed.clear();
        if (keep) {
            for (int i = 0; i < keys.size(); i++)
                listed.add(new Entry((byte[]) keys.get(i), 0));
        }
        return keys.size();
    }

    public synchronized Vector listEntries(int n) {
        Vector v = new Vector();
        while (v.size() < n && !listed.isEmpty())
            v.add(listed.remove(0));
        return v;
    }

    public synchronized void listDone() {
        listed.clear();
    }

    /** Stores value under a new unique key starting with prefix, and returns the key. */
    public byte[] getKey(int type, byte[] prefix, int n, byte[] value, int maxWait) throws FastCacheException {
        return (byte[]) call(FastCacheServer.GETKEY, type, prefix, value, 0, false).get(0);
    }

    public void setListenCriteria(int type, int mask, byte[] key) {
        listenType = type;
        listenMask = mask;
        listenKey = key;
    }

    public void activateListener() throws FastCacheException {
        closeEvents();
        Socket s = open();
        try {
            DataInputStream ein = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream eout = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            call(ein, eout, FastCacheServer.LISTEN, listenType, listenKey, null, listenMask, false);
            eventSocket = s;
            events = ein;
        } catch (IOException e) {
            throw new FastCacheException(NOT_REACHED);
        }
    }

    /** Waits for the next event; throws when the database goes away. */
    public Entry getEvent() throws FastCacheException {
        DataInputStream ein = events;
        if (ein == null)
            throw new FastCacheException(NOT_REACHED);
        try {
            int event = ein.readInt();
            return new Entry(FastCacheServer.read(ein), event);
        } catch (IOException e) {
            throw new FastCacheException(NOT_REACHED);
        }
    }

    private void closeEvents() {
        try {
            if (eventSocket != null)
                eventSocket.close();
        } catch (IOException e) {
        }
        events = null;
    }

    public void close() {
        closeEvents();
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
