/*
 * Relays a metadata lookup for one AudioItem to Audio95283, passing results to showTrackInfo and
 * keeping some status messages.
 */
package com.mivorio.dev540689.app529331;

/**
 * Receives stream metadata requested for an audio item.
 */
final class Audio95283MetadataListener
implements RemoteMetadataTask.Listener
{
	final Audio95283 audio;
	final AudioItem item;           
                
    Audio95283MetadataListener(Audio95283 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onMetadata(ShoutcastInfo info)
    {
        Audio95283.showTrackInfo(audio, item, info);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only code -3 or -1 stores the message; any other code leaves streamStatusMessage
        // unchanged.
        if(code == -3 || code == -1)
            audio.streamStatusMessage = message;
    }
}
