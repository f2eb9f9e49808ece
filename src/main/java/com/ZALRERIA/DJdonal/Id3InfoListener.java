/*
 * Callback that receives a StreamInfo result through onResult.
 */
package com.ZALRERIA.DJdonal;

interface Id3InfoListener {
    void onResult(StreamInfo info);
}
