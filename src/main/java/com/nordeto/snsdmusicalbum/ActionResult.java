/*
 * Names the three outcomes an item action reports; only SUCCESS gets the downloaded message.
 */
package com.nordeto.snsdmusicalbum;

/**
 * How an item action ended.
 */
enum ActionResult {
    SUCCESS,
    FAILED,
    CANCELLED
}
