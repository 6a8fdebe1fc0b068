/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore;

import java.util.HashMap;
import java.util.Map;

public class TTPServiceManager {

    /** The services the core hands to each plug-in; a service that is missing is null. */
    public static class ServiceMap {
        private final Map<Class<?>, Object> mServices = new HashMap<>();

        public <T> void addService(Class<T> type, T service) {
            mServices.put(type, service);
        }

        public <T> T getService(Class<T> type) {
            return type.cast(mServices.get(type));
        }
    }
}
