package com.belvotor.laguexolengkap;

/**
 * Implemented by AudioCacheService; it only carries the callback through which an AudioCacheMap
 * reports status changes.
 */
public interface CacheLoadTask {

    interface StatusCallback {
        /**
         * Reports the new status of the entry stored under key.
         */
        void setStatus(String key, CacheItem.Status status);
    }
}
