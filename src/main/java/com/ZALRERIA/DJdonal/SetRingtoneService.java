package com.ZALRERIA.DJdonal;

import android.app.IntentService;
import android.content.Intent;

/**
 * Copies a track into the public sounds folders and makes it the default sound of a type.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("issue 6");
    }
}
