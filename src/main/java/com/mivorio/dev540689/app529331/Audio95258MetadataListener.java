/*
 * Hands a RemoteMetadataTask result for one AudioItem to Audio95258. Shoutcast info goes to
 * showTrackInfo with that item, and the text from some errors is stored in lastBadHtml.
 */
package com.mivorio.dev540689.app529331;

final class Audio95258MetadataListener implements RemoteMetadataTask.Listener {
    final Audio95258 audio;
    final AudioItem item;

    Audio95258MetadataListener(Audio95258 audio95258, AudioItem audioItem) {
        audio = audio95258;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        // The AudioItem given at construction is passed along, so the info is shown for the item
        // this listener was created with.
        Audio95258.showTrackInfo(audio, item, result);
    }

    @Override
    public final void onError(String html, int httpCode) {
        // Keep the response text for the result codes -3 and -1.
        if (httpCode == -3 || httpCode == -1) { 
            audio.lastBadHtml = html;
        }
    }
    
}
