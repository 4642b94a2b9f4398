/*
 * Stand-in for Caltarex's FastCache database server, written from the calls
 * that this project makes through com.caltarex.dbase.api.FastCache. It keeps
 * one table of key -> value for each cache type, in memory, starts empty and
 * listens on the loopback only. An entry whose time to live runs out is
 * removed, and event 4 with its key goes to each listener on its type.
 *
 * Start it with: java com.caltarex.dbase.server.FastCacheServer [port]
 */
package com.caltarex.dbase.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FastCacheServer {

    public static final int GET = 1, PUT = 2, UPDATE = 3, REMOVE = 4, CHECK = 5, LOCK = 6, LIST = 7, GETKEY = 8,
            LISTEN = 9;

    public static final int EVENT_EXPIRED = 4;

    private static final int KEY_EXISTS = -6, KEY_ABSENT = -7, KEY_LOCKED = -9, BAD_REQUEST = -4;

    /* Above this a time to live is a date in seconds since the epoch */
    private static final long MAX_RELATIVE_TTL = 30L * 24 * 3600;

    private static final class Item {
        final byte[] value;
        final long expiry;
        boolean locked;

        Item(byte[] value, long expiry) {
            this.value = value;
            this.expiry = expiry;
        }
    }

    private static final class Listener {
        final Socket socket;
        final int type;
        final int mask;
        final String prefix;
        final DataOutputStream out;

        Listener(Socket socket, int type, int mask, String prefix, DataOutputStream out) {
            this.socket = socket;
            this.type = type;
            this.mask = mask;
            this.prefix = prefix;
            this.out = out;
        }
    }

    private final ServerSocket server;
    private final Map<Integer, Map<String, Item>> tables = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private long sequence = 0;
    private volatile boolean running = true;

    private FastCacheServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a server on the given port (0: any free one). */
    public static FastCacheServer start(int port) throws IOException {
        FastCacheServer s = new FastCacheServer(port);
        s.spawn(s::accept);
        s.spawn(s::sweep);
        return s;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops the server: its clients see the database go down. */
    public void stop() {
        running = false;
        close(server);
        synchronized (this) {
            for (Socket c : clients)
                close(c);
            clients.clear();
            listeners.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        FastCacheServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
        System.out.println("FastCache database stand-in listening on "
                + s.server.getInetAddress().getHostAddress() + ":" + s.getPort());
        Thread.currentThread().join();
    }

    public static void write(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b == null ? -1 : b.length);
        if (b != null)
            out.write(b);
    }

    public static byte[] read(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0)
            return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private void spawn(Runnable r) {
        Thread t = new Thread(r, "FastCacheServer");
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket s = server.accept();
                synchronized (this) {
                    if (!running) {
                        close(s);
                        return;
                    }
                    clients.add(s);
                }
                spawn(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                int op = in.readInt();
                int type = in.readInt();
                byte[] rawKey = read(in);
                String key = (rawKey == null) ? null : new String(rawKey, StandardCharsets.ISO_8859_1);
                byte[] value = read(in);
                int arg = in.readInt();
                boolean flag = in.readBoolean();
                synchronized (this) {
                    List<byte[]> result = new ArrayList<>();
                    int status = execute(op, type, key, value, arg, flag, result);
                    out.writeInt(status);
                    out.writeInt(result.size());
                    for (byte[] b : result)
                        write(out, b);
                    out.flush();
                    if (op == LISTEN)
                        listeners.add(new Listener(s, type, arg, key, out));
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                listeners.removeIf(l -> l.socket == s);
                clients.remove(s);
            }
            close(s);
        }
    }

    private static long expiry(int ttl) {
        if (ttl == 0)
            return 0;
        if (ttl <= MAX_RELATIVE_TTL)
            return System.currentTimeMillis() + ttl * 1000L;
        return ttl * 1000L;
    }

    private int execute(int op, int type, String key, byte[] value, int arg, boolean flag, List<byte[]> result) {
        Map<String, Item> table = tables.computeIfAbsent(type, t -> new TreeMap<>());
        Item item = (key == null) ? null : table.get(key);
        if (key == null && op != LIST && op != GETKEY && op != LISTEN)
            return BAD_REQUEST;
        switch (op) {
        case GET:
            if (item == null)
                return KEY_ABSENT;
            result.add(item.value);
            return 0;
        case PUT:
            if (item != null)
                return KEY_EXISTS;
            table.put(key, new Item(value, expiry(arg)));
            return 0;
        case UPDATE:
            if (item == null && !flag)
                return KEY_ABSENT;
            Item updated = new Item(value, expiry(arg));
            updated.locked = (item != null) && item.locked;
            table.put(key, updated);
            return 0;
        case REMOVE:
            return (table.remove(key) == null) ? KEY_ABSENT : 0;
        case CHECK:
            if (item != null)
                result.add(key.getBytes(StandardCharsets.ISO_8859_1));
            return 0;
        case LOCK:
            if (item == null)
                return KEY_ABSENT;
            if (flag && item.locked)
                return KEY_LOCKED;
            item.locked = flag;
            return 0;
        case LIST:
            for (String each : table.keySet()) {
                if (key == null || each.startsWith(key))
                    result.add(each.getBytes(StandardCharsets.ISO_8859_1));
            }
            return 0;
        case GETKEY:
            String newKey;
            do {
                newKey = ((key == null) ? "" : key) + (++sequence);
            } while (table.containsKey(newKey));
            table.put(newKey, new Item(value, 0));
            result.add(newKey.getBytes(StandardCharsets.ISO_8859_1));
            return 0;
        case LISTEN:
            return 0;
        default:
            return BAD_REQUEST;
        }
    }

    /* Removes the entries whose time has come, and tells the listeners of their type. */
    private void sweep() {
        while (running) {
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Map.Entry<Integer, Map<String, Item>> table : tables.entrySet()) {
                    Iterator<Map.Entry<String, Item>> it = table.getValue().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Item> e = it.next();
                        if (e.getValue().expiry == 0 || e.getValue().expiry > now)
                            continue;
                        it.remove();
                        expired(table.getKey().intValue(), e.getKey());
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void expired(int type, String key) {
        Iterator<Listener> it = listeners.iterator();
        while (it.hasNext()) {
            Listener l = it.next();
            if (l.type != type || (l.mask & EVENT_EXPIRED) == 0 || (l.prefix != null && !key.startsWith(l.prefix)))
                continue;
            try {
                l.out.writeInt(EVENT_EXPIRED);
                write(l.out, key.getBytes(StandardCharsets.ISO_8859_1));
                l.out.flush();
            } catch (IOException e) {
                it.remove();
            }
        }
    }
}
