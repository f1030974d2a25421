package com.bellaro.elephantsoundsringtones;

/**
 * Callback that fills the player's info fields for one item and then shows dialog 2.
 */
final class Audioplayer_1585683454_f418daaf93$17 implements InfoCallback
{
    final Audioplayer_1585683454_f418daaf93 player;
    final AudioItem item;
    
    Audioplayer_1585683454_f418daaf93$17(final Audioplayer_1585683454_f418daaf93 audioplayer, final AudioItem item) {
        super();
        this.player = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.player.removeDialog(3);
        Audioplayer_1585683454_f418daaf93.access$5300(this.player);
        this.player.infoTitle = this.item.title;
        if (trackDetails != null) {
            this.player.infoArtist = trackDetails.artist;
            this.player.infoAlbum = trackDetails.album;
            this.player.infoYear = trackDetails.year;
        }
        else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        }
        // The comment is always cleared, even when details are present.
        this.player.infoComment = "";
        this.player.infoFilename = this.item.filename;
        Audioplayer_1585683454_f418daaf93.access$5100(this.player);
        this.player.infoDialogShown = true;
        Audioplayer_1585683454_f418daaf93.access$5500(this.player);
        this.player.showDialog(2);
    }
}
