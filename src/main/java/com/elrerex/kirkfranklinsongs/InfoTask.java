package com.elrerex.kirkfranklinsongs;

import android.os.AsyncTask;

/**
 * Common base of the track info lookups. SKELETON: to be completed.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, Object>
{
}
