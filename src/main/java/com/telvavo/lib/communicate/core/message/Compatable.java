/*
 * Process-wide registry that pairs ByteMessage classes with short type codes, for looking up a
 * code from a class and a class from a code. The map is static and shared by all callers. The
 * singleton instance is needed only for addTab, while initCompatable and both lookups are static.
 * Lookups return null when nothing matches.
 */
package com.telvavo.lib.communicate.core.message;

import com.telvavo.lib.communicate.core.message.transmit.common.ErrorMessage;
import com.telvavo.lib.communicate.core.message.transmit.common.HeartbeatMessage;
import com.telvavo.lib.communicate.core.message.transmit.common.OKMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Compatable {
    private static Compatable sCompatable;
    /**
     * The lock guards only the lazy creation of the instance; the map itself is read and written
     * without it.
     */
    private static Lock sLock = new ReentrantLock();
    private static Map<Class<?>, Tab> map = new HashMap<>();

    private Compatable() {
        // getCompatable is the only caller, and it checks for null under the lock first, so this
        // guard does not fire through it.
        if (sCompatable != null) {
            throw new RuntimeException("cant't init compatable more time.");
        }
    }

    public static Compatable getCompatable() {
        sLock.lock();
        try {
            if (sCompatable == null) {
                sCompatable = new Compatable();
            }

            return sCompatable;
        } finally {
            sLock.unlock();
        }
    }

    public void addTab(short type, Class<? extends ByteMessage> clazz) {
        Tab tab = new Tab(type);
        // Registering the same class again replaces its code, while two classes with one code are
        // both kept.
        map.put(clazz, tab);
    }

    /**
     * Removes every registration, including those made through addTab, then restores the three
     * built-ins OK (1), Error (2) and Heartbeat (3).
     */
    public static void initCompatable() {
        map.clear();
        map.put(OKMessage.class, new Tab(OKMessage.TYPE));
        map.put(ErrorMessage.class, new Tab(ErrorMessage.TYPE));
        map.put(HeartbeatMessage.class, new Tab(HeartbeatMessage.TYPE));
    }

    public static Tab getDataType(Class<?> clazz) {
        if (map != null && map.size() > 0) {
            for (Map.Entry<Class<?>, Tab> entry : map.entrySet()) {
                // Classes are compared by identity, so a subclass of a registered class gets null.
                if (entry.getKey() == clazz) {
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    public static Class<?> getDataType(short type) {
        if (map != null && map.size() > 0) {
            for (Map.Entry<Class<?>, Tab> entry : map.entrySet()) {
                // If several classes share the code, the one returned depends on HashMap iteration
                // order.
                if (entry.getValue().getType() == type) {
                    return entry.getKey();
                }
            }
        }

        return null;
    }

    public static class Tab {
        private short type;

        public Tab(short type) {
            this.type = type;
        }

        public short getType() {
            return type;
        }

        @Override
        public String toString() {
            return "Tab{" +
                    "type=" + type +
                    '}';
        }

        @Override
        public boolean equals(Object obj) {
            // Two Tabs are equal when their codes match, regardless of which class they were
            // registered for.
            if (obj instanceof Tab) {
                Tab tab = (Tab) obj;
                return type == tab.getType();
            }
            return false;
        }
    }
}
