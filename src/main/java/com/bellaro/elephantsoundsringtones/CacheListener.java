/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package com.bellaro.elephantsoundsringtones;

interface CacheListener {
}
