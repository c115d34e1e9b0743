package com.elrerex.kirkfranklinsongs;

/**
 * A pending track info request of a screen.
 */
public class TrackInfoRequest
{
}
