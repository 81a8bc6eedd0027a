/*
 * Shows Audio95288's dialog 2 with only the AudioItem's title and description after removing
 * dialog 3 and clearing the pending item and task.
 */
package com.mivorio.dev540689.app529331;

final class Audio95288TrackInfoFallback implements Runnable {
    final Audio95288 audio;
    final AudioItem item;
    
    Audio95288TrackInfoFallback(final Audio95288 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio95288.clearPendingTrackItem(this.audio);
        Audio95288.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // The chained assignment runs right to left: artist gets an empty string, album takes that
        // value, then year does, so all three end up empty.
        this.audio.trackInfoYear = (this.audio.trackInfoAlbum = (this.audio.trackInfoArtist = ""));
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio95288.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
