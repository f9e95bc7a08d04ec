package com.bratetix.sdk.media.os;

/**
 * Stand-in for the media SDK's request/reply container of BratetixMediaServer.invoke (the SDK's
 * other files are not in this app). Nothing in this app fills one, and the stand-in native
 * server answers every invoke as unsupported, so it has no members.
 */
public final class Parcel {
}
